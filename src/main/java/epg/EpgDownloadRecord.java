/*
 * Keeps a playlist id, a guide key and a timestamp. The setters are aliases, so setServiceId,
 * setSourceId and setPlaylistId all write the same field, and whichever runs last wins.
 */
package epg;

import java.util.Date;

/**
 * When a playlist's guide was last downloaded (AggiornamentoPlayEpg table).
 */
public class EpgDownloadRecord {

    private Integer idPlaylist;
    private String epg;
    private Date dataOraScadenza;

    public Integer getIdPlaylist() { return idPlaylist; }
    public void setServiceId(Integer serviceId) { this.idPlaylist = serviceId; }
    public void setSourceId(Integer sourceId) { this.idPlaylist = sourceId; }
    /**
     * The int is autoboxed into the Integer field, while the two Integer setters can also store
     * null.
     */
    public void setPlaylistId(int playlistId) { this.idPlaylist = playlistId; }

    public String getEpg() { return epg; }
    public void setUrl(String url) { this.epg = url; }
    public void setEpgUrl(String epgUrl) { this.epg = epgUrl; }
    public void setName(String name) { this.epg = name; }

    /**
     * Null until setDate or setLastUpdate has been called.
     */
    public Date getDataOraScadenza() { return dataOraScadenza; }
    public void setDate(Date date) { this.dataOraScadenza = date; }
    public void setLastUpdate(Date lastUpdate) { this.dataOraScadenza = lastUpdate; }
}
