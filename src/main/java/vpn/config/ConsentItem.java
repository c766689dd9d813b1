/*
 * Plain mutable holder for one consent entry's title, URL, summary and priority; each field stays
 * null or 0 until its setter runs.
 */
package vpn.config;

public class ConsentItem {

    private String title, url, summary;
    private int priority;

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getSummary() {
        return summary;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }
}
