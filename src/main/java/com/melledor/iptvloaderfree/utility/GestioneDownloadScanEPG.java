/*
 * Refreshes stored EPG sources as an IntentService: for each source due for refresh it downloads
 * the guide, decompresses it into a private file, parses it as XMLTV-style XML and stores
 * channels, programmes and channel matches through IptvDatabase. onStartCommand counts each start
 * in AppState.serviceCount and queues the intent. onHandleIntent then walks the sources on the
 * worker thread, calling downloadFile and then parseEpg, broadcasting progress text and deleting
 * the file afterwards. parseEpg builds a lookup from the app's channel names in AppState.channels
 * to EPG ids and fills the instance batches and channelAliases, writing each batch at 500 entries.
 * AppState flags tie the parts together: epgRunning ends the source loop, and serviceCount drops
 * again when each intent finishes.
 */
package com.melledor.iptvloaderfree.utility;

import android.app.ActivityManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.google.common.io.Files;
import com.melledor.iptvloaderfree.R;

import app.evsavo.IptvDatabase;

import epg.Channel;
import epg.ChannelMatch;
import epg.EpgDownloadRecord;
import epg.EpgSource;
import epg.Programme;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.config.AppState;
import app.config.LocaleWrapper;

import lock.LockManager;

import org.tukaani.xz.XZInputStream;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * IntentService runs onHandleIntent for queued intents one at a time on a single worker thread,
 * and within this class the parsing fields below are used only on that path. The suppressed
 * deprecation warnings come from IntentService itself and from ActivityManager.getRunningServices.
 */
@SuppressWarnings("deprecation")
public class GestioneDownloadScanEPG extends IntentService {
    /**
     * Maps a normalised name key from chiaveNormalizzata to an app channel name, or to several
     * names joined by "!2!" when different channels share a key. parseEpg adds to it and never
     * clears it, so it lives as long as the service instance.
     */
    private HashMap<String, String> channelAliases = new HashMap<>();
    /**
     * The channel being built between a channel start tag and its end tag; a new one replaces it
     * at each start tag.
     */
    private Channel currentChannel = new Channel();
    /**
     * The programme being built for the current programme element. A new one is made at every
     * programme start tag, even for skipped programmes, so the title and desc of a skipped
     * programme never reach a kept one.
     */
    private Programme currentProgramme = new Programme();
    /**
     * Flush threshold shared by the channel, programme and match batches.
     */
    private final int batchSize = 500;
    /**
     * Number of kept programmes added to programmeBatch since its last flush; the programme end
     * tag explains why a full batch can hold 501.
     */
    private int programmeBatchCount = 0;
    /**
     * Counts channel elements since the last flush, not Channel objects: each alias adds one more
     * object to channelBatch without raising this count.
     */
    private int channelBatchCount = 0;
    private LinkedList<Programme> programmeBatch = new LinkedList<>();
    private ArrayList<Channel> channelBatch = new ArrayList<Channel>();
    /**
     * Running count of kept programmes; it is only ever incremented.
     */
    private int totalProgrammes;

    SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Parses start and stop values shaped as yyyyMMddHHmmss, a space and a zone such as +0100. The
     * zone in the text fixes the instant, and a value without the zone part fails to parse.
     */
    SimpleDateFormat xmltvDateFormat = new SimpleDateFormat("yyyyMMddHHmmss z");
    TimeZone localZone;
    TimeZone gmtZone;

    /**
     * IntentService uses the name passed here for its worker thread; both time zones are captured
     * once, when the service is created.
     */
    public GestioneDownloadScanEPG() {
        super("gestione_download_scan_epg_Services");
        gmtZone = TimeZone.getTimeZone("GMT");
        localZone = TimeZone.getDefault();
    }

    /**
     * Verifica se esiste un servizio gia  avviato per evitare di processare due processi contemporaneamente.
     */
    private boolean isServiceRunning() {
        ActivityManager manager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for the whole list; since Android 8 the platform returns only the
        // caller's own services, and that still includes this class.
        List<ActivityManager.RunningServiceInfo> runningServices = manager.getRunningServices(Integer.MAX_VALUE);

        // Both the empty-list branch and the fall-through return false; true comes only from a
        // class-name match.
        if(runningServices.size() > 0) {
            for(int i = 0; i < runningServices.size(); i++) {
                if(runningServices.get(i).service.getClassName().equals(GestioneDownloadScanEPG.class.getName())) {
                    return true;
                }
            }
        } else {
            return false;
        }
        return false;
    }

    /**
     * Normalised key: lower case without spaces or dashes, then quality tags removed; "Sky Sport
     * Full HD" becomes "skysportfullhd" and then "skysport". "fullhd" and "fhd" are removed before
     * "hd", otherwise "fullhd" would leave "full" and "fhd" would leave "f" in the key. The "sd"
     * removal also hits letters inside words ("tuesday" becomes "tueay"); every key, alias or
     * lookup, is built by this one rule, so both sides change alike.
     */
    private String chiaveNormalizzata(String nome) {
        // replaceAll takes regular expressions, but none of these patterns holds a special
        // character, so each call removes literal text.
        return nome.toLowerCase().replaceAll(" ","").replaceAll("-","").replaceAll("fullhd","")
                .replaceAll("full-hd","").replaceAll("fhd","").replaceAll("hd","").replaceAll("sd","").replaceAll("4k","");
    }

