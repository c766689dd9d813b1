/*
 * Plain mutable holder for one account's username, password, port, nickname, remark and token;
 * every field stays null or 0 until its setter runs.
 */
package vpn.config;

public class AccountSettings  {

    /**
     * These four strings and port are package-private, so other classes in vpn.config can read and
     * write them without going through the accessors.
     */
    String username, password, nickname, remark;
    int port;
    private String token;

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public int getPort() {
        return port;
    }

    public String getToken() {
        return token;
    }

    public String getRemark() {
        return remark;
    }

    public String getNickname() {
        return nickname;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }
}
