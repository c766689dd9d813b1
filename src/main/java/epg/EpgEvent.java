/*
 * Plain holder of a programme's title, times, description and icon. Alias getters read the same
 * fields (getStart/getStartTime, getStop/getEnd/getEndTime, getDesc/getDescription), so callers
 * may use any of these names.
 */
package epg;

import java.util.Date;

/**
 * One programme of a channel's guide as the screens show it.
 */
public class EpgEvent {

    /**
     * Every field starts null, unlike Programme, whose title and text start empty.
     */
    private String title;
    private Date start;
    private Date stop;
    private String desc;
    private String icon;

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public Date getStart() { return start; }
    public Date getStartTime() { return start; }
    public void setStart(Date start) { this.start = start; }

    public Date getStop() { return stop; }
    public Date getEnd() { return stop; }
    public Date getEndTime() { return stop; }
    public void setStop(Date stop) { this.stop = stop; }

    public String getDesc() { return desc; }
    public String getDescription() { return desc; }
    public void setDesc(String desc) { this.desc = desc; }

    public String getIcon() { return icon; }
    public void setIcon(String icon) { this.icon = icon; }
}
