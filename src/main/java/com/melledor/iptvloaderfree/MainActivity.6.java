/*
 * Builds the main screen's dialogs and screen changes from background tasks that read and write
 * the shared channel state in AppState. ChannelSearchTask turns the channels of the first category
 * into a filterable list dialog and sends a picked channel either to a ChannelOptionsDialog, when
 * it is locked, or to playChannelWithPin. CategoryLoadTask reloads category lists only when the
 * selected playlist index has changed: it follows redirects on the playlist URL, derives a
 * player_api.php address and sorts known category names into three AppState lists before showing
 * CategoryDialogFragment. ActivityLaunchTask maps a Class argument to the activity to start, using
 * request codes for three of them. Each task creates its progress dialog in onPreExecute and
 * dismisses it in onPostExecute, so the field holding that dialog must be set before the later
 * step reads it.
 */
package com.melledor.iptvloaderfree;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import com.google.android.gms.ads.AdView;
import com.melledor.iptvloaderfree.adapter.CustomViewPager;

import app.adapters.ChannelAssociateAdapter;

import app.category.CategoryDialogFragment;
import app.category.HttpTextFetcher;

import app.config.AppState;

import evsavo.UserDatabase;

import app.slider.ChannelOptionsDialog;

import in.caldarex.consentdialog.ConsentDialog;

