/*
 * Stores and queries the app's local SQLite data: playlists, favourites, recents, protected
 * channels and sections, channel groups, EPG sources, their channels, channel mappings and
 * programme listings. One shared instance caches a database handle in the field `database`, and
 * every method refreshes it from the helper before use. EPG-derived data moves one way: inserts
 * fill Channel, Corrispondenze and Programme; the load methods then read a time window and publish
 * it into the static maps of `AppState`, which they share with the rest of the app. Foreign keys,
 * switched on in `onOpen`, cascade deletes and renames of an EPG row or a playlist row to their
 * dependent tables.
 */
package app.evsavo;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.preference.PreferenceManager;

import epg.Channel;
import epg.ChannelMatch;
import epg.EpgDownloadRecord;
import epg.EpgEvent;
import epg.EpgSettings;
import epg.EpgSource;
import epg.Programme;

import app.config.AppState;

import vpn.config.ConfigSettings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * SQLiteOpenHelper subclass used as a process-wide singleton. Its schema is created in `onCreate`
 * and rebuilt in place in `onUpgrade`. All timestamps are stored as fixed-width "yyyy-MM-dd
 * HH:mm:ss" text, so SQL comparisons and `datetime()` arithmetic on them order correctly.
 */
public class IptvDatabase extends SQLiteOpenHelper {
    /**
     * Single shared instance, created lazily by `getInstance`.
     */
    private static IptvDatabase instance;
    /**
     * Last handle fetched from the helper. Almost every method overwrites it first, and `close`
     * closes whichever handle it holds at that moment.
     */
    private SQLiteDatabase database;
    /**
     * Parses stored start and stop text back into `Date`. It also formats the expiry and update
     * timestamps written to the Epg table. It uses the same pattern as `dateFormatter`, so text
     * written by one can be read by the other.
     */
    private SimpleDateFormat dateParser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    /**
     * Formats programme start and stop times on insert. It must keep the same pattern as
     * `dateParser`, or the loaders can no longer parse what the inserts store.
     */
    SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    /**
     * Application context. `onUpgrade` uses it to reach the default shared preferences.
     */
    private Context context;

    /**
     * Opens the file "SQLIPTV.db" at schema version 159. Raising that number makes the helper run
     * `onUpgrade` on existing installs.
     */
    private IptvDatabase(Context context) {
        super(context, "SQLIPTV.db", null, 159);
        this.context = context;
    }

