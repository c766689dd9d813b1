/*
 * Parcelable description of one VPN server: display name, country, URL, flag image URL, OpenVPN
 * host, config path and username, plus flags and a priority. writeToParcel and the Parcel
 * constructor form a pair that must stay in step: they write and read the same eleven values in
 * the same order, seven strings first, then two boolean bytes, the int priority and a final
 * boolean byte. The long constructor sets each field it takes, directly or through a setter.
 */
package vpn.config;

import android.os.Parcel;
import android.os.Parcelable;

public class ServerParcel implements Parcelable {
    /**
     * Android finds this static CREATOR by name to rebuild instances; newArray only allocates the
     * array, filled with nulls.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public ServerParcel createFromParcel(Parcel in) {
            return new ServerParcel(in);
        }

        @Override
        public ServerParcel[] newArray(int size) {
            return new ServerParcel[size];
        }
    };

    /**
     * enabled starts true and locked and visible start false; autoConnect, switchVpn and keepAlive
     * default to false.
     */
    private boolean enabled = true, locked = false, visible = false,
            autoConnect, switchVpn, keepAlive;
    private String name, url, country, flagUrl, ovpnPath, ovpnUserName, ovpnServer, note;
    private int priority;

    /**
     * Reads the values in exactly the sequence writeToParcel writes them; booleans travel as one
     * byte each, and any nonzero byte means true.
     */
    public ServerParcel(Parcel in) {
        name = in.readString();
        country = in.readString();
        url = in.readString();
        flagUrl = in.readString();
        ovpnServer =in.readString();
        ovpnPath = in.readString();
        ovpnUserName = in.readString();
        switchVpn = in.readByte() != 0;
        keepAlive = in.readByte() != 0;
        priority = in.readInt();
        setAutoConnect(in.readByte() != 0);
    }

    /**
     * Assigns all fields except enabled, which keeps its initial true; some go through setters and
     * some are assigned directly, with the same effect since those setters only store the value.
     */
    public ServerParcel(String name, String country, String url, String flagUrl, String ovpnPath,
                        String ovpnUserName, String ovpnServer, boolean switchVpn, boolean keepAlive,
                        boolean locked, boolean visible, int priority, boolean autoConnect, String note) {
        this.setName(name);
        this.setCountry(country);
        this.setUrl(url);
        this.setFlagUrl(flagUrl);
        this.setOvpnPath(ovpnPath);
        this.setOvpnUserName(ovpnUserName);
        this.ovpnServer = ovpnServer;
        this.switchVpn = switchVpn;
        this.keepAlive = keepAlive;
        this.locked = locked;
        this.setVisible(visible);
        this.priority = priority;
        this.setAutoConnect(autoConnect);
        this.note = note;
    }

    public String getOvpnPath() {
        return ovpnPath;
    }

    public String getCountry() {
        return country;
    }

    public int getPriority() {
        return priority;
    }

    public String getNote() {
        return note;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getName() {
        return name;
    }

    public String getOvpnServer() {
        return ovpnServer;
    }

    public boolean isVisible() {
        return visible;
    }

    public String getUrl() {
        return url;
    }

    public boolean isAutoConnect() {
        return autoConnect;
    }

    public boolean isSwitchVpn() {
        return switchVpn;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setOvpnPath(String ovpnPath) {
        this.ovpnPath = ovpnPath;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setFlagUrl(String flagUrl) {
        this.flagUrl = flagUrl;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setAutoConnect(boolean autoConnect) {
        this.autoConnect = autoConnect;
    }

    public void setSwitchVpn(boolean switchVpn) {
        this.switchVpn = switchVpn;
    }

    public void setOvpnUserName(String ovpnUserName) {
        this.ovpnUserName = ovpnUserName;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setOvpnServer(String ovpnServer) {
        this.ovpnServer = ovpnServer;
    }

    /**
     * Auto-unboxing the Boolean argument throws NullPointerException when it is null.
     */
    public void setLocked(Boolean aBoolean) {
        this.locked = aBoolean;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(country);
        dest.writeString(url);
        dest.writeString(flagUrl);
        dest.writeString(ovpnServer);
        dest.writeString(ovpnPath);
        dest.writeString(ovpnUserName);
        // Encodes each boolean as byte 1 or 0; for example switchVpn true writes 1, which the
        // Parcel constructor turns back into true via != 0.
        dest.writeByte((byte) (switchVpn ? 1 : 0));
        dest.writeByte((byte) (keepAlive ? 1 : 0));
        dest.writeInt(priority);
        dest.writeByte((byte) (isAutoConnect() ? 1 : 0));
    }

}
