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

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.melledor.iptvloaderfree.adapter.CustomViewPager;
import com.melledor.iptvloaderfree.utility.DownloadScannEPG;
import com.melledor.iptvloaderfree.utility.GestioneDownloadScanEPG;
import com.melledor.iptvloaderfree.utility.ScannEPG;
import com.obsez.android.lib.filechooser.ChooserDialog;

import de.blinkt.openvpn.core.OpenVPNThread;
import app.adapters.ChannelPagerAdapter;

import app.category.CategoryDialogFragment;

import groups.ChannelListFragment;

import app.config.AppState;

import app.evsavo.IptvDatabase;

import app.series.SeriesDetailDialog;

import app.slider.ChannelOptionsDialog;

import in.caldarex.consentdialog.ConsentDialog;

import vpn.config.AccountSettings;
import vpn.config.ConfigSettings;
import vpn.config.ServerParcel;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the PopupMenu item listener. Most screen-wide data lives in AppState rather than
 * in this activity, so several methods here act on state that other screens can change.
 */
public class MainActivity extends AppCompatActivity implements PopupMenu.OnMenuItemClickListener{
    // constants
    private static final String PREFERENCES_IDENTIFIER = "my_pin_Parental";

    public static boolean isActive;
    private static boolean ready = true;
    public static ProgressDialog sharedProgressDialog;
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
    private boolean initialized;
    private boolean firstStart;

    // UI references
    private ProgressDialog loadingDialog;
    public ProgressDialog progressDialog;
    public ProgressDialog downloadProgressDialog;
    public AlertDialog messageDialog;
    AlertDialog infoDialog;
    public CustomViewPager viewPager;
    public Spinner groupSpinner;
    private RelativeLayout rootLayout;
    private AdView adView;
    private InterstitialAd interstitialAd;
    private ConsentDialog consentDialog;
    CategoryDialogFragment categoryDialogFragment;
    private SeriesDetailDialog seriesDetailDialog;
    private ChannelOptionsDialog channelOptionsDialog;
    ChooserDialog chooserDialog = null;

    // media and configuration
    private Timer refreshTimer;
    private ServerParcel selectedChannel;
    ArrayList<ServerParcel> channelList;
    IptvDatabase iptvDatabase;
    private String groupName;
    private EpgReceiver epgReceiver;
    private OpenVPNThread vpnThread = new OpenVPNThread();
    /**
     * Request code for the permission request, fixed at 1 in the constructor.
     */
    private final int permissionRequestCode;
    private String[] permissions;
    private String[] labels;
    private Handler epgHandler;
    private Runnable delayedRunnable;

    // PIN protection
    private Typeface pinTypeface;
    private EditText pinInput;

    private AlertDialog configDialog;

    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private List<String> items = new LinkedList();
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
    private PlaylistLoadTask playlistLoadTask;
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
        // The retry button removes the cache entry for the current AppState.channelProgress before
        // calling refreshPlaylist. This makes refreshPlaylist start a new PlaylistLoadTask instead
        // of reusing the cached lists.
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.riprovaMain), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {AppState.epgLoading = true;
                AppState.objectCache.remove(Integer.valueOf(AppState.channelProgress));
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
     * Does nothing when no playlist URL is selected. It uses the cached lists when no load is
     * running and AppState.objectCache holds an entry for AppState.channelProgress. Otherwise it
     * marks a load as started and runs PlaylistLoadTask on the thread pool with the URL under
     * "textSource".
     */
    private void refreshPlaylist(boolean forceReload, boolean backgroundMode) {
        String playlistUrl = AppState.selectedPlaylistUrl;
        if(playlistUrl == null || playlistUrl.equals("")){
            return;
        }
        if(!AppState.serverRunning && AppState.objectCache.containsKey(AppState.channelProgress)) {
            AppState.groups = (ArrayList) ((HashMap) AppState.objectCache.get(AppState.channelProgress)).get("canaleList");
            AppState.groupedChannels = (LinkedHashMap) ((HashMap) AppState.objectCache.get(AppState.channelProgress)).get("canaleListMap");
            try {
                AppState.groupTitles = new LinkedList<>();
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
                            AppState.groupTitles.add(group);
                        }
                    }
                }
                // Aggiorna recentGroups
                AppState.recentGroups = new LinkedList<>(AppState.groupTitles);
            } catch (Exception e) {
                e.printStackTrace();
            }

            ArrayList<ServerParcel> groups = AppState.groups;
            if (groups != null && groups.size() > 0){
                ConfigSettings targetRequest = null;
                for(ConfigSettings ConfigSettings: AppState.playlists){
                    // If the spinner has no selection, String.valueOf gives "null", and no
                    // playlist label is expected to match it.
                    if(ConfigSettings.getLabel().equals(String.valueOf(groupSpinner.getSelectedItem()))){
                        targetRequest = ConfigSettings;
                        break;
                    }
                }
                // When the spinner label matches a playlist, that playlist's URL, label, sort
                // order, color and hint become the current AppState selection before the EPG scan.
                if(targetRequest != null) {
                    AppState.selectedPlaylistUrl=targetRequest.getText();
                    AppState.statusMessage=targetRequest.getLabel();
                    AppState.channelProgress=targetRequest.getSortOrder();
                    AppState.serverVersion=targetRequest.getColor();
                    AppState.lastRequestTime=targetRequest.getHint();
                }
                // forceReload is passed on as the silentMode flag of the scan.
                startEpgScan(forceReload,backgroundMode);
            }
            // Set whenever the cached branch is taken, even when the cached group list was empty
            // and no scan started.
            loadState = 1;
        }else {
            AppState.refreshCount = 1;
            AppState.serverRunning = false;
            HashMap<String, Object> parameters = new HashMap<>();
            parameters.put("textSource", AppState.selectedPlaylistUrl);
            playlistLoadTask = new PlaylistLoadTask(this, forceReload);
            playlistLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, parameters);
        }
    }

    /**
     * Must be called after the layout holding R.id.viewpager and R.id.tabs is set. Tabs are linked
     * to the pager, and the refresh loop starts only when AppState.groups already holds channels.
     */
    private void setupViewPager() {
        // Setup main viewPager
        viewPager = findViewById(R.id.viewpager);
        viewPager.setAdapter(new ChannelPagerAdapter(getSupportFragmentManager(), this));

        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        // Aggiungi il refresh automatico all'avvio se ci sono dati
        ArrayList<ServerParcel> groups = AppState.groups;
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
                Handler handler = new Handler();
                handler.postDelayed(delayedRunnable, 2000);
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
}
