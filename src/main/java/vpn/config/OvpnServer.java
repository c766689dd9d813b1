/*
 * Plain holder for one OpenVPN server entry: a country plus the name and URL of its configuration
 * file. Fields are package-private and start null; toString prints all three.
 */
package vpn.config;

public class OvpnServer {

    String country, fileName, fileUrl;

    public OvpnServer() {
        this.country = country;
    }

    public String getCountry() {
        return country;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    @Override
    public String toString() {
        return "ServerOVPN{" +
                "country='" + country + '\'' +
                ", fileNameOVPN='" + fileName + '\'' +
                ", urlFileOVPN='" + fileUrl + '\'' +
                '}';
    }
}
