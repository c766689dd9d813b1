/*
 * Drives the main screen of a channel player. It loads a playlist either from the cached maps in
 * AppState.objectCache or through a background PlaylistLoadTask, fills the tabbed channel pager,
 * and starts EPG download services. Most state is shared through static AppState fields:
 * refreshPlaylist reads and overwrites them, and a repeating runnable checks them every five
 * seconds before redrawing the visible channel fragments. setupViewPager must run after the layout
 * is inflated, because it looks up the pager and tabs and is what first schedules that runnable.
 * Playback goes through playChannelWithPin or playChannelWithSource, which ask for a four-digit
 * PIN before calling playVideo when parental protection applies.
 */
package com.melledor.iptvloaderfree;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import app.adapters.ChannelAssociateAdapter;
import app.adapters.ChannelPagerAdapter;
import app.adapters.DirectoryAdapter;
import app.adapters.SeriesSearchAdapter;
import app.category.CategoryDialogFragment;
import app.category.HttpTextFetcher;
import app.config.AppState;
import app.config.DelayedCallback;
import app.config.EpgLoadTask;
import app.config.LocaleWrapper;
import app.config.PremiumChecker;
import app.dialog.AlertBuilderVLC;
import app.evsavo.IptvDatabase;
import app.series.SeriesDetailDialog;
import app.slider.ChannelOptionsDialog;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.melledor.iptvloaderfree.adapter.CustomViewPager;
import com.melledor.iptvloaderfree.utility.DownloadScannEPG;
import com.melledor.iptvloaderfree.utility.GestioneDownloadScanEPG;
import com.melledor.iptvloaderfree.utility.RemoveAds;
import com.melledor.iptvloaderfree.utility.ScannEPG;
import com.melledor.iptvloaderfree.utility.ServiceDownload;
import com.melledor.iptvloaderfree.utility.ServiceRecording;
import com.obsez.android.lib.filechooser.ChooserDialog;
import de.blinkt.openvpn.core.OpenVPNThread;
import epg.EpgDownloadRecord;
import epg.EpgSettings;
import groups.ChannelListFragment;
import in.caldarex.consentdialog.ConsentDialog;
import in.caldarex.consentdialog.ConsentSelectionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import vpn.config.AccountSettings;
import vpn.config.Channel;
import vpn.config.ConfigSettings;
import vpn.config.HeaderInfo;
import vpn.config.ServerParcel;

/**
 * Also serves as the PopupMenu item listener. Most screen-wide data lives in AppState rather than
 * in this activity, so several methods here act on state that other screens can change.
 */
public class MainActivity extends AppCompatActivity implements PopupMenu.OnMenuItemClickListener{
    // constants
    private static final String PREFERENCES_IDENTIFIER = "my_pin_Parental";

    public static boolean isActive;
    /**
     * Static, so every instance shares it; it is false while a channel-number dialog waits on its
     * timer and goes back to true when that timer fires. Digit keys open the dialog only while it
     * is true.
     */
    private static boolean keyNavEnabled = true;
    public ProgressDialog sharedProgressDialog;
    /**
     * Public and static so other classes can read it; playVideo sets it back to false each time it
     * takes the playback path.
     */
    public static boolean debugFlag = false;
    // flags and states
    private boolean autoStart = false;
    /**
     * Set to 1 by refreshPlaylist when the playlist was taken from the cache rather than loaded
     * again.
     */
    private int loadState = 0;
    /**
     * Set to true the first time delayedRunnable runs. setupViewPager checks it so it does not
     * start a second refresh loop.
     */
    private boolean delayedRunPosted;
    /**
     * Read in onResume: when set, a selected playlist with no cached object triggers the
     * rmsg4_Main alert.
     */
    private boolean busy;
    private boolean initialized;
    private static boolean firstStart = true;
    private boolean started = false;
    private boolean resumed;
    private int startCount = 0;

    // UI references
    /**
     * CategoryLoadTask creates it in onPreExecute and dismisses it in onPostExecute.
     */
    public ProgressDialog loadingDialog;
    public ProgressDialog progressDialog;
    /**
     * Shared by the search and download-folder tasks and replaced in every onPreExecute.
     */
    public ProgressDialog downloadProgressDialog;
    /**
     * Created by ActivityLaunchTask.onPreExecute; onPostExecute checks it for null before
     * dismissing it.
     */
    public ProgressDialog launchProgressDialog;
    private ProgressDialog epgProgressDialog;
    /**
     * The search dialog of ChannelSearchTask or SeriesSearchTask, built in onPostExecute; its
     * focus and show listeners read this field, so it must be assigned before show is called.
     */
    public AlertDialog messageDialog;
    AlertDialog infoDialog;
    AlertDialog alertDialog2;
    public CustomViewPager viewPager;
    public Spinner groupSpinner;
    private RelativeLayout adContainer;
    private AdView adView;
    private InterstitialAd interstitialAd;
    private ConsentDialog consentDialog;
    CategoryDialogFragment categoryDialogFragment;
    /**
     * Replaced with a new instance each time a row in the series search list is tapped.
     */
    private SeriesDetailDialog seriesSliderDialog;
    /**
     * Holds the last ChannelOptionsDialog opened from the search list.
     */
    private ChannelOptionsDialog channelOptionsDialog;
    ChooserDialog fileChooser = null;
    AlertBuilderVLC alertDialogBuilder;

    // media and configuration
    /**
     * Holds only the timer of the most recent channel-number dialog; each new dialog replaces it
     * and the timer cancels itself after it fires.
     */
    private Timer channelInputTimer;
    /**
     * The channel last picked in the search or channel-number dialog; its lock flag, URL and name
     * decide what is opened.
     */
    private ServerParcel selectedChannel;
    /**
     * Replaced on every search run with either the first category's channel list or a one-item
     * placeholder list; the click handler searches it by name.
     */
    ArrayList<ServerParcel> channelList;
    IptvDatabase database;
    private String groupName;
    private EpgReceiver epgReceiver;
    /**
     * Created with the activity and stopped only from the exit confirmation in onBackPressed.
     */
    private OpenVPNThread vpnThread = new OpenVPNThread();
    /**
     * Request code for the permission request, fixed at 1 in the constructor.
     */
    private final int permissionRequestCode;
    /**
     * Permission names passed to requestPermissions with request code 1 before the download path
     * is chosen on older API levels.
     */
    private String[] permissions;
    private String[] labels;
    private String[] optionValues;
    private Handler epgHandler;
    private Runnable delayedRunnable;

    // PIN protection
    private Typeface pinTypeface;
    /**
     * Must point at the PIN field of the open dialog before a PinConfirmListener click, since the
     * listener reads and clears it.
     */
    private EditText pinInput;

    private AlertDialog configDialog;

    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Spinner labels in display order: the playlist flagged with maxItems 1 comes first, then the
     * unflagged playlists in database order.
     */
    private List<String> items = new LinkedList<>();
    // sorts files by last modification time
    Comparator<File> lastModifiedComparator = new Comparator<File>() {
        @Override
        public int compare(File first, File second) {
            // Long.compare is used instead of subtracting, which could overflow the int result for
            // timestamps far apart.
            return Long.compare(first.lastModified(), second.lastModified());
        }
    };
    // adapters
   private ArrayAdapter<String> spinnerAdapter;
    // other members
    private PlaylistLoadTask loadTask;
    private SharedPreferences preferences;

    /**
     * Only sets up fields here; no view work is possible until the layout exists. The Handler is
     * built with no arguments, so it posts to the looper of the thread that creates the activity.
     */
    public MainActivity() {
        permissionRequestCode = 1;
        permissions = new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.ACCESS_NETWORK_STATE", "android.permission.READ_PHONE_STATE",
                "android.permission.INTERNET"};
        epgHandler = new Handler();
        delayedRunPosted = false;
        // periodically refreshes the visible channel lists
        delayedRunnable = new Runnable() {
            @Override
            public void run() {
                delayedRunPosted = true;
                Thread.currentThread().setName("UPDATE_EPG");
                // Milliseconds since the last recorded EPG refresh. For example, a refresh 301000
                // ms ago gives 301 seconds, which passes the 300-second test below.
                long elapsed = Calendar.getInstance().getTime().getTime() - AppState.lastEpgRefresh.getTime();
                // Any of three triggers resets the markers: more than five minutes elapsed, a
                // pending flag, or a request value of exactly 1. All three are cleared together,
                // so one reset covers every trigger at once.
                if (TimeUnit.MILLISECONDS.toSeconds(elapsed) > 300L || AppState.epgRefreshPending || AppState.epgRefreshRequest == 1) {
                    AppState.lastEpgRefresh = Calendar.getInstance().getTime();
                    AppState.epgRefreshPending = false;
                    AppState.epgRefreshRequest = 0;
                }
                // Runs on every tick, whether or not the reset above happened. The condition only
                // updates the timestamps and flags.
                refreshFragments();
                // The first run is posted by a separate Handler in setupViewPager. Every later run
                // is rescheduled on epgHandler from inside the runnable itself.
                epgHandler.postDelayed(this, 5000L);
            }
        };
        initialized = false;
        labels = new String[4];
        firstStart = true;
        channelList = new ArrayList<>();
    }


    /**
     * Shows the "txtepg" string extra of each received broadcast as a long Snackbar over the
     * activity content.
     */
    public class EpgReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("txtepg");
            Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        }
    }

    /**
     * Picks the EPG service from the "SwitchEpgInternalSelezionato" preference, which defaults to
     * false. When it is false, the selected EPG URL is checked first. When it is true,
     * GestioneDownloadScanEPG starts at once with both flags. serviceMode is used only in that
     * second branch.
     */
    private void startEpgScan(boolean silentMode, boolean serviceMode) {
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean useGlobalEpg=preferences.getBoolean("SwitchEpgInternalSelezionato",false);
        if(!useGlobalEpg){
            // Status 100 starts DownloadScannEPG, but only while AppState.errorCount is 0.
            // Statuses 0 to 3 each show their own alert, and any other value does nothing.
            int epgStatus = checkUrlStatus(AppState.selectedEpgUrl);
            switch (epgStatus) {
                case 100: // start EPG scan
                    if (AppState.errorCount == 0) {
                        Intent intent = new Intent(getApplicationContext(), DownloadScannEPG.class);
                        intent.putExtra("soloScann", silentMode);
                        startService(intent);
                    }
                    break;
                case 3:
                    showAlert(getResources().getString(R.string.rmsg3_Main));
                    break;
                case 2:
                    showAlert(getResources().getString(R.string.rmsg2_Main));
                    break;
                case 1:
                    showAlert(getResources().getString(R.string.rmsg1_Main));
                    break;
                case 0:
                    showAlert(getResources().getString(R.string.rmsg0_Main));
                    break;
            }
        }else{
            Intent i = new Intent(getApplicationContext(), GestioneDownloadScanEPG.class);
            i.putExtra("soloScann", silentMode);
            i.putExtra("aggiornaEPG", serviceMode);
            startService(i);
        }

    }
    /**
     * Returns the parent activity when this one is embedded in another, and otherwise this
     * activity.
     */
    private Context getContext() {
        return (getParent() != null) ? getParent() : this;
    }

/**
 * Turns a JSON array of series objects into AccountSettings entries, storing name, series_id,
 * cover, genre, releaseDate and rating_5based in its fields. A missing key among these throws
 * JSONException, which ends the loop and returns only the entries built before it.
 */
