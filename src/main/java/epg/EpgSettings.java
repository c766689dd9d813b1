/*
 * Holds the icon paths, the active icon mode and the chosen guide in plain fields. Several getters
 * and setters are aliases for one field, so setNation, setSelectedEpg and setUrlEpg all overwrite
 * the same selected EPG value.
 */
package epg;

/**
 * The Preferenze row: where channel icons come from (mode 1 internal folder, 2 HTTP URL,
 * 3 playlist, -1 none) and the selected EPG.
 */
public class EpgSettings {

    /**
     * The strings start empty rather than null, so a getter called before any setter never returns
     * null.
     */
    private String urlIconHttp = "";
    private String urlIconFtp = "";
    private String urlIconInternal = "";
    // the table's default
    private Integer attivoUrlIcon = 3;
    private String urlEpg = "";

    public String getUrlIconHttp() { return urlIconHttp; }
    public void setUrlIconHttp(String urlIconHttp) { this.urlIconHttp = urlIconHttp; }
    public String getHttpUrl() { return urlIconHttp; }
    public void setHttpUrl(String httpUrl) { this.urlIconHttp = httpUrl; }
    /**
     * getIconDirectoryTwo reads the HTTP field, the one paired with mode 2 in the class comment.
     */
    public String getIconDirectoryTwo() { return urlIconHttp; }

    public String getUrlIconInternal() { return urlIconInternal; }
    public void setUrlIconInternal(String urlIconInternal) { this.urlIconInternal = urlIconInternal; }
    public String getInternalPath() { return urlIconInternal; }
    public void setInternalPath(String internalPath) { this.urlIconInternal = internalPath; }
    /**
     * getIconDirectoryOne reads the internal path, the one paired with mode 1.
     */
    public String getIconDirectoryOne() { return urlIconInternal; }

    /**
     * The FTP path has only this getter and setter, with no alias.
     */
    public String getUrlIconFtp() { return urlIconFtp; }
    public void setUrlIconFtp(String urlIconFtp) { this.urlIconFtp = urlIconFtp; }

    public Integer getAttivoUrlIcon() { return attivoUrlIcon; }
    /**
     * setAttivoUrlIcon, setMode, getMode and getIconDirType all share this one field, which stays
     * 3 until a setter changes it.
     */
    public void setAttivoUrlIcon(int attivoUrlIcon) { this.attivoUrlIcon = attivoUrlIcon; }
    public Integer getMode() { return attivoUrlIcon; }
    public void setMode(int mode) { this.attivoUrlIcon = mode; }
    public Integer getIconDirType() { return attivoUrlIcon; }

    public String getUrlEpg() { return urlEpg; }
    public void setUrlEpg(String urlEpg) { this.urlEpg = urlEpg; }
    public void setSelectedEpg(String selectedEpg) { this.urlEpg = selectedEpg; }
    public void setNation(String nation) { this.urlEpg = nation; }
    public String getEpgUrl() { return urlEpg; }
}
