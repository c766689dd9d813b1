/*
 * Holds one pairing as three strings, each reachable through two names: getDisplayChannel and
 * getChannelName read the same field, as do getIdChannel and getEpgChannelId.
 */
package epg;

/**
 * A playlist channel name tied to a guide channel id (Corrispondenze table).
 */
public class ChannelMatch {

    /**
     * No initial value, so each field reads null until its setter runs.
     */
    private String displayChannel;
    private String idChannel;
    private String epg;

    public String getDisplayChannel() { return displayChannel; }
    public String getChannelName() { return displayChannel; }
    public void setChannelName(String channelName) { this.displayChannel = channelName; }

    public String getIdChannel() { return idChannel; }
    public String getEpgChannelId() { return idChannel; }
    public void setEpgChannelId(String epgChannelId) { this.idChannel = epgChannelId; }

    public String getEpg() { return epg; }
    public void setEpgName(String epgName) { this.epg = epgName; }
}
