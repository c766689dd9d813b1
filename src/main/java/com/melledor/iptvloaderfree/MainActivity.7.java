/*
 * Loads an IPTV playlist from a local file or an HTTP source, parses its M3U lines into
 * ServerParcel entries and sorts them into named groups for the activity. The work runs in
 * PlaylistLoadTask.doInBackground: it opens the source, follows redirects by hand, and reads line
 * by line, where header lines fill title, id, logo, group and url fields and the following line
 * becomes the stream of one entry. At end of input it combines the parsed entries with data from
 * IptvDatabase for the current AppState.channelProgress: groups, protected names, favourites,
 * recents and custom categories. It publishes the result in static AppState fields and in the
 * input map, which it returns.
 */
package com.melledor.iptvloaderfree;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.RelativeLayout;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import com.google.android.gms.ads.AdView;
import com.melledor.iptvloaderfree.adapter.CustomViewPager;
import com.obsez.android.lib.filechooser.ChooserDialog;

import de.blinkt.openvpn.core.OpenVPNThread;

import app.category.CategoryDialogFragment;

import app.evsavo.IptvDatabase;

import app.config.AppState;

import vpn.config.ServerParcel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TreeMap;

/**
 * Activity that also receives PopupMenu item clicks; its nested PlaylistLoadTask writes the parsed
 * playlist into shared AppState fields.
 */
public class MainActivity extends AppCompatActivity implements PopupMenu.OnMenuItemClickListener {
    private static boolean firstStart = true;
    private Timer refreshTimer;

    CategoryDialogFragment categoryDialogFragment;

    IptvDatabase database;

    public CustomViewPager viewPager;

    private AlertDialog alertDialog;

    private StatusReceiver statusReceiver;

    private AdView adView;
    private RelativeLayout adContainer;

    AlertDialog alertDialog2;

    private PlaylistLoadTask loadTask;

    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private boolean started = false;

    private OpenVPNThread vpnThread = new OpenVPNThread();

    ChooserDialog fileChooser = null;

    /**
     * Sorts files oldest first by last-modified time; Long.compare avoids the int overflow that
     * subtracting two millisecond timestamps could cause.
     */
    Comparator<File> fileAgeComparator = new Comparator<File>(){

        @Override
        public int compare(File f1, File f2)
        {
            return Long.compare(f1.lastModified(), f2.lastModified());
        }
    };

    private final int requestCode;

    private String[] permissions;

    private boolean resumed;

    /**
     * Background task whose params, progress and result are all string-keyed maps; the result is
     * the same map passed in, with the parsed playlist added under "canaleList" and
     * "canaleListMap".
     */
    private class PlaylistLoadTask extends AsyncTask<HashMap<String, Object>, HashMap<String, Object>, HashMap<String, Object>> implements DialogInterface.OnCancelListener {

        Context context;
        private ArrayList<ServerParcel> channels = new ArrayList<>();
        private LinkedHashMap<String, Integer> groupCounts = new LinkedHashMap<>();
        /**
         * Every query made through this database is keyed by AppState.channelProgress, so that
         * value must name the playlist being loaded before the task runs.
         */
        final IptvDatabase channelDb;

