/*
 * Downloads an XMLTV programme guide from the URL held in AppState, stores it as a private file,
 * then stream-parses it and batch-inserts channels and programmes into IptvDatabase. Only
 * programmes whose channel id matches an unlocked channel in AppState are kept. onStartCommand
 * counts the start and may launch a thread that watches ScannEPG. IntentService then calls
 * onHandleIntent on its worker thread, which calls downloadEpg, and then parseXmltv when
 * needsUpdate or the progress flag allows it. Progress and results go out as broadcasts carrying a
 * "txtepg" text. Static AppState fields carry the cancel flags, counters and progress state shared
 * with the rest of the app.
 */
package com.melledor.iptvloaderfree.utility;

import android.app.ActivityManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.Nullable;

import com.google.common.io.Files;
import com.melledor.iptvloaderfree.R;

import app.evsavo.IptvDatabase;

import epg.Channel;
import epg.EpgDownloadRecord;
import epg.EpgSource;
import epg.Programme;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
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
 * Runs one queued intent at a time on the IntentService worker thread, so the per-instance parse
 * state below is not shared between runs on that thread.
 */
public class DownloadScannEPG extends IntentService {

    /**
     * Copied from AppState.selectedPlaylistId at the start of each intent and written into every
     * EpgDownloadRecord this service inserts.
     */
    private Integer sourceId;
    /**
     * Copied from AppState.selectedEpgUrl in onHandleIntent; needsUpdate treats a null or empty
     * value as nothing to refresh.
     */
    private String epgUrl;
    /**
     * The guide file name inside getFilesDir(); downloadEpg writes it and onHandleIntent reads and
     * deletes it under the same name.
     */
    final String epgFileName = "epg.xmltv";
    IptvDatabase database = null;
    /**
     * The channel built between a channel start tag and its end tag; after its own row is queued
     * it is mutated again for each alias copy.
     */
    private Channel currentChannel = new Channel();
    /**
     * Receives title and desc text; it is replaced at every programme start tag, whether or not
     * that programme is kept.
     */
    private Programme currentProgramme = new Programme();
    /**
     * Counts kept programmes over the life of the instance; it is only incremented.
     */
    private int programmeCount;
    /**
     * Describes the guide source; its name labels every channel and programme row and gates the
     * bookkeeping after a successful parse.
     */
    EpgSource epgSource = new EpgSource();
    /**
     * Flush threshold for both batches. The channel batch is flushed when 500 channel tags are
     * pending, and the programme batch when the counter already stands at 500 at a programme end
     * tag.
     */
    private final int batchSize = 500;
    /**
     * Number of programmes queued in programmeBatch since the last flush.
     */
    private int pendingProgrammes = 0;
    /**
     * Counts channel end tags since the last flush, not rows, because one channel can queue
     * several alias rows.
     */
    private int pendingChannels = 0;
    private LinkedList<Programme> programmeBatch = new LinkedList<>();
    private ArrayList<Channel> channelBatch = new ArrayList<>();
    /**
     * Parses the stored update time in needsUpdate, for example a value written as year-month-day
     * followed by hours:minutes:seconds, read in the device zone.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Set only in downloadEpg's catch; onHandleIntent uses it to choose between the
     * write-from-server error text and the generic update error.
     */
    private boolean downloadFailed = false;
    /**
     * Maps a lower-cased channel name with " hd" removed to the full lower-cased name, so a guide
     * id matching the short form can also be stored under the full name.
     */
    private HashMap<String, String> channelAliases = new HashMap<>();
    /**
     * Expects fourteen digits followed by a zone offset, as XMLTV start and stop attributes are
     * written.
     */
    SimpleDateFormat xmltvDateFormat;
    TimeZone utcZone;
    TimeZone defaultZone;
    Context context;

    /**
     * The name given to super names the IntentService worker thread; the date format and zones are
     * set up once per service instance.
     */
    public DownloadScannEPG() {
        super("DownloadScannEPG");
        xmltvDateFormat = new SimpleDateFormat("yyyyMMddHHmmss z");
        utcZone = TimeZone.getTimeZone("GMT");
        defaultZone = TimeZone.getDefault();
        try {
            // The service is itself a Context; this reference is later used for LockManager and
            // for starting DeleteOldEventServices.
            context = this;
        }catch (Exception ex){}

    }

