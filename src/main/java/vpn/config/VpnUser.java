/*
 * Mutable holder for a VPN user's name, username, password, selected server and a list of
 * OvpnServer entries. The fields are package-private and start null, including servers, so callers
 * must set the list before iterating it. getServers and setServers pass the same list reference
 * through without copying.
 */
package vpn.config;

import java.util.ArrayList;

public class VpnUser {

    String username, password, name, selectedServer;
    ArrayList<OvpnServer> servers;

    public String getName() {
        return name;
    }

    public String getPassword() {
        return password;
    }

    public String getSelectedServer() {
        return selectedServer;
    }

    public ArrayList<OvpnServer> getServers() {
        return servers;
    }

    public String getUsername() {
        return username;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setSelectedServer(String selectedServer) {
        this.selectedServer = selectedServer;
    }

    public void setServers(ArrayList<OvpnServer> servers) {
        this.servers = servers;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    @Override
    public String toString() {
        // The servers list prints through ArrayList.toString, which calls OvpnServer.toString on
        // each element; a null list prints as null.
        return "UserVPN{" +
                "nomeVPN='" + name + '\'' +
                ", userVPN='" + username + '\'' +
                ", passVPN='" + password + '\'' +
                ", serverVpnSelezionato='" + selectedServer + '\'' +
                ", serversVPN=" + servers +
                '}';
    }
}