    /**
     * Synchronized so that concurrent first calls cannot create two helpers. Storing the
     * application context means the singleton does not hold on to the caller's activity or
     * service.
     */
    public static synchronized IptvDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new IptvDatabase(context.getApplicationContext());
        }
        return instance;
    }

    //To search for display names in the internal epg
    public String findInternalChannelId(String displayName) {
        // Starts from the input, so when no internal-EPG channel matches, the caller gets the
        // display name back unchanged instead of null or "".
        String idChannelResult = displayName;
        Cursor cursor = null;
        try {
            // The name comparison is case-insensitive because both sides are lowercased: the
            // column through `lower()` and the argument through `toLowerCase()` below. Only
            // channels whose EPG row has internalepg set to '1' are searched.
            String SelectStatement = "Select Channel.idChannel from channel, Epg  where Epg.tvinfoname=Channel.epg AND Epg.internalepg='1' AND lower(displayName)=?";
            database = getReadableDatabase();

            // A null `displayName` throws here inside the try. The method then returns null, the
            // starting value.
            cursor = database.rawQuery(SelectStatement, new String[]{displayName.toLowerCase()});

            // When several channels share the name, only the first row returned is used.
            if (cursor.getCount() > 0) {
                cursor.moveToNext();
                idChannelResult = cursor.getString(0);
            }

        } catch (Exception ex) {

        } finally {
            if (cursor != null) cursor.close();
        }
        return idChannelResult;
    }

    /**
     * Rebuilds `AppState.displayToChannel` from the mapping rows of the internal EPG. Each stored
     * display string may hold several names. Entries are added or overwritten; none are removed
     * first.
     */
    public void loadInternalChannelMapping() {
        Cursor cursor = null;
        try {

            String SelectStatement = "Select displayChannel, idChannel from Corrispondenze, Epg where  Epg.tvinfoname=Corrispondenze.epg AND Epg.internalepg='1' ";
            database = getReadableDatabase();

            cursor = database.rawQuery(SelectStatement, null);
            if (cursor.getCount() > 0) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToNext();

                    if (cursor.getString(0) != null) {
                        // Splits on the "!-!" separator, so a row with displayChannel "a!-!b" maps
                        // both "a" and "b" to the same lowercased idChannel.
                        for (String display : cursor.getString(0).split("!-!")) {
                            AppState.displayToChannel.put(display, cursor.getString(1).toLowerCase());
                        }
                    }
                }
            }

        } catch (Exception ex) {


        } finally {

            if (cursor != null) cursor.close();
            // Runs in `finally`, so the loading flag is cleared even when the query fails. This
            // also ends the flag raised by `loadInternalProgrammes`, which calls this method last.
            AppState.epgLoading = false;

        }
    }

    /**
     * Same rebuild as `loadInternalChannelMapping`, but it reads mappings of the EPG row flagged
     * predefinito='1'. It also clears `AppState.epgLoading` when done.
     */
    public void loadDefaultChannelMapping() {
        Cursor cursor = null;
        try {
            //Load default channels
            String SelectStatement = "Select displayChannel, idChannel from Corrispondenze, Epg where Epg.tvinfoname=Corrispondenze.epg and Epg.predefinito='1' ";
            database = getReadableDatabase();

            cursor = database.rawQuery(SelectStatement, null);
            if (cursor.getCount() > 0) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToNext();
                    if (cursor.getString(0) != null) {
                        for (String display : cursor.getString(0).split("!-!")) {
                            AppState.displayToChannel.put(display, cursor.getString(1).toLowerCase());
                        }
                    }
                }
            }

        } catch (Exception ex) {


        } finally {
            if (cursor != null) cursor.close();
            AppState.epgLoading = false;
        }
    }

    /**
     * Returns how many Epg rows carry this tvinfoname. Because tvinfoname is UNIQUE, the result is
     * 0 or 1. There is no try block, so database errors reach the caller.
     */
    public int countEpgByName(String tvinfoName) {
        String countQuery = "SELECT  * FROM Epg where tvinfoname=?";
        database = getReadableDatabase();
        Cursor cursor = database.rawQuery(countQuery, new String[]{String.valueOf(tvinfoName)});
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Looks up the display name of a channel in the default EPG by id, ignoring case. It returns
     * "" when nothing matches or the query fails, and the first row when several match.
     */
    public String getDefaultChannelName(String idChannel) {
        String channelName = "";
        Cursor cursor = null;
        try {
            String SelectStatement = "Select  Channel.displayName from Channel , Epg where Epg.tvinfoname=Channel.epg AND Epg.predefinito=1 AND LOWER(Channel.idChannel)=LOWER(?) ";
            database = getReadableDatabase();
            cursor = database.rawQuery(SelectStatement, new String[]{String.valueOf(idChannel)});

            if (cursor.getCount() > 0) {
                if (cursor.getCount() > 0) {
                    cursor.moveToNext();
                    channelName = cursor.getString(0);
                }
            }

        } catch (Exception ex) {

        } finally {
            if (cursor != null) cursor.close();
        }

        return channelName;
    }

    /**
     * Like `getDefaultChannelName`, but for the internal EPG. The argument is compared against
     * both the channel id and the display name, so passing a display name returns its stored
     * spelling.
     */
    public String getInternalChannelName(String idChannel) {
        String channelName = "";
        Cursor cursor = null;
        try {
            // The same value is bound to both placeholders, one for the id test and one for the
            // name test.
            String SelectStatement = "Select  Channel.displayName from Channel , Epg where Epg.tvinfoname=Channel.epg AND Epg.internalepg=1 AND (LOWER(Channel.idChannel)=LOWER(?) OR  LOWER(Channel.displayName)=LOWER(?)) ";
            database = getReadableDatabase();
            cursor = database.rawQuery(SelectStatement, new String[]{String.valueOf(idChannel), String.valueOf(idChannel)});

            if (cursor.getCount() > 0) {
                if (cursor.getCount() > 0) {
                    cursor.moveToNext();
                    channelName = cursor.getString(0);
                }
            }

        } catch (Exception ex) {

        } finally {
            if (cursor != null) cursor.close();
        }

        return channelName;
    }

    /**
     * Returns the tvinfoname of the first Epg row flagged predefinito='1', or "" when there is
     * none.
     */
    public String getDefaultEpgName() {
        String tvinfoName = "";
        Cursor cursor = null;
        try {
            String SelectStatement = "select tvinfoname from Epg where Epg.predefinito='1' ";

            database = getReadableDatabase();
            cursor = database.rawQuery(SelectStatement, null);

            if (cursor.getCount() > 0) {
                if (cursor.getCount() > 0) {
                    cursor.moveToNext();
                    // String concatenation turns a NULL column into the text "null" rather than
                    // leaving "".
                    tvinfoName = tvinfoName + cursor.getString(0);
                }
            }
        } catch (Exception ex) {

        } finally {
            if (cursor != null) cursor.close();

        }

        return tvinfoName;
    }

    /**
     * Builds an `EpgSource` from the Epg row with this exact url, or returns null when there is
     * none. The row's expiry, update and error columns are not read here.
     */
    public EpgSource getEpgByUrl(String url) {
        EpgSource epg = null;
        Cursor cursor = null;
        try {
            String SelectStatement = "SELECT idEpg, tvinfoname, note, predefinito,shift, internalepg FROM Epg where url= ?";
            database = getReadableDatabase();
            // Counts the six selected columns, 0 through 5, in order. url is UNIQUE in the schema,
            // so the loop body runs at most once and the counter is never reused across rows.
            int nCol = 0;
            cursor = database.rawQuery(SelectStatement, new String[]{url});
            try {
                if (cursor.getCount() > 0) {
                    for (int i = 0; i < cursor.getCount(); i++) {
                        cursor.moveToNext();

                        epg = new EpgSource();
                        epg.setId(cursor.getInt(nCol));
                        nCol++;
                        epg.setTvinfoName(cursor.getString(nCol));
                        nCol++;
                        epg.setNote(cursor.getString(nCol));
                        nCol++;
                        epg.setPredefined(cursor.getInt(nCol) == 1);
                        nCol++;
                        epg.setShift(cursor.getInt(nCol));
                        nCol++;
                        String intEpg = cursor.getString(nCol);
                        // internalepg is read as text, so only the exact value "1" counts as
                        // internal. NULL, "0" and any other value give false.
                        epg.setInternal((intEpg != null && intEpg.equals("1")) ? true : false);
                        epg.setUrl(url);
                    }
                }
            } catch (Exception ex) {

            }
        } catch (Exception ex) {

        } finally {
            if (cursor != null) cursor.close();

        }

        return epg;
    }

    /**
     * Returns the listings of one channel in the default EPG, running from just before now to 24
     * hours ahead. Times are moved by the EPG's hour shift, and events that overlap the one kept
     * before them are dropped. A channel matches when its id equals `idChannel` or its display
     * name equals `programmeId`.
     */
    public ArrayList<EpgEvent> getCurrentPrograms(String programmeId, String idChannel) {
        // The shift is a whole number of hours taken from the default EPG. The SQL window is moved
        // back by it, and each returned time is moved forward by it.
        int shift = getShift();
        int timeShift = -shift * 60;
        ArrayList<EpgEvent> programmes = new ArrayList<EpgEvent>();

        Cursor cursor = null;
        // Computed before `timeShift` is lowered by one minute, so the window ends at
        // shift-adjusted now plus 1440 minutes. Worked example with shift 2: timeShift is -120,
        // plus is 1320, and timeShift then becomes -121.
        int plus = timeShift + (60 * 24);
        // Widens the start of the window by one minute, so a programme that ended at this exact
        // minute boundary is still caught by the BETWEEN test.
        timeShift = timeShift - 1;
        try {
            // A row qualifies if the shifted "now" falls inside it, or if it starts within the
            // window. The first branch requires a Corrispondenze row for the channel and the
            // second does not; UNION removes rows present in both. The window values are built
            // from integers, and the channel filters are bound as parameters.
            String SelectStatement = "Select DISTINCT Channel.idChannel, Channel.displayName, Programme.title, start, stop, desc, Channel.icon from programme, Channel, Epg ,Corrispondenze\n" +
                    "                                where Channel.idChannel=Programme.channel and Channel.epg=Epg.tvinfoname and Epg.predefinito='1'  and Channel.epg=Programme.epg \n" +
                    "                 AND( Channel.idChannel=corrispondenze.idChannel and Channel.epg=Corrispondenze.epg) \n" +
                    "                                and  ( datetime('now','localtime','" + timeShift + " minutes') between Programme.start AND Programme.stop \n" +
                    "                                OR Programme.start between datetime('now','localtime','" + timeShift + " minutes') AND datetime('now','localtime','" + plus + " minutes')) \n" +
                    "                                 AND Channel.idChannel NOT LIKE '%:%' AND Channel.idChannel NOT like '%[^0-9]%' \n" +
                    "and (Channel.idChannel = ? OR Channel.displayName= ? )                 union\n" +
                    "                Select distinct Channel.idChannel, Channel.displayName, Programme.title, start, stop, desc, Channel.icon from programme, Channel, Epg \n" +
                    "                                where Channel.idChannel=Programme.channel and Channel.epg=Epg.tvinfoname and Epg.predefinito='1'  and Channel.epg=Programme.epg \n" +
                    "                                and  ( datetime('now','localtime','" + timeShift + " minutes') between Programme.start AND Programme.stop\n" +
                    "                                OR Programme.start between datetime('now','localtime','" + timeShift + " minutes') AND datetime('now','localtime','" + plus + " minutes'))\n" +
                    "                                AND Channel.idChannel NOT LIKE '%:%' AND Channel.idChannel NOT like '%[^0-9]%' \n" +
                    "               and (Channel.idChannel =? OR Channel.displayName=?) group by start order by Channel.displayName, Programme.start ASC";
            database = getReadableDatabase();

            // The placeholders are bound in order: id, then display name for the first branch, and
            // id, then display name again for the second. A null argument throws on `toString()`,
            // and the method then returns an empty list.
            cursor = database.rawQuery(SelectStatement, new String[]{idChannel.toString(), programmeId.toString(), idChannel, programmeId});
            EpgEvent event;
            Calendar programmeStart = Calendar.getInstance();
            if (cursor.getCount() > 0) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToNext();
                    event = new EpgEvent();
                    event.setTitle(cursor.getString(2));

                    // Stored text is parsed in the device's default time zone, then moved forward
                    // by shift × 60 minutes. Example: a stored start of 18:00 with shift 2 is
                    // shown as 20:00. A parse failure stops the loop and returns only the events
                    // built so far.
                    programmeStart.setTime(dateParser.parse(cursor.getString(3)));
                    programmeStart.add(Calendar.MINUTE, shift * 60);
                    event.setStart(programmeStart.getTime());

                    programmeStart.setTime(dateParser.parse(cursor.getString(4)));
                    programmeStart.add(Calendar.MINUTE, shift * 60);
                    event.setStop(programmeStart.getTime());

                    event.setDesc(cursor.getString(5));
                    event.setIcon(cursor.getString(6));
                    programmes.add(event);
                }
            }

        } catch (Exception ex) {

        } finally {
            if (cursor != null) cursor.close();
        }


        // Walks the events in query order, which is by display name and then start. It removes any
        // event that begins before the last kept event's stop. Example: 20:00–21:00 is kept,
        // 20:30–21:30 is removed, and 21:00–22:00 is kept.
        if (programmes.size() > 1) {
            EpgEvent previousEvent = null;

            for (int i = 0; i < programmes.size(); i++) {
                EpgEvent currentEvent = programmes.get(i);
                if (previousEvent == null) {
                    previousEvent = currentEvent;
                } else {
                    // The comparison is against the last kept event, not the last event seen. A
                    // removed event therefore never moves the reference stop time.
                    if (currentEvent.getStart().compareTo(previousEvent.getStop()) < 0) {
                        // After removing an element, the index is stepped back so the element that
                        // slid into this slot is checked next.
                        programmes.remove(i);
                        i--;
                    } else {
                        previousEvent = currentEvent;
                    }
                }
            }
        }

        return programmes;
    }

    /**
     * Same query, shifting and overlap pruning as `getCurrentPrograms`, but it reads the EPG rows
     * with internalepg='1'. The shift still comes from the default EPG, through `getShift`.
     */
    public ArrayList<EpgEvent> getCurrentInternalPrograms(String programmeId, String idChannel) {
        int shift = getShift();
        int timeShift = -shift * 60;
        ArrayList<EpgEvent> programmes = new ArrayList<EpgEvent>();

        Cursor cursor = null;
        int plus = timeShift + (60 * 24);
        timeShift = timeShift - 1;
        try {
            String SelectStatement = "Select DISTINCT Channel.idChannel, Channel.displayName, Programme.title, start, stop, desc, Channel.icon from programme, Channel, Epg ,Corrispondenze\n" +
                    "                                where Channel.idChannel=Programme.channel and Channel.epg=Epg.tvinfoname and Epg.internalepg='1'  and Channel.epg=Programme.epg \n" +
                    "                 AND( Channel.idChannel=corrispondenze.idChannel and Channel.epg=Corrispondenze.epg) \n" +
                    "                                and  ( datetime('now','localtime','" + timeShift + " minutes') between Programme.start AND Programme.stop \n" +
                    "                                OR Programme.start between datetime('now','localtime','" + timeShift + " minutes') AND datetime('now','localtime','" + plus + " minutes')) \n" +
                    "                                 AND Channel.idChannel NOT LIKE '%:%' AND Channel.idChannel NOT like '%[^0-9]%' \n" +
                    "and (Channel.idChannel = ? OR Channel.displayName= ? )                 union\n" +
                    "                Select distinct Channel.idChannel, Channel.displayName, Programme.title, start, stop, desc, Channel.icon from programme, Channel, Epg \n" +
                    "                                where Channel.idChannel=Programme.channel and Channel.epg=Epg.tvinfoname and Epg.internalepg='1' and Channel.epg=Programme.epg \n" +
                    "                                and  ( datetime('now','localtime','" + timeShift + " minutes') between Programme.start AND Programme.stop\n" +
                    "                                OR Programme.start between datetime('now','localtime','" + timeShift + " minutes') AND datetime('now','localtime','" + plus + " minutes'))\n" +
                    "                                AND Channel.idChannel NOT LIKE '%:%' AND Channel.idChannel NOT like '%[^0-9]%' \n" +
                    "               and (Channel.idChannel =? OR Channel.displayName=?) group by start order by Channel.displayName, Programme.start ASC";
            database = getReadableDatabase();
            cursor = database.rawQuery(SelectStatement, new String[]{idChannel.toString(), programmeId.toString(), idChannel, programmeId});
            EpgEvent event;
            Calendar programmeStart = Calendar.getInstance();
            if (cursor.getCount() > 0) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToNext();
                    event = new EpgEvent();
                    event.setTitle(cursor.getString(2));

                    programmeStart.setTime(dateParser.parse(cursor.getString(3)));
                    programmeStart.add(Calendar.MINUTE, shift * 60);
                    event.setStart(programmeStart.getTime());

                    programmeStart.setTime(dateParser.parse(cursor.getString(4)));
                    programmeStart.add(Calendar.MINUTE, shift * 60);
                    event.setStop(programmeStart.getTime());

                    event.setDesc(cursor.getString(5));
                    event.setIcon(cursor.getString(6));
                    programmes.add(event);
                }
            }

        } catch (Exception ex) {

        } finally {
            if (cursor != null) cursor.close();
        }


        if (programmes.size() > 1) {
            EpgEvent previousEvent = null;

            for (int i = 0; i < programmes.size(); i++) {
                EpgEvent currentEvent = programmes.get(i);
                if (previousEvent == null) {
                    previousEvent = currentEvent;
                } else {
                    if (currentEvent.getStart().compareTo(previousEvent.getStop()) < 0) {
                        programmes.remove(i);
                        i--;
                    } else {
                        previousEvent = currentEvent;
                    }
                }
            }
        }

        return programmes;
    }

    /**
     * Returns the latest stop text among the default EPG's programmes. MAX over no rows still
     * yields one row holding NULL, so an empty listing gives null here, not "".
     */
    public String getMaxProgrammeStop() {
        String programmeStop = "";
        Cursor cursor = null;
        try {
            String SelectStatement = "Select Max(Programme.stop) from Programme, epg where Epg.tvinfoname=Programme.epg and Epg.predefinito='1'";
            database = getReadableDatabase();
            cursor = database.rawQuery(SelectStatement, null);

            if (cursor.getCount() > 0) {
                cursor.moveToNext();
                programmeStop = cursor.getString(0);
            }

        } catch (Exception ex) {

        } finally {
            if (cursor != null) cursor.close();


        }
        return programmeStop;
    }

    /**
     * Returns the stored expiry text for the pair made of the selected playlist and the default
     * EPG. It gives "" when no such pair exists, and the first row if several match.
     */
    public String getEpgUpdateExpiry() {
        String result = "";
        Cursor cursor = null;
        try {
            String SelectStatement = "Select AggiornamentoPlayEpg.dataOraScadenza from AggiornamentoPlayEpg, Epg, Playlist where AggiornamentoPlayEpg.epg=Epg.tvinfoname And AggiornamentoPlayEpg.idPlaylist=Playlist.id And Playlist.selezionato='1' AND Epg.predefinito='1' ";
            database = getReadableDatabase();
            cursor = database.rawQuery(SelectStatement, null);

            if (cursor.getCount() > 0) {
                cursor.moveToNext();
                result = cursor.getString(0);
            }

        } catch (Exception ex) {

        } finally {
            if (cursor != null) cursor.close();

        }
        return result;
    }

    /**
     * Reads the single settings row with idPreferenze 10, the same key `insertIconPreferences`
     * writes. When that row is missing, the fields keep whatever a new `EpgSettings` starts with.
     */
    public EpgSettings getIconPreferences() {
        EpgSettings set = new EpgSettings();
        Cursor cursor = null;
        try {
            String SelectStatement = "SELECT urlIconHttp, urlIconFtp,urlIconInternal, urlEpg, attivoUrlIcon FROM Preferenze where idPreferenze=10";
            database = getReadableDatabase();
            cursor = database.rawQuery(SelectStatement, null);

            if (cursor.getCount() > 0) {
                cursor.moveToNext();
                set.setUrlIconHttp(cursor.getString(0));
                set.setUrlIconFtp(cursor.getString(1));
                set.setUrlIconInternal(cursor.getString(2));
                set.setUrlEpg(cursor.getString(3));
                set.setAttivoUrlIcon(cursor.getInt(4));
            }

        } catch (Exception ex) {

        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }

        return set;
    }

    /**
     * Fills `AppState.programmesByChannel` with the default EPG's programmes, from shortly before
     * now to 300 minutes ahead. Results are grouped per channel. It raises `AppState.epgLoading`
     * for the duration of the load, then rebuilds the display-name mapping, which clears the flag.
     */
    public void loadDefaultProgrammes() {
        int shift = getShift();
        int timeShift = -shift * 60;

        // Set before any query, so other code can see that a load is in progress until the
        // `finally` block clears it.
        AppState.epgLoading = true;
        Cursor cursor = null;

        // The look-ahead here is 300 minutes rather than the 1440 used by `getCurrentPrograms`.
        // With shift 1, timeShift goes from -60 to -61 and plus is 240.
        int plus = timeShift + 300;
        timeShift = timeShift - 1;
        try {

            // Column 1 holds the mapped display string from Corrispondenze in the first branch,
            // and the channel's own displayName in the second. That value becomes the grouping key
            // below.
            String SelectStatement = "Select Channel.idChannel, Corrispondenze.displayChannel, Programme.title, start, stop, desc, Channel.icon from programme, Channel, Epg , corrispondenze\n" +
                    "                where Channel.idChannel=Programme.channel and Channel.epg=Epg.tvinfoname and Epg.predefinito='1' and Channel.epg=Programme.epg \n" +
                    "            AND( Channel.idChannel=corrispondenze.idChannel and Channel.epg=Corrispondenze.epg) \n" +
                    "\t\t\tand  ( datetime('now','localtime','" + timeShift + " minutes') between Programme.start AND Programme.stop     \n" +
                    "\t\t\t   OR Programme.start between datetime('now','localtime','" + timeShift + " minutes') AND datetime('now','localtime','" + plus + " minutes')) \n" +
                    "                AND Channel.idChannel NOT LIKE '%:%' AND Channel.idChannel NOT like '%[^0-9]%'\n" +
                    "\t\t\t\tunion\n" +
                    "\t\t\t\tSelect Channel.idChannel, Channel.displayName, Programme.title, start, stop, desc, Channel.icon from programme, Channel, Epg \n" +
                    "                where Channel.idChannel=Programme.channel and Channel.epg=Epg.tvinfoname and Epg.predefinito='1' and Channel.epg=Programme.epg \n" +
                    "                and  ( datetime('now','localtime','" + timeShift + " minutes') between Programme.start AND Programme.stop \n" +
                    "                OR Programme.start between datetime('now','localtime','" + timeShift + " minutes') AND datetime('now','localtime','" + plus + " minutes')) \n" +
                    "                AND Channel.idChannel NOT LIKE '%:%' AND Channel.idChannel NOT like '%[^0-9]%' ";

            // Appended after the UNION, so it sorts the combined result; there is no space before
            // it, so the text relies on the newline ending the SQL above.
            SelectStatement += "order by Channel.displayName, Programme.start ASC";
            database = getReadableDatabase();

            cursor = database.rawQuery(SelectStatement, null);
            EpgEvent programme;
            Calendar programmeStart = Calendar.getInstance();

            if (cursor.getCount() > 0) {

                ArrayList<EpgEvent> programmes = new ArrayList<EpgEvent>();
                String lastChannel = "";
                String lastIdChannel = "";
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToNext();
                    // Both times are parsed once only to test them. A value that fails to parse
                    // throws, and this ends the whole load through the outer catch.
                    Date stopDate = dateParser.parse(cursor.getString(4));
                    Date startDate = dateParser.parse(cursor.getString(3));
                    // Rows whose start or stop falls before the Unix epoch (time less than 0) are
                    // skipped.
                    if (startDate.getTime() >= 0 && stopDate.getTime() >= 0) {
                        programme = new EpgEvent();
                        programme.setTitle(cursor.getString(2));

                        programmeStart.setTime(dateParser.parse(cursor.getString(3)));
                        programmeStart.add(Calendar.MINUTE, shift * 60);
                        programme.setStart(programmeStart.getTime());

                        programmeStart.setTime(dateParser.parse(cursor.getString(4)));
                        programmeStart.add(Calendar.MINUTE, shift * 60);
                        programme.setStop(programmeStart.getTime());

                        programme.setDesc(cursor.getString(5));
                        programme.setIcon(cursor.getString(6));

                        // An empty `lastChannel` means no group is open yet, so the first accepted
                        // row opens one.
                        if (lastChannel.equals("")) {
                            lastChannel = cursor.getString(1);
                            lastIdChannel = cursor.getString(0);
                            programmes.add(programme);


                        } else {
                            // Only consecutive rows with the same display string form one group. A
                            // name that appears again after another name starts a new group, and
                            // that group overwrites the earlier map entry.
                            if (lastChannel.equals(cursor.getString(1))) {
                                programmes.add(programme);
                            } else {
                                // Flushes the finished group under its display name and id before
                                // a new group begins with the current row.
                                storeProgrammeGroup(lastChannel, lastIdChannel, programmes);
                                programmes = new ArrayList<EpgEvent>();
                                lastChannel = cursor.getString(1);
                                lastIdChannel = cursor.getString(0);
                                programmes.add(programme);

                            }
                        }
                    }
                }
                // The open group has no later change of channel to flush it, so it is stored here.
                if (!lastChannel.equals(""))
                    storeProgrammeGroup(lastChannel, lastIdChannel, programmes);

            }
        } catch (Exception ex) {
            ex.printStackTrace();

        } finally {
            if (cursor != null) cursor.close();
            // Called in `finally`, so the mapping is rebuilt and the flag cleared even when the
            // listing query failed part way.
            loadDefaultChannelMapping();
            AppState.epgLoading = false;
        }

    }


    /**
     * Same as `loadDefaultProgrammes`, but it reads the EPG rows with internalepg='1'. It ends by
     * rebuilding the internal display mapping. The shift still comes from the default EPG.
     */
    public void loadInternalProgrammes() {
        int shift = getShift();
        int timeShift = -shift * 60;

        AppState.epgLoading = true;
        Cursor cursor = null;

        int plus = timeShift + 300;
        // The start of the window is widened by three minutes here, not one. With shift 0, the
        // window runs from now minus 3 minutes to now plus 300 minutes.
        timeShift = timeShift - 3;
        try {

            String SelectStatement = "Select Channel.idChannel, Corrispondenze.displayChannel, Programme.title, start, stop, desc, Channel.icon from programme, Channel, Epg , corrispondenze\n" +
                    "                where Channel.idChannel=Programme.channel and Channel.epg=Epg.tvinfoname and Epg.internalepg='1' and Channel.epg=Programme.epg \n" +
                    "            AND( Channel.idChannel=corrispondenze.idChannel and Channel.epg=Corrispondenze.epg) \n" +
                    "\t\t\tand  ( datetime('now','localtime','" + timeShift + " minutes') between Programme.start AND Programme.stop     \n" +
                    "\t\t\t   OR Programme.start between datetime('now','localtime','" + timeShift + " minutes') AND datetime('now','localtime','" + plus + " minutes')) \n" +
                    "                AND Channel.idChannel NOT LIKE '%:%' AND Channel.idChannel NOT like '%[^0-9]%'\n" +
                    "\t\t\t\tunion\n" +
                    "\t\t\t\tSelect Channel.idChannel, Channel.displayName, Programme.title, start, stop, desc, Channel.icon from programme, Channel, Epg \n" +
                    "                where Channel.idChannel=Programme.channel and Channel.epg=Epg.tvinfoname and Epg.internalepg='1' and Channel.epg=Programme.epg \n" +
                    "                and  ( datetime('now','localtime','" + timeShift + " minutes') between Programme.start AND Programme.stop \n" +
                    "                OR Programme.start between datetime('now','localtime','" + timeShift + " minutes') AND datetime('now','localtime','" + plus + " minutes')) \n" +
                    "                AND Channel.idChannel NOT LIKE '%:%' AND Channel.idChannel NOT like '%[^0-9]%' ";

            SelectStatement += "order by Channel.displayName, Programme.start ASC";
            database = getReadableDatabase();

            cursor = database.rawQuery(SelectStatement, null);
            EpgEvent programme;
            Calendar programmeStart = Calendar.getInstance();

            if (cursor.getCount() > 0) {

                ArrayList<EpgEvent> programmes = new ArrayList<EpgEvent>();
                String lastChannel = "";
                String lastIdChannel = "";
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToNext();
                    Date stopDate = dateParser.parse(cursor.getString(4));
                    Date startDate = dateParser.parse(cursor.getString(3));
                    if (startDate.getTime() >= 0 && stopDate.getTime() >= 0) {
                        programme = new EpgEvent();
                        programme.setTitle(cursor.getString(2));

                        programmeStart.setTime(dateParser.parse(cursor.getString(3)));
                        programmeStart.add(Calendar.MINUTE, shift * 60);
                        programme.setStart(programmeStart.getTime());

                        programmeStart.setTime(dateParser.parse(cursor.getString(4)));
                        programmeStart.add(Calendar.MINUTE, shift * 60);
                        programme.setStop(programmeStart.getTime());

                        programme.setDesc(cursor.getString(5));
                        programme.setIcon(cursor.getString(6));

                        if (lastChannel.equals("")) {
                            lastChannel = cursor.getString(1);
                            lastIdChannel = cursor.getString(0);
                            programmes.add(programme);

                        } else {
                            if (lastChannel.equals(cursor.getString(1))) {
                                programmes.add(programme);
                            } else {
                                storeProgrammeGroup(lastChannel, lastIdChannel, programmes);
                                programmes = new ArrayList<EpgEvent>();
                                lastChannel = cursor.getString(1);
                                lastIdChannel = cursor.getString(0);
                                programmes.add(programme);

                            }
                        }
                    }
                }
                // The open group has no later change of channel to flush it, so it is stored here.
                if (!lastChannel.equals(""))
                    storeProgrammeGroup(lastChannel, lastIdChannel, programmes);

            }
        } catch (Exception ex) {
            ex.printStackTrace();

        } finally {
            if (cursor != null) cursor.close();
            // Rebuilds the internal mapping and clears the loading flag once the programme load is
            // finished, even if it failed.
            loadInternalChannelMapping();
            AppState.epgLoading = false;
        }

    }

    /**
     * Returns the hour shift of the default EPG, or 0 when no EPG is flagged predefinito=1. There
     * is no try block, so query errors reach the callers, which are the listing and loading
     * methods above.
     */
    public int getShift() {
        int shift = 0;

        String SelectStatement = "SELECT  shift FROM Epg where predefinito=1";
        database = getReadableDatabase();
        Cursor cursor = database.rawQuery(SelectStatement, null);

        // If several rows are flagged, the last one read wins.
        for (int i = 0; i < cursor.getCount(); i++) {
            cursor.moveToNext();
            shift = cursor.getInt(0);

        }

        cursor.close();

        return shift;
    }

    /**
     * Prunes overlapping events from one channel's group, in order, using the same rule as
     * `getCurrentPrograms`. It then publishes the group under two lowercased keys: the display
     * string and the channel id.
     */
    private void storeProgrammeGroup(String lastChannel, String lastIdChannel, ArrayList<EpgEvent> programmes) {
        if (programmes.size() > 1) {
            EpgEvent previousEvent = null;

            for (int z = 0; z < programmes.size(); z++) {
                EpgEvent currentEvent = programmes.get(z);
                if (previousEvent == null) {
                    previousEvent = currentEvent;
                } else {
                    if (currentEvent.getStart().compareTo(previousEvent.getStop()) < 0) {
                        programmes.remove(z);
                        z--;
                    } else {
                        previousEvent = currentEvent;
                    }
                }
            }
        }

        // Copies the list, so later work by the caller on its own list does not change what is
        // stored. Both map keys share this one copy.
        ArrayList<EpgEvent> tot = new ArrayList<EpgEvent>(programmes);
        AppState.programmesByChannel.put(lastChannel.toLowerCase(), tot);
        // An empty id adds no second key. The entry stays reachable by display name only.
        if (!lastIdChannel.equals(""))
            AppState.programmesByChannel.put(lastIdChannel.toLowerCase(), tot);
    }

    /**
     * Reads a playlist's startNumberChannel column. It returns 0 when the playlist id does not
     * exist or the query fails.
     */
    public int getStartNumber(int idPlaylist) {
        Cursor cursor = null;
        int startNumberChannel = 0;
        try {
            String SelectStatement = "SELECT startNumberChannel FROM Playlist where id= " + idPlaylist;

            database = getReadableDatabase();
            cursor = database.rawQuery(SelectStatement, null);

            if (cursor.getCount() > 0) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToNext();
                    startNumberChannel = cursor.getInt(0);
                }
            }
        } catch (Exception ex) {

        } finally {
            if (cursor != null) cursor.close();

        }

        return startNumberChannel;
    }

    /**
     * Identical lookup to `findInternalChannelId`: an exact, case-insensitive display-name match
     * in the internal EPG. It returns the input name unchanged when nothing matches.
     */
    public String findChannelIdByName(String name) {
        String idChannelResult = name;
        Cursor cursor = null;
        try {
            String SelectStatement = "Select Channel.idChannel from channel, Epg  where Epg.tvinfoname=Channel.epg AND Epg.internalepg='1' AND lower(displayName)=?";
            database = getReadableDatabase();
            cursor = database.rawQuery(SelectStatement, new String[]{name.toLowerCase()});

            if (cursor.getCount() > 0) {
                cursor.moveToNext();
                idChannelResult = cursor.getString(0);
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) cursor.close();
        }
        return idChannelResult;
    }

    /**
     * Adds a channel title to a playlist's favourites. (idPlaylist, titoloCanale) is the primary
     * key, so adding the same title again replaces the existing row instead of failing. It returns
     * the row id, or 0 on an exception; in that case the transaction is rolled back in `finally`.
     */
    public long insertFavorite(int idPlaylist, String titoloCanale) {
        long status = 0;

        database = getWritableDatabase();
        database.beginTransaction();
        try {
            final ContentValues values = new ContentValues();
            values.put("titoloCanale", titoloCanale);
            values.put("idPlaylist", idPlaylist);
            status = database.insertWithOnConflict("Preferiti", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            database.setTransactionSuccessful();
        } catch (Exception e) {
            // Returning from inside the try still runs `finally`, so the transaction always ends.
            // Because it was never marked successful, it rolls back.
            return 0;
        } finally {
            database.endTransaction();
        }
        return status;
    }

    /**
     * Records a channel as recently played for a playlist. `getRecents` orders by rowid, newest
     * first, so the removal and re-insert below move a replayed title to the front.
     */
    public long insertRecent(int idPlaylist, String titoloCanale) {
        long status = 0;

        database = getWritableDatabase();
        // When the list already holds `AppState.maxRecents` or more rows, this drops the single
        // oldest one. It happens before the insert, so the count stays bounded.
        trimRecent(idPlaylist);
        try {
            // Removes an existing row for the same title, so re-inserting gives it a new, highest
            // rowid. Its failure is ignored, and the insert goes ahead.
            deleteRecent(idPlaylist, titoloCanale);
        } catch (Exception e) {

        }

        database.beginTransaction();
        try {
            final ContentValues values = new ContentValues();
            values.put("titoloCanale", titoloCanale);
            values.put("idPlaylist", idPlaylist);
            status = database.insertWithOnConflict("Recenti", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            database.setTransactionSuccessful();
        } catch (Exception e) {
            return 0;
        } finally {
            database.endTransaction();
        }
        return status;
    }

    /**
     * Upserts the protected and hidden flags for one channel title in a playlist. The key is
     * (titoloCanale, idPlaylist), so a second call with the same pair overwrites both flags.
     */
    public long insertProtectedChannel(int idPlaylist, String titoloCanale, boolean protetto, boolean nascosto) {
        long status = 0;

        database = getWritableDatabase();
        database.beginTransaction();
        try {
            final ContentValues values = new ContentValues();
            values.put("titoloCanale", titoloCanale);
            values.put("idPlaylist", idPlaylist);
            values.put("protetto", protetto);
            values.put("nascosto", nascosto);
            status = database.insertWithOnConflict("CanaleProtetto", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            database.setTransactionSuccessful();
        } catch (Exception e) {
            return 0;
        } finally {
            database.endTransaction();
        }
        return status;
    }

    /**
     * Bulk-inserts channels in one transaction with a single compiled statement. A row whose
     * (idChannel, epg, displayName) key already exists is silently kept as it was.
     */
    public void insertChannels(ArrayList<Channel> channels) {
        database = getWritableDatabase();
        database.beginTransaction();
        try {
            String sql = "insert OR IGNORE into Channel (idChannel, epg, lang,icon,displayName) values (?, ?,?,?,?);";
            SQLiteStatement statement = database.compileStatement(sql);

            for (Channel channel : channels) {
                // `bindString` throws on a null value. Any channel with a null field therefore
                // aborts the loop, and because the transaction was never marked successful, every
                // insert of this batch is rolled back.
                statement.bindString(1, channel.getIdChannel());
                statement.bindString(2, channel.getEpg());
                statement.bindString(3, channel.getLang());
                statement.bindString(4, channel.getIcon());
                statement.bindString(5, channel.getDisplayName());
                statement.executeInsert();
                // Clearing the bindings before the next row ensures no value carries over from the
                // previous channel.
                statement.clearBindings();
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
        } finally {
            if (database != null) database.endTransaction();
        }
    }

    /**
     * Adds a channel title to a group of a playlist and places it after the group's current last
     * position. It returns the insert's result, or 0 if an exception occurred.
     */
    public long insertChannelGroup(Integer idPlaylist, String nomeGruppo, String titoloCanale) {
        database = getWritableDatabase();
        database.beginTransaction();
        long id = 0;
        try {
            // The subquery numbers entries within one (playlist, group) pair. An empty group gives
            // IFNULL(NULL, 0) + 1 = 1, and a group whose highest ordine is 3 gives 4.
            String sql = "insert OR IGNORE into GruppoCanali (idPlaylist, nomeGruppo, titoloCanale, ordine) values (?, ?,?,(SELECT IFNULL(MAX(ordine), 0) + 1 FROM GruppoCanali where idPlaylist=" + idPlaylist + " AND nomeGruppo=? ));";
            SQLiteStatement statement = database.compileStatement(sql);
            statement.bindString(1, String.valueOf(idPlaylist));
            statement.bindString(2, nomeGruppo);
            statement.bindString(3, titoloCanale);
            // The group name is bound twice: once as the column value and once for the subquery's
            // filter. With foreign keys on, the pair must already exist in Gruppo, which stores
            // names lowercased, so a name that does not match exactly fails and returns 0.
            statement.bindString(4, nomeGruppo);
            id = statement.executeInsert();
            statement.clearBindings();
            database.setTransactionSuccessful();
        } catch (Exception e) {
        } finally {
            if (database != null) database.endTransaction();
        }
        return id;
    }

    /**
     * Bulk upsert of display-to-channel mappings in one transaction. (displayChannel, epg) is the
     * key, so a display string already mapped in that EPG is re-pointed to the new idChannel.
     */
    public void insertChannelMappings(ArrayList<ChannelMatch> channelMatches) {
        database = getWritableDatabase();
        database.beginTransaction();
        try {
            String sql = "insert OR REPLACE into Corrispondenze (displayChannel, idChannel, epg) values (?, ?,?);";
            SQLiteStatement statement = database.compileStatement(sql);

            for (ChannelMatch channelMatch : channelMatches) {
                statement.bindString(1, channelMatch.getDisplayChannel());
                statement.bindString(2, channelMatch.getIdChannel());
                statement.bindString(3, channelMatch.getEpg());
                statement.executeInsert();
                statement.clearBindings();

            }
            database.setTransactionSuccessful();
        } catch (Exception e) {

        } finally {
            if (database != null) database.endTransaction();
        }
    }

    /**
     * Inserts a new EPG source. Expiry and update columns are written only when set; otherwise the
     * schema default of 0 applies. The internal flag is written only when it is non-null.
     */
    public long insertEpg(EpgSource epg) {
        long id = 0;
        database = getWritableDatabase();
        database.beginTransaction();

        try {
            final ContentValues values = new ContentValues();
            values.put("tvinfoname", epg.getTvinfoName());
            values.put("generatorurl", epg.getGeneratorUrl());
            values.put("url", epg.getUrl());

            if (epg.getScadenza() != null)
                values.put("dataOraScadenza", dateParser.format(epg.getScadenza().getTime()));
            if (epg.getAggiornamento() != null)
                values.put("dataOraAggiornamento", dateParser.format(epg.getAggiornamento().getTime()));
            values.put("errore", epg.isErrore());

            values.put("note", epg.getNote());
            values.put("predefinito", epg.isPredefinito() ? 1 : 0);
            values.put("shift", epg.getShift());
            if (epg.getInternal() != null)
                values.put("internalepg", epg.getInternal());

            // With CONFLICT_IGNORE, a tvinfoname or url that already exists leaves the old row
            // untouched. The platform then returns -1, which tells the caller that nothing was
            // added.
            id = database.insertWithOnConflict("Epg", null, values, SQLiteDatabase.CONFLICT_IGNORE);
            database.setTransactionSuccessful();
        } catch (Exception e) {
        } finally {
            database.endTransaction();
        }

        return id;
    }

    /**
     * Empties every programme listing and sets each stored update and expiry time to '0'.
     * `getAllEpgs` reads '0' as "no expiry". It returns false if any statement fails; statements
     * already run stay applied, since there is no transaction.
     */
    public boolean clearProgrammes() {
        try {
            database = getReadableDatabase();
            database.execSQL("DELETE FROM Programme");
            // Updating row for tracking download
            database.execSQL("UPDATE EPG SET dataOraAggiornamento ='0' ");
            database.execSQL("UPDATE AggiornamentoPlayEpg SET dataOraScadenza ='0' ");
            return true;
        } catch (Exception e) {
            return false;
        }

    }

    /**
     * Adds a group to a playlist at the given position. An existing (idPlaylist, nomeGruppo) pair
     * is left as it was.
     */
    public long insertGroup(Integer idPlaylist, String group, Integer ordineGruppo) {
        long id = 0;
        database = getWritableDatabase();
        database.beginTransaction();
        try {
            String sql = "insert OR IGNORE into Gruppo (idPlaylist, nomeGruppo, ordineGruppo) values (?, ?,?);";
            SQLiteStatement statement = database.compileStatement(sql);
            statement.bindString(1, String.valueOf(idPlaylist));
            // Group names are stored lowercased. `deleteGroup` lowercases its argument to match,
            // and `insertChannelGroup` must pass a name that is already lowercased to satisfy the
            // foreign key.
            statement.bindString(2, group.toLowerCase());
            statement.bindString(3, String.valueOf(ordineGruppo));
            id = statement.executeInsert();
            statement.clearBindings();
            database.setTransactionSuccessful();
        } catch (Exception e) {
        } finally {
            if (database != null) database.endTransaction();
        }

        return id;
    }

    /**
     * Deletes EPG rows that are internal and whose note matches '***' under LIKE. There are no
     * wildcards in the pattern, so that means a case-insensitive exact match. With foreign keys
     * on, the cascade also removes their channels, programmes, mappings and download rows. It
     * returns the number of Epg rows deleted.
     */
    public long deleteInternalEpg() {
        long status = 0;
        try {
            database = getReadableDatabase();
            status = database.delete("Epg", "internalepg = ? AND Note like ? ", new String[]{"1","***"});

        } catch (Throwable e) {
        }
        return status;
    }

    /**
     * Inserts a batch of programmes in one transaction. The insert is wrapped per row, so one bad
     * row does not discard the others.
     */
    public void insertProgrammes(LinkedList<Programme> programmes) {

        database = getWritableDatabase();

        try {
            database.beginTransaction();
            for (Programme programme : programmes) {
                final ContentValues values = new ContentValues();

                values.put("channel", programme.getChannel());
                values.put("epg", programme.getEpg());
                values.put("title", programme.getTitle());
                values.put("desc", programme.getDesc());
                // Times go through `dateFormatter`, giving the same fixed-width text that the
                // window queries compare and that `dateParser` reads back.
                values.put("start", dateFormatter.format(programme.getStart().getTime()));
                values.put("stop", dateFormatter.format(programme.getStop().getTime()));


                // Programme's key is (channel, epg, start, stop). An identical slot already stored
                // is skipped, not updated. A refused row (unknown EPG) is skipped alone.
                try {
                    database.insertWithOnConflict("Programme", null, values, SQLiteDatabase.CONFLICT_IGNORE);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            database.setTransactionSuccessful();
        } catch (Exception e) {

            e.printStackTrace();

        }

        // Ends the transaction outside any `finally`. It commits only if
        // `setTransactionSuccessful` was reached, and otherwise rolls the whole batch back.
        if (database != null) database.endTransaction();
    }

    /**
     * Removes every recent entry of one playlist. Errors are ignored.
     */
    public void clearRecent(int idPlaylist) {
        try {

            database = getReadableDatabase();
            database.delete("Recenti", "idPlaylist= ?", new String[]{String.valueOf(idPlaylist)});

        } catch (Exception e) {
        }
    }

    /**
     * Same job as `insertProgrammes`, but with one compiled INSERT OR IGNORE statement reused for
     * every row. An identical (channel, epg, start, stop) slot is skipped rather than updated.
     */
    public void insertProgrammesIgnoringConflicts(LinkedList<Programme> epgProgrammes) {
        database = getWritableDatabase();
        try {
            database.beginTransaction();
            String sql = "insert OR IGNORE into Programme (channel, epg, title,desc,start,stop) values (?, ?,?,?,?,?);";
            SQLiteStatement statement = database.compileStatement(sql);

            for (Programme programme : epgProgrammes) {
                // Only `executeInsert` has its own catch. A null field throws here in
                // `bindString`, which skips straight to the outer catch, and the whole batch then
                // rolls back in `finally`.
                statement.bindString(1, programme.getChannel());
                statement.bindString(2, programme.getEpg());
                statement.bindString(3, programme.getTitle());
                statement.bindString(4, programme.getDesc());
                statement.bindString(5, dateFormatter.format(programme.getStart().getTime()));
                statement.bindString(6, dateFormatter.format(programme.getStop().getTime()));
                try {
                    statement.executeInsert();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                statement.clearBindings();
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (database != null) database.endTransaction();
        }

    }

    /**
     * Closes only the handle cached in `database`. The next method call reopens one through the
     * helper.
     */
    @Override
    public synchronized void close() {
        if (database != null && database.isOpen()) {
            database.close();
        }
    }

    /**
     * Removes one channel from one group of a playlist. It returns the number of rows deleted, or
     * -1 if the delete threw.
     */
    public long deleteChannelGroup(int idPlaylist, String titoloCanale, String nomeGruppo) {
        long result = -1;
        try {
            database = getReadableDatabase();
            result = database.delete("GruppoCanali", "idPlaylist = ? AND titoloCanale= ? AND nomeGruppo= ? ", new String[]{String.valueOf(idPlaylist), titoloCanale, nomeGruppo});
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Upserts one display-to-channel mapping keyed on (displayChannel, epg), inside its own
     * transaction.
     */
    public void insertCorrispondenza(ChannelMatch corrispondenza) {

            database = getReadableDatabase();
        try {
            database.beginTransaction();
            try {
                final ContentValues values = new ContentValues();
                values.put("displayChannel", corrispondenza.getDisplayChannel());
                values.put("idChannel", corrispondenza.getIdChannel());
                values.put("epg", corrispondenza.getEpg());

                database.insertWithOnConflict("Corrispondenze", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                database.setTransactionSuccessful();
            } catch (Exception e) {
                // The failure path ends the transaction early, rolling it back. The
                // `inTransaction` check below then stops a second end call.
                database.endTransaction();
            }
            if (database.inTransaction()) database.endTransaction();
        } catch (Exception e) {

        }
    }

    /**
     * Removes one title from a playlist's favourites. A title that is not present deletes nothing.
     */
    public void deleteFavorite(int idPlaylist, String titoloCanale) {
        try {
            database = getReadableDatabase();
            database.delete("Preferiti", "titoloCanale = ? AND idPlaylist= ?", new String[]{titoloCanale, String.valueOf(idPlaylist)});
        } catch (Exception e) {

        }

    }

    /**
     * Writes the icon and EPG settings as the single Preferenze row, keyed by idPreferenze 10.
     * With CONFLICT_REPLACE, every call overwrites the previous values, including any columns left
     * out.
     */
    public void insertIconPreferences(EpgSettings preferences) {
        database = getReadableDatabase();
        database.beginTransaction();
        try {
            final ContentValues values = new ContentValues();
            values.put("urlIconHttp", preferences.getUrlIconHttp());
            values.put("urlIconFtp", preferences.getUrlIconFtp());
            values.put("urlIconInternal", preferences.getUrlIconInternal());
            values.put("attivoUrlIcon", preferences.getAttivoUrlIcon());
            values.put("UrlEpg", preferences.getUrlEpg());
            // The fixed key 10 matches the one `getIconPreferences` reads.
            values.put("idPreferenze", "10");

            database.insertWithOnConflict("Preferenze", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            database.setTransactionSuccessful();
        } catch (Exception e) {
        }
        database.endTransaction();
    }

    /**
     * Deletes one recent entry by playlist and title. `insertRecent` and `trimRecent` both use it.
     */
    public void deleteRecent(int idPlaylist, String titoloCanale) {
        try {
            database = getReadableDatabase();
            database.delete("Recenti", "titoloCanale = ? AND idPlaylist= ?", new String[]{titoloCanale, String.valueOf(idPlaylist)});
        } catch (Exception e) {
        }
    }

    /**
     * Delegates directly to `insertEpgUpdate`.
     */
    public void saveDownloadRecord(EpgDownloadRecord epgDownloadRecord) {
        insertEpgUpdate(epgDownloadRecord);
    }

    /**
     * Records when the EPG of a playlist expires, one row per (idPlaylist, epg). A second record
     * for the same pair replaces the first. `getEpgUpdateExpiry` reads it back.
     */
    public void insertEpgUpdate(EpgDownloadRecord epgDownloadRecord) {

        database = getWritableDatabase();
        database.beginTransaction();

        try {
            // A fresh formatter in the default locale, using the same pattern as the rest of the
            // table's timestamps.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String reportDate = dateFormat.format(epgDownloadRecord.getDataOraScadenza());
            final ContentValues values = new ContentValues();
            values.put("idPlaylist", epgDownloadRecord.getIdPlaylist());
            values.put("epg", epgDownloadRecord.getEpg());
            values.put("dataOraScadenza", reportDate);

            database.insertWithOnConflict("AggiornamentoPlayEpg", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            database.setTransactionSuccessful();
        } catch (Exception e) {
        } finally {
            if (database != null) database.endTransaction();
        }
    }

    /**
     * Closes the cached handle when the helper object is collected.
     */
    @Override
    protected void finalize() throws Throwable {
        close();
        super.finalize();

    }

    /**
     * Deletes the protected-channel row of one title in one playlist, inside a transaction.
     */
    public void deleteProtectedChannel(int idPlaylist, String titoloCanale) {
        database = getWritableDatabase();
        database.beginTransaction();
        try {
            database.delete("CanaleProtetto", "titoloCanale=? and idPlaylist=?", new String[]{titoloCanale, String.valueOf(idPlaylist)});
            database.setTransactionSuccessful();
        } catch (Exception e) {
        } finally {
            if (database != null) database.endTransaction();
        }
    }

    /**
     * Saves a playlist under the id given by `getSortOrder()`, as an insert-or-update. The other
     * fields map to columns as follows: label → titolo, text → url, maxItems → selezionato, color
     * → consezioni, hint → lettore, and sizeLimit → startNumberChannel. `getAllPlaylists` reads
     * them back with the same mapping.
     */
    public void savePlaylist(ConfigSettings settings) {
        database = getWritableDatabase();
        database.beginTransaction();
        try {
            final ContentValues values = new ContentValues();
            values.put("id", settings.getSortOrder());
            values.put("titolo", settings.getLabel());
            values.put("url", settings.getText());
            values.put("selezionato", settings.getMaxItems());
            values.put("consezioni", settings.getColor());
            values.put("lettore", settings.getHint());
            values.put("startNumberChannel", settings.getSizeLimit());

            // CONFLICT_IGNORE returns -1 when the id already exists. That result alone picks the
            // update path below, so an existing row keeps its identity instead of being
            // re-created.
            int id = (int) database.insertWithOnConflict("Playlist", null, values, SQLiteDatabase.CONFLICT_IGNORE);

            if (id == -1) {
                database.updateWithOnConflict("Playlist", values, "id=?", new String[]{String.valueOf(settings.getSortOrder())}, SQLiteDatabase.CONFLICT_REPLACE);

            }

            database.setTransactionSuccessful();
        } catch (Exception e) {
        } finally {
            if (database != null) database.endTransaction();
        }
    }

    /**
     * Deletes the Epg row with the source's url. With foreign keys on, its channels, programmes,
     * mappings and download rows cascade away. It returns the row count, or 0 on any throwable.
     */
    public long deleteEpg(EpgSource epgSource) {
        long status = 0;

        try {
            database = getReadableDatabase();
            status = database.delete("Epg", "url = ? ", new String[]{epgSource.getUrl()});

        } catch (Throwable e) {
        }
        return status;
    }

    /**
     * Inserts a new playlist and lets AUTOINCREMENT pick its id; the sortOrder field is not
     * written. It returns the new row id, or -1 on failure.
     */
    public long insertPlaylist(ConfigSettings settings) {
        long status = -1;
        try {
            database = getReadableDatabase();
            final ContentValues values = new ContentValues();
            values.put("titolo", settings.getLabel());
            values.put("url", settings.getText());
            values.put("selezionato", settings.getMaxItems());
            values.put("consezioni", settings.getColor());
            values.put("lettore", settings.getHint());
            values.put("startNumberChannel", settings.getSizeLimit());

            status = database.insert("Playlist", null, values);
        } catch (Exception e) {
        }

        return status;
    }

    /**
     * Deletes one group of a playlist. The name is lowercased to match how `insertGroup` stores
     * it, and the group's channel entries in GruppoCanali cascade with it.
     */
    public long deleteGroup(int idPlaylist, String nomeGruppo) {
        long result = -1;
        try {
            database = getReadableDatabase();
            result = database.delete("Gruppo", "idPlaylist = ? AND nomeGruppo= ? ", new String[]{String.valueOf(idPlaylist), nomeGruppo.toLowerCase()});
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Inserts the protected and hidden flags for a section. This is a plain insert, so a second
     * call for the same (nomeSezione, idPlaylist) fails on the primary key, and the existing row
     * keeps its old flags.
     */
    public void insertProtectedSection(int idPlaylist, String nomeSezione, boolean protetto, boolean nascosto) {
        try {
            database = getReadableDatabase();
            final ContentValues values = new ContentValues();
            values.put("nomeSezione", nomeSezione);
            values.put("idPlaylist", idPlaylist);
            values.put("protetta", protetto);
            values.put("nascosta", nascosto);
            database.insert("SezioneProtetta", null, values);
        } catch (Exception e) {

        }
    }

    /**
     * Keeps the recents list bounded. When the playlist holds `AppState.maxRecents` or more rows,
     * the row with the lowest rowid, which is the oldest, is removed. It returns the count read
     * before that removal.
     */
    public int trimRecent(int idPlaylist) {
        Cursor cursor = null;
        int records = 0;
        try {
            String SelectStatement = "SELECT  * FROM Recenti where idPlaylist= " + idPlaylist + " ORDER BY rowid";
            database = getReadableDatabase();
            cursor = database.rawQuery(SelectStatement, null);
            records = cursor.getCount();
            // Only one row is removed per call. With a maximum of 10 and 12 rows stored, one call
            // leaves 11.
            if (records >= AppState.maxRecents) {
                cursor.moveToNext();
                // With SELECT *, column 0 is idPlaylist and column 1 is titoloCanale, in the order
                // `onCreate` declares them.
                deleteRecent(cursor.getInt(0), cursor.getString(1));
            }

        } catch (Exception ex) {

        } finally {
            if (cursor != null) cursor.close();
        }
        return records;
    }

    /**
     * Writes only the shift of the Epg row with this url.
     */
    public void updateEpgShift(EpgSource epgSource) {
        try {
            database = getReadableDatabase();
            final ContentValues values = new ContentValues();
            values.put("shift", epgSource.getShift());
            database.update("Epg", values, "url = ?", new String[]{epgSource.getUrl()});

        } catch (Exception e) {
        }
    }

    /**
     * Deletes a mapping by its full primary key, (displayChannel, epg).
     */
    public void deleteCorrispondenza(ChannelMatch corrispondenza) {
        try {
            database = getReadableDatabase();
            database.delete("Corrispondenze", "displayChannel = ? AND epg= ?", new String[]{corrispondenza.getDisplayChannel(), corrispondenza.getEpg()});
        } catch (Exception e) {
        }
    }

    /**
     * Clears the predefinito flag on every EPG. Several default-EPG queries read only the first or
     * last flagged row, so calling this before `setEpgPredefined` leaves exactly one default.
     */
    public void resetPredefinedEpg() {
        try {
            database = getReadableDatabase();
            final ContentValues values = new ContentValues();
            values.put("predefinito", 0);
            database.update("Epg", values, null, null);

        } catch (Exception e) {
        }
    }

    /**
     * Deletes the playlist whose id equals `getSortOrder()`. With foreign keys on, the delete
     * cascades to favourites, recents, protected entries, groups and download rows.
     */
    public void deletePlaylist(ConfigSettings settings) {
        try {
            database = getReadableDatabase();
            database.execSQL("delete from Playlist where id = " + settings.getSortOrder());
        } catch (Exception e) {
        }
    }

    /**
     * Unselects every playlist. Pairing it with `selectPlaylist` leaves one row for
     * `getEpgUpdateExpiry`'s selezionato='1' filter to find.
     */
    public void clearPlaylistSelection() {
        try {
            database = getReadableDatabase();
            database.execSQL("update Playlist set selezionato = 0 ");
        } catch (Exception e) {
        }
    }

    /**
     * Deletes one protected section. The id is part of the SQL text, and the section name is bound
     * as a parameter.
     */
    public void deleteProtectedSection(int idPlaylist, String nomeSezione) {
        try {
            database = getReadableDatabase();
            database.execSQL("delete from SezioneProtetta where idPlaylist = " + idPlaylist + " AND nomeSezione=? ", new Object[]{String.valueOf(nomeSezione)});
        } catch (Exception e) {
        }

    }

    /**
     * Sets the selected flag on one playlist and leaves the others as they are.
     */
    public void selectPlaylist(int idPlaylist) {
        try {
            database = getReadableDatabase();
            database.execSQL("update Playlist set selezionato = 1 where id= " + idPlaylist);
        } catch (Exception e) {
        }
    }

    /**
     * Drops programmes that ended more than 13 hours ago.
     */
    public void deleteOldProgrammes() {
        try {
            database = getReadableDatabase();
            // `datetime('now', ...)` without 'localtime' is UTC, unlike the loaders' windows,
            // which use local time.
            database.execSQL("DELETE FROM Programme WHERE Programme.stop < datetime('now','-13 hours'); ");
        } catch (Exception e) {
        }
    }

    /**
     * Sets the playlist's startNumberChannel to 1; `getStartNumber` reads it back.
     */
    public void setStartNumberToOne(int idPlaylist) {
        try {
            database = getReadableDatabase();
            database.execSQL("update Playlist set startNumberChannel = 1 where id= " + idPlaylist);
        } catch (Exception e) {
        }
    }

    /**
     * Maps each display name of the internal EPG to its tvinfoname, sorted by name. It then
     * rebuilds the internal display mapping, which also clears `AppState.epgLoading`.
     */
    public LinkedHashMap<String, String> getChannelDisplayNames() {
        LinkedHashMap<String, String> displayNames = new LinkedHashMap<>();
        Cursor cursor = null;
        try {
            String SelectStatement = "Select distinct Channel.displayName , Epg.tvinfoname from channel, Epg  where channel.epg=epg.tvinfoname AND Epg.internalepg='1' AND Channel.idChannel NOT LIKE '%:%' AND Channel.idChannel NOT like '%[^0-9]%' order by Channel.displayName ASC;";

            database = getReadableDatabase();
            cursor = database.rawQuery(SelectStatement, null);
            if (cursor != null && cursor.getCount() > 0) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToNext();

                    if (cursor.getString(0) != null) {
                        // The LinkedHashMap keeps the query's alphabetical order. A name found in
                        // two EPGs keeps its first position but takes the later tvinfoname.
                        displayNames.put(cursor.getString(0), cursor.getString(1));
                    }
                }
            }

        } catch (Exception ex) {

        } finally {
            if (cursor != null) cursor.close();
            // Runs in `finally`, so the mapping is refreshed even when the listing query failed.
            loadInternalChannelMapping();
        }
        return displayNames;
    }

    /**
     * Sets the playlist's startNumberChannel to 0, the schema's default.
     */
    public void setStartNumberToZero(int idPlaylist) {
        try {
            database = getReadableDatabase();
            database.execSQL("update Playlist set startNumberChannel = 0 where id= " + idPlaylist);
        } catch (Exception e) {
        }
    }

    /**
     * Creates every table on first open. An exception stops the remaining statements and is
     * swallowed, so a failure part way leaves only the earlier tables.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            db.execSQL("CREATE TABLE Playlist (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, titolo VARCHAR, url VARCHAR, selezionato INTEGER DEFAULT 0, consezioni INTEGER DEFAULT 1, lettore VARCHAR, startNumberChannel INTEGER DEFAULT 0);  ");
            db.execSQL("CREATE TABLE CanaleProtetto (titoloCanale VARCHAR, idPlaylist INTEGER REFERENCES Playlist (id) ON DELETE CASCADE ON UPDATE CASCADE, protetto BOOLEAN DEFAULT 0, nascosto BOOLEAN DEFAULT 0, PRIMARY KEY (titoloCanale,idPlaylist));");
            db.execSQL("CREATE TABLE SezioneProtetta (nomeSezione VARCHAR NOT NULL, idPlaylist INTEGER REFERENCES Playlist (id) ON DELETE CASCADE ON UPDATE CASCADE, protetta BOOLEAN DEFAULT 0, nascosta BOOLEAN DEFAULT 0, PRIMARY KEY (nomeSezione,idPlaylist)); ");
            db.execSQL("CREATE TABLE Epg (    idEpg\t                INTEGER PRIMARY KEY AUTOINCREMENT,    tvinfoname             VARCHAR UNIQUE,    generatorurl           VARCHAR,    url                    TEXT UNIQUE,    dataOraScadenza        TIMESTAMP NULL DEFAULT 0,    dataOraAggiornamento   TIMESTAMP NULL DEFAULT 0,    errore                 BOOLEAN DEFAULT 0,    note                   VARCHAR,     predefinito            BOOLEAN DEFAULT 0,    shift                  INTEGER DEFAULT 0,    internalepg            INTEGER DEFAULT 0);");
            // Channel's key includes displayName, so one id can appear under several names in the
            // same EPG; `insertChannels` skips exact repeats.
            db.execSQL("CREATE TABLE Channel (    idChannel   VARCHAR,    epg         VARCHAR REFERENCES Epg (tvinfoname) ON DELETE CASCADE                                                    ON UPDATE CASCADE,    lang        VARCHAR,    icon        TEXT,    displayName VARCHAR,    PRIMARY KEY (        idChannel,        epg, displayName    ));");
            // Programme's key is (channel, epg, start, stop). Both insert paths rely on it to skip
            // duplicate slots.
            db.execSQL("CREATE TABLE Programme (channel VARCHAR, epg VARCHAR REFERENCES Epg (tvinfoname) ON DELETE CASCADE ON UPDATE CASCADE, start TIMESTAMP NULL DEFAULT 0, stop TIMESTAMP NULL DEFAULT 0, title VARCHAR, langTitle VARCHAR, subTitle VARCHAR, desc TEXT, langDesc VARCHAR,PRIMARY KEY(channel,epg,start,stop));");
            db.execSQL("CREATE TABLE Preferenze ( urlIconHttp VARCHAR, urlIconFtp VARCHAR, urlIconInternal VARCHAR, attivoUrlIcon INTEGER DEFAULT 3, UrlEpg VARCHAR, idPreferenze INTEGER, PRIMARY KEY(idPreferenze));");
            db.execSQL("CREATE TABLE AggiornamentoPlayEpg (    idPlaylist INTEGER REFERENCES Playlist (id)    ON DELETE CASCADE                                                   ON UPDATE CASCADE,    epg         VARCHAR REFERENCES Epg (tvinfoname) ON DELETE CASCADE                                                    ON UPDATE CASCADE,    dataOraScadenza        TIMESTAMP NULL DEFAULT 0,    PRIMARY KEY (        idPlaylist,        epg     ));");
            db.execSQL("CREATE TABLE Preferiti (    idPlaylist INTEGER REFERENCES Playlist (id)    ON DELETE CASCADE ON UPDATE CASCADE,    titoloCanale         VARCHAR,    PRIMARY KEY (        idPlaylist,        titoloCanale     ));");
            db.execSQL("CREATE TABLE Recenti (    idPlaylist INTEGER REFERENCES Playlist (id)    ON DELETE CASCADE ON UPDATE CASCADE,    titoloCanale         VARCHAR,    PRIMARY KEY (        idPlaylist,        titoloCanale     ));");
            db.execSQL("CREATE TABLE Gruppo (    idPlaylist INTEGER  NOT NULL REFERENCES Playlist (id)    ON DELETE CASCADE ON UPDATE CASCADE,    nomeGruppo    VARCHAR  NOT NULL ,    ordineGruppo    INTEGER,    PRIMARY KEY (        idPlaylist,        nomeGruppo     ));");
            // GruppoCanali references Gruppo through the composite (idPlaylist, nomeGruppo). A
            // group must therefore exist before channels join it, and deleting or renaming it
            // cascades.
            db.execSQL("CREATE TABLE GruppoCanali (    idPlaylist INTEGER  NOT NULL ,     nomeGruppo   VARCHAR  NOT NULL ,     titoloCanale     VARCHAR NOT NULL ,     ordine           INTEGER,    FOREIGN KEY(idPlaylist, nomeGruppo) REFERENCES Gruppo(idPlaylist, nomeGruppo) ON DELETE CASCADE ON UPDATE CASCADE,     PRIMARY KEY (        idPlaylist,        nomeGruppo,         titoloCanale     ));");
            // Corrispondenze holds one mapping per display string per EPG, which is why both of
            // its insert paths replace on conflict.
            db.execSQL("CREATE TABLE Corrispondenze (    displayChannel VARCHAR,     idChannel      VARCHAR, epg VARCHAR REFERENCES Epg (tvinfoname) ON DELETE CASCADE ON UPDATE CASCADE,    PRIMARY KEY (         displayChannel,         epg     )); ");
            db.execSQL("PRAGMA auto_vacuum = 1;");
        } catch (Exception e) {

        }
    }

    /**
     * Runs on every open, after creation or upgrade.
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);

        // Foreign keys are off by default in SQLite and are enabled per connection. The ON DELETE
        // and ON UPDATE CASCADE rules in the schema act only on connections that pass this check.
        if (!db.isReadOnly()) {
            // Enable foreign key constraints
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
    }

    /**
     * Runs when the stored version is lower than 159. Every upgrade first discards all programme
     * listings and resets their timestamps. Then each `oldVersion < N` step runs for every older
     * version, so the steps add up. Example: oldVersion 120 runs the steps for 122, 137 and 146.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Clears the listings and resets the update and expiry times, the same reset
        // `clearProgrammes` performs.
        db.execSQL("DELETE FROM Programme");
        // Updating row for tracking download
        db.execSQL("UPDATE EPG SET dataOraAggiornamento ='0' ");
        db.execSQL("UPDATE AggiornamentoPlayEpg SET dataOraScadenza ='0' ");
        // Each ALTER is wrapped on its own, so a column that already exists does not stop the
        // other one or the later steps.
        if (oldVersion < 104) {
            // Add column startNumberChannel in table Playlist and column shift in table Epg
            try {
                db.execSQL("ALTER TABLE Playlist ADD COLUMN startNumberChannel INTEGER DEFAULT 0 ");
            } catch (Exception e){}
            try {
                db.execSQL("ALTER TABLE Epg ADD COLUMN shift INTEGER DEFAULT 0 ");
            } catch (Exception e){}
        }
        if (oldVersion < 106) {
            // Create table Preferiti
            db.execSQL("CREATE TABLE Preferiti (    idPlaylist INTEGER REFERENCES Playlist (id) ON DELETE CASCADE ON UPDATE CASCADE,    titoloCanale         VARCHAR,    PRIMARY KEY (        idPlaylist,        titoloCanale     ));");

        }

        if (oldVersion < 108) {
            // Drop the old trigger, if it exists
            db.execSQL("DROP TRIGGER IF EXISTS Epg_Before_Insert");

        }

        if (oldVersion < 113) {
            // Overwrites the lettore column of every playlist with one fixed value.
            db.execSQL("UPDATE Playlist SET lettore ='com.melledor' ");

        }

        if (oldVersion < 122) {
            // create table for multi groups support
            db.execSQL("CREATE TABLE Gruppo (    idPlaylist INTEGER  NOT NULL REFERENCES Playlist (id)    ON DELETE CASCADE ON UPDATE CASCADE,    nomeGruppo    VARCHAR  NOT NULL ,    ordineGruppo    INTEGER,    PRIMARY KEY (        idPlaylist,        nomeGruppo     ));");
            db.execSQL("CREATE TABLE GruppoCanali (    idPlaylist INTEGER  NOT NULL ,     nomeGruppo   VARCHAR  NOT NULL ,     titoloCanale     VARCHAR NOT NULL ,     ordine           INTEGER,    FOREIGN KEY(idPlaylist, nomeGruppo) REFERENCES Gruppo(idPlaylist, nomeGruppo) ON DELETE CASCADE ON UPDATE CASCADE,     PRIMARY KEY (        idPlaylist,        nomeGruppo,         titoloCanale     ));");
        }

        if (oldVersion < 137) {
            // Add column internalepg in table Epg
            try {
                db.execSQL("ALTER TABLE Epg ADD COLUMN internalepg INTEGER DEFAULT 0 ");
            } catch(Exception e){
            // If column already exists do nothing
            }
        }

        if (oldVersion < 146) {
            // Create table Recenti
            db.execSQL("CREATE TABLE Recenti (    idPlaylist INTEGER REFERENCES Playlist (id) ON DELETE CASCADE ON UPDATE CASCADE,    titoloCanale         VARCHAR,    PRIMARY KEY (        idPlaylist,        titoloCanale     ));");
        }

        // On every upgrade, whatever the versions, this writes three boolean preferences so that
        // only "PlayerEXO" is true. `apply` saves them asynchronously.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean( "PlayerIJK", false);
        editor.putBoolean( "PlayerEXO", true);
        editor.putBoolean( "AndroidMediaPlayer", false);
        editor.apply();

    }

    /**
     * Lists the distinct display names of the default EPG in alphabetical order. It then rebuilds
     * the default display mapping, which also clears `AppState.epgLoading`.
     */
    public ArrayList<String> getDefaultChannelNames() {
        ArrayList<String> displayNames = new ArrayList<>();
        Cursor cursor = null;
        try {
            String SelectStatement = "Select distinct Channel.displayName from channel, Epg   where Epg.tvinfoname=Channel.epg AND Epg.predefinito='1' AND Channel.idChannel NOT LIKE '%:%' AND Channel.idChannel NOT like '%[^0-9]%' order by Channel.displayName ASC; ";

            database = getReadableDatabase();
            cursor = database.rawQuery(SelectStatement, null);
            if (cursor != null && cursor.getCount() > 0) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToNext();

                    if (cursor.getString(0) != null) {
                        displayNames.add(cursor.getString(0));
                    }
                }

            }
        } catch (Exception ex) {

        } finally {
            if (cursor != null) cursor.close();
            // Runs in `finally`, so `AppState.displayToChannel` is refreshed even if the listing
            // failed.
            loadDefaultChannelMapping();
        }

        return displayNames;
    }

    /**
     * Clears the note and the internal flag on every EPG row.
     */
    public void resetInternalEpgFlags() {

        try {
            database = getReadableDatabase();
            final ContentValues values = new ContentValues();
            values.put("note", "");
            values.put("internalepg", "0");
            database.update("Epg", values, null, null);

        } catch (Exception e) {
        }
    }

    /**
     * Reads every Epg row into an `EpgSource`. It keeps the non-internal ones, plus internal ones
     * whose note contains "*1*"; `getInternalEpgs` returns the internal set instead.
     */
    public ArrayList<EpgSource> getAllEpgs() {
        ArrayList<EpgSource> arrayEpg = new ArrayList<EpgSource>();
        Cursor cursor = null;
        EpgSource epg = null;
        try {
            database = getReadableDatabase();
            String SelectStatement = "Epg";

            cursor = database.query(SelectStatement, null, null, null, null, null, null);
            try {
                if (cursor.getCount() > 0) {
                    for (int i = 0; i < cursor.getCount(); i++) {
                        cursor.moveToNext();

                        epg = new EpgSource();
                        // Columns are read by position, in the order `onCreate` declares them: 0
                        // idEpg, 1 tvinfoname, 2 generatorurl, 3 url, 4 dataOraScadenza, 5
                        // dataOraAggiornamento, 6 errore, 7 note, 8 predefinito, 9 shift, 10
                        // internalepg.
                        epg.setId(cursor.getInt(0));
                        epg.setTvinfoName(cursor.getString(1));
                        epg.setGeneratorUrl(cursor.getString(2));
                        epg.setUrl(cursor.getString(3));

                        try {
                            // NULL, "" and the reset value "0" all mean no expiry is set. A text
                            // that does not parse throws and also skips `setAggiornamento` below,
                            // leaving both fields unset.
                            if (cursor.getString(4) != null && !cursor.getString(4).equals("") && !cursor.getString(4).equals("0"))
                                epg.setScadenza(dateParser.parse(cursor.getString(4)));

                            epg.setAggiornamento(cursor.getString(5));

                        } catch (Exception e) {

                        }
                        epg.setErrore(cursor.getInt(6) == 1);
                        epg.setNote(cursor.getString(7));
                        epg.setPredefined(cursor.getInt(8) == 1 ? true : false);
                        epg.setShift(cursor.getInt(9));
                        epg.setInternal(cursor.getInt(10) == 1 ? true : false);

                        // The note must be non-null for an internal EPG to be kept; an internal
                        // row with a NULL note is left out.
                        if (!epg.getInternal() || (epg.getNote() != null && epg.getNote().contains("*1*")))
                        {
                            arrayEpg.add(epg);
                        }
                    }
                }
            } catch (Exception ex) {

            }
        } catch (Throwable e) {

        } finally {
            if (cursor != null) cursor.close();

        }
        return arrayEpg;
    }

    /**
     * Updates the note, default flag and internal flag of the EPG with this url. It also writes
     * its update time when one is set.
     */
    public void updateEpgFlags(EpgSource epg) {

        try {
            database = getReadableDatabase();
            final ContentValues values = new ContentValues();

            values.put("Note", epg.getNote());
            values.put("predefinito", epg.isPredefinito());
            values.put("internalepg", epg.getInternal());
            // When `getAggiornamento()` is null, the exception is swallowed and the column is left
            // out of the update, so the stored time stays as it was.
            try {
            values.put("dataOraAggiornamento", dateParser.format(epg.getAggiornamento().getTime()));
            }catch (Exception e){}

            database.update("Epg", values, "url = ?", new String[]{epg.getUrl()});

        } catch (Exception e) {
        }
    }

    /**
     * Reads every playlist, mapping columns 0–6 back to the same `ConfigSettings` fields that
     * `savePlaylist` writes. Rows come in the table's natural order, since there is no ORDER BY.
     */
    public ArrayList<ConfigSettings> getAllPlaylists() {
        ArrayList<ConfigSettings> arrayPlaylist = new ArrayList<ConfigSettings>();
        ConfigSettings playlist = null;
        Cursor cursor = null;
        try {
            database = getReadableDatabase();
            String SelectStatement = "Playlist";

            cursor = database.query(SelectStatement, null, null, null, null, null, null);
            if (cursor.getCount() > 0) {

                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToNext();

                    playlist = new ConfigSettings();
                    playlist.setSortOrder(cursor.getInt(0));
                    playlist.setLabel(cursor.getString(1));
                    playlist.setText(cursor.getString(2));
                    playlist.setMaxItems(cursor.getInt(3));
                    playlist.setColor(cursor.getInt(4));
                    playlist.setHint(cursor.getString(5));
                    playlist.setSizeLimit(cursor.getInt(6));

                    arrayPlaylist.add(playlist);
                }
            }
        } catch (Throwable e) {
        } finally {
            if (cursor != null) cursor.close();

        }
        return arrayPlaylist;
    }

    /**
     * Flags the EPG with this url as the default without clearing the others. Call
     * `resetPredefinedEpg` first to keep a single default.
     */
    public void setEpgPredefined(EpgSource epg) {
        try {
            database = getReadableDatabase();
            final ContentValues values = new ContentValues();
            values.put("predefinito", "1");

            database.update("Epg", values, "url = ?", new String[]{epg.getUrl()});

        } catch (Exception e) {
        }
    }

    /**
     * Returns, for each channel title of a playlist, the names of the groups that contain it,
     * joined with "!-!". The map is sorted by title.
     */
    public Map<String, String> getGroupChannels(int idPlaylist) {
        Map<String, String> group = new TreeMap<String, String>();
        Cursor cursor = null;
        String concatenatedGroups = "";
        try {
            String SelectStatement = "SELECT * FROM GruppoCanali where idPlaylist= " + idPlaylist + " order by titoloCanale, ordine ";

            database = getReadableDatabase();
            cursor = database.rawQuery(SelectStatement, null);

            if (cursor.getCount() > 0) {

                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToNext();

                    String nomeGruppo = cursor.getString(1);
                    String titoloCanale = cursor.getString(2);
                    // Rows arrive sorted by title and then by ordine, so a title's groups are
                    // appended in that order. Example: "News" at ordine 1 in "a" and ordine 2 in
                    // "b" gives "a!-!b".
                    if (group.containsKey(titoloCanale)) {
                        concatenatedGroups = group.get(titoloCanale);
                        concatenatedGroups += "!-!" + nomeGruppo;
                    } else {
                        concatenatedGroups = nomeGruppo;
                    }
                    group.put(titoloCanale, concatenatedGroups);
                }
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) cursor.close();

        }
        return group;
    }

    /**
     * Renames an EPG by its url.
     */
    public void updateEpgTvinfoName(EpgSource epg) {
        try {
            database = getReadableDatabase();
            final ContentValues values = new ContentValues();
            values.put("tvinfoname", epg.getTvinfoName());
            // With foreign keys on, ON UPDATE CASCADE carries the new tvinfoname into the epg
            // column of Channel, Programme, Corrispondenze and AggiornamentoPlayEpg.
            database.update("Epg", values, "url = ?", new String[]{epg.getUrl()});

        } catch (Exception e) {
        }
    }

    /**
     * Lists a playlist's favourite titles in ascending rowid order, which is the order they were
     * stored in.
     */
    public List<String> getFavorites(int idPlaylist) {
        List<String> channels = new ArrayList<>();
        Cursor cursor = null;
        try {
            String SelectStatement = "SELECT titoloCanale FROM Preferiti where idPlaylist= " + idPlaylist + " ORDER BY rowid";

            database = getReadableDatabase();
            cursor = database.rawQuery(SelectStatement, null);

            if (cursor.getCount() > 0) {

                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToNext();
                    String titoloCanale = cursor.getString(0);
                    channels.add(titoloCanale);
                }
            }

        } catch (Exception ex) {

        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }
        return channels;
    }

    /**
     * Updates the error flag of the EPG with this tvinfoname, and its update time when one is set.
     * A null time is skipped, as in `updateEpgFlags`.
     */
    public void updateEpgErrorDate(EpgSource epg) {
        try {
            database = getReadableDatabase();
            final ContentValues values = new ContentValues();

            try {

                values.put("dataOraAggiornamento", dateParser.format(epg.getAggiornamento().getTime()));
            }catch (Exception e){}
            values.put("errore", epg.isErrore());
            database.update("Epg", values, "tvinfoname = ?", new String[]{epg.getTvinfoName()});

        } catch (Exception e) {
        }
    }

    /**
     * Lists the titles of a playlist that are marked protected; the hidden flag is not considered.
     * With SELECT *, column 0 is titoloCanale.
     */
    public ArrayList<String> getProtectedChannels(int idPlaylist) {
        ArrayList<String> channels = new ArrayList<>();
        Cursor cursor = null;
        try {
            String SelectStatement = "SELECT * FROM CanaleProtetto where idPlaylist= " + idPlaylist + " AND protetto=1";

            database = getReadableDatabase();
            cursor = database.rawQuery(SelectStatement, null);

            if (cursor.getCount() > 0) {

                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToNext();
                    String titoloCanale = cursor.getString(0);
                    channels.add(titoloCanale);
                }
            }

        } catch (Exception ex) {

        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }
        return channels;
    }

    /**
     * Updates a playlist by id (sortOrder). Unlike `savePlaylist`, it does not write lettore, so
     * that value stays as stored.
     */
    public void updatePlaylistDetails(ConfigSettings config) {
        try {
            database = getReadableDatabase();
            final ContentValues values = new ContentValues();
            values.put("titolo", config.getLabel());
            values.put("url", config.getText());
            values.put("selezionato", config.getMaxItems());
            values.put("consezioni", config.getColor());
            values.put("startNumberChannel", config.getSizeLimit());

            database.update("Playlist", values, "id = ?", new String[]{Integer.toString(config.getSortOrder())});
        } catch (Exception e) {
        }
    }

    /**
     * Lists recent titles newest first. Together with the re-insert in `insertRecent`, this puts
     * the last played channel at index 0.
     */
    public List<String> getRecents(int idPlaylist) {
        List<String> channels = new ArrayList<>();
        Cursor cursor = null;
        try {
            String SelectStatement = "SELECT titoloCanale FROM Recenti where idPlaylist= " + idPlaylist + " ORDER BY rowid DESC";

            database = getReadableDatabase();
            cursor = database.rawQuery(SelectStatement, null);

            if (cursor.getCount() > 0) {

                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToNext();
                    String titoloCanale = cursor.getString(0);
                    channels.add(titoloCanale);
                }
            }

        } catch (Exception ex) {

        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }
        return channels;
    }

    /**
     * Writes the EPG url into every Preferenze row. In practice that is the single row with key
     * 10, because inserts always use that key.
     */
    public void updateIconPreferencesEpg(EpgSettings preferences) {
        try {
            database = getReadableDatabase();
            final ContentValues values = new ContentValues();
            values.put("UrlEpg", preferences.getUrlEpg());
            database.update("Preferenze", values, null, null);

        } catch (Exception e) {
        }
    }

    /**
     * Lists every protected-section name of a playlist, whatever its flags. Column 0 of SELECT *
     * is nomeSezione.
     */
    public ArrayList<String> getProtectedSections(int idPlaylist) {
        ArrayList<String> sections = new ArrayList<>();
        Cursor cursor = null;
        try {
            String SelectStatement = "SELECT * FROM SezioneProtetta where idPlaylist= " + idPlaylist;

            database = getReadableDatabase();
            cursor = database.rawQuery(SelectStatement, null);

            if (cursor.getCount() > 0) {

                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToNext();
                    String sezione = cursor.getString(0);
                    sections.add(sezione);
                }
            }
        } catch (Exception ex) {

        } finally {
            if (cursor != null) cursor.close();
        }

        return sections;
    }

    /**
     * Lists a playlist's group names as stored, which is lowercased. Column 1 of SELECT * is
     * nomeGruppo; there is no ORDER BY, so ordineGruppo plays no part in the order.
     */
    public ArrayList<String> getGroups(int playlistId) {
        ArrayList<String> sections = new ArrayList<>();
        Cursor cursor = null;
        try {
            String SelectStatement = "SELECT * FROM Gruppo where idPlaylist= " + playlistId;

            database = getReadableDatabase();
            cursor = database.rawQuery(SelectStatement, null);

            if (cursor.getCount() > 0) {

                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToNext();
                    String sezione = cursor.getString(1);
                    sections.add(sezione);
                }
            }
        } catch (Exception ex) {

        } finally {
            if (cursor != null) cursor.close();
        }

        return sections;
    }

    /**
     * Reads Epg rows with the same column mapping as `getAllEpgs`, but keeps only the internal
     * ones, whatever their note.
     */
    public ArrayList<EpgSource> getInternalEpgs() {
        ArrayList<EpgSource> arrayEpg = new ArrayList<EpgSource>();
        Cursor cursor = null;
        EpgSource epg = null;
        try {
            database = getReadableDatabase();
            String SelectStatement = "Epg";

            cursor = database.query(SelectStatement, null, null, null, null, null, null);
            try {
                if (cursor.getCount() > 0) {
                    for (int i = 0; i < cursor.getCount(); i++) {
                        cursor.moveToNext();

                        epg = new EpgSource();
                        epg.setId(cursor.getInt(0));
                        epg.setTvinfoName(cursor.getString(1));
                        epg.setGeneratorUrl(cursor.getString(2));
                        epg.setUrl(cursor.getString(3));

                        try {
                            if (cursor.getString(4) != null && !cursor.getString(4).equals("") && !cursor.getString(4).equals("0"))
                                epg.setScadenza(dateParser.parse(cursor.getString(4)));

                            epg.setAggiornamento(cursor.getString(5));

                        } catch (Exception e) {

                        }
                        epg.setErrore(cursor.getInt(6) == 1);
                        epg.setNote(cursor.getString(7));
                        epg.setPredefined(cursor.getInt(8) == 1 ? true : false);
                        epg.setShift(cursor.getInt(9));
                        epg.setInternal(cursor.getInt(10) == 1 ? true : false);

                        if (epg.getInternal())
                            arrayEpg.add(epg);
                    }
                }
            } catch (Exception ex) {

            }
        } catch (Throwable e) {

        } finally {
            if (cursor != null) cursor.close();

        }
        return arrayEpg;
    }

    /**
     * Default-EPG counterpart of `findInternalChannelId`. It matches the display name
     * case-insensitively and returns the input unchanged when there is no match.
     */
    public String findDefaultChannelId(String displayName) {
        String idChannelResult = displayName;
        Cursor cursor = null;
        try {
            String SelectStatement = "Select Channel.idChannel from channel, Epg  where Epg.tvinfoname=Channel.epg AND Epg.predefinito='1' AND lower(displayName)=?";
            database = getReadableDatabase();
            cursor = database.rawQuery(SelectStatement, new String[]{displayName.toLowerCase()});

            if (cursor.getCount() > 0) {
                cursor.moveToNext();
                idChannelResult = cursor.getString(0);
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) cursor.close();
        }
        return idChannelResult;
    }
}
