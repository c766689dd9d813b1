/*
 * Holds one guide programme as the Programme table stores it. The channel id and the guide name
 * together tie it to a guide channel.
 */
package epg;

import java.util.Date;

/**
 * A programme of an XMLTV guide (Programme table): channel id, guide name, times, title, text.
 */
public class Programme {

    /**
     * channel, epg, start and stop start null, while title and desc start empty. getTitle and
     * getDesc therefore return null only if null is passed to their setters.
     */
    private String channel;
    private String epg;
    private Date start;
    private Date stop;
    private String title = "";
    private String desc = "";

    public String getChannel() { return channel; }
    public void setChannelId(String channelId) { this.channel = channelId; }

    public String getEpg() { return epg; }
    /**
     * setGuideName, setChannelName and setEpgName all write epg. setChannelName therefore sets the
     * guide name and not the channel; setChannelId sets the channel.
     */
    public void setGuideName(String guideName) { this.epg = guideName; }
    public void setChannelName(String channelName) { this.epg = channelName; }
    public void setEpgName(String epgName) { this.epg = epgName; }

    public Date getStart() { return start; }
    public void setStart(Date start) { this.start = start; }
    public Date getStop() { return stop; }
    public void setStop(Date stop) { this.stop = stop; }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getDesc() { return desc; }
    public void setDescription(String description) { this.desc = description; }
}
