/*
 * Plain mutable holder for four header strings, a title, subtitle, description and label, each
 * null until set; the setters store whatever they are given without checks.
 */
package vpn.config;

public class HeaderInfo {

    private String title, subtitle, description, label;

    public String getLabel() {
        return label;
    }

    public String getDescription() {
        return description;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getTitle() {
        return title;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