    /**
     * Serve per analizzare il file xml, scompattato
     */
    private void parseEpg(XmlPullParser extractXMLParser, EpgSource epgSource) throws XmlPullParserException {
        // The parser arrives at the start of the document; event holds the current event type and
        // only advances at the bottom of the loop.
        int event = extractXMLParser.getEventType();

        // status is -1 while programmes of the current channel id are skipped and 2 while they are
        // kept. lastChannelId holds the id that status was decided for, so the lookup runs once
        // for each run of programmes sharing a channel attribute.
        int status = -1 ;
        String lastChannelId = "";

        // HashMap con le chiavi i nomi di tutti i canali() e come valore l'EPG recuperato
        HashMap<String,String> listaEPG = new HashMap<>();
        // Assegno tutti i canali gia presenti <Nome Canale> <EPG del canale>
        for( int x = 0; x < AppState.channels.size();x++ ) {
            // Non Considero se e' MAPPATO o fasullo, potrebbe essere visibile ma non MAPPATO, cosi lo mappo
            if( AppState.channels.get(x).isLocked() == false ) {
                // Inserisco il nome ESATTO
                listaEPG.put(AppState.channels.get(x).getName().toLowerCase().replaceAll(" ", "").replaceAll("-",""), AppState.channels.get(x).getCountry());
                // The normalised key feeds channelAliases, which the channel end tag uses to build
                // ChannelMatch rows. The listaEPG key just above keeps quality tags such as hd.
                // Every listaEPG value starts as the channel's getCountry() value and is replaced
                // by an EPG channel id when a matching channel element is read.
                String nomeconAlias = chiaveNormalizzata(AppState.channels.get(x).getName());

                // Channels whose names normalise alike share one key, stored as "A!2!B", and one
                // ChannelMatch per name is made later.
                if( channelAliases.containsKey(nomeconAlias))
                    channelAliases.put(nomeconAlias, channelAliases.get(nomeconAlias) + "!2!" + AppState.channels.get(x).getName());
                else
                    channelAliases.put(nomeconAlias, AppState.channels.get(x).getName());

                // Se il canale e la sigla del server oraari dell'EPG allora inserisco come chiave il nome del canale senza la sigla, in questo moo effettuo un match
                if( AppState.channels.get(x).getName().toLowerCase().trim().contains(getResources().getString(R.string.siglaepg))) {
                    // For a name "Rai 1 " followed by the siglaepg text, canaleEPG becomes "rai 1"
                    // and its normalised key is "rai1". Both keys are added next to the full
                    // lowercase name.
                    String canaleEPG = AppState.channels.get(x).getName().toLowerCase().replace(getResources().getString(R.string.siglaepg), "").trim() ;
                    nomeconAlias = chiaveNormalizzata(canaleEPG);
                    listaEPG.put(nomeconAlias, AppState.channels.get(x).getCountry());
                    if( channelAliases.containsKey(nomeconAlias))
                        channelAliases.put(nomeconAlias, channelAliases.get(nomeconAlias) + "!2!" + AppState.channels.get(x).getName());
                    else
                        channelAliases.put(nomeconAlias, AppState.channels.get(x).getName());
                    // Lo uso per fare anche il match del canale() senza normalizzazione in parte/parti manteniamo il vecchio adapter di ricerca
                    listaEPG.put(canaleEPG, AppState.channels.get(x).getCountry());
                    // Inserisco il nome ESATTO che adoperai per creare l'interfaccia grafica
                    listaEPG.put(AppState.channels.get(x).getName().toLowerCase(), AppState.channels.get(x).getCountry());
                }
                // Inserisco il nome ESATTO che adoperai per creare l'interfaccia grafica
                listaEPG.put(AppState.channels.get(x).getName().toLowerCase(), AppState.channels.get(x).getCountry());
            }
        }

        // Importo gli overwrite degli elementi fatti dall'utente in precedenza
        // ES: EPG: AZTECA HD ... Canale: TUDN HD ==> L'utente ha fatto un overwrite per far funzionare la merda
        Enumeration<String> chiaviOverride = AppState.displayToChannel.keys();
        // An override only replaces the value of a key that is already present. Overrides for
        // channels that are locked or absent from AppState.channels are therefore ignored. The key
        // is lowercased for the lookup, but the stored value keeps its case.
        while (chiaviOverride.hasMoreElements()) {
            String chiave = chiaviOverride.nextElement();
            if( listaEPG.containsKey(chiave.toLowerCase()) )
                listaEPG.put(chiave.toLowerCase(), AppState.displayToChannel.get(chiave));
        }

        // This database instance receives every batch and also the direct correspondence inserts
        // made for " hd" names.
        IptvDatabase db = IptvDatabase.getInstance(this);

        // Matches are queued here and written in batches; correlzioneAdded records that at least
        // one match was queued since the last flush.
        ArrayList<ChannelMatch> correlazioni = new ArrayList<>();
        boolean correlzioneAdded = false;
        // Holds the exception that ends the tag loop, so the flushes below still run.
        Exception errore = null;

        try {
            /** Process Tag by Tag **/
            while(event != XmlPullParser.END_DOCUMENT) {
                final String tagName;
                switch (event) {
                    case XmlPullParser.START_TAG:
                        // Tag names are lowercased, so tag matching ignores case in the document.
                        tagName = extractXMLParser.getName().toLowerCase();
                        switch (tagName) {
                            case "channel":
                                // Anything set on the previous object belongs to the previous
                                // channel, which was already copied into channelBatch at its end
                                // tag.
                                currentChannel = new Channel();

                                currentChannel.setEpgName(epgSource.getName());
                                currentChannel.setId(extractXMLParser.getAttributeValue(null, "id"));
                                break;
                            case "display-name":
                                // nextText reads the element's text and leaves the parser on its
                                // end tag, so the END_TAG case never sees display-name, title or
                                // desc.
                                String nomeCanale = extractXMLParser.nextText();

                                if( currentChannel.getDisplayName().equals("") )
                                    currentChannel.setDisplayName(nomeCanale);

                                // The first display-name becomes both the trimmed name and the
                                // display name, and each later one is appended to aliases with
                                // "!-!". For example, names A, B and C give name A and aliases
                                // "B!-!C".
                                if( currentChannel.getName() != null && !currentChannel.getName().equals(""))
                                    if( currentChannel.getAliases() != null && !currentChannel.getAliases().equals(""))
                                        currentChannel.setAliases(currentChannel.getAliases() + "!-!" + nomeCanale);
                                    else
                                        currentChannel.setAliases(nomeCanale);
                                else
                                    currentChannel.setName(nomeCanale.trim());
                                break;
                            case "icon":
                                if(currentChannel != null)
                                    currentChannel.setIcon(extractXMLParser.getAttributeValue(null, "src"));
                                break;
                            case "programme":
                                String canaleCorrente = extractXMLParser.getAttributeValue(null, "channel");

                                // Consecutive programmes often share a channel id, so the three
                                // map scans run only when the id differs from the previous
                                // programme's. The id matches if it is a listaEPG value, as is or
                                // lowercased, or a key when lowercased. containsValue scans every
                                // entry.
                                if (!lastChannelId.equals(canaleCorrente)) {
                                    if (listaEPG.containsValue(canaleCorrente) || listaEPG.containsKey(canaleCorrente.toLowerCase()) || listaEPG.containsValue(canaleCorrente.toLowerCase())) {
                                        lastChannelId = canaleCorrente;
                                        status = 2;
                                    } else {
                                        lastChannelId = canaleCorrente;
                                        status = -1;
                                    }

                                }

                                // skip this whole tag if we don't care; its title and desc go to a new object
                                currentProgramme = new Programme();
                                // Skipped programmes get no EPG name or times, and their end tag
                                // leaves them out of the batch.
                                if(status != -1) {

                                    currentProgramme.setEpgName(epgSource.getName());
                                    currentProgramme.setChannelId(canaleCorrente);
                                    try{
                                        // A start or stop that fails to parse is logged and the
                                        // programme is skipped; the next programme looks its
                                        // channel up again.
                                        currentProgramme.setStart(parseDate(extractXMLParser.getAttributeValue(null, "start")).getTime());
                                        currentProgramme.setStop(parseDate(extractXMLParser.getAttributeValue(null, "stop")).getTime());

                                    } catch (ParseException | NullPointerException exce) {
                                        exce.printStackTrace();
                                        status = -1;
                                        lastChannelId = "";
                                    }
                                }
                                break;
                            case "title":
                                // Each title or desc element overwrites the previous one, so only
                                // the last one of a programme is kept.
                                currentProgramme.setTitle(extractXMLParser.nextText());
                                break;
                            case "desc":
                                currentProgramme.setDescription(extractXMLParser.nextText());
                                break;
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        String nomeConChiaveNormale;
                        tagName = extractXMLParser.getName().toLowerCase();
                        switch(tagName) {
                            // All display names are known at the channel end tag. A listaEPG key
                            // equal to the lowercased name, or below to an alias, now points to
                            // this channel's id, so later programmes carrying that id pass the
                            // containsValue test.
                            case "channel":
                                // Provo a fare il match con il mio CORE cosi sistemo tutti quei canali che sono "TV (ESAURIMENTO RETRY)"
                                if( listaEPG.containsKey(currentChannel.getName().toLowerCase()) ){
                                    listaEPG.put(currentChannel.getName().toLowerCase(), currentChannel.getId());
                                }

                                // ELENCO tutti i NOMI PRECEDENTI dei canali
                                if(currentChannel.getAliases().length() > 0){
                                    for( String nomeCanaleEPG : currentChannel.getAliases().split("!-!")){
                                        if( listaEPG.containsKey(nomeCanaleEPG.toLowerCase()) ){
                                            listaEPG.put(nomeCanaleEPG.toLowerCase(), currentChannel.getId());
                                        }
                                    }
                                }

                                // Counted before the null check, so reaching batchSize triggers
                                // the flush below.
                                channelBatchCount++;
                                /** Add a new Channel Object to Batch **/
                                if(channelBatch != null){
                                    // Copies are stored because currentChannel is changed right
                                    // after. With aliases B and C, three rows go out: the main
                                    // name, then one copy taken after setting B as name and
                                    // display name, then one for C.
                                    channelBatch.add(new Channel(currentChannel));
                                    // ELENCO tutti i NOMI PRECEDENTI dei canali
                                    if(currentChannel.getAliases().length() > 0){
                                        for( String nomeCanaleEPG : currentChannel.getAliases().split("!-!")){
                                            // This loop leaves currentChannel's name set to the
                                            // last alias. The normalised-name match below
                                            // therefore tests that alias, or the first
                                            // display-name when there are no aliases.
                                            currentChannel.setName(nomeCanaleEPG);
                                            currentChannel.setDisplayName(nomeCanaleEPG);

                                            channelBatch.add(new Channel(currentChannel));
                                        }
                                    }
                                    // CREO IL MATCH SE ESISTE E SE CERCO SUL CODICE EPG DELLA SORGENTE
                                    if( currentChannel.getId().toLowerCase() != null &&
                                             channelAliases.containsKey(currentChannel.getId().toLowerCase().split("\\.")[0])){
                                        // The derived key also goes into listaEPG with the full id
                                        // as its value, so programmes carrying this id are kept.
                                        listaEPG.put(currentChannel.getId().toLowerCase().split("\\.")[0], currentChannel.getId());

                                        try{
                                            // One ChannelMatch is made per app name sharing the
                                            // key: "Rai 1!2!Rai 1 HD" gives two matches to the
                                            // same EPG channel id. An exception here stops adding
                                            // matches for this channel only.
                                            if( channelAliases.get(currentChannel.getId().toLowerCase().split("\\.")[0]).contains("!2!")){
                                                for( String al : channelAliases.get(currentChannel.getId().toLowerCase().split("\\.")[0]).split("!2!")){
                                                    correlzioneAdded = true;
                                                    ChannelMatch match = new ChannelMatch();
                                                    match.setChannelName(al);
                                                    match.setEpgName(currentChannel.getEpgName());
                                                    match.setEpgChannelId(currentChannel.getId());
                                                    correlazioni.add(match);
                                                }
                                            }
                                            else{
                                                correlzioneAdded = true;
                                                ChannelMatch match = new ChannelMatch();
                                                match.setChannelName(channelAliases.get(currentChannel.getId().toLowerCase().split("\\.")[0]));
                                                match.setEpgName(currentChannel.getEpgName());
                                                match.setEpgChannelId(currentChannel.getId());
                                                correlazioni.add(match);
                                            }
                                        } catch(Exception exce){}
                                    }

                                    // This repeats the matching above on the normalised name, so
                                    // "Rai 1 HD" in the EPG finds the app's "Rai 1". A channel
                                    // that passes both this test and the id test queues one set of
                                    // matches for each.
                                    if( currentChannel.getName().toLowerCase() != null &&
                                            channelAliases.containsKey(chiaveNormalizzata(currentChannel.getName()))){
                                        listaEPG.put(chiaveNormalizzata(currentChannel.getName()), currentChannel.getId());

                                        try{
                                            if( channelAliases.get(chiaveNormalizzata(currentChannel.getName())).contains("!2!")){
                                                for( String al : channelAliases.get(chiaveNormalizzata(currentChannel.getName())).split("!2!")){
                                                    correlzioneAdded = true;
                                                    ChannelMatch match = new ChannelMatch();
                                                    match.setChannelName(al);
                                                    match.setEpgName(currentChannel.getEpgName());
                                                    match.setEpgChannelId(currentChannel.getId());
                                                    correlazioni.add(match);
                                                }
                                            }
                                            else{
                                                correlzioneAdded = true;
                                                ChannelMatch match = new ChannelMatch();
                                                match.setChannelName(channelAliases.get(chiaveNormalizzata(currentChannel.getName())));
                                                match.setEpgName(currentChannel.getEpgName());
                                                match.setEpgChannelId(currentChannel.getId());
                                                correlazioni.add(match);
                                            }
                                        } catch(Exception exce){}
                                    }

                                    // Nel caso in cui il canale contenga la sigla HD e all'interno del mio catalogo di canali LIVE non esiste allora considero quasi impossibile trovare un match
                                    // con il CANALE EPG
                                    if( currentChannel.getName().toLowerCase().contains(" hd")){
                                        // Here the name only loses " hd" and keeps its other
                                        // spaces, so "rai 1 hd" gives "rai 1", which is tested
                                        // against the exact lowercase keys. The match is written
                                        // at once with insertCorrispondenza, outside the batch,
                                        // and it carries the lowercased key rather than the app's
                                        // own casing.
                                        nomeConChiaveNormale = currentChannel.getName().toLowerCase().replaceAll(" hd", "").trim();
                                        if( listaEPG.containsKey(nomeConChiaveNormale.toLowerCase()) ) {
                                            listaEPG.put(nomeConChiaveNormale.toLowerCase(), currentChannel.getId());
                                            ChannelMatch corrispondenza = new ChannelMatch();
                                            corrispondenza.setChannelName(nomeConChiaveNormale.toLowerCase());
                                            corrispondenza.setEpgName(currentChannel.getEpgName());
                                            corrispondenza.setEpgChannelId(currentChannel.getId());
                                            db.insertCorrispondenza(corrispondenza);
                                        }
                                    }
                                }
                                // If we've reached the batch size, push the channel list to the database
                                if(channelBatchCount == batchSize) {
                                    db.insertChannels(channelBatch);
                                    channelBatch = new ArrayList<>();
                                    channelBatchCount = 0;
                                }


                                // Matches are flushed only when the list size equals batchSize
                                // exactly; the rest are written after the loop.
                                if(correlzioneAdded && correlazioni.size() == batchSize){
                                    db.insertChannelMappings(correlazioni);
                                    correlazioni = new ArrayList<>();
                                    correlzioneAdded = false;
                                }

                                break;

                            case "programme":
                                // The first programme end after channel elements writes any
                                // pending channels, so they are stored before the programmes that
                                // follow. Resetting the count keeps this from repeating.
                                if(channelBatchCount > 0) {
                                    channelBatchCount = 0;
                                    db.insertChannels(channelBatch);
                                    channelBatch = new ArrayList<>();
                                }

                                // A full batch is flushed at the next programme end, after that
                                // programme is added if kept. Trace: 500 additions bring the count
                                // to 500, then the next end tag adds one more and writes 501
                                // programmes.
                                if(programmeBatchCount == batchSize) {
                                    if(status != -1){
                                        totalProgrammes++;
                                        programmeBatchCount++;
                                        if(programmeBatch != null)
                                            programmeBatch.add(currentProgramme);
                                    }
                                    db.insertProgrammes(programmeBatch);
                                    programmeBatch = new LinkedList<>();
                                    programmeBatchCount = 0;
                                }
                                else {
                                    if(status != -1){
                                        totalProgrammes++;
                                        programmeBatchCount++;
                                        if(programmeBatch != null)
                                            programmeBatch.add(currentProgramme);
                                    }
                                }
                                break;
                            default:
                                break;
                        } // End of switch(extractXMLParser.getName())
                        break; // End of case XmlPullParser.END_TAG:
                } //End of switch(event)

                // next() also returns TEXT and other events, which the switch ignores.
                event = extractXMLParser.next();
            }
        } catch(Exception exception) {
            // The error is raised after what was read so far is stored, so the caller does not
            // count this source as updated.
            errore = exception;
        }

        /** CONTROLLO SE IL MIO PROVIDER KEY E' UGUALE AL CODICE EPG DI QUELLO REALE, cosi evito i duplicati **/
        epgSource.setProviderKey(epgSource.getUrl());
        // The provider key is replaced by the URL just above in every case. lastUpdate and epgCode
        // are set, and the source row updated, only when countEpgByName reports zero for this
        // name.
        if( db.countEpgByName(epgSource.getName()) == 0  ){
            epgSource.setLastUpdate(new Date());
            epgSource.setEpgCode(epgSource.getUrl());

            db.updateEpgTvinfoName(epgSource);
        }

        // Flush the programmes left over in the batch
        if(programmeBatchCount > 0) {
            db.insertProgrammes(programmeBatch);
        }

        // Matches left below the batch size are written here.
        if( correlazioni.size() > 0 ){
            db.insertChannelMappings(correlazioni);
            correlazioni = new ArrayList<>();
        }
        // Wrapping keeps the original exception as the cause while matching the declared
        // XmlPullParserException.
        if (errore != null)
            throw new XmlPullParserException(errore.toString(), extractXMLParser, errore);
    }


    /**
     * Downloads fileName into the app's private file nomeCodificato and decompresses gzip, xz or
     * zip content, so the file holds the plain document. Every exception is swallowed, so callers
     * learn of a failure only when the file is missing or unreadable. If no format is recognised,
     * nothing is written, yet AppState.epgDownloadCount still rises.
     */
    public void downloadFile(String fileName, String nomeCodificato) {
        try {
            String attachment = "";
            boolean isGzip = false, isZip = false, isXml = false, isGzipText = false, isXz = false;
            InputStream inputStream = null;
            InputStreamReader inStreamReader = null;
            // Any earlier copy is removed first, so a failed download leaves no old file for the
            // parser.
            File fileInterno = new File(getFilesDir().getAbsolutePath() + "/" + nomeCodificato);
            if (fileInterno.exists())
                fileInterno.delete();

            // setting a connection
            HttpURLConnection httpConn = null;
            int retry = 0;

            // Up to 10 requests follow 301 and 302 redirects by hand, resolving a relative
            // Location against the URL that returned it. HttpURLConnection's own redirect
            // following does not cross protocols such as http to https. Other 3xx codes are
            // treated as the final response.
            while (++retry <= 10) {
                // opens the HTTP connection
                httpConn = (HttpURLConnection) new URL(fileName).openConnection();
                httpConn.setConnectTimeout(15000);
                httpConn.setReadTimeout(15000);
                httpConn.setInstanceFollowRedirects(false);       // Make the logic below easier to detect redirections
                // Asking for the identity encoding keeps the server from adding transport
                // compression, so only the file's own format has to be decoded.
                httpConn.setRequestProperty("Accept-Encoding", "identity");
                httpConn.addRequestProperty("User-Agent","Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:56.0) Gecko/20100101 Firefox/56.0");

                // getResponseCode sends the request, so the later connect() call has nothing left
                // to do.
                int response = httpConn.getResponseCode();

                if (response != HttpURLConnection.HTTP_MOVED_TEMP && response != HttpURLConnection.HTTP_MOVED_PERM) {
                    break;
                }
                String location = httpConn.getHeaderField("Location");
                httpConn.disconnect();
                URL base = new URL(fileName);
                URL next = new URL(base, location);  // Deal with relative URLs
                fileName = next.toExternalForm();
            }

            if (httpConn != null) {
                httpConn.connect();
                Map<String, List<String>> headerFields = httpConn.getHeaderFields();
                String fileindirizzo = "";

                try {
                    // Guava's getFileExtension returns the text after the last dot of the name,
                    // for example "xml" for a URL ending in guide.xml. A query after the name
                    // stays part of the result, so such a URL does not yield "xml".
                    fileindirizzo = Files.getFileExtension(fileName);
                } catch (Exception err) {
                    fileindirizzo = "";
                }

                // Header names are compared whatever their case.
                for (Map.Entry<String, List<String>> entry : headerFields.entrySet()) {
                    if (entry.getKey() != null) {
                        // getValue().toString() is the list form, such as "[attachment;
                        // filename=guide.xml.gz]", and only substring tests are applied to it.
                        if (entry.getKey().equalsIgnoreCase("content-disposition")) {
                            attachment = entry.getValue().toString();
                        }
                        if (entry.getKey() != null && entry.getKey().equalsIgnoreCase("Content-Type")) {
                            // Content-Type decides the format in this order. Any gzip type,
                            // octet-stream or text/html means a gzip stream read as text.
                            // text/plain means raw gzip unless the URL extension is xml. An xml
                            // type or an xml extension means plain XML. Then come zip and x-xz,
                            // and for application/binary the attachment name decides.
                            if (!entry.getValue().toString().contains("application/x-gzip") && !entry.getValue().toString().contains("application/gzip")) {
                                if (entry.getValue().toString().contains("application/octet-stream")) {
                                    isGzipText = true;
                                } else if (entry.getValue().toString().contains("text/plain") && !fileindirizzo.equals("xml")) {
                                    isGzip = true;
                                } else if (entry.getValue().toString().contains("application/xml") || entry.getValue().toString().contains("text/xml") || fileindirizzo.equals("xml"))
                                    isXml = true;
                                else if (entry.getValue().toString().contains("application/zip"))
                                    isZip = true;
                                else if (entry.getValue().toString().contains("application/x-xz"))
                                    isXz = true;
                                else if (entry.getValue().toString().contains("application/binary")) {
                                    // ".xz" is tested before ".xml", ".zip" and ".gz", so an
                                    // attachment named "guide.xml.xz" is read as xz.
                                    if (!attachment.toString().contains(".xz")) {
                                        if (attachment.contains(".xml")) {
                                            isXml = true;
                                        } else if (attachment.contains(".zip")) {
                                            isZip = true;
                                        } else if (attachment.contains(".gz"))
                                            isGzipText = true;
                                    } else isXz = true;
                                } else if (entry.getValue().toString().contains("text/html")) {
                                    isGzipText = true;
                                }
                            } else {
                                isGzipText = true;
                            }
                        }
                    }
                }
                // When no Content-Type rule applied, ".gz" or ".xz" anywhere in the lowercased URL
                // picks the format, and ".gz" wins if both appear.
                if (!isGzipText && !isXml && !isZip && !isGzip && !isXz && fileName.toLowerCase().contains(".gz")) {
                    isGzipText = true;
                }
                if (!isGzipText && !isXml && !isZip && !isGzip && !isXz && fileName.toLowerCase().contains(".xz")) {
                    isXz = true;
                }

                // The branches are tried in this order: gzip read as text, xz, raw gzip, XML, zip;
                // only one of them runs.
                if (isGzipText) {
                    // download gzip file
                    inputStream = new GZIPInputStream(httpConn.getInputStream());
                    inStreamReader = new InputStreamReader(inputStream, "UTF-8");
                    BufferedReader reader = new BufferedReader(inStreamReader);
                    // openFileOutput with MODE_PRIVATE writes into getFilesDir(), the same folder
                    // onHandleIntent reads from and deletes from.
                    FileOutputStream fip = openFileOutput(nomeCodificato, Context.MODE_PRIVATE);
                    // The writer uses the platform default charset, which is UTF-8 on Android,
                    // matching the UTF-8 reader above.
                    OutputStreamWriter fileWriter = new OutputStreamWriter(fip);

                    String line = null;

                    // readLine() strips line endings, so a newline is written back after every
                    // line of the decompressed text.
                    while ((line = reader.readLine()) != null) {
                        fileWriter.append(line).append('\n');
                    }

                    fileWriter.close();

                    if (fip != null)
                        fip.close();

                    reader.close();
                    inStreamReader.close();
                    inputStream.close();
                } else if (isXz) {
                    // download xz file
                    inputStream = new XZInputStream(httpConn.getInputStream());
                    inStreamReader = new InputStreamReader(inputStream, "UTF-8");
                    BufferedReader reader = new BufferedReader(inStreamReader);
                    FileOutputStream fip = openFileOutput(nomeCodificato, Context.MODE_PRIVATE);
                    try {
                        int len2;
                        byte[] buf2 = new byte[4096];
                        while (-1 != (len2 = inputStream.read(buf2))) {
                            fip.write(buf2, 0, len2);
                        }
                    } finally {
                        if (fip != null)
                            fip.close();
                        inputStream.close();
                    }

                    reader.close();
                } else {
                    if (isGzip) {
                        // opens input stream from the HTTP connection
                        inputStream = new GZIPInputStream(httpConn.getInputStream());
                        inStreamReader = new InputStreamReader(inputStream, "UTF-8");
                        BufferedReader reader = new BufferedReader(inStreamReader);
                        FileOutputStream fip = openFileOutput(nomeCodificato, Context.MODE_PRIVATE);
                        int len2;
                        byte[] buf2 = new byte[4096];
                        while (-1 != (len2 = inputStream.read(buf2))) {
                            fip.write(buf2, 0, len2);
                        }

                        if (fip != null)
                            fip.close();

                        reader.close();
                    } else if (isXml) {
                        // Plain XML is copied byte for byte with no decoding.
                        inputStream = new BufferedInputStream(httpConn.getInputStream());
                        inStreamReader = new InputStreamReader(inputStream, "UTF-8");
                        BufferedReader reader = new BufferedReader(inStreamReader);
                        FileOutputStream fip = openFileOutput(nomeCodificato, Context.MODE_PRIVATE);
                        int len2;
                        byte[] buf2 = new byte[4096];
                        while (-1 != (len2 = inputStream.read(buf2))) {
                            fip.write(buf2, 0, len2);
                        }

                        if (fip != null)
                            fip.close();

                        reader.close();
                    } else if (isZip) {
                        inputStream = httpConn.getInputStream();
                        ZipInputStream in = new ZipInputStream(inputStream);
                        // Only the first file entry is written; folder entries are skipped
                        ZipEntry voce;
                        // Each getNextEntry places the stream at that entry's data, so reading
                        // "in" until -1 copies only that entry.
                        while ((voce = in.getNextEntry()) != null) {
                            if (voce.isDirectory())
                                continue;
                            inStreamReader = new InputStreamReader(in);
                            BufferedReader reader = new BufferedReader(inStreamReader);
                            FileOutputStream fip = openFileOutput(nomeCodificato, Context.MODE_PRIVATE);
                            int len2;
                            byte[] buf2 = new byte[4096];
                            while (-1 != (len2 = in.read(buf2))) {
                                fip.write(buf2, 0, len2);
                            }

                            if (fip != null)
                                fip.close();
                            break;
                        }

                        in.close();
                    }
                }

                if (inStreamReader != null)
                    inStreamReader.close();

                if (inputStream != null)
                    inputStream.close();

                // Raised after any branch, including the case where no format flag was set and
                // nothing was written.
                AppState.epgDownloadCount = AppState.epgDownloadCount + 1;
            }
        }catch (Exception exce){ }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wrapping the base context makes getResources() in this service, used for the broadcast
        // texts and siglaepg, resolve through LocaleWrapper.
        super.attachBaseContext(LocaleWrapper.wrap(base));
    }

    public Calendar parseDate( String dateString ) throws ParseException {
        Date date = xmltvDateFormat.parse( dateString );

        // Setting the calendar's zone to GMT changes its fields but not getTime(), and getTime()
        // is all parseEpg reads. A null argument throws NullPointerException, which parseEpg
        // catches together with ParseException.
        Calendar cal = new GregorianCalendar();
        cal.setTime( date );
        cal.setTimeZone( gmtZone );
        xmltvDateFormat.setTimeZone(localZone);
        return cal;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try{
            // One broadcast intent is reused, and each sendBroadcast carries the latest "txtepg"
            // text, ending with the completion message.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.as400samplecode.intent.action.PROCESS_RESPONSE");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // The "aggiornaEPG" extra skips the 24-hour age check below; a missing extra counts as
            // false.
            boolean forzaRipartenzaEpg = intent.getBooleanExtra("aggiornaEPG", false);

            IptvDatabase dbHelper = IptvDatabase.getInstance(getApplicationContext());

            final List<EpgSource> lista = new ArrayList<>();

            // Sources are handled one after another, and the loop stops at the first source seen
            // while AppState.epgRunning is true.
            for (EpgSource epgSource : dbHelper.getInternalEpgs() ){
                if( AppState.epgRunning == false ){
                    // condizione mancata per fare in modo di far partire il download del LISTINO canali SOLO dopo le 24 ore dall'ultima scarico
                    Boolean ltcanaliNONEStratto = false;
                    DateFormat formatter;
                    formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                    try {
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        String dataCorrente = dateFormat.format(new Date());
                        // The current time is formatted and parsed back, so both sides of the
                        // difference have whole-second precision in the format of lastUpdate.
                        Date now = formatter.parse(dataCorrente);

                        Date epg = formatter.parse(epgSource.getLastUpdate());
                        long diff = now.getTime() - epg.getTime();

                        if( !forzaRipartenzaEpg ){
                            // A source updated less than 86,400,000 ms (24 hours) ago is skipped
                            // unless forced: 23 hours gives 82,800,000 and a skip. If lastUpdate
                            // does not parse, the exception is printed and the source is
                            // downloaded.
                            if(diff < 60 * 60 * 24 * 1000)
                                continue;
                        }

                    }catch(Exception ex){ ex.printStackTrace();}

                    broadcastIntent.putExtra("txtepg", getResources().getString(R.string.mex_download_epg_integrato) + " " + epgSource.getDisplayName());
                    sendBroadcast(broadcastIntent);

                    // The local name always ends in .xz, but downloadFile stores the decompressed
                    // document whatever the source format; the id keeps sources apart.
                    downloadFile(epgSource.getUrl(), "epg"+epgSource.getId()+".xz");
                    EpgDownloadRecord modificaEpg = new EpgDownloadRecord();
                    modificaEpg.setName(epgSource.getDisplayName());
                    modificaEpg.setUrl(epgSource.getUrl());
                    Calendar calendar = new GregorianCalendar(2013,1,28,13,24,56);
                    // This first record carries a fixed calendar value and is stored before
                    // parsing. After a successful parse, a second record with the current time is
                    // inserted.
                    modificaEpg.setDate(calendar.getTime());

                    dbHelper.insertEpgUpdate(modificaEpg);

                    // Eseguo il Parsing del file XML se esiste, perche a seguito di un download
                    // posso anche avere una determinata che trasformarsi in codice html
                    try{
                        // openFileInput throws FileNotFoundException when the download left no
                        // file, which leads to the error broadcast like any parse failure.
                        FileInputStream fis = openFileInput("epg"+epgSource.getId()+".xz");
                        if (fis == null) throw new FileNotFoundException("");
                        try {
                            broadcastIntent.putExtra("txtepg", getResources().getString(R.string.mex_parse_epg_integrato) + " " + epgSource.getDisplayName());
                            sendBroadcast(broadcastIntent);
                            XmlPullParserFactory xmlFactoryObject;
                            xmlFactoryObject = XmlPullParserFactory.newInstance();
                            XmlPullParser myparser = xmlFactoryObject.newPullParser();
                            // With namespace processing off, getName() returns the raw tag name,
                            // which parseEpg lowercases and compares.
                            myparser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                            /** SCANSIONE DEL FILE **/
                            myparser.setInput(fis, null);
                            parseEpg(myparser, epgSource);
                        } finally {
                            fis.close();
                        }
                    }catch(Exception exce){ broadcastIntent.putExtra("txtepg", getResources().getString(R.string.mex_error_parse_epg_integrato) + " " + epgSource.getDisplayName()); sendBroadcast(broadcastIntent); ltcanaliNONEStratto=true;}
                    finally {
                        // The temporary file is deleted whether parsing succeeded or not.
                        File fileInterno = new File(getFilesDir().getAbsolutePath() + "/" + "epg"+epgSource.getId()+".xz");
                        if (fileInterno.exists())
                            fileInterno.delete();
                    }

                    // Only a named source whose file parsed without an exception is marked as
                    // updated.
                    if( epgSource.getName() != null && !ltcanaliNONEStratto ){
                        try{
                            epgSource.setLastUpdate(new Date());
                            epgSource.setEpgCode(epgSource.getUrl());

                            LockManager manager = new LockManager(getApplicationContext());
                            // AGGIORNO L'ULTIMA DATA
                            manager.saveEpgErrorDate(epgSource);

                            dbHelper.loadInternalProgrammes();

                            // DeleteOldEventServices starts only on the success that finds the
                            // counter at 1, before the increment.
                            if(AppState.deleteCounter == 1){
                                Intent intentdelete = new Intent(getApplicationContext(),
                                        DeleteOldEventServices.class);
                                getApplicationContext().startService(intentdelete);
                            }
                            AppState.deleteCounter++;

                            // RIPORTO IN EPG_UPDATE LA VECCHIA SNAPSHOT AGGIORNATA
                            EpgDownloadRecord modificaEpg2 = new EpgDownloadRecord();
                            modificaEpg2.setDate(new Date());
                            modificaEpg2.setUrl(epgSource.getUrl());
                            modificaEpg2.setName(epgSource.getDisplayName());

                            dbHelper.insertEpgUpdate(modificaEpg2);

                        }
                        catch(Exception exce){ exce.printStackTrace();}
                    }
                }
                else
                    break;
            }
            // Sent after the loop, also when sources were skipped or the loop broke off.
            broadcastIntent.putExtra("txtepg", getResources().getString(R.string.mex_fine_epg_integrato));
            sendBroadcast(broadcastIntent);
        } catch(Exception error){
            // the running flag and the service counter are reset in finally
        }
        finally{
            // Runs even after an exception, so the running flag drops and each started intent
            // takes back the one count added in onStartCommand.
            AppState.epgRunning = false;
            // The class lock pairs with the one in onStartCommand: the increment runs on the main
            // thread and this decrement on the worker thread.
            synchronized (GestioneDownloadScanEPG.class) {
                AppState.serviceCount = AppState.serviceCount-1;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (GestioneDownloadScanEPG.class) {
            // Counted before the intent is queued; the finally block in onHandleIntent takes it
            // back.
            AppState.serviceCount++;
        }

        // When AppState.startState is 0, a running instance found by isServiceRunning starts a
        // poller thread, and epgRunning is cleared so the source loop in onHandleIntent can run.
        if( AppState.startState == 0 ){
            if(isServiceRunning()) {
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        // The poller only sleeps in 500 ms steps until isServiceRunning reports
                        // false. It changes no state, and this method does not wait for it. The
                        // lock is the Runnable itself, which no other code holds.
                        synchronized (this) {
                            try
                            {
                                while(isServiceRunning()){
                                    try {
                                        Thread.sleep(500);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            catch(Exception exce)
                            {

                            }
                        }
                    }
                };
                Thread t = new Thread(r);
                t.start();
            }
            AppState.epgRunning = false;
        }
        // The base IntentService queues the intent for onHandleIntent on its worker thread and
        // returns its restart mode.
        return super.onStartCommand(intent, flags, startId);
    }
}