    /**
     * Returns true when the stored expiry string is null. Otherwise it returns true when a URL is
     * set and the stored time is at least 12 whole hours old; empty, "0" or unparseable values
     * count as long expired. For example, a value stored 13 hours ago gives hours 13 and true,
     * while one stored 11 hours ago gives false.
     */
    private boolean needsUpdate() {

        boolean result = true;
        database = IptvDatabase.getInstance(context);
        String lastRunString = database.getEpgUpdateExpiry();
        // A fixed past date is the fallback, so a value that fails to parse leaves the data
        // looking stale rather than fresh.
        Date lastRunDate = new GregorianCalendar(2013, Calendar.FEBRUARY, 28, 13, 24, 56).getTime();

        // With no stored value at all, result keeps its initial true, even when epgUrl is empty.
        if (lastRunString != null) {
            if (lastRunString.equals("") || lastRunString.equals("0")) {
                lastRunDate = new GregorianCalendar(2013, Calendar.FEBRUARY, 28, 13, 24, 56).getTime();
            } else {
                try {
                    lastRunDate = dateFormat.parse(lastRunString);
                } catch (ParseException pe) {
                    pe.printStackTrace();

                }
            }

            Date nowDate = Calendar.getInstance().getTime();
            long diff = nowDate.getTime() - lastRunDate.getTime();

            // toHours truncates, so a gap of 11 hours 59 minutes yields 11 and does not trigger a
            // refresh.
            long hours = TimeUnit.MILLISECONDS.toHours(diff);

            // The first branch needs a non-empty URL and an age of 12 hours or more; the second
            // only fires for an empty stored string, which already got the old fallback date.
            if (hours >= 12 && epgUrl != null && !epgUrl.equals("") ) {
                result = true;
            } else if (epgUrl != null && !epgUrl.equals("") && lastRunString.equals("")) {
                result = true;
            } else {
                result = false;
            }
        }

        return result;
    }
    /**
     * Reports whether a ScannEPG service is among the services ActivityManager lists as running,
     * by comparing fully qualified class names; it returns on the first match.
     */
    private boolean isScanRunning() {
        boolean result = false;

        ActivityManager manager = (ActivityManager) this.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> runningServices = manager.getRunningServices(Integer.MAX_VALUE);

        if (runningServices.size() > 0) {
            for (int i = 0; i < runningServices.size(); i++) {
                if (runningServices.get(i).service.getClassName().equals(ScannEPG.class.getName())) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Builds a lookup of wanted channels, then walks the pull-parser events once. Channel tags
     * update the lookup and queue channel rows; programme tags are kept or dropped by channel id
     * and queued in batches of about 500. On cancellation it records a fixed old update date and
     * returns without flushing the batches.
     */
    private void parseXmltv(XmlPullParser parser) throws IOException, XmlPullParserException

    {

        int eventType = parser.getEventType();
        String currentChannelId = "";
        int channelInList = -1;
        HashMap<String, String> channelMap = new HashMap<>();
        boolean channelFound = false;

        // Keys are lower-cased names of unlocked channels, and values start as their country. For
        // example, "News HD" adds the key "news hd", and also "news" with an alias entry pointing
        // back to "news hd".
        for (int i = 0; i < AppState.channels.size(); i++) {
            if (!AppState.channels.get(i).isLocked()) {
                // The test runs on the trimmed name, and replace removes every " hd" occurrence,
                // not only a trailing one.
                if (AppState.channels.get(i).getName().toLowerCase().trim().contains(" hd")) {
                    String name = AppState.channels.get(i).getName().toLowerCase().trim().replace(" hd", "");
                    channelAliases.put(name, AppState.channels.get(i).getName().toLowerCase());
                    channelMap.put(name, AppState.channels.get(i).getCountry());
                }
                channelMap.put(AppState.channels.get(i).getName().toLowerCase(), AppState.channels.get(i).getCountry());
            }
        }

        // displayToChannel can only overwrite values for names already present; it never adds
        // keys, so locked channels stay out of the lookup.
        Enumeration<String> e = AppState.displayToChannel.keys();
        while (e.hasMoreElements()) {
            String key = e.nextElement();
            if (channelMap.containsKey(key.toLowerCase())) {
                channelMap.put(key.toLowerCase(), (String) AppState.displayToChannel.get(key));
            }
        }

        // The database is obtained before the loop, because both the cancel path and the flushes
        // inside it use it.
        database = IptvDatabase.getInstance(this);

        // Each pass handles the current event and then advances with parser.next(); text read by
        // nextText inside a case has already moved the parser to that element's end tag.
        while (eventType != org.xmlpull.v1.XmlPullParser.END_DOCUMENT) {

            // The cancel flags are polled on every event, so a cancel from the UI stops the parse
            // within one event.
            if (AppState.downloadCancelled || AppState.parseCancelled) {

                EpgDownloadRecord epgRecord = new EpgDownloadRecord();

                epgRecord.setSourceId(sourceId);
                epgRecord.setUrl(epgUrl);
                epgRecord.setDate(new GregorianCalendar(2013, Calendar.FEBRUARY, 28, 13, 24, 56).getTime());
                database.insertEpgUpdate(epgRecord);
                return;
            }
            switch (eventType) {
                case org.xmlpull.v1.XmlPullParser.START_TAG: {
                    String name = parser.getName().toLowerCase();
                    switch (name) {
                        // The source row is updated only when no stored entry has the same name;
                        // the URL is set on epgSource either way.
                        case "tv": {
                            epgSource.setEpgUrl(epgUrl);
                            int count = database.countEpgByName(epgSource.getName());

                            if (count == 0) {
                                epgSource.setLastUpdate(new Date());
                                epgSource.setSourceUrl(epgUrl);
                                database.updateEpgTvinfoName(epgSource);
                            }

                            break;
                        }

                        // A fresh Channel is started for each channel tag, so values from the
                        // previous channel do not carry over; its id comes from the id attribute.
                        case "channel": {
                            currentChannel = new Channel();
                            currentChannel.setSourceName(epgSource.getName());
                            currentChannel.setXmltvId(parser.getAttributeValue(null, "id"));
                            break;
                        }
                        // Every display name, the first included, is appended to the aliases
                        // joined by "!-!" when the channel has a guide id. Only the first becomes
                        // the display name. Without a guide id, each name overwrites the internal
                        // id instead.
                        case "display-name": {
                            String s = parser.nextText();
                            if (currentChannel.getDisplayName().equals("")) {
                                currentChannel.setDisplayName(s);
                            }
                            // further display names are collected as aliases separated by "!-!"
                            if (currentChannel.getXmltvId() != null && !currentChannel.getXmltvId().equals(""))
                                currentChannel.setAliases(currentChannel.getAliases() == null || currentChannel.getAliases().equals("") ? s : currentChannel.getAliases() + "!-!" + s);
                            else
                                currentChannel.setInternalId(s.trim());
                            break;
                        }
                        case "icon": {
                            if (currentChannel != null)
                                currentChannel.setIconUrl(parser.getAttributeValue(null, "src"));
                            break;
                        }
                        // Programmes are usually grouped by channel, so the lookup is cached and
                        // redone only when the channel attribute differs from the previous
                        // programme's.
                        case "programme": {
                            String channelId = parser.getAttributeValue(null, "channel");

                            // A match is a value equal to the raw id, a key equal to the
                            // lower-cased id, or a value equal to the lower-cased id.
                            if (!currentChannelId.equals(channelId)) {
                                channelFound = channelMap.containsValue(channelId) || channelMap.containsKey(channelId.toLowerCase()) || channelMap.containsValue(channelId.toLowerCase());
                                // Only -1 versus anything else is tested later; 2 just marks the
                                // channel as wanted.
                                channelInList = channelFound ? 2 : -1;
                                currentChannelId = channelId;

                            }

                            // Programmes of channels not in the list get a new object too, so their
                            // title and desc tags below do not reach the last kept programme.
                            currentProgramme = new Programme();
                            // Dropped programmes still get a fresh object, but no channel, source
                            // name or times are set on it.
                            if(channelInList!=-1) {

                                currentProgramme.setChannelName(epgSource.getName());
                                currentProgramme.setChannelId(channelId);

                                try {
                                    // Start and stop are stored as Date instants taken from the
                                    // calendars parseXmltvDate returns; a missing attribute
                                    // reaches parse as null and raises NullPointerException, which
                                    // the catch below handles.
                                    currentProgramme.setStart(parseXmltvDate(parser.getAttributeValue(null, "start")).getTime());
                                    currentProgramme.setStop(parseXmltvDate(parser.getAttributeValue(null, "stop")).getTime());
                                } catch (ParseException | NullPointerException pe) {
                                    // A programme without a readable start and stop is skipped;
                                    // the next one looks its channel up again.
                                    pe.printStackTrace();
                                    channelInList = -1;
                                    currentChannelId = "";
                                }
                            }

                            break;
                        }
                        // Title and desc go to whatever programme object is current, kept or not;
                        // only the end tag decides whether it is queued.
                        case "title": {
                            currentProgramme.setTitle(parser.nextText());
                            break;
                        }
                        case "desc": {
                            currentProgramme.setDescription(parser.nextText());
                            break;
                        }
                    }
                    break;
                }

                case org.xmlpull.v1.XmlPullParser.END_TAG: {
                    String name = parser.getName().toLowerCase();
                    switch (name) {
                        // Pending channel rows are flushed at the first programme end after the
                        // channel section, so channel rows reach the database before the programme
                        // batch that follows.
                        case "programme": {
                            if (pendingChannels > 0) {
                                pendingChannels = 0;
                                database.insertChannels(channelBatch);
                                channelBatch = new ArrayList<>();
                                // Removing entries whose value is "" drops their keys too, so a
                                // name matched to a channel with an empty internal id no longer
                                // matches programmes by key.
                                channelMap.values().removeAll(Collections.singleton(""));

                            }

                            // At 500 pending, the current programme, if kept, is added first, so
                            // that flush carries 501 rows; otherwise it carries 500. The counter
                            // then restarts at 0.
                            if (pendingProgrammes == batchSize) {
                                if (channelInList != -1) {
                                    ++programmeCount;
                                    pendingProgrammes++;
                                    if(programmeBatch != null){
                                        programmeBatch.add(currentProgramme);
                                    }
                                }
                                database.insertProgrammes(programmeBatch);
                                programmeBatch = new LinkedList<>();
                                pendingProgrammes = 0;
                            } else {
                                if (channelInList != -1) {
                                    ++programmeCount;
                                    pendingProgrammes++;
                                    if (programmeBatch != null) {
                                        programmeBatch.add(currentProgramme);
                                    }
                                }
                            }

                            break;
                        }
                        // A channel's internal id replaces the lookup value of its guide id and of
                        // each alias that is already a key, which lets later programmes match by
                        // value.
                        case "channel": {

                            // The comparison uses the lower-cased guide id, because every key in
                            // the lookup is lower-cased.
                            if (channelMap.containsKey(currentChannel.getXmltvId().toLowerCase())) {
                                channelMap.put(currentChannel.getXmltvId().toLowerCase(), currentChannel.getInternalId());
                            }

                            // Aliases must be non-null here, since length() is called without a
                            // check.
                            if (currentChannel.getAliases().length() > 0) {
                                String[] aliases = currentChannel.getAliases().split("!-!");
                                for (String alias : aliases) {

                                    if (channelMap.containsKey(alias.toLowerCase())) {
                                        channelMap.put(alias.toLowerCase(), currentChannel.getInternalId());
                                    }
                                }
                            }

                            // Counted once per channel tag, before the alias copies are queued.
                            pendingChannels++;

                            if (channelBatch != null) {
                                // One row goes in for the channel itself and one per alias, each
                                // under the guide id with the alias as display name; the copy
                                // constructor keeps the queued rows apart from currentChannel,
                                // which is changed between adds.
                                channelBatch.add(new Channel(currentChannel));
                                if (currentChannel.getAliases().length() > 0) {
                                    String[] aliases = currentChannel.getAliases().split("!-!");
                                    for (String alias : aliases) {
                                        currentChannel.setInternalId(alias);
                                        currentChannel.setDisplayName(alias);
                                        channelBatch.add(new Channel(currentChannel));
                                    }
                                }

                                // The lookup uses the xmltv id against the stripped " hd" names,
                                // so a match adds one more copy whose internal id is the full
                                // channel name; its row is the guide id's again and is ignored.
                                if(channelAliases.containsKey(currentChannel.getXmltvId().toLowerCase())){
                                    currentChannel.setInternalId(channelAliases.get(currentChannel.getXmltvId().toLowerCase()));
                                    channelBatch.add(new Channel(currentChannel));
                                }

                            }
                            // Checked only after this channel's rows are queued, so one flush may
                            // hold more than 500 rows when channels have aliases.
                            if (pendingChannels == batchSize) {
                                database.insertChannels(channelBatch);
                                channelBatch = new ArrayList<>();
                                pendingChannels = 0;
                            }
                            break;
                        }
                    }
                    break;
                }
            }

            eventType = parser.next();
        }

        // Only the programme batch is flushed here; channel rows are flushed earlier, at a
        // programme end or at 500 channels.
        if (pendingProgrammes > 0) {
            database.insertProgrammes(programmeBatch);

        }
    }


    /**
     * Resources such as the broadcast texts are resolved through the context that
     * LocaleWrapper.wrap returns.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleWrapper.wrap(newBase));

    }

    /**
     * Fetches epgUrl, decodes the body according to the response headers or the URL, and writes it
     * to epgFileName. Any exception, including a cancel, closes every stream, sets downloadFailed
     * and is rethrown as FileNotFoundException.
     */
    public void downloadEpg() throws FileNotFoundException {
        InputStream inputStream = null;
        ZipInputStream zipInputStream = null;
        GZIPInputStream gzipInputStream = null;
        XZInputStream xzInputStream = null;
        InputStreamReader streamReader = null;
        BufferedReader bufferedReader = null;
        FileOutputStream outputStream = null;
        HttpURLConnection conn = null;

        try {
            // Any previous guide file is deleted first, so a failed or cancelled download leaves
            // no stale file.
            File file = new File(getFilesDir().getAbsolutePath() + "/" + epgFileName);
            if (file.exists()) {
                file.delete();
            }

            int redirectCount = 0;
            String location = epgUrl;

            // At most 10 requests are made; only 301 and 302 are followed, and any other status
            // ends the loop with that connection kept.
            while (++redirectCount <= 10) {
                URL url = new URL(location);
                conn = (HttpURLConnection) url.openConnection();
                // Connect and read each time out after 15 seconds, which raises an IOException
                // into the catch.
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                // Redirects are handled by hand, because HttpURLConnection does not follow
                // redirects that switch between http and https.
                conn.setInstanceFollowRedirects(false);
                // Asking for identity encoding keeps the body as the file itself, so decoding
                // depends only on the type detection below.
                conn.setRequestProperty("Accept-Encoding", "identity");
                conn.addRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:56.0) Gecko/20100101 Firefox/56.0");

                int status = conn.getResponseCode();

                if (status == HttpURLConnection.HTTP_MOVED_PERM || status == HttpURLConnection.HTTP_MOVED_TEMP) {
                    String locationValue = conn.getHeaderField("Location");
                    conn.disconnect();
                    // The Location header is resolved against the current
                    // URL, so relative targets such as "/epg.gz" resolve to the same host.
                    URL base = new URL(location);
                    URL next = new URL(base, locationValue);  // Deal with relative URLs
                    location = next.toExternalForm();
                } else {
                    break;
                }
            }

            // connect() has no effect once getResponseCode has already opened the connection.
            if (conn != null) {
                conn.connect();

                Map<String, List<String>> headers = conn.getHeaderFields();
                Iterator<Map.Entry<String, List<String>>> it = headers.entrySet().iterator();
                int ftype = 0;
                String fileName = "";
                boolean isZipFile = false;
                boolean isGzipFile = false;
                boolean isXzFile = false;
                boolean isPlainFile = false;
                boolean plainFile;
                String extension = "";

                try {
                    // Guava takes the text after the last dot of the final path part; for
                    // ".../g.xml?a=1" that is "xml?a=1", which no longer equals "xml".
                    extension = Files.getFileExtension(location);
                } catch (Exception ex) {
                }

                // the first Content-Type header decides the file type
                while (it.hasNext()) {
                    // fileName is seen only if its header is iterated before Content-Type, because
                    // the loop breaks at the first Content-Type entry.
                    Map.Entry<String, List<String>> pair = it.next();
                    // Header names are matched whatever their case.
                    if (pair.getKey() != null && pair.getKey().equalsIgnoreCase("content-disposition")) {
                        // The value is the header list's toString, for example "[attachment;
                        // filename=g.xz]", which is why only substring checks are made on it.
                        fileName = pair.getValue().toString();
                    }
                    if (pair.getKey() == null || !pair.getKey().equalsIgnoreCase("Content-Type")) {
                        continue;
                    }
                    // Type codes are 0 none, 1 gzip, 2 text/plain, 3 raw XML, 4 zip and 5 xz.
                    // Order matters: octet-stream counts as gzip, and text/plain with an "xml"
                    // extension falls through to raw XML.
                    if (pair.getValue().toString().contains("application/x-gzip") || pair.getValue().toString().contains("application/gzip") || pair.getValue().toString().contains("application/octet-stream") ) {
                        ftype = 1;

                    } else if ((pair.getValue().toString().contains("text/plain")) && !extension.equals("xml")) {
                        ftype = 2;

                    } else if (pair.getValue().toString().contains("application/xml") || pair.getValue().toString().contains("text/xml") || extension.equals("xml") ){
                        ftype = 3;
                    }
                    else if (pair.getValue().toString().contains("application/zip")) {
                        ftype = 4;

                    } else if (( pair.getValue().toString().contains("application/x-xz"))) {
                        ftype = 5;

                    } else if (pair.getValue().toString().contains("application/binary")) {
                        if (fileName.toString().contains(".xz")) {
                            ftype = 5;
                        }
                        else if (fileName.contains(".xml")) {
                            ftype = 3;
                        }
                        else if (fileName.contains(".zip")) {
                            ftype = 4;
                        }
                        else if (fileName.contains(".gz"))
                        {
                            ftype = 1;
                        }

                    } else if ( pair.getValue().toString().contains("text/html")) {
                        ftype = 1;
                    }
                    break;
                }
                // Code 2 and code 3 are kept in separate flags: code 2 is still gunzipped, and
                // only code 3 is copied raw.
                isZipFile = ftype == 4;
                isGzipFile = ftype == 1;
                isXzFile = ftype == 5;

                isPlainFile = ftype == 2;

                plainFile = ftype == 3;

                // With no type from the headers, a URL containing ".gz" or ".xz" picks the
                // decoder; anything else falls through to no branch and no file is written.
                if (!isZipFile && !isGzipFile && !isXzFile && !isPlainFile && !plainFile && location.toLowerCase().contains(".gz")) {
                    isGzipFile = true;
                }

                if (!isZipFile && !isGzipFile && !isXzFile && !isPlainFile && !plainFile && location.toLowerCase().contains(".xz")) {
                    isXzFile = true;
                }

                // The gzip branch is line-based, so the output is re-encoded text with "\n" line
                // ends rather than the original bytes.
                if (isGzipFile) {
                    inputStream = conn.getInputStream();
                    gzipInputStream = new GZIPInputStream(inputStream);

                    // The decompressed bytes are read as UTF-8.
                    streamReader = new InputStreamReader(gzipInputStream, "UTF-8");
                    bufferedReader = new BufferedReader(streamReader);

                    // open the stream
                    outputStream = openFileOutput(epgFileName, Context.MODE_PRIVATE);
                    String data;
                    // OutputStreamWriter without a charset uses the platform default, which is
                    // UTF-8 on Android.
                    OutputStreamWriter fw = new OutputStreamWriter(outputStream);
                    // readLine strips the line breaks, so one is written back after each line.
                    while ((data = bufferedReader.readLine()) != null) {

                        fw.append(data).append('\n');

                        // The cancel flag is polled after each line; the exception thrown here
                        // goes to the catch, which marks the download as failed.
                        if (AppState.downloadCancelled) {
                            throw new Exception();
                        }
                    }
                    fw.close();

                    if (outputStream != null) outputStream.close();
                    bufferedReader.close();
                    streamReader.close();
                    gzipInputStream.close();
                } else if (isXzFile) {
                    inputStream = conn.getInputStream();
                    xzInputStream = new XZInputStream(inputStream);

                    streamReader = new InputStreamReader(xzInputStream, "UTF-8");
                    bufferedReader = new BufferedReader(streamReader);

                    outputStream = openFileOutput(epgFileName, Context.MODE_PRIVATE);

                    final int BUFFER = 4096;
                    byte[] buf = new byte[BUFFER];
                    int size;
                    // Copies in 4096-byte chunks until read returns -1, checking the cancel flag
                    // after each chunk.
                    while (-1 != (size = xzInputStream.read(buf))) {
                        outputStream.write(buf, 0, size);

                        if (AppState.downloadCancelled) {
                            throw new Exception();
                        }
                    }

                    if (outputStream != null) outputStream.close();
                    bufferedReader.close();
                } else {
                    // A text/plain response is gunzipped as bytes; a body that is really plain
                    // text makes the GZIPInputStream constructor throw, which leads to the failure
                    // path.
                    if (isPlainFile) {
                        // text/plain responses are read as gzip data
                        inputStream = conn.getInputStream();
                        // GZIPInputStream reads the header on construction, so a body that is not
                        // gzip fails here, before any file is opened.
                        gzipInputStream = new GZIPInputStream(inputStream);

                        streamReader = new InputStreamReader(gzipInputStream, "UTF-8");
                        bufferedReader = new BufferedReader(streamReader);

                        outputStream = openFileOutput(epgFileName, Context.MODE_PRIVATE);

                        byte[] buf = new byte[4096];
                        int size;
                        while (-1 != (size = gzipInputStream.read(buf))) {
                            outputStream.write(buf, 0, size);

                            if (AppState.downloadCancelled) {
                                throw new Exception();
                            }
                        }

                        if (outputStream != null) outputStream.close();
                        bufferedReader.close();
                    }
                    else if (plainFile) {
                        // The raw XML branch buffers the connection stream and copies it
                        // unchanged.
                        inputStream = new BufferedInputStream(conn.getInputStream());
                        outputStream = openFileOutput(epgFileName, Context.MODE_PRIVATE);

                        byte[] datas = new byte[4096];
                        int count;
                        while ((count = inputStream.read(datas)) != -1) {
                            outputStream.write(datas, 0, count);

                            if (AppState.downloadCancelled) {
                                throw new Exception();
                            }

                        }
                        if (outputStream != null) outputStream.close();
                    }
                    else {
                        // A zip with no file entries writes no guide file, yet the download is
                        // still counted below.
                        if (isZipFile) {
                            inputStream = conn.getInputStream();
                            zipInputStream = new ZipInputStream(inputStream);

                            ZipEntry entry = zipInputStream.getNextEntry();
                            // Only the first file entry is written; folder entries are skipped.
                            while (entry != null) {
                                if (entry.isDirectory()) {
                                    entry = zipInputStream.getNextEntry();
                                    continue;
                                }
                                streamReader = new InputStreamReader(zipInputStream);
                                bufferedReader = new BufferedReader(streamReader);

                                outputStream = openFileOutput(epgFileName, Context.MODE_PRIVATE);

                                byte[] buffer = new byte[4096];
                                int count;
                                while ((count = zipInputStream.read(buffer)) != -1) {
                                    outputStream.write(buffer, 0, count);

                                    if (AppState.downloadCancelled) {
                                        throw new Exception();
                                    }

                                }

                                if (outputStream != null) {
                                    outputStream.close();
                                }
                                break;
                            }
                            // Closing the zip stream also closes the connection stream it wraps.
                            zipInputStream.close();

                        }
                    }
                }

                if(streamReader != null) streamReader.close();
                if(inputStream!= null) inputStream.close();

                // Incremented even when no branch wrote a file; onHandleIntent skips further
                // non-solo downloads while this count is at least 1.
                AppState.downloadCount++;
            }
        } catch (Exception ex) {
            ScannEPG.closeQuietly(bufferedReader);
            ScannEPG.closeQuietly(streamReader);
            ScannEPG.closeQuietly(gzipInputStream);
            ScannEPG.closeQuietly(xzInputStream);
            ScannEPG.closeQuietly(zipInputStream);
            ScannEPG.closeQuietly(inputStream);
            ScannEPG.closeQuietly(outputStream);
            if (conn != null) conn.disconnect();
            downloadFailed = true;
            // The empty FileNotFoundException reaches onHandleIntent's outer catch, so the parse
            // step is skipped for this intent.
            throw new FileNotFoundException("");
        }

    }

    /**
     * Returns a calendar for the instant written in an XMLTV time; the zone in the text fixes the
     * instant, so "...120000 +0100" gives 11:00 UTC. A null argument throws NullPointerException.
     */
    public Calendar parseXmltvDate(String date) throws ParseException {

        // Because the pattern ends in a zone, the parsed offset rather than the format's own zone
        // decides the instant.
        Date dt = xmltvDateFormat.parse(date);
        Calendar cal = new GregorianCalendar();
        cal.setTime(dt);
        // Changing the calendar's zone keeps its instant and changes only the field view, so
        // getTime() still returns the parsed instant.
        cal.setTimeZone(utcZone);
        xmltvDateFormat.setTimeZone(defaultZone);

        return cal;
    }

    /**
     * Download, parse, report and bookkeeping for one start request. The finally block always
     * marks the scan as done and releases the pending count taken in onStartCommand.
     */
    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // 0 while this intent runs and 1 once finally has run; other code can poll it to see
        // whether a scan is in progress.
        AppState.scanState = 0;
        boolean epgLoaded = false;
        final String epgFileName = "epg.xmltv";
        Intent broadcastIntent = new Intent();
        // Every status text is sent as a "txtepg" extra on this action and category.
        broadcastIntent.setAction("com.as400samplecode.intent.action.PROCESS_RESPONSE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        try {
            AppState.parseCancelled = false;
            AppState.downloadCancelled = false;
            // The playlist id and URL are read once per intent, so later changes in AppState
            // affect only the next scan.
            sourceId = AppState.selectedPlaylistId;
            epgUrl = AppState.selectedEpgUrl;
            boolean soloScann = intent.getBooleanExtra("soloScann", false);

            // Without solo mode the file is downloaded only until one download has succeeded in
            // this process or since the default source was changed; solo mode downloads only when
            // the file is missing.
            if( soloScann == false && AppState.downloadCount < 1){
                // The retry count is raised before the download and reset only on success here;
                // finally resets it in every case.
                ++AppState.retryCount;
                broadcastIntent.putExtra("txtepg", getResources().getString(R.string.initDownload));
                sendBroadcast(broadcastIntent);
                // A failed download throws out of the whole try, so no parse or success message
                // follows.
                downloadEpg();
                AppState.retryCount = 0;


            }
            else if (soloScann) {
                File file = new File(getFilesDir().getAbsolutePath() + "/" + epgFileName);
                if (!file.exists()) {
                    broadcastIntent.putExtra("txtepg", getResources().getString(R.string.initDownload));
                    sendBroadcast(broadcastIntent);
                    downloadEpg();
                }
            }

            // Parsing runs on the first scan after the start or after an EPG or playlist change
            // (epgProgress 0) regardless of age, after that only when needsUpdate says the data is
            // stale.
            if (AppState.epgProgress == 0 || needsUpdate()) {

                broadcastIntent.putExtra("txtepg", getResources().getString(R.string.aggiornamentoDownload) + " ");
                sendBroadcast(broadcastIntent);

                try {
                    if(!AppState.parseCancelled)
                    {


                        // openFileInput throws FileNotFoundException when the file is missing,
                        // which the catch below turns into a failed load.
                        InputStream stream = openFileInput(epgFileName);
                        if (stream == null) throw new FileNotFoundException("");

                        XmlPullParserFactory parserFactory;
                        parserFactory = XmlPullParserFactory.newInstance();
                        XmlPullParser parser = parserFactory.newPullParser();
                        // Namespace processing is off, so getName() returns tag names exactly as
                        // written in the file.
                        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                        // A null encoding lets the parser take the encoding from the XML
                        // declaration or the stream.
                        parser.setInput(stream, null);

                        try {
                            parseXmltv(parser);
                        } finally {
                            stream.close();
                        }
                    }
                    epgLoaded = true;

                } catch (FileNotFoundException filex) {

                    // For a missing file the delete is a no-op; the load is reported as failed
                    // below.
                    File file = new File(getFilesDir().getAbsolutePath() + "/" + epgFileName);
                    if (file.exists()) {
                        file.delete();
                    }

                    epgLoaded = false;
                } catch (Exception ex) {

                    // Any other parse or database error deletes the file, so the next scan
                    // downloads it again when downloads are allowed.
                    File file = new File(getFilesDir().getAbsolutePath() + "/" + epgFileName);
                    if (file.exists()) {
                        file.delete();
                    }

                    // downloadFailed is set only by downloadEpg, so this picks the server-write
                    // text only when the download itself raised an error.
                    if (downloadFailed) {
                        broadcastIntent.putExtra("txtepg", getResources().getString(R.string.error_write_file_from_server) + " ");
                    } else {
                        broadcastIntent.putExtra("txtepg", getResources().getString(R.string.error_aggiornamentoDownload) + " ");
                    }

                    sendBroadcast(broadcastIntent);

                    // only a missing file counts as a failed load below
                    epgLoaded = true;
                }

                // The success-side bookkeeping runs only when neither flag was raised during this
                // intent.
                if (!AppState.downloadCancelled && !AppState.parseCancelled) {
                    if (!epgLoaded) {
                        broadcastIntent.putExtra("txtepg", getResources().getString(R.string.error_aggiornamentoDownload) + " ");
                        sendBroadcast(broadcastIntent);
                    } else {
                        broadcastIntent.putExtra("txtepg", getResources().getString(R.string.ok_aggiornamentoDownload) + " ");
                        sendBroadcast(broadcastIntent);

                        // The source record is updated only when epgSource has a name to match on.
                        if (epgSource.getName() != null) {
                            try {
                                epgSource.setLastUpdate(new Date());
                                epgSource.setSourceUrl(epgUrl);

                                database = IptvDatabase.getInstance(this);
                                ArrayList<EpgSource> epgSources = new ArrayList<>();
                                epgSources = database.getInternalEpgs();
                                for (EpgSource epg : epgSources) {
                                    // Stored sources are matched by name case-insensitively; a
                                    // marked match carries its mark over to the updated source.
                                    if (epg.getName().toLowerCase().equals(epgSource.getName().toLowerCase())) {

                                        if (epg.isMarked() == true) {
                                            epgSource.setMarked(true);
                                            epgSource.setMarkValue("*1*");
                                        }
                                        break;
                                    }
                                }
                                // The updated source is passed to LockManager before the update
                                // record is written.
                                LockManager lockManager = new LockManager(context);
                                lockManager.saveEpgErrorDate(epgSource);

                                // The record gets the current time, the guide URL and the playlist
                                // id.
                                EpgDownloadRecord epgRecord = new EpgDownloadRecord();
                                epgRecord.setDate(new Date());
                                epgRecord.setUrl(epgUrl);
                                epgRecord.setSourceId(sourceId);

                                database.insertEpgUpdate(epgRecord);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }

                    // Default programmes are loaded after every scan that was not cancelled,
                    // whether or not the parse succeeded.
                    database = IptvDatabase.getInstance(this);
                    database.loadDefaultProgrammes();

                    // DeleteOldEventServices starts only when the counter is exactly 1 before this
                    // increment, which happens at most once per process.
                    if(AppState.scanCount == 1)
                    {
                        Intent i = new Intent(context, DeleteOldEventServices.class);
                        context.startService(i);
                    }

                    AppState.scanCount++;
                } else {
                    // A cancelled scan records the update with a fixed early date, the same way
                    // parseXmltv does on its own cancel path.
                    EpgDownloadRecord epgRecord = new EpgDownloadRecord();
                    epgRecord.setSourceId(sourceId);
                    epgRecord.setUrl(epgUrl);
                    epgRecord.setDate(new GregorianCalendar(0, Calendar.JANUARY, 0, 0, 0, 0).getTime());
                    database.insertEpgUpdate(epgRecord);

                    // Only a cancelled download deletes the file; a cancelled parse keeps the
                    // downloaded guide for the next run.
                    if (AppState.downloadCancelled) {
                        File file = new File(getFilesDir().getAbsolutePath() + "/" + epgFileName);
                        if (file.exists()) {
                            file.delete();
                        }
                    }

                    // Both flags are cleared so the next intent starts uncancelled; finally clears
                    // parseCancelled again in every case.
                    AppState.parseCancelled = false;
                    AppState.downloadCancelled = false;
                }
            }
        } catch (Exception ex) {

            // This catch handles download failures and any error outside the inner parse try, such
            // as a failed broadcast.
            if(downloadFailed){
                broadcastIntent.putExtra("txtepg", getResources().getString(R.string.error_write_file_from_server) + " ");
            }
            else {
                broadcastIntent.putExtra("txtepg", getResources().getString(R.string.error_aggiornamentoDownload) + " ");
            }

            sendBroadcast(broadcastIntent);

        } finally {
            // Setting epgProgress to 1 means later scans parse only when needsUpdate reports stale
            // data.
            AppState.scanState = 1;
            AppState.epgProgress = 1;

            AppState.parseCancelled  = false;

            // Decremented under the same class lock that onStartCommand uses for the increment, so
            // each start is balanced by one decrement.
            synchronized (AppState.class) {
                AppState.pendingServices--;
            }
            AppState.retryCount = 0;
        }
    }

    /**
     * Runs on the main thread for each start, before super queues the intent for onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Counted here and released in onHandleIntent's finally, so the count covers both queued
        // and running scans.
        synchronized (AppState.class) {
            AppState.pendingServices++;
        }

        // Only before the first completed scan, a running ScannEPG starts a thread that polls
        // every 500 ms and keeps waitingForScan true until ScannEPG stops.
        if(AppState.epgProgress == 0 ) {
            if (isScanRunning()) {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        synchronized (this) {
                            try {
                                // isScanRunning is re-queried on each pass, so the loop ends as
                                // soon as ScannEPG no longer appears in the running list.
                                while (isScanRunning()) {
                                    AppState.waitingForScan = true;
                                    try {
                                        Thread.sleep(500);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                AppState.waitingForScan = false;
                            } catch (Exception e) {
                            }
                        }
                    }
                };

               // The thread is started and not joined, so this method never blocks the main
               // thread.
               new Thread(runnable).start();

            }

            // This runs right after the thread starts, not after it ends; while ScannEPG keeps
            // running, the thread's loop sets the flag back to true on each pass.
            AppState.waitingForScan = false;
        }

        // super queues the intent and returns the IntentService default start mode.
        return super.onStartCommand(intent, flags, startId);
    }
}