import vpn.config.Channel;
import vpn.config.ServerParcel;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements PopupMenu.OnMenuItemClickListener {
    private static boolean startupFlag = true;
    /**
     * The channel last picked in the search dialog; its lock flag, URL and name decide what the
     * click handler opens.
     */
    private ServerParcel selectedChannel;
    /**
     * Static and created only in CategoryLoadTask.onPreExecute, then dismissed in that task's
     * onPostExecute.
     */
    public static ProgressDialog loadingDialog;
    CategoryDialogFragment categoryDialogFragment;
    /**
     * Spinner shown while ChannelSearchTask builds its list, created in onPreExecute and dismissed
     * in onPostExecute.
     */
    public ProgressDialog downloadProgressDialog;
    /**
     * The search dialog, built in ChannelSearchTask.onPostExecute; its focus and show listeners
     * read this field, so it must be assigned before show is called.
     */
    public AlertDialog messageDialog;
    /**
     * Reset to false by ActivityLaunchTask each time it receives a class to open.
     */
    public static boolean debugFlag = false;
    public CustomViewPager viewPager;
    UserDatabase database;
    private Timer refreshTimer;
    /**
     * Set to the first category name when a search result is chosen, and used to look up that
     * category's full channel list.
     */
    private String groupName;
    /**
     * Created by ActivityLaunchTask.onPreExecute; onPostExecute checks it for null before
     * dismissing it.
     */
    public ProgressDialog launchProgressDialog;

    private RelativeLayout adContainer;
    private AdView adView;

    private ConsentDialog consentDialog;

    private EpgReceiver networkReceiver;

    //Dialog
    AlertDialog alertDialog2;
    /**
     * Replaced on every search run with either the first category's channel list or a one-item
     * placeholder list; the click handler searches it by name.
     */
    ArrayList<ServerParcel> channelList;
    public Spinner groupSpinner;
    private AlertDialog alertDialog;
    /**
     * Must point at the PIN field of the open dialog before a PinConfirmListener click, since the
     * listener reads and clears it.
     */
    private EditText pinInput;
    /**
     * Holds the last ChannelOptionsDialog opened from the search list.
     */
    private ChannelOptionsDialog adsHelper;
    /**
     * Checks the typed PIN against the stored parental PIN and, on a match, plays the URI it was
     * built with.
     */
    class PinConfirmListener implements View.OnClickListener {
        private final Dialog dialog;
        private Uri uri = null;
        private String groupName;
        private int categoryIndex;
        public PinConfirmListener(Dialog dialog, Uri uri,String groupName,int categoryIndex) {
            this.dialog = dialog;
            this.uri = uri;
            this.groupName=groupName;
            this.categoryIndex=categoryIndex;
        }

        @Override
        public void onClick(View v) {
            // Reads the saved PIN from the "my_pin_Parental" preferences file in private mode (0).
            SharedPreferences prefs = getSharedPreferences("my_pin_Parental", 0);
            String correctPin = prefs.getString("pin", "");
            // On a match the video starts before the dialog closes; on a mismatch the field is
            // cleared, refocused and flagged, so the user can retry without reopening the dialog.
            if (pinInput.getText().toString().equals(correctPin)) {
                playVideo(uri,groupName,categoryIndex);
                dialog.dismiss();
            } else {
                pinInput.setText("");
                focusEditText(pinInput);
                pinInput.setError(getResources().getString(R.string.errorCodiceMfragmento));
            }
        }
    }

    /**
     * Background playlist loader that also listens for cancel events; only its constructor and
     * state are defined here.
     */
    private class PlaylistLoadTask extends AsyncTask<HashMap<String,Object>, HashMap<String,Object>, HashMap<String,Object>> implements DialogInterface.OnCancelListener {
        final UserDatabase channelDb;
        private ArrayList<ServerParcel> channels = new ArrayList<>();
        /**
         * LinkedHashMap keeps group names in the order they were first added.
         */
        private LinkedHashMap<String, Integer> groupCounts = new LinkedHashMap<>();
        Context context;

        /**
         * Starts from the lastRun constructor argument.
         */
        private boolean finished=false;

        public PlaylistLoadTask(Context context, boolean lastRun) {
            this.context = context;
            // Constructing the task replaces the activity-level epgProgressDialog with a new one
            // bound to the given context.
            epgProgressDialog = new ProgressDialog(context);
            channelDb = UserDatabase.getInstance(context);
            finished=lastRun;
        }
    }

    private ProgressDialog epgProgressDialog;
    /**
     * Pattern gives zero-padded 24-hour timestamps to the second, formatted in the default locale.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private List<String> items = new LinkedList<>();
    private boolean autoStart = false;
    /**
     * Builds the channel search dialog: onPreExecute makes the builder and text field,
     * doInBackground adds the list and listeners, and onPostExecute creates and shows the dialog.
     */
    public class ChannelSearchTask extends AsyncTask<Object,Void,Void> {



        private EditText searchInput;
        AlertDialog.Builder builder;
        @Override
        protected Void doInBackground(Object... params) {
            // Single-line input with a Done action closes the keyboard on Enter instead of
            // inserting a new line.
            searchInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
            searchInput.setSingleLine();
            searchInput.setNextFocusRightId(-2);

            final ListView listView = new ListView(MainActivity.this);
            LinearLayout layout = new LinearLayout(MainActivity.this);
            layout.setOrientation(LinearLayout.VERTICAL);
            listView.setSelector(R.drawable.listview_selection_color_variante);
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

            layout.addView(searchInput);
            layout.addView(listView);

            // The builder exists only because onPreExecute ran first; both views are attached
            // before the dialog is created later.
            builder.setView(layout);

            builder.setTitle(getResources().getString(R.string.cerca_canale) + " ");
            //Creo la lista su cui effettuare la ricerca
            channelList = new ArrayList<>();
            // If reading the first category fails below, the method returns here and onPostExecute
            // still shows the dialog with an empty list.
            searchInput.setVisibility(View.VISIBLE);

            try {
                // An existing but empty first category is replaced by a placeholder entry with
                // priority -1, which the click handler skips because it only acts on priority >
                // -1.
                if (AppState.groupedChannels.get(AppState.categoryNames.get(0)) != null && AppState.groupedChannels.get(AppState.categoryNames.get(0)).size() == 0) {
                    ServerParcel server = new ServerParcel("--- No Channel ---", "00", "-", "", AppState.categoryNames.get(0), "","",false,false,true,false,-1,false,"");
                    channelList.add(server);
                } else {
                    channelList = AppState.groupedChannels.get(AppState.categoryNames.get(0));
                }

            }catch (Exception ex){
                return null;
            }
            // The adapter works on lightweight Channel objects holding only name and priority, so
            // clicks are mapped back to the full ServerParcel by name.
            final ArrayList<Channel> cidata= new ArrayList<>();
            for(ServerParcel servers: channelList){
                Channel ci = new Channel();
                ci.setName(servers.getName());
                ci.setPriority(servers.getPriority());
                cidata.add(ci);
            }
            listView.setAdapter(new ChannelAssociateAdapter(MainActivity.this, cidata));

            builder.setNegativeButton(getResources().getString(R.string.alertDialogBuilderNegativePlaylist), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                    // Reads the name from the adapter's current (possibly filtered) item; the loop
                    // below takes the first channel with that name, so duplicate names resolve to
                    // the earliest entry.
                    String textValue = ((Channel)(((ChannelAssociateAdapter)listView.getAdapter()).getItem(pos))).getName();

                    for (ServerParcel servers : channelList) {
                        if (servers.getName().equals(textValue)) {
                            selectedChannel = servers;
                            groupName = AppState.categoryNames.get(0);
                            int priority = servers.getPriority();
                            // Negative priority marks a non-playable entry such as the
                            // empty-category placeholder; such clicks do nothing.
                            if(priority>-1) {

                                // Locked channels open the options dialog instead of playing
                                // directly.
                                if (selectedChannel.isLocked()) {

                                    // Any fragment already shown under the same tag is removed
                                    // first, so only one options dialog is on screen.
                                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                                    Fragment prev = getSupportFragmentManager().findFragmentByTag("dialogoCercaCanle");
                                    if (prev != null) {
                                        transaction.remove(prev);
                                    }
                                    transaction.addToBackStack(null);

                                    ArrayList<ServerParcel> tempUrl=new ArrayList<>();
                                    tempUrl=AppState.groupedChannels.get(groupName);
                                    // Starting at -1 and incrementing before each test gives a
                                    // zero-based index: for [A, B, C] with B selected, count is 0
                                    // at A and 1 at B, so rowSelected is 1; with no match it ends
                                    // at the last index.
                                    int count = -1;
                                    for (ServerParcel servers2 : tempUrl) {
                                        count++;
                                        if (servers2.getName() == selectedChannel.getName()) {
                                            break;
                                        }
                                    }
                                    // The options dialog receives the group, the row found above
                                    // and page 0.
                                    Bundle bundleFself = new Bundle();
                                    bundleFself.putString("gruppo", groupName);
                                    bundleFself.putInt("rowSelected", count);
                                    bundleFself.putInt("numeroPagina", 0);
                                    adsHelper = new ChannelOptionsDialog();
                                    adsHelper.setArguments(bundleFself);
                                    adsHelper.show(transaction, "dialogoCercaCanle");

                                }else {
                                    Uri uri = Uri.parse(selectedChannel.getUrl());
                                    // Records category 0 and the clicked list position as the
                                    // current selection and clears the multi-selection.
                                    AppState.visibleIndices = new int[]{0, pos};
                                    AppState.selectedIndices = null;
                                    // Only network URLs, or ones containing rtmp, rtsp or mmsh in
                                    // any letter case, are passed on; any other URL is ignored
                                    // without a message.
                                    if ((URLUtil.isNetworkUrl(uri.toString()) || uri.toString().toLowerCase().contains("rtmp")
                                            || uri.toString().toLowerCase().contains("rtsp")
                                            || uri.toString().toLowerCase().contains("mmsh"))) {

                                        playChannelWithPin(uri, selectedChannel.isSwitchVpn(), selectedChannel.getName(),
                                                selectedChannel.getPriority());
                                    }
                                }
                            }

                            break;
                        }
                    }
                }
            });
            // Filtering is driven by each keystroke on the search field.
            searchInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // A fresh adapter over the full cidata is built before each filter, so every
                    // query starts from all channels; deleting a character widens the results
                    // again.
                    listView.setAdapter(new ChannelAssociateAdapter(MainActivity.this, cidata));
                    (((ChannelAssociateAdapter)(listView.getAdapter())).getFilter()).filter(s);
                }
                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The spinner is closed before the search dialog appears.
            if (downloadProgressDialog.isShowing()) {
                downloadProgressDialog.dismiss();
            }

            messageDialog = builder.create();
            searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        // Forces the soft keyboard open whenever the search field gains focus.
                        messageDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

                    }
                }
            });
            // Buttons exist only after the dialog is shown, so their backgrounds are set in the
            // show listener.
            messageDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    ((AlertDialog) messageDialog).getButton(DialogInterface.BUTTON_NEGATIVE).setBackgroundResource(R.drawable.info_button);
                    ((AlertDialog) messageDialog).getButton(DialogInterface.BUTTON_POSITIVE).setBackgroundResource(R.drawable.info_button);
                    ((AlertDialog) messageDialog).getButton(DialogInterface.BUTTON_NEUTRAL).setBackgroundResource(R.drawable.info_button);
                }
            });
            messageDialog.show();
            // Requesting focus after show triggers the focus listener above and opens the
            // keyboard.
            searchInput.requestFocus();
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The spinner, builder and text field are made here, on the UI thread, before
            // doInBackground uses them.
            downloadProgressDialog = new ProgressDialog(MainActivity.this);
            downloadProgressDialog.setMessage(getResources().getString(R.string.carica_guida_Mfragment));
            downloadProgressDialog.setIndeterminate(false);
            downloadProgressDialog.setCancelable(false);
            downloadProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            downloadProgressDialog.show();
            builder = new AlertDialog.Builder(MainActivity.this,R.style.CustomAlertDialog);
            searchInput = new EditText(MainActivity.this);
        }
    }
    /**
     * Reloads the Xtream category lists when the selected playlist changed, then always shows the
     * category dialog.
     */
    public class  CategoryLoadTask extends AsyncTask<Object,Void,Void> {

        @Override
        protected Void doInBackground(Object... params) {
            // Passed to the dialog empty.
            Bundle bundle = new Bundle();

                // Work is skipped when channelProgress equals the recorded index; after a reload
                // the index is updated, so a second run with the same value goes straight to the
                // dialog.
                if (AppState.selectedIndex != AppState.channelProgress) {
                    AppState.selectedIndices =null;
                    AppState.selectedIndex = AppState.channelProgress;

                    // The three lists are emptied before any network call, so a failed load leaves
                    // them empty.
                    AppState.favoriteNames.clear();
                    AppState.hiddenNames.clear();
                    AppState.recentNames.clear();


                        // ===============================================
                        // CARICAMENTO CATEGORIE (M3U o XTREAM)
                        // ===============================================
                        HttpTextFetcher fetcher = new HttpTextFetcher();
                        // Starts from the user's chosen playlist URL; redirects below may replace
                        // it.
                        String url = AppState.selectedPlaylistUrl;

                    try {
                        // ---------------------------
                        // 1. FOLLOW REDIRECT (301/302)
                        // ---------------------------
                        int redirects = 0;
                        while (redirects++ < 10) {
                            HttpURLConnection conn =
                                    (HttpURLConnection) new URL(url).openConnection();
                            conn.setConnectTimeout(15000);
                            conn.setReadTimeout(15000);
                            // Redirects are followed by hand so the final URL is known for the
                            // detection step.
                            conn.setInstanceFollowRedirects(false);
                            // Asks for an uncompressed body.
                            conn.setRequestProperty("Accept-Encoding", "identity");
                            conn.setRequestProperty("User-Agent", "Mozilla/5.0");
                            conn.setRequestProperty("Accept", "*/*");
                            int code = conn.getResponseCode();
                            if (code == 301 || code == 302) {
                                // The Location header is URL-decoded before resolving; a missing
                                // header raises an exception that the outer catch swallows, ending
                                // the reload.
                                String location = java.net.URLDecoder.decode(conn.getHeaderField("Location"), "UTF-8");
                                URL base = new URL(url);
                                url = new URL(base, location).toExternalForm();
                            } else break;
                        }

                        // ---------------------------
                        // 2. XTREAM DETECTION
                        // ---------------------------
                        if (url.contains("get.php") || url.contains("/playlist/")) {
                            String newUrl = "";
                            if (url.contains("get.php")) {
                                newUrl = url.replace("get.php", "player_api.php");
                            } else {
                                if (url.contains("/playlist/")) {
                                    try {
                                        URL new_url = new URL(url);
                                        String host = new_url.getHost();
                                        String[] items = url.split("/");
                                        String username = "";
                                        String password = "";
                                        int next = 0;

                                        for (int i = 0; i < items.length; i++) {
                                            if (items[i].equals("playlist")) next = 1;
                                            else if (next == 1) {
                                                username = items[i];
                                                next = 2;
                                            } else if (next == 2) {
                                                password = items[i];
                                                break;
                                            }
                                        }
                                        String base = new_url.getProtocol() + "://" + host + ":" +
                                                (new_url.getPort() == -1 ? new_url.getDefaultPort() : new_url.getPort());
                                        newUrl = base + "/player_api.php?username=" + username +
                                                "&password=" + password + "&type=m3u_plus&output=mpegts";
                                    } catch (Exception ignore) {
                                    }
                                }
                            }

                            // ---------------------------
                            // 3. CARICAMENTO DIRETTO
                            // ---------------------------
                            String vodurl = newUrl + "&action=get_vod_categories";
                            // The three action URLs are fetched one after another.
                            String liveurl = newUrl + "&action=get_live_categories";
                            String seriesurl = newUrl + "&action=get_series_categories";

                            // Cleared again just before filling, so each list reflects only this
                            // fetch.
                            AppState.favoriteNames.clear();
                            AppState.hiddenNames.clear();
                            AppState.recentNames.clear();

                            // ✅ CARICA DIRETTAMENTE (senza parallelismo)
                            // LISTA VOD
                            String jsonText = fetcher.fetchText(vodurl);
                            // VOD category names that also appear in AppState.categoryNames go to
                            // hiddenNames; if a parsed response adds none, "--Empty--" is stored
                            // so the list is not empty.
                            if (jsonText != null) {
                                try {
                                    JSONArray array = new JSONArray(jsonText);
                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject obj = array.getJSONObject(i);
                                        if (AppState.categoryNames.contains(obj.getString("category_name")))
                                            AppState.hiddenNames.add(obj.getString("category_name"));
                                    }
                                    if (AppState.hiddenNames.size() <= 0)
                                        AppState.hiddenNames.add("--Empty--");
                                } catch (Exception ignore) {
                                }
                            }

                            // LISTA LIVE
                            jsonText = fetcher.fetchText(liveurl);
                            // Live categories present in categoryNames fill favoriteNames, with
                            // the same "--Empty--" placeholder rule.
                            if (jsonText != null) {
                                try {
                                    JSONArray array = new JSONArray(jsonText);
                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject obj = array.getJSONObject(i);
                                        if (AppState.categoryNames.contains(obj.getString("category_name")))
                                            AppState.favoriteNames.add(obj.getString("category_name"));
                                    }
                                    if (AppState.favoriteNames.size() <= 0)
                                        AppState.favoriteNames.add("--Empty--");
                                } catch (Exception ignore) {
                                }
                            }

                            // LISTA SERIE
                            jsonText = fetcher.fetchText(seriesurl);
                            // Series categories present in categoryNames fill recentNames; there
                            // is no inner try here, so a parse error goes to the outer catch.
                            if (jsonText != null) {
                                JSONArray array = new JSONArray(jsonText);
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject obj = array.getJSONObject(i);
                                    if (AppState.categoryNames.contains(obj.getString("category_name")))
                                        AppState.recentNames.add(obj.getString("category_name"));
                                }
                                if (AppState.recentNames.size() <= 0)
                                    AppState.recentNames.add("--Empty--");
                            }

                        }
                    }catch (Exception ignore){}

                }

            // Runs whether or not a reload happened or succeeded; any earlier dialog with tag
            // "dialog" is removed first.
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
            if (prev != null) {
                transaction.remove(prev);
            }
            transaction.addToBackStack(null);
            categoryDialogFragment = new CategoryDialogFragment();
            categoryDialogFragment.setArguments(bundle);
            categoryDialogFragment.show(transaction, "dialog");


            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Closes the spinner created in onPreExecute.
            if(loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new ProgressDialog(MainActivity.this);
            loadingDialog.setMessage(getResources().getString(R.string.alertElaborazioneCorsoVisVideo));
            loadingDialog.setIndeterminate(false);
            loadingDialog.setCancelable(false);
            loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            loadingDialog.show();
        }
    }
    /**
     * Opens the activity for the Class given as the first execute argument, showing a spinner
     * meanwhile.
     */
    private class ActivityLaunchTask extends AsyncTask<Object, Void, Void> {
        private Class ogg;

        public ActivityLaunchTask() {
        }

        @Override
        protected Void doInBackground(Object... params) {
            try {
                // A missing or non-Class argument is caught and printed, leaving ogg null for
                // onPostExecute.
                ogg = (Class) params[0];
                debugFlag = false;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (launchProgressDialog != null && launchProgressDialog.isShowing()) {
                launchProgressDialog.dismiss();
            }
            // Matching uses contains on the fully qualified class name, so any name containing one
            // of these strings takes that branch; ParentalControl uses request code 0,
            // GestioneGruppiPersonalizzati 100 and Playlist 500, while others, including
            // ThemeSetting, start without a result.
            if (ogg.getName().contains("ThemeSettingActivity") == false) {
                if (ogg.getName().contains("ParentalControlActivity")) {
                    final Intent intent = new Intent(MainActivity.this, ParentalControlActivity.class);
                    MainActivity.this.startActivityForResult(new Intent(intent), 0);
                } else if (ogg.getName().contains("GestioneGruppiPersonalizzatiActivity")) {
                    final Intent intent = new Intent(MainActivity.this, GestioneGruppiPersonalizzatiActivity.class);
                    MainActivity.this.startActivityForResult(new Intent(intent), 100);
                } else if (ogg.getName().contains("PlaylistActivity")) {
                    final Intent intent = new Intent(MainActivity.this, PlaylistActivity.class);
                    MainActivity.this.startActivityForResult(new Intent(intent), 500);
                } else {
                    final Intent intent = new Intent(MainActivity.this, ogg);
                    MainActivity.this.startActivity(intent);
                }
            } else {
                final Intent intent = new Intent(MainActivity.this, ThemeSettingActivity.class);
                MainActivity.this.startActivity(intent);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The spinner is built here on the UI thread so it shows before doInBackground runs.
            launchProgressDialog = new ProgressDialog(appContext());
            launchProgressDialog.setMessage(getResources().getString(R.string.ElaborazioneMain));
            launchProgressDialog.setIndeterminate(false);
            launchProgressDialog.setCancelable(false);
            launchProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            launchProgressDialog.show();
        }
    }
    private int loadState=0;
    private PlaylistLoadTask loadTask;
}
