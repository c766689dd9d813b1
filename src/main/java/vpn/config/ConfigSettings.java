/*
 * Mutable settings record holding a sort order, an item limit, a color, a size limit, a label, a
 * hint and one text value kept in an encoded form. setText encodes and getText decodes, while the
 * copy constructor takes each value from another instance's getters.
 */
package vpn.config;

public class ConfigSettings  {

    private int sortOrder, maxItems, color, sizeLimit;
    private String label, encodedText, hint;

    public ConfigSettings(){}

    public ConfigSettings(ConfigSettings config) {
        this.sortOrder = config.getSortOrder();
        this.label = config.getLabel();
        this.encodedText = config.getText();
        this.maxItems = config.getMaxItems();
        this.color = config.getColor();
        this.hint = config.getHint();
        this.sizeLimit = config.getSizeLimit();
    }

    public int getColor() {
        return color;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public String getHint() {
        return hint;
    }

    public int getMaxItems() {
        return maxItems;
    }

    public int getSizeLimit() {
        return sizeLimit;
    }

    public String getLabel() {
        return label;
    }

    // The text is stored with every "&" replaced by "---".
    public String getText() {
        // Decodes the stored form, so setText("a&b") stores "a---b" and this returns "a&b"; input
        // that already held "---" also comes back with "&" in its place. Throws
        // NullPointerException if no text was ever set.
        return encodedText.replaceAll("---", "&");
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public void setMaxItems(int maxItems) {
        this.maxItems = maxItems;
    }

    public void setSizeLimit(int sizeLimit) {
        this.sizeLimit = sizeLimit;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setText(String str) {
        // A null argument throws NullPointerException; "&" has no special meaning as a regex, so
        // replaceAll swaps every literal ampersand.
        this.encodedText = str.replaceAll("&", "---");
    }
}
