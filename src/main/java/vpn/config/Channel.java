package vpn.config;

/**
 * A playlist channel as the association list shows it: its name and its number (priority).
 */
public class Channel {

    private String name;
    private int priority;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getNumber() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
}