private ArrayList<AccountSettings> buildSeriesList(String seriesData) {
    ArrayList<AccountSettings> result = new ArrayList<>();
    try {
        JSONArray jsonArray = new JSONArray(seriesData);
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject seriesJson = jsonArray.getJSONObject(i);
            AccountSettings series = new AccountSettings();
            String name = seriesJson.getString("name");
            // -10000 marks an id that is missing or not an integer. For example, "42" yields 42
            // and is kept, while "abc" leaves -10000 and the entry is dropped by the test below.
            int seriesId = -10000;
            try {
                seriesId = Integer.parseInt(seriesJson.getString("series_id"));
            } catch (Exception e) {
                // Keep default value
            }
            series.setNickname(name);
            series.setPort(seriesId);
            series.setUsername(seriesJson.getString("cover"));
            series.setPassword(seriesJson.getString("genre"));
            series.setRemark(seriesJson.getString("releaseDate"));
            series.setToken(seriesJson.getString("rating_5based"));

            if (name != null && seriesId > -10000) {
                try {
                    result.add(series);
                } catch (Exception e) {
                    // Skip invalid entries
                }
            }
        }
    } catch (JSONException e) {
        // Return partial result
    }
    return result;
}

    /**
     * Matches the full class name of the given service against every running service the
     * ActivityManager reports, and returns on the first match.
     */
    private boolean checkServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false when there is no active network at all (a null NetworkInfo) as well as when
     * one exists but is not connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Same lookup as checkServiceRunning, fixed to ScannEPG. An empty service list returns false
     * before the loop.
     */
    private boolean isEpgServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);

        if (services.size() <= 0) {
            return false;
        }

        for (int i = 0; i < services.size(); i++) {
            if (services.get(i).service.getClassName().equals(ScannEPG.class.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null input is ignored. It re-enables the field, takes focus and selects all, so the next
     * typed digits replace what was there.
     */
    private void focusEditText(EditText editText) {
        if (editText == null) {
            return;
        }

        editText.setEnabled(true);
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        editText.setSelectAllOnFocus(true);
    }

    // Alert dialog management
    private AlertDialog alertDialog;

    /**
     * Builds a fresh dialog on each call and stores it in the shared alertDialog field, which the
     * PIN dialogs also overwrite.
     */
    private void showAlert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomAlertDialog);
        alertDialog = builder.create();

        alertDialog.setTitle("Alert");
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,getResources().getString(R.string.alertDialogBuilderPositivePlaylist), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {dialog.dismiss();}
        });
        // The retry button removes the cache entry for the current AppState.selectedPlaylistId before
        // calling refreshPlaylist. This makes refreshPlaylist start a new PlaylistLoadTask instead
        // of reusing the cached lists.
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.riprovaMain), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {AppState.epgLoading = true;
                AppState.objectCache.remove(Integer.valueOf(AppState.selectedPlaylistId));
                refreshPlaylist(true, false);

                // The reload may outlive this activity, so dismissing is skipped once it is
                // destroyed.
                if(isDestroyed()){return;}
                if (dialog != null) {
                    dialog.dismiss();
                }}});

        // Buttons can only be fetched after the dialog is shown, so the styling is done here.
        // Focus goes to the dismiss button, making it the default for key navigation.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button dismissButton = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                dismissButton.setBackgroundResource(R.drawable.info_button);

                Button retryButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                retryButton.setBackgroundResource(R.drawable.info_button);

                dismissButton.setFocusable(true);
                dismissButton.setFocusableInTouchMode(true);
                dismissButton.requestFocus();
            }
        });
        alertDialog.show();
    }

    /**
     * Does nothing when no playlist URL is selected. It uses the cached lists when no reload is
     * asked (AppState.reload) and AppState.objectCache holds an entry for AppState.selectedPlaylistId.
     * Otherwise it clears the request and runs PlaylistLoadTask on the thread pool with the URL
     * under "textSource".
     */
    private void refreshPlaylist(boolean forceReload, boolean backgroundMode) {
        String playlistUrl = AppState.selectedPlaylistUrl;
        if(playlistUrl == null || playlistUrl.equals("")){
            return;
        }
        if(!AppState.reload && AppState.objectCache.containsKey(AppState.selectedPlaylistId)) {
            AppState.channels = (ArrayList) ((HashMap) AppState.objectCache.get(AppState.selectedPlaylistId)).get("canaleList");
            AppState.groupedChannels = (LinkedHashMap) ((HashMap) AppState.objectCache.get(AppState.selectedPlaylistId)).get("canaleListMap");
            try {
                AppState.categoryNames = new LinkedList<>();
                // Filtra solo i gruppi validi
                if (AppState.groupedChannels != null) {
                    // Iterates over a copy of the key set, keeping the map's insertion order, so
                    // changes to the map during the loop cannot break the iteration.
                    Iterator<String> groupIterator = new ArrayList<String>(AppState.groupedChannels.keySet()).iterator();
                    while (groupIterator.hasNext()) {
                        String group = groupIterator.next();

                        // Drops group names made only of Unicode separator characters. For
                        // example, " " or a no-break space becomes "" and is skipped, while " News
                        // " is kept unchanged.
                        if (!group.replaceAll("\\p{Z}", "").equals("")) {
                            AppState.categoryNames.add(group);
                        }
                    }
                }
                // Aggiorna searchHistory
                AppState.searchHistory = new LinkedList<>(AppState.categoryNames);
            } catch (Exception e) {
                e.printStackTrace();
            }

            ArrayList<ServerParcel> groups = AppState.channels;
            if (groups != null && groups.size() > 0){
                ConfigSettings targetRequest = null;
                for(ConfigSettings ConfigSettings: AppState.playlists){
                    // If the spinner has no selection, String.valueOf gives "null", and no
                    // playlist label is expected to match it.
                    if(ConfigSettings.getLabel().toLowerCase().equals(String.valueOf(groupSpinner.getSelectedItem()).toLowerCase())){
                        targetRequest = ConfigSettings;
                        break;
                    }
                }
                // When the spinner label matches a playlist, that playlist's URL, label, sort
                // order, color and hint become the current AppState selection before the EPG scan.
                if(targetRequest != null) {
                    AppState.selectedPlaylistUrl=targetRequest.getText();
                    AppState.selectedPlaylistLabel=targetRequest.getLabel();
                    AppState.selectedPlaylistId=targetRequest.getSortOrder();
                    AppState.epgVersion=targetRequest.getColor();
                    AppState.selectedPlayerPackage=targetRequest.getHint();
                }
                // forceReload is passed on as the silentMode flag of the scan.
                startEpgScan(forceReload,backgroundMode);
            }
            // Set whenever the cached branch is taken, even when the cached group list was empty
            // and no scan started.
            loadState = 1;
        }else {
            AppState.refreshCount = 1;
            AppState.reload = false;
            HashMap<String, Object> parameters = new HashMap<>();
            parameters.put("textSource", AppState.selectedPlaylistUrl);
            loadTask = new PlaylistLoadTask(this, forceReload);
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, parameters);
        }
    }

    /**
     * Must be called after the layout holding R.id.viewpager and R.id.tabs is set. Tabs are linked
     * to the pager, and the refresh loop starts only when AppState.channels already holds channels.
     */
    private void setupViewPager() {
        // Setup main viewPager
        viewPager = findViewById(R.id.viewpager);
        viewPager.setAdapter(new ChannelPagerAdapter(getSupportFragmentManager(), this));

        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        // Aggiungi il refresh automatico all'avvio se ci sono dati
        ArrayList<ServerParcel> groups = AppState.channels;
        if (groups != null && groups.size() > 0) {
            ChannelPagerAdapter adapter = (ChannelPagerAdapter) viewPager.getAdapter();
            if(viewPager != null){
                int position = viewPager.getCurrentItem();
                if(adapter != null){
                    ChannelListFragment currentFragment = adapter.getFragment(position);
                    if (currentFragment != null) {
                        currentFragment.refreshAdapter();

                    }
                }
            }
            // The first refresh tick is delayed by 2000 ms. After that, delayedRunnable keeps
            // itself going every 5000 ms.
            if(!delayedRunPosted){
                epgHandler.postDelayed(delayedRunnable, 2000);
            }
        }
    }

    /**
     * Starts the given activity as the root of a new task, then ends the whole process with exit
     * code 0. The relaunch therefore runs in a fresh process with static state reset.
     */
    public static void restartApp(Context context, Class activityClass)
    {
        Intent mStartActivity = new Intent(context, activityClass);
        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(mStartActivity);
        Runtime.getRuntime().exit(0);
    }

    /**
     * Refreshes the current page and its neighbours, matching the pages a pager usually keeps
     * alive. At position 0 it refreshes pages 0 and 1; at position 3 it refreshes pages 2, 3 and
     * 4.
     */
    public void refreshFragments() {
        if(viewPager != null){
            int position = viewPager.getCurrentItem();
            ChannelPagerAdapter adapter = (ChannelPagerAdapter) viewPager.getAdapter();
            if(adapter != null){
                ChannelListFragment currentFragment = adapter.getFragment(position);
                if (currentFragment != null) {
                    currentFragment.refreshAdapter();
                }
                if(position >= 0){
                    if(position > 0){
                        ChannelListFragment beforeFragment = adapter.getFragment(position -1);
                        if (beforeFragment != null) {
                            beforeFragment.refreshAdapter();
                        }
                    }

                    ChannelListFragment afterFragment = adapter.getFragment(position +1);
                    if (afterFragment != null) {
                        afterFragment.refreshAdapter();
                    }
                }
            }
        }
    }

    /**
     * Safe to call when no category dialog was ever created.
     */
    public void dismissDialogFragment(){
        if(categoryDialogFragment != null){
            categoryDialogFragment.dismiss();
        }
    }

   /**
    * Divides by 1024 until the value drops below 1024, and picks the unit from the number of
    * divisions. For example, 1536 with 1 digit gives "1.5 KB", and 500 with 0 digits gives "500
    * bytes". The decimal separator follows the default locale.
    */
   public String formatBytes(double bytes, int digits) {
       String[] dictionary = { "bytes", "KB", "MB", "GB", "TB", "PB", "EB", "ZB", "YB" };
       int index = 0;
       for (index = 0; index < dictionary.length; index++) {
           if (bytes < 1024) {
               break;
           }
           bytes = bytes / 1024;
       }
       return String.format("%." + digits + "f", bytes) + " " + dictionary[index];
   }

    /**
     * Asks for the PIN only when the channel requires it and the "protezioneAbilitata" preference
     * (default true) is on. Otherwise it plays at once. The PIN can be accepted in two ways:
     * automatically as soon as four characters are typed, or with the positive button.
     */
    public void playChannelWithPin(Uri streamUri, boolean pinRequired, String source, int origin) {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
      boolean isProtectionEnabled = prefs.getBoolean("protezioneAbilitata", true);

      if (pinRequired && isProtectionEnabled) {
          AlertDialog.Builder pinDialogBuilder = new AlertDialog.Builder(this, R.style.CustomAlertDialog);
          LayoutInflater inflater = LayoutInflater.from(this);
          View pinDialogView = inflater.inflate(R.layout.layout_pin, null);

          pinTypeface = Typeface.createFromAsset(getAssets(), "fonts/Play-Regular.ttf");

          TextView titleTextView = pinDialogView.findViewById(R.id.titolo_pin);
          pinInput = pinDialogView.findViewById(R.id.passwordRead);
          titleTextView.setTypeface(pinTypeface);

          titleTextView.setText(R.string.titolo_richiesta_pin);
          pinDialogBuilder.setCancelable(true);
          pinDialogBuilder.setView(pinDialogView);
          alertDialog = pinDialogBuilder.create();

          // Set the buttons
          pinDialogBuilder.setCancelable(true)
                  .setPositiveButton(getResources().getString(R.string.alertDialogBuilderPositivePlaylist), new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int id) {
                          // This will be overridden later.
                      }
                  })
                  .setNegativeButton(getResources().getString(R.string.alertDialogBuilderNegativePlaylist), new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int id) {
                          // Cancelling the PIN dialog starts MainActivity again instead of only
                          // closing the dialog.
                          Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                          startActivity(intent);
                          dialog.cancel();
                      }
                  });

          alertDialog = pinDialogBuilder.create();

          this.pinInput.addTextChangedListener(new TextWatcher() {
              @Override
              public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
              }

              @Override
              public void onTextChanged(CharSequence textSequence, int startPosition, int beforeLength, int countLength) {
                  // Checks on the fourth character, comparing with the "pin" value in the private
                  // preferences. For example, typing "1234" against a stored "1234" plays at once,
                  // with no button press.
                  if (textSequence != null && textSequence.length() == 4) {
                      SharedPreferences sharedPreferencesX = getSharedPreferences(PREFERENCES_IDENTIFIER, Context.MODE_PRIVATE);
                      String urlsin = sharedPreferencesX.getString("pin", "");

                      if (textSequence.toString().equals(urlsin)) {
                          playVideo(streamUri, source, origin);
                          alertDialog.dismiss();
                      } else {
                          // Clearing the field fires this listener again with length 0, which does
                          // not reach the check. So a wrong PIN simply resets the input and shows
                          // an error.
                          pinInput.setText("");
                          MainActivity.this.focusEditText(pinInput); // re-focus

                          pinInput.setError(getResources().getString(R.string.errorCodiceMfragmento));
                      }
                  }
              }

              @Override
              public void afterTextChanged(Editable editable) {
              }
          });

          // The positive button's listener is replaced after show(). A click then no longer closes
          // the dialog automatically, so a wrong PIN keeps it open for another try.
          alertDialog.show();
          Button buttonPositive = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
          buttonPositive.setOnClickListener(new PinConfirmListener(alertDialog, streamUri, source, origin));
      } else {
          playVideo(streamUri, source, origin);
      }
    }

  /**
   * Same PIN flow as playChannelWithPin. It also records the selected group name and the
   * auto-start flag in fields before any dialog, so they are set whether or not the PIN is
   * accepted.
   */
  public void playChannelWithSource(Uri streamUri, boolean pinRequired, String source, int origin, String groupNameSelected, boolean isAutoStart) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
      boolean isProtectionEnabled = prefs.getBoolean("protezioneAbilitata", true);

      this.groupName = groupNameSelected;
      this.autoStart = isAutoStart;

      if (pinRequired && isProtectionEnabled) {
          AlertDialog.Builder pinDialogBuilder = new AlertDialog.Builder(this, R.style.CustomAlertDialog);
          LayoutInflater inflater = LayoutInflater.from(this);
          View pinDialogView = inflater.inflate(R.layout.layout_pin, null);

          pinTypeface = Typeface.createFromAsset(getAssets(), "fonts/Play-Regular.ttf");

          TextView titleTextView = pinDialogView.findViewById(R.id.titolo_pin);
          pinInput = pinDialogView.findViewById(R.id.passwordRead);
          titleTextView.setTypeface(pinTypeface);

          titleTextView.setText(R.string.titolo_richiesta_pin);
          pinDialogBuilder.setCancelable(true);
          pinDialogBuilder.setView(pinDialogView);
          alertDialog = pinDialogBuilder.create();

          // Set the buttons
          pinDialogBuilder.setCancelable(true)
                  .setPositiveButton(getResources().getString(R.string.alertDialogBuilderPositivePlaylist), new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int id) {
                          // This will be overridden later.
                      }
                  })
                  .setNegativeButton(getResources().getString(R.string.alertDialogBuilderNegativePlaylist), new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int id) {
                          Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                          startActivity(intent);
                          dialog.cancel();
                      }
                  });

          alertDialog = pinDialogBuilder.create();

          this.pinInput.addTextChangedListener(new TextWatcher() {
              @Override
              public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
              }

              @Override
              public void onTextChanged(CharSequence textSequence, int startPosition, int beforeLength, int countLength) {
                  if (textSequence != null && textSequence.length() == 4) {
                      SharedPreferences sharedPreferencesX = getSharedPreferences(PREFERENCES_IDENTIFIER, Context.MODE_PRIVATE);
                      String urlsin = sharedPreferencesX.getString("pin", "");

                      if (textSequence.toString().equals(urlsin)) {
                          playVideo(streamUri, source, origin);
                          alertDialog.dismiss();
                      } else {
                          pinInput.setText("");
                          MainActivity.this.focusEditText(pinInput); // re-focus

                          pinInput.setError(getResources().getString(R.string.errorCodiceMfragmento));
                      }
                  }
              }

              @Override
              public void afterTextChanged(Editable editable) {
              }
          });

          alertDialog.show();
          Button buttonPositive = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
          buttonPositive.setOnClickListener(new PinConfirmListener(alertDialog, streamUri, source, origin));
      } else {
          playVideo(streamUri, source, origin);
      }
    }
    /**
     * Click handler for the PIN dialog's positive button. It reads the activity's shared pinInput
     * field, so it checks the input of the most recently built PIN dialog. groupName and
     * recentGroups carry the source and origin values through to playVideo.
     */
    class PinConfirmListener implements View.OnClickListener  {

        private final Dialog dialog;
        private Uri uri;
        private String groupName;
        private int recentGroups;

        public PinConfirmListener(Dialog dialog, Uri uri, String groupName, int recentGroups) {
            this.dialog = dialog;
            this.uri = uri;

            this.groupName = groupName;
            this.recentGroups = recentGroups;
        }

        @Override
        public void onClick(View view) {
            SharedPreferences sharedPreferencesX = getSharedPreferences(PREFERENCES_IDENTIFIER, Context.MODE_PRIVATE);
            String urlsin = sharedPreferencesX.getString("pin","");
            // On a match it plays the stream and closes the dialog. On a mismatch it clears the
            // field, refocuses it and shows the error, leaving the dialog open.
            if (pinInput.getText().toString().equals(urlsin)){
                playVideo(uri, groupName, recentGroups);
                dialog.dismiss();
            } else {
                pinInput.setText("");
                focusEditText(pinInput); // re-focus
                pinInput.setError(getResources().getString(R.string.errorCodiceMfragmento));
            }
        }
    }

    /**
     * Either shows a full-screen ad or starts playback of uri, never both in one call. During
     * playback, AppState.selectedPlayerPackage picks the target: the internal VisualizzaVideo screen, one of
     * two player packages with their own intents, any other package, or the system chooser when it
     * is empty. A missing player leads to a retry or to a dialog that offers its store page.
     */
    public void playVideo(final Uri uri, final String videoTitolo, int numeroCanale) {
        //SHOW FULLSCRENN ADS
        if (++AppState.playCount % 5 == 0 && new PremiumChecker(this).hasPoints() == false)  {
            // Consent state decides how the interstitial is requested: unknown consent restarts at
            // SplashActivity, personalized consent sends a plain request, and non-personalized
            // consent adds the network extras bundle.
            final ConsentStatus consentStatus = ConsentInformation.getInstance(MainActivity.this).getConsentStatus();
            // No consent answer yet, so the whole task is finished and the process killed after
            // SplashActivity is launched, which sends the user back through the start screen.
            if (consentStatus == ConsentStatus.UNKNOWN) {
                startActivity(new Intent(MainActivity.this, SplashActivity.class));
                finishAffinity();
                android.os.Process.killProcess(android.os.Process.myPid());

            } else if (consentStatus == ConsentStatus.PERSONALIZED) {
                /// INITIALIZE AD NETWORKS AND REQUEST ///
                interstitialAd = new InterstitialAd(MainActivity.this);
                MobileAds.initialize(MainActivity.this, new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {
                    }
                });
                // Must run after the InterstitialAd is built and before loadAd, because it sets
                // the ad unit id the request uses.
                configureInterstitialAd();
                AdRequest adRequest1 = new AdRequest.Builder().build();
                interstitialAd.loadAd(adRequest1);
            } else if (consentStatus == ConsentStatus.NON_PERSONALIZED) {
                /////REQUEST ADS FOR NON-PERSONALIZED ADVERTISING///
                Bundle extras = new Bundle();
                extras.putString("npa", "1");
                interstitialAd = new InterstitialAd(MainActivity.this);

                MobileAds.initialize(MainActivity.this, new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {
                    }
                });
                configureInterstitialAd();
                AdRequest adRequest1 = new AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                        .build();
                interstitialAd.loadAd(adRequest1);
            }
            // The ad is shown only from onAdLoaded, so it appears whenever loading finishes. A
            // failed load opens Activity_Custom_ADB instead, after AppState.lastPlayedPosition is
            // cleared.
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError adError) {

                    super.onAdFailedToLoad(adError);

                    AppState.lastPlayedPosition = null;
                    Intent newIntent = new Intent(MainActivity.this, Activity_Custom_ADB.class);
                    startActivity(newIntent);

                }

                @Override
                public void onAdLoaded() {

                    if (interstitialAd.isLoaded()) {
                        interstitialAd.show();

                    }

                }
                @Override
                public void onAdClosed() {

                }
            });
            // The requested stream is not played on an ad call; it opens only on a later call
            // whose count is not a multiple of 5.
            return;
        } else {

            debugFlag = false;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri.toString()));

            try {
                if (autoStart) {
                    autoStart = false;
                    String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
                    MimeTypeMap mime = MimeTypeMap.getSingleton();
                    String type = mime.getMimeTypeFromExtension(extension);
                    intent.setDataAndType(Uri.parse(uri.toString()), "video/*");
                    startActivity(intent);
                    return;
                }

                // This value of selectedPlayerPackage selects the in-app player, which gets the link, title,
                // current group name and channel number as extras.
                if (AppState.selectedPlayerPackage.equals("com.melledor")) {
                    Intent videoIntent = new Intent(MainActivity.this,VisualizzaVideo.class);
                    videoIntent.putExtra("linkVideo",uri.toString());
                    videoIntent.putExtra("videoTitle",videoTitolo);
                    videoIntent.putExtra("gruppo",groupName);
                    videoIntent.putExtra("numeroCanale",numeroCanale);
                    startActivity(videoIntent);
                    return;
                }

                String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
                MimeTypeMap mime = MimeTypeMap.getSingleton();
                String type = mime.getMimeTypeFromExtension(extension);

                if (AppState.selectedPlayerPackage.equals("") || (type != null && type.contains("htm"))) {
                    intent.setDataAndType(Uri.parse(uri.toString()), "video/*");
                }

                // A non-empty selectedPlayerPackage limits the intent to that package, so no chooser is shown,
                // and a missing app throws ActivityNotFoundException.
                if (!AppState.selectedPlayerPackage.equals("")) {
                    intent.setPackage(AppState.selectedPlayerPackage);
                }

                // This package gets a new intent with normalized data and an explicit activity
                // component, and the title travels as the "title" extra.
                if (AppState.selectedPlayerPackage.equals("org.videolan.vlc")) {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setPackage("org.videolan.vlc");
                    intent.setDataAndTypeAndNormalize(Uri.parse(uri.toString()), "video/*");
                    intent.setComponent(new ComponentName("org.videolan.vlc", "org.videolan.vlc.gui.video.VideoPlayerActivity"));
                    intent.putExtra("title", videoTitolo);
                    startActivity(intent);
                    return;
                }

                // This package gets a new intent as well, but with no explicit component, so the
                // package resolves its own video activity.
                if (AppState.selectedPlayerPackage.equals("com.mxtech.videoplayer.ad")) {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setPackage("com.mxtech.videoplayer.ad");
                    intent.setDataAndTypeAndNormalize(Uri.parse(uri.toString()), "video/*");
                    intent.putExtra("title", videoTitolo);
                    startActivity(intent);
                    return;
                }

                startActivity(intent);

            } catch (ActivityNotFoundException e) {
                // Fallbacks when no activity handled the intent; what happens depends on which
                // player package was asked for.
                if (AppState.selectedPlayerPackage.equals("com.mxtech.videoplayer.ad")) {
                    try {

                        if (!AppState.selectedPlayerPackage.equals("")) {
                            // Here intent is already the rebuilt one from the block above, because
                            // the reassignment took place before startActivity threw. Only its
                            // package is switched for this retry.
                            intent.setPackage("com.mxtech.videoplayer.pro");
                        }

                        intent.putExtra("title", videoTitolo);
                        // Added only on this retry path, together with the title.
                        intent.putExtra("from_start", true);
                        startActivity(intent);
                        return;

                    } catch (ActivityNotFoundException exx) {
                        // Both packages are missing, so a dialog offers the store page of the
                        // package in selectedPlayerPackage; the negative button only closes it.
                        AlertDialog.Builder builder;
                        builder = new AlertDialog.Builder(this, R.style.CustomAlertDialog);

                        builder.setTitle(getResources().getString(R.string.playerNonDisponibileMfragment))
                                .setCancelable(true)
                                .setPositiveButton(getResources().getString(R.string.alertDialogBuilderPositivePlaylist), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                                .parse("https://play.google.com/store/apps/details?id=" + AppState.selectedPlayerPackage)));
                                        dialog.cancel();
                                        dialog.dismiss();
                                    }
                                })
                                .setNegativeButton(getResources().getString(R.string.alertDialogBuilderNegativePlaylist), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        dialog.dismiss();
                                    }
                                });

                        // configDialog keeps only the most recently shown player-missing dialog.
                        configDialog = builder.create();
                        configDialog.show();

                    }

                } else if (AppState.selectedPlayerPackage.equals("org.videolan.vlc")) {

                    // For this package there is no second package to try, so the store-page dialog
                    // is shown at once.
                    AlertDialog.Builder builder;
                    builder = new AlertDialog.Builder(this, R.style.CustomAlertDialog);

                    builder.setTitle(getResources().getString(R.string.playerNonDisponibileMfragment))
                            .setCancelable(true)
                            .setPositiveButton(getResources().getString(R.string.alertDialogBuilderPositivePlaylist), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                            .parse("https://play.google.com/store/apps/details?id=" + AppState.selectedPlayerPackage)));
                                    dialog.cancel();
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(getResources().getString(R.string.alertDialogBuilderNegativePlaylist), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    dialog.dismiss();
                                }
                            });

                    configDialog = builder.create();
                    configDialog.show();

                } else {
                    // For any other package, or when selectedPlayerPackage is empty, the same intent is tried
                    // once more before the dialog is shown.
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException ee) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomAlertDialog);
                        builder.setTitle(getResources().getString(R.string.playerNonDisponibileMfragment));
                        builder.setCancelable(true);
                        // This later setCancelable(false) replaces the true set on the line above,
                        // so the dialog can be left only through its buttons.
                        builder.setCancelable(false)
                                .setPositiveButton(getResources().getString(R.string.alertDialogBuilderPositivePlaylist), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                                .parse("https://play.google.com/store/apps/details?id=" + AppState.selectedPlayerPackage)));
                                        dialog.cancel();
                                        dialog.dismiss();
                                    }
                                })
                                .setNegativeButton(getResources().getString(R.string.alertDialogBuilderNegativePlaylist), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        dialog.dismiss();
                                    }
                                });
                        configDialog = builder.create();
                        configDialog.show();
                    } catch (Exception exx) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                .parse("https://play.google.com/store/apps/details?id=" + AppState.storeAppId)));
                    }
                }
            }
        }
    }//END FUNC



    /**
     * Picks the interstitial ad unit resource for the device: one id for ordinary devices, and a
     * separate video id when the UI mode is television or the manufacturer check matches. It must
     * be given an interstitialAd that has already been created.
     */
    void configureInterstitialAd() {
        android.app.UiModeManager uiModeManager = (android.app.UiModeManager) getSystemService(UI_MODE_SERVICE);
        boolean isAmazonDevice = android.os.Build.MANUFACTURER.equalsIgnoreCase("amazon");
        if (uiModeManager.getCurrentModeType() != Configuration.UI_MODE_TYPE_TELEVISION && !isAmazonDevice) { // Neither a TV nor an Amazon device
            interstitialAd.setAdUnitId(

                    getResources().getString(R.string.AD_UNITID_INTRESTINAL)
            );
        } else { // Running on a TV or an Amazon device
            interstitialAd.setAdUnitId(

                    getResources().getString(R.string.AD_INTRESTINAL_VIDEO_ON_TV)
            );
        }
    }


    /**
     * Keeps only the uiMode from the incoming override and fills every other field from the base
     * context's configuration. Whatever attachBaseContext set up through LocaleWrapper therefore
     * wins over other fields of the override, while day/night mode is still applied. A null
     * override is passed through unchanged.
     */
    @Override
    public void applyOverrideConfiguration(Configuration overrideconfig) {
        if (overrideconfig != null) {
            int uiMode = overrideconfig.uiMode;
            overrideconfig.setTo(getBaseContext().getResources().getConfiguration());
            overrideconfig.uiMode = uiMode;
        }
        super.applyOverrideConfiguration(overrideconfig);
    }

    /**
     * Every resource lookup in this activity goes through the context returned by
     * LocaleWrapper.wrap.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleWrapper.wrap(newBase));
    }


    /**
     * Decodes the stream as UTF-8 and returns only its first line, or null for an empty stream.
     * The reader is not closed here, so the caller still owns the stream and must close it.
     */
    public String readFirstLine(InputStream inputStream) throws IOException {
        BufferedReader rw = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        return rw.readLine();
    }


    /**
     * Runs CategoryLoadTask on the shared thread pool, so it can run alongside other AsyncTasks
     * instead of waiting in the default serial queue.
     */
    public void startLoadTask (){
        new CategoryLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }



    /**
     * Returns a status code: 4 for an empty string, 1 when isNetworkAvailable reports false, and
     * otherwise 100.
     */
    public int checkUrlStatus(String url) {
        // A null url skips both checks and falls through to 100.
        if (url != null) {
            if (url.equals("")) {
                return 4; /*Url Empty */
            }
            if (!isNetworkAvailable(this)) {
                return 1;/*Connessione di rete assente*/
            }
        }
        return 100;/*Success*/
    }



    /**********************************************************************************************
     MOSTRA DIALOG PER IMMISSIONE CANALE
     **********************************************************************************************/
    public void showChannelInputDialog(int keyCode, final KeyEvent event) {
        // Opens a number-entry dialog pre-filled with the digit of the pressed key, then after
        // 3000 ms plays every channel in AppState.channels whose number matches the text, and
        // closes. While the dialog is open, keyNavEnabled is false.
        keyNavEnabled = false;
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomAlertDialog);
        builder.setMessage(getResources().getString(R.string.vaiCanale_Main));
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        // event.getNumber() gives a single character, so the field starts with exactly one digit,
        // which setSelection(1) below relies on.
        input.setText(String.valueOf(event.getNumber()));

        // Posted so it runs once the field is attached to the dialog's window, when
        // getWindowToken() gives a usable token.
        input.post(new Runnable() {
            @Override
            public void run() {
                // Puts the cursor after the pre-filled digit, so further digits are appended. For
                // example, pressing 1 and then 2 leaves "12".
                input.setSelection(1);
                input.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // The soft keyboard is hidden, so later digits come from key events rather than
                // on-screen typing.
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
        });
        builder.setView(input);
        final AlertDialog dialog = builder.create();
        dialog.show();

        channelInputTimer = new Timer();
        // A single fixed 3-second window: the timer does not restart on further key presses, so
        // digits typed after it fires are lost.
        channelInputTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Parsing and playback run on the UI thread through runOnUiThread. An
                            // empty or non-numeric field throws NumberFormatException, which the
                            // empty catch swallows, so nothing plays.
                            int channelNumberToFind = Integer.parseInt(input.getText().toString());
                            // The loop does not stop at the first match, so each group entry with
                            // the same number is passed on to playChannelWithSource, with the
                            // all-channels group, as the number is meant across all channels.
                            for (int i = 0; i < AppState.channels.size(); i++) {
                                if (AppState.channels.get(i).getPriority() == channelNumberToFind) { //CANALE TROVATO
                                    selectedChannel = AppState.channels.get(i);
                                    Uri uri = Uri.parse(selectedChannel.getUrl());

                                    // Only network URLs, or URLs containing rtmp, rtsp or mmsh in
                                    // any letter case, are played; other entries are skipped
                                    // silently.
                                    if (URLUtil.isNetworkUrl(uri.toString()) || uri.toString().toLowerCase().contains("rtmp") || uri.toString().toLowerCase().contains("rtsp") || uri.toString().toLowerCase().contains("mmsh")) {
                                        playChannelWithSource(uri, selectedChannel.isSwitchVpn(), selectedChannel.getName(), selectedChannel.getPriority(), getString(R.string.allchannel), false);
                                    }
                                }
                            }
                        } catch (Exception e) {

                        }
                    }
                });

                // These three steps run on the timer thread right after the UI work is queued.
                dialog.dismiss();
                channelInputTimer.cancel();
                keyNavEnabled = true;
            }
        }, 3000);
    }





        /**
         * Dispatches on the request code. Codes 0 and 1 refresh fragments, 20 recreates the
         * activity, and 30 either restarts the app or recreates it. Codes 100 and 5 load the
         * playlist picked in groupSpinner, and 500 may restart the app through SplashActivity.
         */
        @Override
        protected void onActivityResult(int rq, int rs, Intent data) {
            super.onActivityResult(rq, rs, data);

            switch (rq) {

                case 0:
                    // Posting with a 1 ms delay runs refreshFragments after this callback has
                    // returned, instead of inside it.
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            refreshFragments();
                        }
                    }, 1);
                    break;

                case 1:
                    refreshFragments();
                    break;

                // recreate() is posted as well, so the activity is rebuilt only after result
                // delivery is complete.
                case 20:
                    final Handler handler2 = new Handler();
                    handler2.postDelayed(new Runnable() {
                        public void run() {
                            recreate();
                        }
                    }, 1);
                    break;

                case 30:
                    // When the "applicaCambiamentoLingua" preference is set, the whole app
                    // restarts through SplashActivity, with any failure ignored. Otherwise only
                    // this activity is recreated.
                    if (PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getBoolean("applicaCambiamentoLingua", false)) {
                        try {
                            restartApp(MainActivity.this, SplashActivity.class);
                        } catch (Exception ee) {
                        }
                    } else {
                        final Handler handler3 = new Handler();
                        handler3.postDelayed(new Runnable() {
                            public void run() {
                                recreate();
                            }
                        }, 1);
                    }
                    break;


            case 100:
                // Result 110 leaves everything as it was.
                if (rs == 110) {
                    return;
                }

                    AppState.epgLoading = true;
                    ConfigSettings playlistItem = null;

                    // The playlist is matched by label against the spinner's current item,
                    // ignoring letter case. For example, a spinner item "My List" matches a label
                    // "my list".
                    for (ConfigSettings lista : AppState.playlists) {
                        if (lista.getLabel().toLowerCase().equals(String.valueOf(groupSpinner.getSelectedItem()).toLowerCase())) {
                            playlistItem = lista;
                            break;
                        }
                    }
                    //PREVENZIONE FORCE CLOSE
                    if (playlistItem == null) {
                        return;
                    }
                    String baseUrlPlaylist = playlistItem.getText();
                    AppState.selectedPlaylistUrl = baseUrlPlaylist;
                    AppState.selectedPlaylistLabel = playlistItem.getLabel();
                    AppState.selectedPlaylistId = playlistItem.getSortOrder();
                    AppState.epgVersion = playlistItem.getColor();
                    // The playlist's hint becomes AppState.selectedPlayerPackage, which is the player choice
                    // playVideo reads.
                    AppState.selectedPlayerPackage = playlistItem.getHint();
                    AppState.autoRefresh = true;

                    // Sets maxItems to 0 for every playlist and then to 1 for the picked one, so
                    // exactly one entry is marked. Duplicated labels still mark only the first
                    // match.
                    for (ConfigSettings items : AppState.playlists) {
                        items.setMaxItems(0);
                    }
                    playlistItem.setMaxItems(1);
                    // Drops the cached entry keyed by the new selectedPlaylistId before
                    // refreshPlaylist(true, false) runs.
                    AppState.objectCache.remove(Integer.valueOf(AppState.selectedPlaylistId));

                    if (viewPager != null) {
                        viewPager.invalidate();
                    }

                refreshPlaylist(true, false);
                break;



                case 500:
                // Result 501 does nothing.
                if (rs == 501) {
                    break;
                }

                if (rs == 0) {
                    // With result 0, the app restarts only if either flag is 1, and listChanged is
                    // set back to 0 first. Because | does not short-circuit, both flags are always
                    // read.
                    if (ServerActivity.navigationFlag == 1 | PlaylistActivity.listChanged == 1) {
                        PlaylistActivity.listChanged = 0;
                        restartApp(MainActivity.this, SplashActivity.class);
                        finish();
                    }
                } else {
                    // Any other result code restarts the app without condition, and exceptions
                    // from the restart are ignored.
                    try {
                        restartApp(MainActivity.this, SplashActivity.class);
                        finish();
                    } catch (Exception ee) {
                    }
                }
                break;

            // Same playlist loading as request 100, except that result 10 is the code that leaves
            // things unchanged.
            case 5:

                if (rs == 10) {
                    break;
                }
                AppState.epgLoading = true;
                ConfigSettings item = null;

                for (ConfigSettings list : AppState.playlists) {
                    if (list.getLabel().toLowerCase().equals(String.valueOf(groupSpinner.getSelectedItem()).toLowerCase())) {
                        item = list;
                        break;
                    }
                }
                //PREVENZIONE FORCE CLOSE
                if (item == null) {
                    return;
                }
                String baseUrl = item.getText();
                AppState.selectedPlaylistUrl = baseUrl;
                AppState.selectedPlaylistLabel = item.getLabel();
                AppState.selectedPlaylistId = item.getSortOrder();
                AppState.epgVersion = item.getColor();
                AppState.selectedPlayerPackage = item.getHint();
                AppState.autoRefresh = true;

                for (ConfigSettings items : AppState.playlists) {
                    items.setMaxItems(0);
                }
                item.setMaxItems(1);
                AppState.objectCache.remove(Integer.valueOf(AppState.selectedPlaylistId));

                if (viewPager != null) {
                    viewPager.invalidate();
                }

                refreshPlaylist(true, false);
                break;
            }
        }


    /**
     * Asks before leaving. The negative button has a null listener, so it only closes the dialog.
     * The positive button stops vpnThread, finishes the task and may end the process.
     */
    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomAlertDialog);
        builder.setTitle("")
                .setMessage(getResources().getString(R.string.dialogChiudiEsciAppPresentation))
                .setNegativeButton(getResources().getString(R.string.alertDialogBuilderNegativePlaylist), null)
                .setPositiveButton(getResources().getString(R.string.alertDialogBuilderPositivePlaylist), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            // Any exception from stopping the VPN thread is ignored, so the exit
                            // goes on regardless.
                            if (vpnThread != null) {
                                vpnThread.stop();
                            }

                        } catch (Exception ee) {}
                        finishAffinity();
                        // The process is killed only when checkServiceRunning reports neither
                        // ServiceDownload nor ServiceRecording running, so a running download or
                        // recording keeps the process alive after the activities close.
                        if (!checkServiceRunning(ServiceDownload.class) && !checkServiceRunning(ServiceRecording.class)) {
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    }
                });
        alertDialog2 = builder.create();
        // The buttons are styled in onShow because getButton gives usable buttons only once the
        // dialog has been shown.
        alertDialog2.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                alertDialog2.getButton(AlertDialog.BUTTON_NEGATIVE).setBackgroundResource(R.drawable.info_button);
                alertDialog2.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundResource(R.drawable.info_button);
            }
        });
        alertDialog2.show();
    }

	/**
	 * Init of all the stuffs inside the application
	 * @param savedInstanceState Bundle with stored data for the instance
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Preferences are read before super.onCreate because setTheme only takes effect if it is
		// called before the view hierarchy is built.
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		if (preferences.getBoolean("blacktheme", false)) {
			setTheme(R.style.Theme_Black);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// resume banner
		if (adView != null)
			adView.resume();

		// Reset on every creation; when a saved bundle exists, the value stored under
		// "listaModificata" replaces it further down.
		PlaylistActivity.listChanged = 0;

		// When hasPoints is true, all consent and ad loading is skipped and the ad view is hidden
		// in the else branch.
		PremiumChecker adFactory = new PremiumChecker(this);
		if (!adFactory.hasPoints()) {
			ConsentInformation consentInformation = ConsentInformation.getInstance(this);
			ConsentStatus consentStatus = consentInformation.getConsentStatus();
			// Only the UNKNOWN status shows the dialog. Ads are then requested from the listener
			// after the user picks an option, so adView is still null at the check below and no
			// AdListener is attached in that pass.
			if (consentStatus == ConsentStatus.UNKNOWN) {
				(consentDialog = new ConsentDialog.Builder(this, AppState.adProviders)
						.withSelectionListeners(new ConsentSelectionListener() {
							@Override
							public void onPersonalisedAdsSelected() {
								// The status is stored, so the next launch takes the PERSONALIZED
								// branch without showing the dialog.
								ConsentInformation.getInstance(MainActivity.this).setConsentStatus(ConsentStatus.PERSONALIZED);
								Bundle extras = new Bundle();
								MobileAds.initialize(MainActivity.this, new OnInitializationCompleteListener() {
									@Override
									public void onInitializationComplete(InitializationStatus initializationStatus) {
									}
								});
								adView = findViewById(R.id.adView);
								AdRequest adRequest = new AdRequest.Builder()
										.addNetworkExtrasBundle(AdMobAdapter.class, extras)
										.build();
								// Points are checked again with a new PremiumChecker before the
								// request is sent.
								if (!new PremiumChecker(MainActivity.this).hasPoints())
									adView.loadAd(adRequest);
								consentDialog.dismiss();
							}

							@Override
							public void onNonPersonalisedAdsSelected() {
								ConsentInformation.getInstance(MainActivity.this)
										.setConsentStatus(ConsentStatus.NON_PERSONALIZED);
								Bundle extras = new Bundle();
								// The "npa" extra set to "1" is the Mobile Ads convention for
								// asking the AdMob adapter for non-personalised ads.
								extras.putString("npa", "1");
								MobileAds.initialize(MainActivity.this, new OnInitializationCompleteListener() {
									@Override
									public void onInitializationComplete(InitializationStatus initializationStatus) {
									}
								});
								adView = findViewById(R.id.adView);
								AdRequest adRequest = new AdRequest.Builder()
										.addNetworkExtrasBundle(AdMobAdapter.class, extras)
										.build();
								if (!new PremiumChecker(MainActivity.this).hasPoints())
									adView.loadAd(adRequest);
								consentDialog.dismiss();
							}

							@Override
							public void onPaidServiceSelected() {
								// Opens the paid listing, then finishes every activity in the task
								// and kills the process, so the free screen does not carry on
								// behind it.
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.iptvloader"));
								startActivity(intent);
								finishAffinity();
								android.os.Process.killProcess(android.os.Process.myPid());
							}
						})
						.appName( "IPTV Loader Free" )
						.icon(getResources().getDrawable(R.mipmap.ic_launcher))
						.privacyUrl( AppState.privacyPolicyUrl )
						.withPersonalisedAdsOption()
						.withNonPersonalisedAdsOption()
						.agreeButtonText(getResources().getString(R.string.consent_personalizzati))
						.backButtonText(getResources().getString(R.string.consent_indietro))
						.mainLabelText(getResources().getString(R.string.gdpr_prima_schermataA))
						.mainPageExplanationAndLearnHowLabel( getResources().getString(R.string.gdpr_prima_schermataB),
								getResources().getString(R.string.gdpr_prima_schermataC))
						.build()).getContext()
						.setTheme( R.style.MyGdprDialogStyle );
				// Not cancelable, so back cannot close it; only the personalised and
				// non-personalised callbacks dismiss it.
				consentDialog.show();
				consentDialog.setCancelable( false );
			} else if (consentStatus == ConsentStatus.PERSONALIZED) {
				// Personalised requests carry an empty extras bundle, with no "npa" flag.
				Bundle extras = new Bundle();
				MobileAds.initialize(this, new OnInitializationCompleteListener() {
					@Override
					public void onInitializationComplete(InitializationStatus initializationStatus) {
					}
				});
				adView = findViewById(R.id.adView);
				AdRequest adRequest = new AdRequest.Builder()
						.addNetworkExtrasBundle(AdMobAdapter.class, extras)
						.build();
				if (!adFactory.hasPoints())
					adView.loadAd(adRequest);
			} else if (consentStatus == ConsentStatus.NON_PERSONALIZED) {
				Bundle extras = new Bundle();
				extras.putString("npa", "1");
				MobileAds.initialize(this, new OnInitializationCompleteListener() {
					@Override
					public void onInitializationComplete(InitializationStatus initializationStatus) {
					}
				});
				adView = findViewById(R.id.adView);
				AdRequest adRequest = new AdRequest.Builder()
						.addNetworkExtrasBundle(AdMobAdapter.class, extras)
						.build();
				if (!adFactory.hasPoints())
					adView.loadAd(adRequest);
			}
			// The listener is attached only when an ad view was obtained in this pass, which means
			// the PERSONALIZED or NON_PERSONALIZED branch ran.
			if (adView != null) {
				adContainer = findViewById(R.id.customRelativeBanner);
				Button banner = findViewById(R.id.customBanner);
				adView.setAdListener(new AdListener() {
					@Override
					public void onAdClosed() {
						// The custom banner container is hidden whenever the real ad closes, opens
						// or loads, so the two never show together.
						adContainer.setVisibility(View.GONE);
					}

					@Override
					public void onAdFailedToLoad(LoadAdError i) {
						// The fallback banner is only considered when there is a network
						// connection or hasAdmobHostEntry is true; DelayedCallback later passes
						// availability to updateBanner.
						if (adFactory.isNetworkConnected() || adFactory.hasAdmobHostEntry()) {
							new DelayedCallback(available -> updateBanner(banner, available));
						}
					}

					@Override
					public void onAdOpened() {
						adContainer.setVisibility(View.GONE);
					}

					@Override
					public void onAdLoaded() {
						adContainer.setVisibility(View.GONE);
					}

					// Shows the custom "remove ads" banner in place of the failed ad
					private void updateBanner(Button banner, Boolean available) {
						// The container is shown and the click handler wired only when
						// availability is true and both views were found.
						if (available && adContainer != null && banner != null) {
							adContainer.setVisibility(View.VISIBLE);
							banner.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View vw) {
									// Visible indices are cleared before RemoveAds is launched
									// through ActivityLaunchTask on the thread pool.
									AppState.lastPlayedPosition = null;
									new ActivityLaunchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
											RemoveAds.class);
								}
							});
							banner.setBackgroundResource(R.drawable.bordo_rosso_banner_removeads);
						}
					}
				});
			}
		} else {
			adView = findViewById(R.id.adView);
			adView.setVisibility(View.GONE);
		}
		ImageButton search = findViewById(R.id.cerca);
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Visible indices are cleared so the search task starts without an earlier filter.
                AppState.lastPlayedPosition =  null;
				new ChannelSearchTask().execute(this);
            }
        });
		ImageButton series = findViewById(R.id.series);
		series.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				new SeriesSearchTask().execute(this);
			}
		});
        // Made focusable so D-pad navigation can reach it; moving right goes to the
        // action_category view.
        groupSpinner = findViewById(R.id.spinner);
        groupSpinner.setFocusable(true);
        groupSpinner.setFocusableInTouchMode(true);
        groupSpinner.setNextFocusRightId(R.id.action_category);
		// Values are restored from the saved bundle into AppState. Missing keys fall back to 3, 0,
		// 0, 3 and 1, and epgProgress is always reset to 0.
		if (savedInstanceState != null) {
			PreferenceManager.getDefaultSharedPreferences(this);
			AppState.iconDirType = savedInstanceState.getInt("qualeUrlIconDir", 3);
			PlaylistActivity.listChanged = savedInstanceState.getInt("listaModificata", 0);
			AppState.retryDelay = savedInstanceState.getInt("passatoDaStop", 0);
			AppState.epgProgress = 0;
			AppState.maxRetries = savedInstanceState.getInt("numeroVisiteInfoVod", 3);
			AppState.playCount = savedInstanceState.getInt("numeroVisiteInfoVodChannel", 1);
		}
		//Definisco le caratteristiche dlla guida TV e dle icone del canale
		if (AppState.iconSettingsPending == 1) {
			// Runs only while iconSettingsPending is 1. It is set to 0 once icon settings are found, so
			// later creations skip this load; if no settings exist it stays 1 and the load is
			// tried again next time.
			database = IptvDatabase.getInstance(this);
			try {
				//We read the last available date for the EPG
				String lastEpgDate = database.getMaxProgrammeStop();
				if (lastEpgDate != null) {
					AppState.lastEpgDate = dateFormat.parse(lastEpgDate);
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
			EpgSettings epgSettings = database.getIconPreferences();
			// An icon dir type of 1 or 2 picks which directory goes into AppState.iconDirectory.
			// Any other value leaves iconDirectory unchanged, but the type and EPG URL are still
			// stored.
			if (epgSettings != null && epgSettings.getIconDirType() != null) {
				AppState.iconDirType = epgSettings.getIconDirType();
				if (AppState.iconDirType == 1)
					AppState.iconDirectory = epgSettings.getIconDirectoryOne();
				else if (AppState.iconDirType == 2)
					AppState.iconDirectory = epgSettings.getIconDirectoryTwo();
				AppState.selectedEpgUrl = epgSettings.getEpgUrl();
				AppState.iconSettingsPending = 0;
			}
		}

		try {
			// Any exception from here to the end of onCreate lands in the outer handler, which
			// does nothing, so the steps after the failing one are not run.
			items = new LinkedList<>();
			database = IptvDatabase.getInstance(this);
			AppState.playlists = database.getAllPlaylists();
			for (ConfigSettings playlist : AppState.playlists) {
				// maxItems 1 marks the selected playlist. Only the first one found is copied into
				// AppState and placed first in the list; the break stops the search there.
				if (playlist.getMaxItems() == 1) {
					AppState.selectedPlaylistUrl = playlist.getText();
					AppState.selectedPlaylistLabel = playlist.getLabel();
					AppState.selectedPlaylistId = playlist.getSortOrder();
					AppState.selectedPlayerPackage = playlist.getHint();
					// Capitalises only the first letter: a label "SPORT tv" becomes "Sport tv". An
					// empty label gives an empty entry instead of calling substring on it.
					String capitalizedText = playlist.getLabel().length() > 0
							 ? playlist.getLabel().substring(0, 1).toUpperCase() + playlist.getLabel().substring(1).toLowerCase()
							 : "";
					items.add(capitalizedText);
					break;
				}
			}
			for (ConfigSettings playlist : AppState.playlists) {
				// Playlists not flagged 1 are appended after the selected one in stored order.
				if (playlist.getMaxItems() != 1) {
					String capitalizedText = playlist.getLabel().length() > 0
							 ? playlist.getLabel().substring(0, 1).toUpperCase() + playlist.getLabel().substring(1).toLowerCase()
							 : "";
					items.add(capitalizedText);
				}
			}

			//adapter to manage the cetegory spinner
			refreshPlaylist(false, false);
			// In the dropdown every row is drawn white except the currently selected row, which is
			// red; the closed spinner always shows white text.
			spinnerAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, items) {
				@Override
				public View getDropDownView(int position, View convertView, ViewGroup parent) {
					View view = super.getDropDownView(position, convertView, parent);
					TextView tv = (TextView) view;
					tv.setTextColor(Color.WHITE);
					if (position == groupSpinner.getSelectedItemPosition()) {
						tv.setTextColor(Color.RED);
					}
					return view;
				}

				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View view = super.getView(position, convertView, parent);
					((TextView) view).setTextColor(Color.WHITE);
					return view;
				}
			};
			groupSpinner.setClickable(true);
			groupSpinner.setAdapter(spinnerAdapter);
			// The selection is fixed at position 0, the flagged playlist, without animation and
			// before the item listener is attached.
			groupSpinner.setSelection(0, false);
			if (spinnerAdapter != null) {
				spinnerAdapter.notifyDataSetChanged();
			}
			//Adapter to manage the categolry selection from the spinner
			groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				//This function is triggered when a value is selected from the list
				@Override
				public void onItemSelected(
						AdapterView<?> parent, View view,
						int pos, long id) {
					// The first entry is only handled once a selection has been processed
					if ((groupSpinner.getSelectedItemPosition() <= 0) && loadState != 1) {
						// At start loadState is 0, so a callback for position 0 is ignored. Once
						// any other selection has set loadState to 1, choosing position 0 again
						// reloads it.
						return;
					}
					//We init the list of categories
					AppState.categoryNames = new LinkedList<>();
					//Prepare the UI
					viewPager = findViewById(R.id.viewpager);
					//Associate a viewPager to the right adapter
					viewPager.setAdapter( new ChannelPagerAdapter(
							getSupportFragmentManager(),
							MainActivity.this
					));
					//Connect the pager to the tabs on the UI
					TabLayout tabs = findViewById(R.id.tabs);
					// The tabs are bound to the new pager so they show its pages.
					tabs.setupWithViewPager(viewPager);
					//We search the configSettings associated with the newly selected menu item
					ConfigSettings selectedSetting = null;
					for (ConfigSettings playlist : AppState.playlists) {
						// The spinner text only changes letter case compared with the stored
						// label, so comparing both in lower case finds the playlist. If two labels
						// differ only in case, the first one wins.
						String playlistLabel = String.valueOf(groupSpinner.getSelectedItem()).toLowerCase();
						if (playlist.getLabel().toLowerCase().equals(
								playlistLabel)) {
							selectedSetting = playlist;
							break;
						}
					}
					// If no label matches, AppState keeps the previous playlist's URL, label, sort
					// order and hint.
					if (selectedSetting != null ) {
						AppState.selectedPlaylistUrl = selectedSetting.getText();
						AppState.selectedPlaylistLabel = selectedSetting.getLabel();
						AppState.selectedPlaylistId = selectedSetting.getSortOrder();
						AppState.selectedPlayerPackage = selectedSetting.getHint();
					}
					//Refresh the channel list base on the selected playlist
					AppState.autoRefresh = true;
					AppState.reload = true;
					// All flags are cleared and then the chosen playlist is marked, so exactly one
					// playlist has maxItems 1 in memory.
					for (ConfigSettings playlist : AppState.playlists) {
						playlist.setMaxItems(0);
					}
					if (selectedSetting != null)
						selectedSetting.setMaxItems(1);
					AppState.epgReady = true;
					refreshPlaylist(true,false);
					// When objectCache has no entry for the selectedPlaylistId key, handling stops
					// here with loadState set, and the database selection and pager refresh are
					// skipped.
					if (!AppState.objectCache.containsKey(AppState.selectedPlaylistId)) {
						loadState = 1;
						return;
					}
					IptvDatabase database;
					try {
						database = IptvDatabase.getInstance(MainActivity.this);
						// Clearing before selecting leaves a single selected row. A null
						// selectedSetting ends in the catch, which only logs.
						database.clearPlaylistSelection();
						database.selectPlaylist(selectedSetting.getSortOrder());
					} catch (Exception e) {
						e.printStackTrace();
					}
					// The pager and tabs are built again after refreshPlaylist so they reflect the
					// refreshed data.
					viewPager = findViewById(R.id.viewpager);
					viewPager.setAdapter( new ChannelPagerAdapter(
							getSupportFragmentManager(),
							MainActivity.this
					));
					TabLayout tabLayout = findViewById(R.id.tabs);
					tabLayout.setupWithViewPager(viewPager);
					ChannelPagerAdapter adapter = (ChannelPagerAdapter) viewPager.getAdapter();
					if (viewPager != null) {
						int currentPage = viewPager.getCurrentItem();
						if (adapter != null) {
							ChannelListFragment
									listFragment = adapter.getFragment(currentPage);
							if (listFragment != null) {
								listFragment.refreshAdapter();
							}
						}
					}
					// The alert shows when the group list is null or empty after the refresh.
					if ((AppState.channels != null && AppState.channels.size() == 0) || (AppState.channels == null)) {
						showAlert(getString(R.string.playlist_problem));
					}
					loadState = 1;
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}
			});
			// The epgLoading flag is used once: it is cleared, and the pager is set up only when
			// groups are non-empty and the cache holds the current playlist.
			if (AppState.epgLoading) {
				AppState.epgLoading = false;
				if (AppState.channels != null && AppState.objectCache.containsKey(AppState.selectedPlaylistId) &&
						AppState.channels.size() > 0) {
					setupViewPager();
				}
			}
		}
		catch (Exception exc) {}
	}


	/**
	 * Releases the ad view, network receiver, pending runnable and any open dialogs before the
	 * framework teardown.
	 */
	@Override
	public void onDestroy() {
		try {
			if (adView != null)
				adView.destroy();
			// Unregistering a receiver that was never registered throws IllegalArgumentException.
			// It is caught here, after the ad view has already been destroyed.
			unregisterReceiver(epgReceiver);
		} catch (IllegalArgumentException ignored) {
		} // receiver not registered -> should not be unregistered
		epgHandler.removeCallbacks(delayedRunnable);
		// Set to 1 on destruction; onCreate restores it from the "passatoDaStop" key when a saved
		// bundle exists.
		AppState.retryDelay = 1;
		try {
			// Each dialog is dismissed only if it is showing, so no window stays attached to the
			// destroyed activity; any failure is only logged.
			if (alertDialog != null && alertDialog.isShowing()) {
				alertDialog.dismiss();
			}
			if (launchProgressDialog != null && launchProgressDialog.isShowing()) {
				launchProgressDialog.dismiss();
			}
			if (epgProgressDialog != null && epgProgressDialog.isShowing()) {
				epgProgressDialog.dismiss();
			}
			if (alertDialog2 != null && alertDialog2.isShowing()) {
				alertDialog2.dismiss();
			}
			if (loadingDialog != null && loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
		}
		catch (Exception exc) {
			// nothing to do, things are going to be closed anyway
			exc.printStackTrace();
		}

		super.onDestroy();
	}

	/**
	 * Four raw key codes start CategoryLoadTask on the thread pool and are consumed. All other
	 * keys go to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ( 184 == event.getKeyCode()
				|| 244 == event.getKeyCode()
				|| 132 == event.getKeyCode()
				|| 210 == event.getKeyCode() ) {
			CategoryLoadTask
            loadCategories = new
					CategoryLoadTask();
			loadCategories.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			return true;
		}
		else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Custom key handling
	 * @param keyCode The keyCode of the key pressed
	 * @return true when the key is consumed here
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The same four codes are consumed on key up without further action, so the release of a
		// key that started category loading is not passed on.
		if (184 != event.getKeyCode()
				&& 244 != event.getKeyCode()
				&& 132 != event.getKeyCode()
				&& 210 != event.getKeyCode()) {
			if(!AppState.epgLoaded){
				// Digit keys are handled only while epgLoaded is false and keyNavEnabled is true.
				// Each digit passes its own number, from 7 for 0 up to 16 for 9, one higher per
				// digit.
				switch(event.getKeyCode()){
					case KeyEvent.KEYCODE_0:
						if (keyNavEnabled) {
							showChannelInputDialog(7,event);
							return true;
						}
						break;
					case KeyEvent.KEYCODE_1:
						if (keyNavEnabled) {
							showChannelInputDialog(8,event);
							return true;
						}
						break;
					case KeyEvent.KEYCODE_2:
						if (keyNavEnabled) {
							showChannelInputDialog(9,event);
							return true;
						}
						break;
					case KeyEvent.KEYCODE_3:
						if (keyNavEnabled) {
							showChannelInputDialog(10,event);
							return true;
						}
						break;
					case KeyEvent.KEYCODE_4:
						if (keyNavEnabled) {
							showChannelInputDialog(11,event);
							return true;
						}
						break;
					case KeyEvent.KEYCODE_5:
						if (keyNavEnabled) {
							showChannelInputDialog(12,event);
							return true;
						}
						break;
					case KeyEvent.KEYCODE_6:
						if (keyNavEnabled) {
							showChannelInputDialog(13,event);
							return true;
						}
						break;
					case KeyEvent.KEYCODE_7:
						if (keyNavEnabled) {
							showChannelInputDialog(14,event);
							return true;
						}
						break;
					case KeyEvent.KEYCODE_8:
						if (keyNavEnabled) {
							showChannelInputDialog(15,event);
							return true;
						}
						break;
					case KeyEvent.KEYCODE_9:
						if (keyNavEnabled) {
							showChannelInputDialog(16,event);
							return true;
						}
						break;
					default:
						break;
				}
			}

			// Digits reach here when navigation is disabled, and non-digit keys always do, so the
			// default handling applies.
			return super.onKeyUp(keyCode, event);
		}
		else {
			return true;
		}
	}

    /**
     * Returns true for every handled id, even when the branch does nothing (action_update with
     * lastTab of 1 or more, or action_updatePlayist with no matching label), and false for unknown
     * ids.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {

        ConfigSettings selectedPlaylist = null;

        switch (item.getItemId()) {
            case R.id.action_playlist:
                // Most branches clear AppState.lastPlayedPosition before leaving, so the tab switch at
                // the end of onResume is skipped on return.
                AppState.lastPlayedPosition = null;
                // debugFlag is set only before opening the playlist and theme screens.
                MainActivity.debugFlag = true;
                new ActivityLaunchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, PlaylistActivity.class);
                return true;
            case R.id.action_epgsetting:
                AppState.lastPlayedPosition = null;
                new ActivityLaunchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, EPGActivity.class);
                return true;
            case R.id.action_gruppi_personalizzati:
                AppState.lastPlayedPosition = null;
                new ActivityLaunchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, GestioneGruppiPersonalizzatiActivity.class);
                return true;
            case R.id.icon_setting:
                AppState.lastPlayedPosition = null;
                new ActivityLaunchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, IconActivity.class);
                return true;
            case R.id.action_parentalcontrol:
                AppState.lastPlayedPosition = null;
                // Hands the current playlist id, held in AppState.selectedPlaylistId (the reload
                // branch fills it from getSortOrder), to the parental control screen through its
                // static field.
                ParentalControlActivity.playlistId = AppState.selectedPlaylistId;
                new ActivityLaunchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ParentalControlActivity.class);
                return true;
            case R.id.action_update:
                // A rescan starts only when lastTab is below 1, and the three AppState fields are
                // reset before startEpgScan is called.
                if (AppState.lastTab < 1) {
                    AppState.epgReady = true;
                    AppState.viewMode = 0;
                    AppState.epgProgress = 0;
                    startEpgScan(false, true);
                }
                return true;

            case R.id.action_vpnsetting:
                AppState.lastPlayedPosition = null;
                new ActivityLaunchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, GestioneVpnActivity.class);
                return true;
            case R.id.action_config_app_api:
                AppState.lastPlayedPosition = null;
                new ActivityLaunchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, SceltaApiConfigWebActivity.class);
                return true;
            case R.id.action_informazioni:
                AppState.lastPlayedPosition = null;
                new ActivityLaunchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, InformazioniActivity.class);
                return true;
            case R.id.themes_setting:
                AppState.lastPlayedPosition = null;
                MainActivity.debugFlag = true;
                new ActivityLaunchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ThemeSettingActivity.class);
                return true;
            case R.id.action_category:
                new CategoryLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                return true;


            case R.id.action_remove_ads:
                // Rimozione annunci - apertura schermata premium
                AppState.lastPlayedPosition = null;
                new ActivityLaunchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, RemoveAds.class);

                return true;
            case R.id.action_updatePlayist:
                // Set before the lookup, so it stays true even when no playlist matches.
                AppState.epgLoading = true;

                // Compares the spinner text with each label ignoring case, so a spinner entry
                // "Sport" matches a stored label "SPORT"; String.valueOf turns a missing selection
                // into the text "null".
                for (ConfigSettings playlistTable : AppState.playlists) {
                    if (playlistTable.getLabel().toLowerCase().equals(String.valueOf(groupSpinner.getSelectedItem()).toLowerCase())) {
                        selectedPlaylist = playlistTable;
                        break;
                    }
                }

                if (selectedPlaylist != null) {
                    // Copies the matched playlist's URL, label, id, color and hint into AppState,
                    // where the reload and later screens read them.
                    AppState.selectedPlaylistUrl = selectedPlaylist.getText();
                    AppState.selectedPlaylistLabel = selectedPlaylist.getLabel();
                    AppState.selectedPlaylistId = selectedPlaylist.getSortOrder();
                    AppState.epgVersion = selectedPlaylist.getColor();
                    AppState.selectedPlayerPackage = selectedPlaylist.getHint();
                    AppState.autoRefresh = true;

                    // Marks the match as the active playlist: every playlist gets maxItems 0, then
                    // only the selected one gets 1.
                    for (ConfigSettings playlist : AppState.playlists)
                        playlist.setMaxItems(0);
                    selectedPlaylist.setMaxItems(1);
                    // Drops the cached object stored under this playlist id; onResume's
                    // containsKey test then treats the playlist as not cached.
                    AppState.objectCache.remove(Integer.valueOf(AppState.selectedPlaylistId));
                    if (viewPager != null)
                        viewPager.invalidate();
                    refreshPlaylist(true, false);
                }
                return true;
            case R.id.action_downloadpath:
                AppState.lastPlayedPosition = null;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S_V2) {
                    new DownloadPathTask().execute(MainActivity.this);
                } else {
                    // From API level 32 on, the storage permission is not checked at all.
                    int storagePermission = ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (storagePermission != PackageManager.PERMISSION_GRANTED) {
                        // We don't have permission so prompt the user
                        ActivityCompat.requestPermissions(
                                MainActivity.this,
                                permissions,
                                1
                        );
                    }
                    new DownloadPathTask().execute(MainActivity.this);
                }
                return true;
        }
        return false;
    }


    /**
     * Only IllegalArgumentException is caught here, which unregisterReceiver throws when the
     * receiver is not registered.
     */
    @Override
    public void onPause() {
        try {
            if (adView != null)
                adView.pause();

            epgHandler.removeCallbacks(delayedRunnable);
            delayedRunPosted = false;
            unregisterReceiver(epgReceiver);
        } catch (IllegalArgumentException ignored) {
        }

        // Setting retryDelay to 1 makes the next onResume start an EpgLoadTask.
        AppState.retryDelay = 1;
        // Distruggi finestre di dialogo
        try {
            // Showing dialogs are closed before super.onPause so none remains attached to a window
            // the activity is leaving.
            if (configDialog != null && configDialog.isShowing()) {
                configDialog.dismiss();
            }
            if (launchProgressDialog != null && launchProgressDialog.isShowing()) {
                launchProgressDialog.dismiss();
            }

            if (epgProgressDialog != null && epgProgressDialog.isShowing()) {
                epgProgressDialog.dismiss();
            }
            if (alertDialog2 != null && alertDialog2.isShowing())
                alertDialog2.dismiss();

            if (loadingDialog != null && loadingDialog.isShowing())
                loadingDialog.dismiss();
            // Dismissed without an isShowing check; the broad catch absorbs any failure from any
            // of these dismissals.
            if (downloadProgressDialog != null)
                downloadProgressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onPause();

        // Set on every pause, whether or not the EPG service is running.
        AppState.epgLoading = true;
        // Inserisci la data dell'ultimo aggiornamento EPG
        if (isEpgServiceRunning()) {
            // The record ties the current playlist id to the selected EPG URL; its date is a fixed
            // value built from all-zero calendar fields, not the pause time.
            EpgDownloadRecord record = new EpgDownloadRecord();
            record.setPlaylistId(AppState.selectedPlaylistId);

            record.setEpgUrl(AppState.selectedEpgUrl);
            record.setLastUpdate(new GregorianCalendar(0, 0, 0, 0, 0, 0).getTime());
            database.insertEpgUpdate(record);
        }
    }

    /**
     * Reads the keys onSaveInstanceState writes, with defaults 3, 0, 0, 3 and 1 when a key is
     * missing; the saved spinner position and EPG progress are not read back, and epgProgress is
     * forced to 0.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            AppState.iconDirType = savedInstanceState.getInt("qualeUrlIconDir", 3);
            PlaylistActivity.listChanged = savedInstanceState.getInt("listaModificata", 0);
            AppState.retryDelay = savedInstanceState.getInt("passatoDaStop", 0);
            AppState.epgProgress = 0;
            AppState.maxRetries = savedInstanceState.getInt("numeroVisiteInfoVod", 3);
            AppState.playCount = savedInstanceState.getInt("numeroVisiteInfoVodChannel", 1);

            // The EPG URL and the playlist list are reloaded from the database instead of being
            // taken from what AppState held.
            database = IptvDatabase.getInstance(this);
            AppState.selectedEpgUrl = database.getIconPreferences().getEpgUrl();

            try {
                AppState.playlists = database.getAllPlaylists();

                loadState = 0;
                if (items == null || items.size() == 0)
                    for (ConfigSettings playlist : AppState.playlists) {
                        if (playlist.getMaxItems() == 1 && playlist.getMaxItems() == 1) {
                            AppState.selectedPlaylistUrl = playlist.getText();
                            AppState.selectedPlaylistLabel = playlist.getLabel();
                            AppState.selectedPlaylistId = playlist.getSortOrder();
                            AppState.selectedPlayerPackage = playlist.getHint();
                            String start = "";
                            // Labels are shown capitalised: "sPORT tv" becomes "Sport tv"; an
                            // empty label is skipped here, because substring(0, 1) would throw on
                            // it.
                            if (playlist.getLabel().length() > 0)
                                start = playlist.getLabel().substring(0, 1).toUpperCase() + playlist.getLabel().substring(1).toLowerCase();
                            items.add(start);
                            break;
                        }
                    }
                if (items == null || items.size() == 0)
                    for (ConfigSettings playlist : AppState.playlists) {
                        if (playlist.getMaxItems() == 1)
                            continue;

                        String str2 = "";
                        if (playlist.getLabel().length() > 0)
                            str2 = playlist.getLabel().substring(0, 1).toUpperCase() + playlist.getLabel().substring(1).toLowerCase();
                        items.add(str2);
                    }
                // Dropdown rows are white with the currently selected row in red; the closed
                // spinner always shows white text.
                spinnerAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, items) {
                    @Override
                    public View getDropDownView(int position, View convertView,
                                                ViewGroup parent) {
                        TextView view = (TextView) super.getDropDownView(position, convertView, parent);
                        view.setTextColor(Color.WHITE);
                        if (position == groupSpinner.getSelectedItemPosition()) {
                            view.setTextColor(Color.RED);
                        }
                        return view;
                    }

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        TextView view = (TextView) super.getView(position, convertView, parent);
                        view.setTextColor(Color.WHITE);
                        return view;
                    }
                };
                groupSpinner.setClickable(true);
                groupSpinner.setAdapter(spinnerAdapter);
                groupSpinner.setSelection(Integer.MIN_VALUE, false);

                if (spinnerAdapter != null)
                    spinnerAdapter.notifyDataSetChanged();


            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        String bMessage;

        // Any points reported by PremiumChecker remove the banner: the AdView is destroyed and
        // hidden along with its container; otherwise it resumes after the pause in onPause.
        if (adView != null) {
            PremiumChecker premiumChecker = new PremiumChecker(this);
            if (premiumChecker.hasPoints()) {
                adView.destroy();
                adView.setVisibility(View.GONE);
                if (adContainer != null)
                    adContainer.setVisibility(View.GONE);
            } else {
                adView.resume();
            }
        }

        // A listChanged value of 1 opens SplashActivity, and this activity still finishes the rest
        // of its resume.
        if (PlaylistActivity.listChanged == 1) {
            startActivity(new Intent(this, SplashActivity.class));
        }


        try {
            // A new receiver is registered on every resume, matching the single unregister in
            // onPause.
            IntentFilter filters = new IntentFilter("com.as400samplecode.intent.action.PROCESS_RESPONSE");
            filters.addCategory(Intent.CATEGORY_DEFAULT);
            epgReceiver = new EpgReceiver();
            this.registerReceiver(epgReceiver, filters);


            // Uses the same case-insensitive label match as the reload menu item, and only the
            // first matching playlist is examined.
            for (ConfigSettings playlist : AppState.playlists) {
                if (playlist.getLabel().toLowerCase().equals(String.valueOf(groupSpinner.getSelectedItem()).toLowerCase())) {

                    // Two cases show the same alert: the playlist has no cached object while busy
                    // is set, or it is cached and AppState.channels is an empty list; a null groups
                    // list shows nothing.
                    if (!AppState.objectCache.containsKey(playlist.getSortOrder())) {
                        if (busy) {
                            bMessage = getResources().getString(R.string.rmsg4_Main);
                            showAlert(bMessage);
                        }
                    } else if (AppState.channels != null && AppState.channels.size() == 0) {
                        bMessage = getResources().getString(R.string.rmsg4_Main);
                        showAlert(bMessage);
                    }

                    break;
                }
            }


            // Posts delayedRunnable once, 2000 ms later, and only after category names exist.
            if (!delayedRunPosted && AppState.categoryNames != null) {
                delayedRunPosted = true;
                epgHandler.postDelayed(delayedRunnable, 2000L);
            }

            // retryDelay is 1 after any onPause, so returning to the screen always starts an
            // EpgLoadTask with an empty list; on the first launch the time is stamped and
            // retryDelay is cleared to 0.
            if (AppState.retryDelay == 1) {

                if (AppState.isFirstLaunch) {
                    AppState.lastUpdate = Calendar.getInstance().getTime();
                    AppState.isFirstLaunch = false;
                    AppState.retryDelay = 0;
                }

                new EpgLoadTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ArrayList<String>());
            }

            refreshFragments();
            // Cambia scheda

            if (viewPager != null && AppState.lastPlayedPosition != null && AppState.lastPlayedPosition[0] != viewPager.getCurrentItem())
                viewPager.setCurrentItem(AppState.lastPlayedPosition[0]);
        } catch (Exception ee) {
            // Any failure in resume is only printed, so the receiver may already be registered
            // when later steps fail.
            ee.printStackTrace();
        }
    }

    /**
     * The keys must match those read in onRestoreInstanceState; "spinner" and
     * "inizializzazioneEPGAvvenuta" are written but never read back there.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("passatoDaStop", AppState.retryDelay);
        outState.putInt("qualeUrlIconDir", AppState.iconDirType);
        outState.putInt("listaModificata", PlaylistActivity.listChanged);
        outState.putInt("inizializzazioneEPGAvvenuta", AppState.epgProgress);

        outState.putInt("spinner", groupSpinner.getSelectedItemPosition());

        outState.putInt("numeroVisiteInfoVod", AppState.maxRetries);
        outState.putInt("numeroVisiteInfoVodChannel", AppState.playCount);
        super.onSaveInstanceState(outState);
    }

    /**
     * cancel(true) lets a running PlaylistLoadTask be interrupted as the screen stops.
     */
    @Override
    public void onStop() {
        if (epgHandler != null) {
            epgHandler.removeCallbacks(delayedRunnable);
            delayedRunPosted = false;
        }
        if (loadTask != null)
            loadTask.cancel(true);
        super.onStop();
    }

    /**
     * Starts the same category load as the action_category menu item, using the View parameter
     * that a click callback needs.
     */
    public void showGruppi(View v) {
        new CategoryLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The popup takes its theme from the AppThemePopUp wrapper, and since this activity is the
     * listener, every choice goes to onMenuItemClick.
     */
    public void showMenu(View v) {
        ContextThemeWrapper wrapper = new ContextThemeWrapper(this, R.style.AppThemePopUp);
        PopupMenu popup = new PopupMenu(wrapper, v);
        popup.setOnMenuItemClickListener(this);
        PremiumChecker premiumChecker = new PremiumChecker(this);
        popup.inflate(R.menu.main);
        popup.show();
    }

    /**
     * Builds the file list and its AlertDialog.Builder in doInBackground and creates and shows the
     * dialog in onPostExecute. If doInBackground throws before the builder is made, only the "No
     * files" toast appears.
     */
    public class DownloadPathTask extends AsyncTask<Object, Void, Void> {
        File[] FileList;
        /**
         * Holds the files sorted newest first and is kept index-aligned with
         * filemanagerModelArrayList; every deletion removes the same position from both.
         */
        ArrayList<File> myFiles = new ArrayList();
        ListView listView;
        DirectoryAdapter adapter;
        /**
         * Stays null when doInBackground throws before the list is built, which onPostExecute uses
         * as the "No files" signal.
         */
        ArrayList<HeaderInfo> filemanagerModelArrayList;
        AlertDialog.Builder alertDialogBuilder;
        public AlertDialog dialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Created here on the UI thread so the spinner is visible for the whole directory scan
            // and metadata read.
            downloadProgressDialog = new ProgressDialog(MainActivity.this);
            downloadProgressDialog.setMessage(MainActivity.this.getResources().getString(R.string.caricamentoListaMain));
            downloadProgressDialog.setIndeterminate(false);
            downloadProgressDialog.setCancelable(false);
            downloadProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            downloadProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Object... params) {
            try {
                String downloadDirPath = "";
                // From API 33 the folder sits under the app's private files directory; older
                // releases use the external storage root. Both append the same two resource
                // segments.
                if (Build.VERSION.SDK_INT >= 33) {
                    downloadDirPath = new File(MainActivity.this.getFilesDir(), MainActivity.this.getResources().getString(R.string.path)).getPath() + File.separator + getResources().getString(R.string.path_iptvdownload);
                } else {
                    downloadDirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + MainActivity.this.getResources().getString(R.string.path) + File.separator + getResources().getString(R.string.path_iptvdownload);
                }
                File dir = new File(downloadDirPath);
                // mkdir creates only the last path segment. If the directory still does not exist,
                // listFiles returns null and the loop below throws, so the outer catch leaves both
                // the builder and the model list null.
                if (dir.exists() == false) {
                    dir.mkdir();
                }
                FileList = dir.listFiles();
                for (int nF = 0; nF < FileList.length; nF++) {
                    myFiles.add(FileList[nF]);
                }
                // newest files first
                Collections.sort(myFiles, new Comparator<File>() {
                    public int compare(File file1, File file2) {
                        long diff = file2.lastModified() - file1.lastModified();
                        if (diff > 0) {
                            return 1;
                        } else if (diff == 0) {
                            return 0;
                        } else {
                            return -1;
                        }
                    }
                });
                filemanagerModelArrayList = new ArrayList<>();
                String secsDurations = "";
                for (int curFile = 0; curFile < myFiles.size(); curFile++) {
                    // Reset for each file so that a failed metadata read leaves this file's
                    // duration empty instead of carrying over the previous file's value.
                    secsDurations = "";
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    try {
                        retriever.setDataSource(MainActivity.this, Uri.fromFile(myFiles.get(curFile)));
                        String time = retriever
                                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        // A file without duration metadata makes parseLong throw. The inner catch
                        // swallows it and the file is still listed with an empty duration.
                        long durMilli = Long.parseLong(time);
                        long hours = TimeUnit.MILLISECONDS.toHours(durMilli);
                        // Hours above 99 are shown as 0 so the field keeps two digits. Example:
                        // 3,725,000 ms gives hours 1, minutes 62 - 60 = 2 and seconds 3725 - 3720
                        // = 5, formatted as "01:02:05".
                        if (hours > 99)
                            hours = 0;
                        long minutes = TimeUnit.MILLISECONDS.toMinutes(durMilli) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(durMilli));
                        long seconds = TimeUnit.MILLISECONDS.toSeconds(durMilli) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(durMilli));
                        secsDurations = String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds);
                    } catch (Exception e) {
                    } finally {
                        try {
                            retriever.release();
                        } catch (Exception e) {
                        }
                    }
                    HeaderInfo fileModel = new HeaderInfo();
                    fileModel.setTitle(myFiles.get(curFile).getName());
                    fileModel.setLabel(formatBytes(myFiles.get(curFile).length(), 2));
                    fileModel.setDescription(secsDurations);
                    // The absolute path is stored as the subtitle; the Play button later reads it
                    // back as both the extra and the data URI.
                    fileModel.setSubtitle(myFiles.get(curFile).getAbsolutePath());
                    filemanagerModelArrayList.add(fileModel);
                }
                alertDialogBuilder = new AlertDialog.Builder(MainActivity.this, R.style.CustomAlertDialog);
                LayoutInflater inflater = (LayoutInflater) MainActivity.this.getSystemService(LAYOUT_INFLATER_SERVICE);
                alertDialogBuilder.setTitle(MainActivity.this.getResources().getString(R.string.listaFiles));
                View convertView = inflater.inflate(R.layout.custom_dialog_choose_directory, null);
                listView = convertView.findViewById(R.id.listViewFiles);
                TextView pathDirectory = convertView.findViewById(R.id.pathDirectoryDownload);
                pathDirectory.setText(downloadDirPath);
                adapter = new DirectoryAdapter(MainActivity.this, filemanagerModelArrayList);
                listView.setAdapter(adapter);
                alertDialogBuilder.setView(convertView);
                alertDialogBuilder.setNegativeButton(MainActivity.this.getResources().getString(R.string.alertDialogBuilderNegativePlaylist),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });

                // The label depends on whether the download service is running. The click listener
                // is null here because onShow installs one directly on the button, which replaces
                // the default handler that would dismiss the dialog.
                if (checkServiceRunning(ServiceDownload.class)) {
                    alertDialogBuilder.setNeutralButton(MainActivity.this.getResources().getString(R.string.terminaDownload), null);
                } else {
                    alertDialogBuilder.setNeutralButton(MainActivity.this.getResources().getString(R.string.terminaRecord), null);
                }


            } catch (Exception e) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (downloadProgressDialog != null && downloadProgressDialog.isShowing()) {
                downloadProgressDialog.dismiss();
            }
            // The builder is null when doInBackground failed early, so no dialog is created in
            // that case.
            if (alertDialogBuilder != null) {
                dialog = alertDialogBuilder.create();
                // Buttons exist only after show, so styling and the custom neutral click handler
                // are attached in this listener.
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface arg0) {
                        Button button = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                        button.setBackgroundResource(R.drawable.info_button);
                        button.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                Intent intent;
                                // STOP goes to the download service if it is running, otherwise to
                                // the recording service. The same check chose the button label.
                                if (checkServiceRunning(ServiceDownload.class)) {
                                    intent = new Intent(MainActivity.this, ServiceDownload.class);
                                } else {
                                    intent = new Intent(MainActivity.this, ServiceRecording.class);
                                }
                                intent.setAction("STOP");
                                // From API 26 the service is started with startForegroundService;
                                // older releases use plain startService.
                                if (Build.VERSION.SDK_INT >= 26) {
                                    startForegroundService(intent);
                                } else {
                                    startService(intent);
                                }
                                // After STOP is sent, the neutral button is disabled and hidden so
                                // it cannot be sent twice, while the file list stays open.
                                dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(false);
                                dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setVisibility(View.INVISIBLE);
                            }
                        });
                        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setBackgroundResource(R.drawable.info_button);
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setBackgroundResource(R.drawable.info_button);
                    }
                });
                dialog.show();
                // Runs after show because getButton needs the created buttons. The neutral button
                // appears only while either service is running.
                if (checkServiceRunning(ServiceDownload.class) || checkServiceRunning(ServiceRecording.class)) {
                    dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(true);
                    dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setVisibility(View.VISIBLE);
                } else {
                    dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(false);
                    dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setVisibility(View.INVISIBLE);
                }
            }
            if (filemanagerModelArrayList == null) {
                Toast.makeText(MainActivity.this, "No files", Toast.LENGTH_SHORT).show();
            } else {
                // The try also covers listView being null, which happens when doInBackground
                // stopped after building the model list but before inflating the layout.
                try {
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> arg0, View arg1,
                                                int position, long arg3) {
                            // The position indexes both parallel lists. The file and model are
                            // captured now, so the nested click handlers act on this row even if
                            // the list changes later.
                            HeaderInfo fileModel = filemanagerModelArrayList.get(position);
                            File toDelete = myFiles.get(position);
                            try {
                                AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this, R.style.CustomAlertDialog).create();
                                alertDialog.setMessage("Seleziona operazione");
                                alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL,
                                        "Play",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Intent i = new Intent(MainActivity.this, VisualizzaVideoRegistrato.class);
                                                i.putExtra("pathVideoRegistrato", fileModel.getSubtitle());
                                                try {
                                                    i.setDataAndType(Uri.parse(fileModel.getSubtitle()), "video/*");
                                                    i.putExtra("linkVideo", Uri.parse(fileModel.getSubtitle()));
                                                    i.putExtra("videoTitle", fileModel.getTitle());
                                                    startActivity(i);
                                                } catch (Exception e) {
                                                    dialog.dismiss();
                                                }
                                            }
                                        });
                                // while a download or recording runs, the newest file (position 0) cannot be deleted
                                if (checkServiceRunning(ServiceDownload.class) || checkServiceRunning(ServiceRecording.class)) {
                                    // For position 0 no negative button is added, so that row's
                                    // dialog offers only Play and Annulla.
                                    if (position > 0)
                                        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                                                "Elimina",
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        try {
                                                            // The return value of delete is not checked; the row
                                                            // is removed from both lists at the same index
                                                            // either way, and the adapter is told to redraw.
                                                            toDelete.delete();
                                                            filemanagerModelArrayList.remove(position);
                                                            myFiles.remove(position);
                                                            if (adapter != null) {
                                                                adapter.notifyDataSetChanged();
                                                            }
                                                        } catch (Exception e) {
                                                        }
                                                    }
                                                });
                                } else {
                                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                                            "Elimina",
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    try {
                                                        toDelete.delete();
                                                        filemanagerModelArrayList.remove(position);
                                                        myFiles.remove(position);
                                                        if (adapter != null) {
                                                            adapter.notifyDataSetChanged();
                                                        }
                                                    } catch (Exception e) {
                                                    }
                                                }
                                            });
                                }
                                // The positive button only dismisses the row's dialog and leaves
                                // the file list open.
                                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                                        "Annulla",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                alertDialog.dismiss();
                                            }
                                        });

                                // The three buttons are styled here because getButton returns them
                                // only once the dialog is being shown.
                                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                    @Override
                                    public void onShow(DialogInterface arg0) {
                                        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setBackgroundResource(R.drawable.info_button);
                                        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setBackgroundResource(R.drawable.info_button);
                                        alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setBackgroundResource(R.drawable.info_button);
                                    }
                                });

                                alertDialog.show();
                            } catch (Exception e) {
                            }
                        }
                    });
                } catch (Exception e) {
                }
            }

        }
    }

    /**
     * Fetches the series catalogue behind the selected playlist and builds a filterable list
     * dialog. All views and the builder are made in doInBackground, and onPostExecute creates and
     * shows messageDialog.
     */
    public class SeriesSearchTask extends AsyncTask<Object, Void, Void> {
        AlertDialog.Builder alertDialogBuilder;
        private EditText eText;
        /**
         * Null until the request succeeds. The catch block and the text watcher both read it, so a
         * failed fetch leaves the search box disabled.
         */
        ArrayList<AccountSettings> serListVOD;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            downloadProgressDialog = new ProgressDialog(MainActivity.this);
            downloadProgressDialog.setMessage(MainActivity.this.getResources().getString(R.string.carica_dialog_series));
            downloadProgressDialog.setIndeterminate(false);
            downloadProgressDialog.setCancelable(false);
            downloadProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            downloadProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Object... params) {
            // The dialog content is built in code: a single-line search field above a ListView,
            // stacked in a vertical LinearLayout.
            alertDialogBuilder = new AlertDialog.Builder(MainActivity.this, R.style.CustomAlertDialog);

            eText = new EditText(MainActivity.this);
            eText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            eText.setHint(getResources().getString(R.string.cerca_series));

            eText.setSingleLine();
            eText.setNextFocusRightId(-2);

            ListView listView = new ListView(MainActivity.this);

            LinearLayout root = new LinearLayout(MainActivity.this);
            root.setOrientation(LinearLayout.VERTICAL);

            listView.setSelector(R.drawable.listview_selection_color_variante);
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

            root.addView(eText);
            root.addView(listView);

            alertDialogBuilder.setView(root);
            alertDialogBuilder.setTitle(getResources().getString(R.string.cerca_series));

            eText.setVisibility(View.VISIBLE);
            eText.setEnabled(true);

            try {
                // Redirect handling starts from the playlist URL chosen elsewhere in the app.
                // After the loop, urlnew holds the last URL that did not answer with a redirect.
                String urlnew = AppState.selectedPlaylistUrl;
                int redirectCount = 0;

                // follow up to 10 redirects by hand
                while (++redirectCount <= 10) {
                    URL url = new URL(urlnew);
                    HttpURLConnection urlcon = (HttpURLConnection) url.openConnection();

                    urlcon.setConnectTimeout(15 * 1000);
                    urlcon.setReadTimeout(15 * 1000);
                    // Automatic redirects are turned off so each Location can be resolved
                    // here. Only 301 and 302 are followed; any other status ends the
                    // loop.
                    urlcon.setInstanceFollowRedirects(false);
                    urlcon.setRequestProperty("Accept-Encoding", "identity");
                    urlcon.setRequestProperty("User-Agent", "Mozilla/5.0");
                    urlcon.setRequestProperty("Accept", "*/*");
                    int responseCode = urlcon.getResponseCode();
                    String location = urlcon.getHeaderField("Location");
                    urlcon.disconnect();
                    if (responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                        urlnew = location;
                        URL baseUrl;
                        baseUrl = new URL(url, urlnew);

                        urlnew = baseUrl.toExternalForm();

                    } else {
                        break;
                    }

                }

                String ext = "";
                if (urlnew.contains("get.php") || urlnew.contains("/playlist/")) {
                    // For a get.php URL only the script name is swapped for player_api.php, and
                    // the existing query string is kept.
                    if (urlnew.contains("get.php"))
                        ext = urlnew.replace("get.php", "player_api.php");
                    else {
                        if (urlnew.contains("/playlist/")) {
                            // .../playlist/<username>/<password>/... is turned into a player_api URL
                            try {
                                URL url = new URL(urlnew);
                                String baseStr = urlnew;
                                String host = "";
                                String username = "";
                                String password = "";
                                String port = "";
                                String protocol = "";

                                host = url.getHost();
                                // When the URL has no explicit port, the protocol default is used,
                                // so http gives 80 and the port is always written out.
                                port = String.valueOf(url.getPort() == -1 ? url.getDefaultPort() : url.getPort());
                                protocol = url.getProtocol();

                                String[] temp = baseStr.split("/");
                                int state = 0;
                                for (int i = 0; i < temp.length; i++) {

                                    if (!temp[i].equals("playlist")) {
                                        if (state == 0) {
                                        } else if (state == 1) {
                                            username = temp[i];
                                            state++;
                                            continue;
                                        } else if (state == 2) {
                                            password = temp[i];
                                            break;
                                        }

                                    } else {
                                        state = 1;
                                    }

                                }
                                ext = protocol + "://" + host + ":" + port + "/player_api.php?username=" + username + "&password=" + password + "&type=m3u_plus&output=mpegts";
                            } catch (Exception e) {
                                ext = "";
                            }


                        } else {
                            ext = "";
                        }
                    }

                } else
                    ext = "";

                // When ext is empty, the result is not a valid URL, so new URL below throws and
                // the catch block disables the search field.
                ext = ext + "&action=get_series";


                HttpURLConnection urlConnection = (HttpURLConnection) new URL(ext).openConnection();
                urlConnection.setReadTimeout(10000);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setRequestMethod("GET");
                // The request asks for JSON. The response is read through readFirstLine and turned
                // into AccountSettings entries by buildSeriesList.
                urlConnection.addRequestProperty("Accept", "application/json");
                urlConnection.setDoInput(true);
                InputStream responseStream = null;
                try {
                    urlConnection.connect();
                    responseStream = urlConnection.getInputStream();
                    serListVOD = new ArrayList<>();
                    serListVOD = buildSeriesList(readFirstLine(responseStream));
                } finally {
                    if (responseStream != null)
                        responseStream.close();
                    urlConnection.disconnect();
                }

                // Sorts by getNickname with String.compareTo, which is case-sensitive, so "Zeta"
                // sorts before "alpha". A null nickname throws, and the catch block handles it.
                Comparator<AccountSettings> mapComparator = new Comparator<AccountSettings>() {
                    public int compare(AccountSettings m1, AccountSettings m2) {
                        return m1.getNickname().compareTo(m2.getNickname());
                    }
                };

                Collections.sort(serListVOD, mapComparator);

                listView.setAdapter(new SeriesSearchAdapter(MainActivity.this, serListVOD));

            } catch (Exception e) {
                // An empty or missing list clears the hint and disables the field. If the list was
                // parsed but a later step threw, the field stays enabled even though no adapter
                // was set.
                if (serListVOD == null || serListVOD.size() == 0) {
                    eText.setHint("");
                    eText.setEnabled(false);
                } else {
                    eText.setEnabled(true);
                }
            }

            alertDialogBuilder.setNegativeButton(MainActivity.this.getResources().getString(R.string.alertDialogBuilderNegativePlaylist),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        // The tapped item's getPort value is passed to the detail dialog under the
                        // seasonID key. getItem reads from the current, possibly filtered,
                        // adapter.
                        int sID = ((AccountSettings) ((SeriesSearchAdapter) listView.getAdapter()).getItem(position)).getPort();
                        FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
                        // Any detail dialog with the same tag is removed in the same transaction
                        // before the new one is shown, so at most one exists. addToBackStack lets
                        // Back pop it.
                        Fragment fragment = getSupportFragmentManager().findFragmentByTag("dialogoSliderSeries");
                        if (fragment != null) {
                            fm.remove(fragment);
                        }
                        fm.addToBackStack(null);
                        Bundle args = new Bundle();
                        args.putInt("seasonID", sID);
                        seriesSliderDialog = new SeriesDetailDialog();
                        seriesSliderDialog.setArguments(args);
                        seriesSliderDialog.show(fm, "dialogoSliderSeries");
                    } catch (Exception e) {
                    }
                }

            });

            eText.addTextChangedListener(new TextWatcher() {

                @Override
                public void afterTextChanged(Editable s) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                    try {
                        // Each keystroke installs a new adapter over the full serListVOD before
                        // filtering, so every search starts from the whole list rather than the
                        // previous filtered result.
                        listView.setAdapter(new SeriesSearchAdapter(MainActivity.this, serListVOD));
                        ((SeriesSearchAdapter) listView.getAdapter()).getFilter().filter(s);
                    } catch (Exception e) {
                    }
                }
            });

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // There is no null check here because onPreExecute always assigns the spinner before
            // this runs.
            if (downloadProgressDialog.isShowing()) {
                downloadProgressDialog.dismiss();
            }

            messageDialog = alertDialogBuilder.create();

            // When the search field gains focus, the dialog window is told to keep the soft
            // keyboard visible. This reads messageDialog, so it must be registered after create.
            eText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        messageDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
                }
            });

            eText.setSelected(true);
            // Button styling waits for onShow, because getButton returns the buttons only once the
            // dialog is being shown.
            messageDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface arg0) {
                    messageDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setBackgroundResource(R.drawable.info_button);
                    messageDialog.getButton(DialogInterface.BUTTON_POSITIVE).setBackgroundResource(R.drawable.info_button);
                    messageDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setBackgroundResource(R.drawable.info_button);
                }
            });
            messageDialog.show();
        }
    }

    /**
     * Background task whose params, progress and result are all string-keyed maps; the result is
     * the same map passed in, with the parsed playlist added under "canaleList" and
     * "canaleListMap".
     */
    private class PlaylistLoadTask extends AsyncTask<HashMap<String,Object>, HashMap<String,Object>, HashMap<String,Object>> implements DialogInterface.OnCancelListener {
        Context context;
        private ArrayList<ServerParcel> channels = new ArrayList<>();
        private LinkedHashMap<String, Integer> groupCounts = new LinkedHashMap<>();
        /**
         * Every query made through this database is keyed by AppState.selectedPlaylistId, so that
         * value must name the playlist being loaded before the task runs.
         */
        final IptvDatabase channelDb;
        /**
         * Starts from the lastRun constructor argument.
         */
        private boolean finished=false;

        public PlaylistLoadTask(Context context, boolean lastRun) {
            this.context = context;
            // Constructing the task replaces the activity-level epgProgressDialog with a new one
            // bound to the given context.
            epgProgressDialog = new ProgressDialog(context);
            channelDb = IptvDatabase.getInstance(context);
            finished=lastRun;
        }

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
                AppState.lastPlayedPosition = null;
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
                            // The Location header is resolved against the current link, so a
                            // relative location such as /list keeps the previous scheme and host;
                            // a response with no Location header makes new URL throw and ends the
                            // load through the generic catch.
                            String location = urlConnection.getHeaderField("Location");
                            urlConnection.disconnect();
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

                // Positions start from the playlist's start number (0 or 1), or at 0 if that call
                // throws.
                int position = 0;
                try {
                    position = channelDb.getStartNumber(AppState.selectedPlaylistId);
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
                        ArrayList<String> channelGroups = channelDb.getGroups(AppState.selectedPlaylistId);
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

                        // Entries whose names appear in this list are marked PIN-protected in the loop
                        // below.
                        AppState.protectedChannelNames = channelDb.getProtectedChannels(AppState.selectedPlaylistId);

                        List<String> favourites = channelDb.getFavorites(AppState.selectedPlaylistId);
                        List<String> recentWatches = channelDb.getRecents(AppState.selectedPlaylistId);
                        Map<Integer, ServerParcel> favouriteChannelsMap = new HashMap<>();
                        Map<Integer, ServerParcel> recentWatchMap = new HashMap<>();

                        // Maps entry names to custom categories joined by "!-!"; it may be null,
                        // which skips the extra category steps.
                        Map<String, String> groupedChannelsMap = channelDb.getGroupChannels(AppState.selectedPlaylistId);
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
                            if (AppState.protectedChannelNames.contains(channel.getName())) {
                                channel.setSwitchVpn(true);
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
                            databaseInstance.selectPlaylist(AppState.selectedPlaylistId);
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

        @Override
        public void onPostExecute(HashMap<String, Object> result) {
            // The base implementation gets a copy, while the original map is the one stored in the
            // cache below.
            super.onPostExecute(new HashMap<>(result));
            try {
                // Stores the raw result under the selectedPlaylistId key, replacing the previous
                // load's entry.
                AppState.objectCache.put(AppState.selectedPlaylistId, result);
                AppState.refreshCount = 0;
                AppState.autoRefresh = false;
                // Runs after the cache and refresh flags are updated and before AppState.channels is
                // inspected.
                MainActivity.this.refreshPlaylist(finished, false);
                loadState = 1;
                // A null group list and an empty one both take the failure branch.
                if (AppState.channels != null && AppState.channels.size() > 0) {
                    MainActivity.this.setupViewPager();
                    LayoutInflater inflater = getLayoutInflater();
                    View layout = inflater.inflate(R.layout.custom_toast,
                            (ViewGroup) findViewById(R.id.custom_toast_container));
                    ((TextView) layout.findViewById(R.id.text)).setText("   " + getResources().getString(R.string.caricatiA_Main) + " " + channels.size() + " " + getResources().getString(R.string.caricatiB_Main) + "   ");
                    Toast toast = new Toast(MainActivity.this);
                    toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 250);
                    toast.setDuration(Toast.LENGTH_LONG);
                    toast.setView(layout);
                    toast.show();
                } else {
                    // Replaces the group list with an empty one, so later readers see an empty
                    // list and not null.
                    AppState.channels = new ArrayList<>();
                    groupCounts = new LinkedHashMap<>();
                    showAlert(getBaseContext().getString(R.string.playlist_problem));
                    viewPager = findViewById(R.id.viewpager);
                    // A fresh adapter is still installed so the tabs are rebuilt against the empty
                    // state.
                    viewPager.setAdapter(new ChannelPagerAdapter(getSupportFragmentManager(), MainActivity.this));
                    TabLayout tabLayout = findViewById(R.id.tabs);
                    tabLayout.setupWithViewPager(viewPager);
                    // schedule the delayed runnable once when more than one cached entry exists
                    if (!delayedRunPosted && AppState.objectCache != null && AppState.objectCache.size() > 1) {
                        delayedRunPosted = true;
                        // onPostExecute runs on the UI thread; epgHandler runs delayedRunnable
                        // after 5000 ms.
                        epgHandler.postDelayed(delayedRunnable, 5000L);
                    }
                }
            } catch (Exception e) {
                // errors are ignored; the progress dialog is closed below
            } finally {
                // Closes the dialog on both branches and also when an exception was swallowed
                // above.
                if (epgProgressDialog != null && epgProgressDialog.isShowing()) epgProgressDialog.dismiss();
            }
        }

        public LinkedHashMap<String, Integer> getGroupCounts() {
            return groupCounts;
        }

        public void setGroupCounts(LinkedHashMap<String, Integer> channelGroups) {
            groupCounts = channelGroups;
        }

        public ArrayList<ServerParcel> getChannels() {
            return channels;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            if (epgProgressDialog != null && epgProgressDialog.isShowing()) {
                epgProgressDialog.dismiss();
            }
        }

        @Override
        protected void onCancelled() {
            epgHandler.removeCallbacks(delayedRunnable);
            // Lets a later onPostExecute schedule delayedRunnable again.
            delayedRunPosted = false;
            AppState.categoryNames = new LinkedList<>();
            viewPager = MainActivity.this.findViewById(R.id.viewpager);
            viewPager.setAdapter(new ChannelPagerAdapter(MainActivity.this.getSupportFragmentManager(), MainActivity.this));
            TabLayout tabLayout = findViewById(R.id.tabs);
            tabLayout.setupWithViewPager(viewPager);
            MainActivity.this.busy = true;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // A new dialog is created on every execution and stored in the shared field that
            // onPostExecute and onCancel dismiss.
            epgProgressDialog = new ProgressDialog(context);
            epgProgressDialog.setMessage(getResources().getString(R.string.caricamentoListaMain));
            epgProgressDialog.setIndeterminate(false);
            // The back button cannot dismiss the dialog; only onPostExecute's finally block or
            // onCancel closes it.
            epgProgressDialog.setCancelable(false);
            epgProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            epgProgressDialog.show();
            // Drops any delayedRunnable still pending from an earlier load before this one starts.
            epgHandler.removeCallbacks(delayedRunnable);
            delayedRunPosted = false;
        }
    }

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
                                    Bundle dialogArgs = new Bundle();
                                    dialogArgs.putString("gruppo", groupName);
                                    dialogArgs.putInt("rowSelected", count);
                                    dialogArgs.putInt("numeroPagina", 0);
                                    channelOptionsDialog = new ChannelOptionsDialog();
                                    channelOptionsDialog.setArguments(dialogArgs);
                                    channelOptionsDialog.show(transaction, "dialogoCercaCanle");

                                }else {
                                    Uri uri = Uri.parse(selectedChannel.getUrl());
                                    // Records category 0 and the clicked list position as the
                                    // current selection and clears the multi-selection.
                                    AppState.lastPlayedPosition = new int[]{0, pos};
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
                // Work is skipped when selectedPlaylistId equals the recorded index; after a reload
                // the index is updated, so a second run with the same value goes straight to the
                // dialog.
                if (AppState.categoriesPlaylistId != AppState.selectedPlaylistId) {
                    AppState.selectedIndices =null;
                    AppState.categoriesPlaylistId = AppState.selectedPlaylistId;

                    // The three lists are emptied before any network call, so a failed load leaves
                    // them empty.
                    AppState.liveCategoryNames.clear();
                    AppState.vodCategoryNames.clear();
                    AppState.seriesCategoryNames.clear();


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
                            String location = conn.getHeaderField("Location");
                            conn.disconnect();
                            if (code == HttpURLConnection.HTTP_MOVED_PERM || code == HttpURLConnection.HTTP_MOVED_TEMP) {
                                // The Location header is resolved as sent; a missing header raises
                                // an exception that the outer catch swallows, ending the reload.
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
                            AppState.liveCategoryNames.clear();
                            AppState.vodCategoryNames.clear();
                            AppState.seriesCategoryNames.clear();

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
                                            AppState.vodCategoryNames.add(obj.getString("category_name"));
                                    }
                                    if (AppState.vodCategoryNames.size() <= 0)
                                        AppState.vodCategoryNames.add("--Empty--");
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
                                            AppState.liveCategoryNames.add(obj.getString("category_name"));
                                    }
                                    if (AppState.liveCategoryNames.size() <= 0)
                                        AppState.liveCategoryNames.add("--Empty--");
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
                                        AppState.seriesCategoryNames.add(obj.getString("category_name"));
                                }
                                if (AppState.seriesCategoryNames.size() <= 0)
                                    AppState.seriesCategoryNames.add("--Empty--");
                            }

                        }
                    }catch (Exception ignore){}

                }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Closes the spinner created in onPreExecute.
            if(loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            // Passed to the dialog empty.
            Bundle bundle = new Bundle();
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
            launchProgressDialog = new ProgressDialog(getContext());
            launchProgressDialog.setMessage(getResources().getString(R.string.ElaborazioneMain));
            launchProgressDialog.setIndeterminate(false);
            launchProgressDialog.setCancelable(false);
            launchProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            launchProgressDialog.show();
        }
    }
}