        /**
         * Only inputs[0] is used, and its "textSource" entry must be a non-null String.
         * SocketTimeoutException and IOException are swallowed, and other exceptions only print a
         * stack trace, so on failure the caller gets the map back without the "canaleList" and
         * "canaleListMap" keys.
         */
        @Override
        public HashMap<String,Object> doInBackground(HashMap<String, Object>... inputs) {
            HashMap<String,Object> input = inputs[0];
            InputStream is = null;
            FileInputStream fis = null;
            HttpURLConnection urlConnection = null;
            try {
                // Clears any previous filtered view before new entries are built, so old indices
                // never point into the new list.
                AppState.visibleIndices = null;
                String playlistLink = (String) input.get("textSource");

                // Any source without "http" in it, compared case-insensitively, is treated as a
                // local file path, and a missing file throws FileNotFoundException into the
                // IOException catch.
                if (!playlistLink.toLowerCase().contains("http")) {
                    File fl = new File(playlistLink);
                    fis = new FileInputStream(fl);
                } else {
                    // Up to ten requests are made, one per 301 or 302 response, so a longer
                    // redirect chain leaves the last 3xx connection in place to be read.
                    int counter = 0;
                    while (counter < 10) {
                        counter++;
                        URL url = new URL(playlistLink);
                        urlConnection = (HttpURLConnection) url.openConnection();
                        urlConnection.setConnectTimeout(15000);
                        urlConnection.setReadTimeout(15000);
                        // Automatic redirects are off so the 3xx status reaches the loop below and
                        // the link itself is rewritten, which the m3u_plus checks that follow
                        // depend on.
                        urlConnection.setInstanceFollowRedirects(false);
                        // ask for an uncompressed response
                        urlConnection.setRequestProperty("Accept-Encoding", "identity");
                        urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0");
                        urlConnection.setRequestProperty("Accept", "*/*");
                        int status = urlConnection.getResponseCode();
                        if (status == HttpURLConnection.HTTP_MOVED_TEMP
                                || status == HttpURLConnection.HTTP_MOVED_PERM) {
                            // The Location header is URL-decoded and then resolved against the
                            // current link, so a relative location such as /list keeps the
                            // previous scheme and host; a response with no Location header makes
                            // decode throw and ends the load through the generic catch.
                            String location = URLDecoder.decode(urlConnection.getHeaderField("Location"),"UTF-8");
                            URL base = new URL(playlistLink);
                            playlistLink = new URL(base, location).toExternalForm();
                        } else break;
                    }
                    // Only the literal "type=m3u" query text is rewritten; the fresh connection
                    // has the same timeouts and headers but is never checked for another redirect.
                    if (playlistLink.contains("get.php") && playlistLink.contains("m3u") && !playlistLink.contains("m3u_plus")) {  // switch get.php playlists to m3u_plus
                        urlConnection.disconnect();
                        playlistLink = playlistLink.replace("type=m3u", "type=m3u_plus");
                        urlConnection = (HttpURLConnection) new URL(playlistLink).openConnection();
                        urlConnection.setConnectTimeout(15000);
                        urlConnection.setReadTimeout(15000);
                        urlConnection.setInstanceFollowRedirects(false);
                        urlConnection.setRequestProperty("Accept-Encoding", "identity");
                        urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0");
                        urlConnection.setRequestProperty("Accept", "*/*");
                    } else if (playlistLink.contains("/playlist/") && playlistLink.contains("m3u") && !playlistLink.contains("m3u_plus")) {
                        urlConnection.disconnect();
                        playlistLink = playlistLink.replace("/m3u", "/m3u_plus");
                        urlConnection = (HttpURLConnection) new URL(playlistLink).openConnection();
                        urlConnection.setConnectTimeout(15000);
                        urlConnection.setReadTimeout(15000);
                        urlConnection.setInstanceFollowRedirects(false);
                        urlConnection.setRequestProperty("Accept-Encoding", "identity");
                        urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0");
                        urlConnection.setRequestProperty("Accept", "*/*");
                    }

                    if (urlConnection == null) {
                        throw new Exception("Errore di connessione");
                    }
                    // A non-200 status still yields a stream: the error body is read and parsed as
                    // if it were playlist lines, and most such lines produce no entries.
                    urlConnection.connect();
                    if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        is = urlConnection.getErrorStream();
                    } else {
                        is = urlConnection.getInputStream();
                    }
                    // getErrorStream can return null when the server sent no body, which is turned
                    // into an exception here so nothing reads from a null stream.
                    if (is == null) {
                        throw new Exception("Errore di connessione");
                    }
                }

                BufferedReader r = null;
                // The choice is made on the link after redirects and rewrites, which still
                // contains "http" whenever the network branch was taken.
                if (playlistLink.toLowerCase().contains("http")) {
                    r = new BufferedReader(new InputStreamReader(is));
                } else {
                    r = new BufferedReader(new InputStreamReader(fis));
                }

                // These fields collect attributes across header lines and are cleared after each
                // stream line, except group, which carries over to the next entry unless a later
                // header sets it.
                String title = "";
                String group = "";
                String logo = "";
                String id = "";
                String url = "";

                // Positions continue from the count that loadedChannels reports for this playlist,
                // or start at 0 if that call throws.
                int position = 0;
                try {
                    position = channelDb.loadedChannels(AppState.channelProgress);
                } catch (Exception e) {

                }

                // Counts attributes found since the last entry; once it is 1 or more, the next
                // line read is taken as the stream of an entry.
                int xuiIdProgress = 0;
                while (true) {

                    String line;
                    line = r.readLine();
                    if (line != null) {
                        if (xuiIdProgress >= 1) {
                            boolean isVideo = false;
                            boolean isSerie = false;

                            // Only the last five characters are checked. Lines of five characters
                            // or fewer, lines ending in .mp4, .vob, .mkv or .avi, and lines
                            // containing "movie" or "series" (case-sensitive) count as video; for
                            // example a line ending "12.mkv" is video, one ending "1.flv" is a
                            // series, and one ending ".ts" or ".m3u8" is neither.
                            if (line.length() > 5 && !line.substring(line.length() - 5, line.length()).toLowerCase().contains(".mp4") && !line.substring(line.length() - 5, line.length()).toLowerCase().contains(".vob") && !line.substring(line.length() - 5, line.length()).toLowerCase().contains(".mkv") && !line.substring(line.length() - 5, line.length()).toLowerCase().contains(".avi") && !line.contains("movie") && !line.contains("series")) {
                                if (!line.substring(line.length() - 5,  line.length()).toLowerCase().contains(".ts") && !line.substring(line.length() - 5,  line.length()).toLowerCase().contains(".m3u8") && line.substring(line.length() - 5,  line.length()).toLowerCase().contains(".")) {
                                    isSerie = true;
                                }
                            } else {
                                isVideo = true;
                            }

                            // The stream line and the collected attributes become one entry whose
                            // position is its running index in the playlist.
                            ServerParcel server = new ServerParcel(
                                    title,
                                    id,
                                    line,
                                    "",
                                    group,
                                    "",
                                    logo,
                                    false,
                                    false,
                                    isVideo,
                                    isSerie,
                                    position,
                                    false,

                                    url
                            );
                            // Entries whose group contains "vod", in any case, are locked unless
                            // the constructor already locked them.
                            if (!server.isLocked() && group != null && group.toLowerCase().contains("vod")) {
                                server.setLocked(true);
                            }
                            position++;
                            // Entries are appended in file order, which is the order the grouping
                            // loop below visits them.
                            getChannels().add(server);
                            title = "";
                            id = "";
                            logo = "";
                            url = "";
                            xuiIdProgress = 0;
                        } else {
                            String inputLine = line;
                            try {
                                // Lines without ":-1," are split on double quotes so attribute
                                // names and values alternate; set records which value the next
                                // piece holds, and 11 and 12 mean a title is still wanted from
                                // comma text.
                                if (!inputLine.contains(":-1,")) { // line with quoted attributes
                                    // Everything after the first colon is split; a line with no
                                    // colon is split whole, so a bare "#EXTM3U" still reaches the
                                    // extm3u check. For example, 0 tvg-name="A"
                                    // group-title="News",A splits into pieces that set title to A,
                                    // group to News and the counter to 1.
                                    String[] split = inputLine.substring(inputLine.indexOf(":") + 1).trim().split("\"");
                                    int set = 0;
                                    for (int i = 0; i < split.length; i++) {
                                        String value = split[i];
                                        String key = value.toLowerCase(); //to choose without matter about upper or lower case

                                        // When group-title comes before any title, state 11 takes
                                        // the title from the comma text in the next piece; pieces
                                        // with no text after a comma move to state 12, which
                                        // consumes every later piece, other attribute names
                                        // included, until one like ",A" yields A.
                                        if (set == 1) {
                                            group = value.replace("\"", "").trim();
                                            if (title.equals("")) { // no title yet, read it after the comma in the next part
                                                set = 11;
                                            } else {
                                                set = 0;
                                            }
                                        } else if (set == 2) {
                                            id = value.replace("\"", "").trim();
                                            set = 0;
                                        } else if (set == 3) {
                                            logo = value.replace("\"", "").trim();
                                            set = 0;
                                        } else if (set == 4) {
                                            // Trimming happens before bracket removal here, so a
                                            // value of News [HD] becomes "News " with its trailing
                                            // space kept.
                                            title = value.replace("\"", "").trim().replaceAll("\\[(.*?)\\]", "");
                                            xuiIdProgress++;
                                            set = 0;
                                        } else if (set == 5) {
                                            // An xui-id value is stored in url and also counts
                                            // toward arming the next line as a stream.
                                            url = value.replace("\"", "").trim().replaceAll("\\[(.*?)\\]", "");
                                            xuiIdProgress++;
                                            set = 0;
                                        } else if (set == 11) { //if no channel title where detected, its filled at the and of the line
                                            try {
                                                String tempArr[] = value.split(",");
                                                title = tempArr[1].replace("\"", "").trim().replaceAll("\\[(.*?)\\]", "");
                                                xuiIdProgress++;
                                                set = 0;
                                            } catch (Exception e) {
                                                set = 12;
                                            }
                                        } else if (set == 12) { //if the field contains , then it will splitted
                                            try {

                                                String tempArr[] = value.split(",");
                                                title = tempArr[1].replace("\"", "").trim().replaceAll("\\[(.*?)\\]", "");
                                                xuiIdProgress++;
                                                set = 0;


                                            } catch (Exception e) {
                                                set = 12;
                                            }
                                        } else if (key.contains("group-title")) { //here real set is started
                                            set = 1; //set to 1 to get in next item titled with that
                                        } else if (key.contains("tvg-id")) {
                                            set = 2;
                                        } else if (key.contains("tvg-logo")) {
                                            set = 3;
                                        } else if (key.contains("tvg-name")) {
                                            set = 4;
                                        }else if (key.contains("xui-id")) {
                                            set = 5;
                                        } else if (key.contains("extm3u")) { // playlist header, stop reading this line
                                            xuiIdProgress = 0;
                                            break;
                                        } else {
                                            set = 0;
                                        }
                                    }
                                } else {
                                    try {
                                        // Lines in the ":-1," form take everything after the last
                                        // comma as the title; for example, -1,Channel One [HD]
                                        // gives "Channel One".
                                        String[] arr = inputLine.split(",");
                                        if (arr.length > 0) {
                                            title = arr[arr.length - 1];
                                            title = title.replaceAll("\\[(.*?)\\]", "").trim();
                                        }
                                    } catch (Exception e) {

                                    }

                                    // This form always arms the next line as a stream and clears
                                    // the group, so the entry is not given the group left over
                                    // from an earlier entry.
                                    xuiIdProgress++;
                                    group = "";
                                }
                            } catch (Exception e) {
                            }

                        }
                    } else {
                        // End of input: the reader is closed and the collected entries are
                        // grouped; these steps run only when the whole stream has been read
                        // without an exception.
                        r.close();
                        input.put("canaleList", getChannels());
                        setGroupCounts(new LinkedHashMap<>());
                        AppState.groupedChannels = new LinkedHashMap<>();
                        // groupedChannels is new and empty at this point, so these three checks
                        // always add their keys; being inserted first, they lead the
                        // LinkedHashMap's key order for all channels, favourites and recents.
                        if (!AppState.groupedChannels.containsKey(getString(R.string.allchannel))) {
                            ArrayList<ServerParcel> favouriteChannels = new ArrayList<>();
                            AppState.groupedChannels.put(getString(R.string.allchannel), favouriteChannels);
                        }
                        if (!AppState.groupedChannels.containsKey(getString(R.string.preferiti))) {
                            ArrayList<ServerParcel> favouriteChannels = new ArrayList<>();
                            AppState.groupedChannels.put(getString(R.string.preferiti), favouriteChannels);
                        }
                        if (!AppState.groupedChannels.containsKey(getString(R.string.recenti))) {
                            ArrayList<ServerParcel> recentChannels = new ArrayList<>();
                            AppState.groupedChannels.put(getString(R.string.recenti), recentChannels);
                        }

                        // Groups saved in the database get empty lists now, so they keep their
                        // place in the key order even when no parsed entry belongs to them.
                        ArrayList<String> channelGroups = channelDb.getGroups(AppState.channelProgress);
                        if (channelGroups != null) {
                            if (channelGroups.size() > 0) {
                                for (String groupName : channelGroups) {
                                    if (!AppState.groupedChannels.containsKey(groupName)) {
                                        ArrayList<ServerParcel> arrayList = new ArrayList<>();
                                        AppState.groupedChannels.put(groupName, arrayList);
                                    }
                                }
                            }
                        }

                        // Entries whose names appear in this list are made visible in the loop
                        // below.
                        AppState.pendingUrls = channelDb.getProtectedChannels(AppState.channelProgress);

                        List<String> favourites = channelDb.getFavorites(AppState.channelProgress);
                        List<String> recentWatches = channelDb.getRecents(AppState.channelProgress);
                        Map<Integer, ServerParcel> favouriteChannelsMap = new HashMap<>();
                        Map<Integer, ServerParcel> recentWatchMap = new HashMap<>();

                        // Maps entry names to custom categories joined by "!-!"; it may be null,
                        // which skips the extra category steps.
                        Map<String, String> groupedChannelsMap = channelDb.getGroupChannels(AppState.channelProgress);
                        ArrayList<ServerParcel> groupedChannels = new ArrayList<>();
                        // Numbers groups in order of first appearance: the first entry with a
                        // non-empty group reserves 1, 2 and 3 for the three fixed lists. For
                        // example, groups News, Sport, News give News 4 and Sport 5.
                        int counter = 1;
                        boolean showServer = true;
                        for (ServerParcel channel : getChannels()) {
                            if (!channel.getOvpnPath().equals("")) {
                                if (showServer) {
                                    getGroupCounts().put(getString(R.string.allchannel), counter);
                                    counter++;
                                    getGroupCounts().put(getString(R.string.preferiti), counter);
                                    counter++;
                                    getGroupCounts().put(getString(R.string.recenti), counter);
                                    counter++;
                                    showServer = false;
                                }
                                if (!getGroupCounts().containsKey(channel.getOvpnPath())) {
                                    getGroupCounts().put(channel.getOvpnPath(), counter);
                                    counter++;
                                }
                            }
                            if (AppState.pendingUrls.contains(channel.getName())) {
                                channel.setVisible(true);
                            }

                            if (groupedChannelsMap != null && groupedChannelsMap.containsKey(channel.getName())) {
                                groupedChannels.add(channel);
                            }
                            if (favourites.contains(channel.getName())) {
                                channel.setAutoConnect(true);
                                // Favourites are keyed by their index in the stored list, so among
                                // entries sharing a name only the last one parsed stays at that
                                // index.
                                favouriteChannelsMap.put(Integer.valueOf(favourites.indexOf(channel.getName())), channel);
                            }
                            if (recentWatches.contains(channel.getName())) {
                                recentWatchMap.put(Integer.valueOf(recentWatches.indexOf(channel.getName())), channel);
                            }

                            // Each entry also joins the list for its getOvpnPath() value; entries
                            // with an empty value collect under the empty key, which is left out
                            // of categoryNames later.
                            if (AppState.groupedChannels.containsKey(channel.getOvpnPath())) {
                                AppState.groupedChannels.get(channel.getOvpnPath()).add(channel);
                            } else {
                                ArrayList<ServerParcel> serverParcels = new ArrayList<>();
                                serverParcels.add(channel);
                                AppState.groupedChannels.put(channel.getOvpnPath(), serverParcels);
                            }
                        }
                        // A TreeMap over the index keys adds favourites in their stored order
                        // rather than playlist order, and the contains check stops an entry from
                        // being added twice.
                        Iterator favouriteIterator = new TreeMap(favouriteChannelsMap).entrySet().iterator();
                        while (favouriteIterator.hasNext()) {
                            Map.Entry<Integer, ServerParcel> ava = (Map.Entry<Integer, ServerParcel>) favouriteIterator.next();
                            if (AppState.groupedChannels.containsKey(getString(R.string.preferiti))) {
                                ArrayList<ServerParcel> favouriteChannelList = AppState.groupedChannels.get(getString(R.string.preferiti));
                                if (!favouriteChannelList.contains(ava.getValue()))
                                    favouriteChannelList.add((ava.getValue()));
                            }
                        }

                        // Recents are ordered by stored index in the same way, and stay separate
                        // from the favourites list.
                        Iterator recentIterator = new TreeMap(recentWatchMap).entrySet().iterator();
                        while (recentIterator.hasNext()) {
                            Map.Entry<Integer, ServerParcel> ent = (Map.Entry<Integer, ServerParcel>) recentIterator.next();
                            if (AppState.groupedChannels.containsKey(getString(R.string.recenti))) {
                                ArrayList<ServerParcel> recentWatchList = AppState.groupedChannels.get(getString(R.string.recenti));
                                if (!recentWatchList.contains(ent.getValue()))
                                    recentWatchList.add((ent.getValue()));
                            }

                        }

                        // Each custom category string is split on "!-!", and every matching entry
                        // is added to each category, which is created if it is missing. For
                        // example, "Kids!-!Sport" puts the entry in both lists as well as its own
                        // group; any exception here only stops further category additions.
                        if (groupedChannelsMap != null) {
                            try {
                                for (Map.Entry<String, String> entry : groupedChannelsMap.entrySet()) {
                                    for (ServerParcel channel : groupedChannels) {
                                        if (channel.getName().equals(entry.getKey())) {
                                            String[] categories = entry.getValue().split("!-!");
                                            for (int loop2 = 0; loop2 < categories.length; loop2++) {
                                                String category = categories[loop2];
                                                if (AppState.groupedChannels.containsKey(category)) {
                                                    AppState.groupedChannels.get(category).add(channel);
                                                } else {
                                                    ArrayList<ServerParcel> arrayList = new ArrayList<>();
                                                    arrayList.add(channel);
                                                    AppState.groupedChannels.put(category, arrayList);
                                                }
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }
                        // Runs only when no entry had a group. counter is still 1, so all channels
                        // gets 1 and favourites gets 2, and every entry's group is set to the
                        // all-channels name.
                        if (getChannels().size() > 0 && getGroupCounts().size() == 0) {
                            Iterator channelIterator = getChannels().iterator();
                            boolean showServer2 = true;
                            while (channelIterator.hasNext()) {
                                ServerParcel server2 = (ServerParcel) channelIterator.next();
                                if (server2.getOvpnPath().equals("")) {
                                    if (showServer2) {
                                        getGroupCounts().put(getString(R.string.allchannel), counter);
                                        counter++;
                                        getGroupCounts().put(getString(R.string.preferiti), counter);
                                        counter++;
                                        showServer2 = false;
                                    }
                                    server2.setOvpnPath(getString(R.string.allchannel));
                                }
                            }
                        }
                        try {
                            AppState.categoryNames = new LinkedList<>();
                            // Category names keep insertion order, and keys that are empty or made
                            // only of Unicode separator characters are dropped; searchHistory
                            // starts as a copy of that list.
                            for (String k : new ArrayList<>(AppState.groupedChannels.keySet())) {
                                if (!k.replaceAll("\\p{Z}", "").equals("")) {
                                    AppState.categoryNames.add(k);
                                }
                            }
                            AppState.searchHistory = new LinkedList<>(AppState.categoryNames);
                        } catch (Exception e3) {
                            e3.printStackTrace();
                        }
                        // Replacing an existing key keeps its place in the LinkedHashMap, so all
                        // channels stays first while its list becomes the full parsed list, the
                        // same object stored under "canaleList".
                        AppState.groupedChannels.put(getString(R.string.allchannel), getChannels());
                        input.put("canaleListMap", AppState.groupedChannels);
                        try {
                            // Clears every playlist selection before selecting the current one, so
                            // only this playlist ends up selected; a failure here is printed and
                            // does not undo the parsed result.
                            IptvDatabase databaseInstance = IptvDatabase.getInstance(MainActivity.this);
                            databaseInstance.clearPlaylistSelection();
                            databaseInstance.selectPlaylist(AppState.channelProgress);
                        } catch (Exception e4) {
                            e4.printStackTrace();
                        }
                        // Leaves the read loop; this is the only normal exit once the stream has
                        // ended.
                        break;
                    }
                }
            } catch (SocketTimeoutException e) {
            }
            catch (IOException e) {
            }
            catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Cleanup runs on success and on failure; if one close throws, the streams after
                // it stay unclosed.
                try {
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                    if (is != null) {
                        is.close();
                    }
                    if (fis != null) {
                        fis.close();
                    }
                } catch (Exception e) {
                    // remaining streams are left as they are
                }
            }
            // The caller's map is returned in every case, so the presence of "canaleListMap" is
            // the only sign that the load finished.
            return input;
        }


    }
}
