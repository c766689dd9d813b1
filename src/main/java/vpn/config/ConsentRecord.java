/*
 * Parcelable record of a consent text with title, body and footer, plus a timestamp and an expiry
 * time, so it can be written to and rebuilt from an Android Parcel. CREATOR rebuilds instances
 * through the Parcel constructor, which must read values in the order writeToParcel writes them.
 */
package vpn.config;

import android.os.Parcel;
import android.os.Parcelable;

public class ConsentRecord implements Parcelable {


    /**
     * Android looks up this public static field by name when unparcelling; newArray only allocates
     * an array of nulls.
     */
    public static final Creator<ConsentRecord> CREATOR = new Creator<ConsentRecord>() {
        @Override
        public ConsentRecord createFromParcel(Parcel in) {
            return new ConsentRecord(in);
        }

        @Override
        public ConsentRecord[] newArray(int size) {
            return new ConsentRecord[size];
        }
    };
    private String title;
    private String body;
    private String footer;
    private long expiresAt;
    private long timestamp;

    /**
     * Reads three strings and then the long in the sequence writeToParcel uses; changing one order
     * without the other shifts every later value.
     */
    ConsentRecord(Parcel in) {
        title = in.readString();
        body = in.readString();
        footer = in.readString();
        timestamp = in.readLong();
    }

    public ConsentRecord(String title, String body, String footer, long timestamp) {
        this.title = title;
        this.body = body;
        this.footer = footer;
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getTitle() {
        return title;
    }

    public String getFooter() {
        return footer;
    }

    public long getExpiresAt() {
        return expiresAt;
    }

    public String getBody() {
        return body;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }

    public void setExpiresAt(long expiresAt) {
        this.expiresAt = expiresAt;
    }

    public void setBody(String body) {
        this.body = body;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order here is title, body, footer, timestamp and must match the Parcel constructor.
        dest.writeString(title);
        dest.writeString(body);
        dest.writeString(footer);
        dest.writeLong(timestamp);
    }
}
