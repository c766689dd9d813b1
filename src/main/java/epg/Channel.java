package epg;

/**
 * A channel of an XMLTV guide (Channel table): its id in the guide, the guide it belongs to,
 * its first display name and the further names joined with "!-!". The internal id (DownloadScannEPG's
 * map value) starts as the guide id and is kept apart from it, so alias rows keep the guide id.
 */
public class Channel {

    private String idChannel = "";
    private String epg = "";
    private String lang = "";
    private String icon = "";
    private String displayName = "";
    private String name = "";
    private String aliases = "";
    private String internalId = "";

    public Channel() {
    }

    public Channel(Channel other) {
        this.idChannel = other.idChannel;
        this.epg = other.epg;
        this.lang = other.lang;
        this.icon = other.icon;
        this.displayName = other.displayName;
        this.name = other.name;
        this.aliases = other.aliases;
        this.internalId = other.internalId;
    }

    public String getIdChannel() { return idChannel; }
    public String getChannelId() { return idChannel; }
    public void setChannelId(String channelId) { this.idChannel = channelId; }
    public String getXmltvId() { return idChannel; }
    public void setXmltvId(String xmltvId) { this.idChannel = this.internalId = xmltvId; }
    public String getId() { return idChannel; }
    public void setId(String id) { this.idChannel = id; }

    public String getEpg() { return epg; }
    public void setGuideName(String guideName) { this.epg = guideName; }
    public void setSourceName(String sourceName) { this.epg = sourceName; }
    public String getEpgName() { return epg; }
    public void setEpgName(String epgName) { this.epg = epgName; }

    public String getLang() { return lang; }

    public String getIcon() { return icon; }
    public void setIcon(String icon) { this.icon = icon; }
    public void setIconUrl(String iconUrl) { this.icon = iconUrl; }

    public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getInternalId() { return internalId; }
    public void setInternalId(String internalId) { this.internalId = internalId; }

    public String getAliases() { return aliases; }
    public void setAliases(String aliases) { this.aliases = aliases; }
}
