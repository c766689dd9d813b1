/*
 * Holds a titled, described group of string items identified by a code. items starts as an empty
 * list and getItems returns that same list, so callers add entries through it.
 */
package vpn.config;

import java.util.ArrayList;

public class OptionGroup {
    private String code;
    private String title;
    private String description;
    private ArrayList<String> items = new ArrayList<>();

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getCode() {
        return code;
    }

    public ArrayList<String> getItems() {
        return items;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
