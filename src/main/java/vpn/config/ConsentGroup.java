/*
 * Mutable holder for a labelled group of ConsentItem entries with an icon, a category and a
 * position. getItems returns the stored list itself, so changes made through it show up in the
 * group, and items stays null until setItems is called.
 */
package vpn.config;

import java.util.ArrayList;

public class ConsentGroup {

    private String label, icon, category;
    private ArrayList<ConsentItem> items;
    private int position;

    public String getLabel() {
        return label;
    }

    public String getIcon() {
        return icon;
    }

    public ArrayList<ConsentItem> getItems() {
        return items;
    }

    public String getCategory() {
        return category;
    }

    public int getPosition() {
        return position;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setItems(ArrayList<ConsentItem> items) {
        this.items = items;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
