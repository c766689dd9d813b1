package epg;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One XMLTV source, a row of the Epg table. The guide's name (tvinfoname) is the key the
 * channels, programmes and download records refer to; for downloaded guides it is the URL.
 */
public class EpgSource {

    private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";

    private int id;
    private String tvinfoName;
    private String generatorUrl;
    private String url;
    private Date scadenza;
    // dataOraAggiornamento as stored: "yyyy-MM-dd HH:mm:ss", or "0" after a reset
    private String aggiornamento;
    private boolean errore;
    private String note;
    private boolean predefinito;
    private int shift;
    private Boolean internal;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public String getTvinfoName() { return tvinfoName; }
    public void setTvinfoName(String tvinfoName) { this.tvinfoName = tvinfoName; }
    public String getName() { return tvinfoName; }
    public void setName(String name) { this.tvinfoName = name; }
    public void setLabel(String label) { this.tvinfoName = label; }
    public String getTitle() { return tvinfoName; }
    public String getDisplayName() { return tvinfoName; }
    public void setEpgUrl(String epgUrl) { this.tvinfoName = epgUrl; }
    public void setProviderKey(String providerKey) { this.tvinfoName = providerKey; }

    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public void setSourceUrl(String sourceUrl) { this.url = sourceUrl; }
    public void setEpgCode(String epgCode) { this.url = epgCode; }

    public String getGeneratorUrl() { return generatorUrl; }
    public void setGeneratorUrl(String generatorUrl) { this.generatorUrl = generatorUrl; }

    public Date getScadenza() { return scadenza; }
    public void setScadenza(Date scadenza) { this.scadenza = scadenza; }

    public void setAggiornamento(String aggiornamento) { this.aggiornamento = aggiornamento; }

    /** The last download as a date, or null when none is stored ("0", empty). */
    public Date getAggiornamento() {
        if (aggiornamento == null) return null;
        try {
            return new SimpleDateFormat(DATE_PATTERN, Locale.getDefault()).parse(aggiornamento);
        } catch (ParseException e) {
            return null;
        }
    }

    public void setLastUpdate(Date lastUpdate) {
        this.aggiornamento = lastUpdate == null ? null : new SimpleDateFormat(DATE_PATTERN, Locale.getDefault()).format(lastUpdate);
    }
    public String getLastUpdate() { return aggiornamento; }
    public String getLastDownload() { return aggiornamento; }

    public boolean isErrore() { return errore; }
    public void setErrore(boolean errore) { this.errore = errore; }

    public String getNote() { return note; }
    public void setNote(String note) { this.note = note; }
    public void setDescription(String description) { this.note = description; }
    public void setMarkValue(String markValue) { this.note = markValue; }
    /** Marked is the "*1*" note: an internal guide the user switched on. */
    public boolean isMarked() { return note != null && note.contains("*1*"); }
    public void setMarked(boolean marked) { this.note = marked ? "*1*" : ""; }

    public boolean isPredefinito() { return predefinito; }
    public boolean isPredefined() { return predefinito; }
    public boolean isFavorite() { return predefinito; }
    public void setPredefined(boolean predefined) { this.predefinito = predefined; }
    public void setEnabled(boolean enabled) { this.predefinito = enabled; }

    public int getShift() { return shift; }
    public void setShift(int shift) { this.shift = shift; }

    public Boolean getInternal() { return internal; }
    public void setInternal(boolean internal) { this.internal = internal; }
    public void setActive(boolean active) { this.internal = active; }
    /** A guide the user added by hand, i.e. not one of the internal (Rytec) guides. */
    public void setCustom(boolean custom) { this.internal = !custom; }
}
