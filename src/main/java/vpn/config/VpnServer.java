/*
 * Mutable holder for one VPN server's name, OpenVPN host, config path, credentials and a switch
 * flag. Most string fields start as empty strings rather than null, so their getters return ""
 * until set, but ovpnPath starts null. country and flagUrl are read only by toString.
 */
package vpn.config;

public class VpnServer  {

    private String name = "", ovpnPath, country = "", flagUrl = "", ovpnServer = "",
    ovpnUserName = "", ovpnUserPassword = "";
    private boolean switchVpn;

    public VpnServer() {
    }

    public String getName() {
        return name;
    }

    public String getOvpnPath() {
        return ovpnPath;
    }

    public String getOvpnServer() {
        return ovpnServer;
    }

    public String getOvpnUserName() {
        return ovpnUserName;
    }

    public String getOvpnUserPassword() {
        return ovpnUserPassword;
    }

    public boolean isSwitchVpn() {
        return switchVpn;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOvpnPath(String ovpnPath) {
        this.ovpnPath = ovpnPath;
    }

    public void setOvpnServer(String ovpnServer) {
        this.ovpnServer = ovpnServer;
    }

    public void setOvpnUserName(String ovpnUserName) {
        this.ovpnUserName = ovpnUserName;
    }

    public void setOvpnUserPassword(String ovpnUserPassword) {
        this.ovpnUserPassword = ovpnUserPassword;
    }

    public void setSwitchVpn(boolean switchVpn) {
        this.switchVpn = switchVpn;
    }

    @Override
    public String toString() {
        // Builds a single-line dump of every field; for a fresh instance it starts
        // Server{switchVPN=false, nomeVPN='', and ovpnPathServer prints as null.
        return "Server{" +
                "switchVPN=" + switchVpn +
                ", nomeVPN='" + name + '\'' +
                ", country='" + country + '\'' +
                ", flagUrl='" + flagUrl + '\'' +
                ", ovpnServer='" + ovpnServer + '\'' +
                ", ovpnPathServer='" + ovpnPath + '\'' +
                ", ovpnUserName='" + ovpnUserName + '\'' +
                ", ovpnUserPassword='" + ovpnUserPassword + '\'' +
                '}';
    }
}
