/*
 * Runs the main playlist screen. A popup menu routes each choice to an activity launch, a category
 * load, an EPG scan or a playlist reload, mostly by writing static fields on AppState before
 * starting background work. The lifecycle methods keep that shared state in step: onPause
 * dismisses every dialog, unregisters the EPG broadcast receiver and may store an EPG update
 * record. onSaveInstanceState and onRestoreInstanceState carry several AppState counters across
 * recreation under fixed bundle keys, and onResume re-registers the receiver, checks the selected
 * playlist's cache and may start an EPG load. The group spinner's current text is the key that
 * links the menu and resume logic to an entry in AppState.playlists.
 */
package com.melledor.iptvloaderfree;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import com.google.android.gms.ads.AdView;
import com.google.android.material.snackbar.Snackbar;
import com.melledor.iptvloaderfree.adapter.CustomViewPager;
import com.melledor.iptvloaderfree.utility.RemoveAds;
import com.obsez.android.lib.filechooser.ChooserDialog;

import app.category.CategoryDialogFragment;
import app.config.AppState;
import app.config.EpgLoadTask;
import app.config.PremiumChecker;
import epg.EpgDownloadRecord;
import app.evsavo.IptvDatabase;
import app.slider.ChannelOptionsDialog;
import vpn.config.ConfigSettings;
import vpn.config.ServerParcel;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;

public class MainActivity extends AppCompatActivity implements PopupMenu.OnMenuItemClickListener {

    /**
     * Static, so it is shared by every instance of the activity; onPause dismisses it only while
     * it is showing.
     */
    public static ProgressDialog loadingDialog;
    ArrayList<ServerParcel> channelList;
    CategoryDialogFragment categoryDialogFragment;
    IptvDatabase database;
    public CustomViewPager viewPager;
    public Spinner groupSpinner;
    public ProgressDialog launchProgressDialog;
    AlertDialog alertDialog2;
    ChooserDialog fileChooser = null;
    public ProgressDialog downloadProgressDialog;
    private AdView adView;
    private RelativeLayout adContainer;
    private EpgReceiver networkReceiver;
    private List<String> items = new LinkedList<>();
    private ArrayAdapter<String> spinnerAdapter;
    private boolean autoStart = false;
    private int loadState = 0;
    private AlertDialog configDialog;
    private ProgressDialog epgProgressDialog;
    /**
     * Permission names passed to requestPermissions with request code 1 before the download path
     * is chosen on older API levels.
     */
    private String[] permissions;

    private static boolean defaultFlag = true;
    public static boolean debugFlag;

    private final int hmsFlag;
    private ServerParcel selectedChannel;
    private ChannelOptionsDialog adsHelper;
    private PlaylistLoadTask loadTask;
    private Timer refreshTimer;

    // Shows the EPG message carried by the broadcast
    public class EpgReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The text comes from the "txtepg" extra; onResume registers the receiver and onPause
            // unregisters it, so messages only arrive while the screen is in the foreground.
            String message = intent.getStringExtra("txtepg");
            // Anchored to the content root so it needs no particular layout view; with a null
            // listener the Material Snackbar hides the action button, so only the message shows.
            Snackbar.make(MainActivity.this.findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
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
                // Most branches clear AppState.visibleIndices before leaving, so the tab switch at
                // the end of onResume is skipped on return.
                AppState.visibleIndices = null;
                // debugFlag is set only before opening the playlist and theme screens.
                MainActivity.debugFlag = true;
                new ActivityLaunchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, PlaylistActivity.class);
                return true;
            case R.id.action_epgsetting:
                AppState.visibleIndices = null;
                new ActivityLaunchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, EPGActivity.class);
                return true;
            case R.id.action_gruppi_personalizzati:
                AppState.visibleIndices = null;
                new ActivityLaunchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, GestioneGruppiPersonalizzatiActivity.class);
                return true;
            case R.id.icon_setting:
                AppState.visibleIndices = null;
                new ActivityLaunchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, IconActivity.class);
                return true;
            case R.id.action_parentalcontrol:
                AppState.visibleIndices = null;
                // Hands the current playlist id, held in AppState.channelProgress (the reload
                // branch fills it from getSortOrder), to the parental control screen through its
                // static field.
                ParentalControlActivity.playlistId = AppState.channelProgress;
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
                AppState.visibleIndices = null;
                new ActivityLaunchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, GestioneVpnActivity.class);
                return true;
            case R.id.action_config_app_api:
                AppState.visibleIndices = null;
                new ActivityLaunchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, SceltaApiConfigWebActivity.class);
                return true;
            case R.id.action_informazioni:
                AppState.visibleIndices = null;
                new ActivityLaunchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, InformazioniActivity.class);
                return true;
            case R.id.themes_setting:
                AppState.visibleIndices = null;
                MainActivity.debugFlag = true;
                new ActivityLaunchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ThemeSettingActivity.class);
                return true;
            case R.id.action_category:
                new CategoryLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                return true;


            case R.id.action_remove_ads:
                // Rimozione annunci - apertura schermata premium
                AppState.visibleIndices = null;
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
                    AppState.statusMessage = selectedPlaylist.getLabel();
                    AppState.channelProgress = selectedPlaylist.getSortOrder();
                    AppState.epgVersion = selectedPlaylist.getColor();
                    AppState.lastQuery = selectedPlaylist.getHint();
                    AppState.autoRefresh = true;

                    // Marks the match as the active playlist: every playlist gets maxItems 0, then
                    // only the selected one gets 1.
                    for (ConfigSettings playlist : AppState.playlists)
                        playlist.setMaxItems(0);
                    selectedPlaylist.setMaxItems(1);
                    // Drops the cached object stored under this playlist id; onResume's
                    // containsKey test then treats the playlist as not cached.
                    AppState.objectCache.remove(Integer.valueOf(AppState.channelProgress));
                    if (viewPager != null)
                        viewPager.invalidate();
                    refreshPlaylist(true, false);
                }
                return true;
            case R.id.action_downloadpath:
                AppState.visibleIndices = null;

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

            handler.removeCallbacks(delayedRunnable);
            delayedRunPosted = false;
            unregisterReceiver(networkReceiver);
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
            record.setPlaylistId(AppState.channelProgress);

            record.setEpgUrl(AppState.selectedEpgUrl);
            record.setLastUpdate(new GregorianCalendar(0, 0, 0, 0, 0, 0).getTime());
            database.insertEpgUpdate(record);
        }
    }

    private AlertDialog alertDialog;


    /**
     * Reads the keys onSaveInstanceState writes, with defaults 3, 0, 0, 3 and 1 when a key is
     * missing; the saved spinner position and EPG progress are not read back, and epgProgress is
     * forced to 0.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            AppState.consentRetryLimit = savedInstanceState.getInt("qualeUrlIconDir", 3);
            PlaylistActivity.listChanged = savedInstanceState.getInt("listaModificata", 0);
            AppState.retryDelay = savedInstanceState.getInt("passatoDaStop", 0);
            AppState.epgProgress = 0;
            AppState.maxRetries = savedInstanceState.getInt("numeroVisiteInfoVod", 3);
            AppState.loadedCount = savedInstanceState.getInt("numeroVisiteInfoVodChannel", 1);

            // The EPG URL and the playlist list are reloaded from the database instead of being
            // taken from what AppState held.
            database = IptvDatabase.getInstance(this);
            AppState.selectedEpgUrl = database.getIconPreferences().getEpgUrl();

            try {
                AppState.playlists = database.getAllPlaylists();

                loadState = 0;
                if (items == null && items.size() == 0)
                    for (ConfigSettings playlist : AppState.playlists) {
                        if (playlist.getMaxItems() == 1 && playlist.getMaxItems() == 1) {
                            AppState.selectedPlaylistUrl = playlist.getText();
                            AppState.statusMessage = playlist.getLabel();
                            AppState.channelProgress = playlist.getSortOrder();
                            AppState.lastQuery = playlist.getHint();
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
                if (items == null && items.size() == 0)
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

    private Handler handler;
    /**
     * Stops delayedRunnable from being posted more than once; onPause and onStop clear it so the
     * next onResume can post again.
     */
    private boolean delayedRunPosted;

    private Runnable delayedRunnable;
    /**
     * Read in onResume: when set, a selected playlist with no cached object triggers the
     * rmsg4_Main alert.
     */
    private boolean busy;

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
            networkReceiver = new EpgReceiver();
            this.registerReceiver(networkReceiver, filters);


            // Uses the same case-insensitive label match as the reload menu item, and only the
            // first matching playlist is examined.
            for (ConfigSettings playlist : AppState.playlists) {
                if (playlist.getLabel().toLowerCase().equals(String.valueOf(groupSpinner.getSelectedItem()).toLowerCase())) {

                    // Two cases show the same alert: the playlist has no cached object while busy
                    // is set, or it is cached and AppState.groups is an empty list; a null groups
                    // list shows nothing.
                    if (!AppState.objectCache.containsKey(playlist.getSortOrder())) {
                        if (busy) {
                            bMessage = getResources().getString(R.string.rmsg4_Main);
                            showAlert(bMessage);
                        }
                    } else if (AppState.groups != null && AppState.groups.size() == 0) {
                        bMessage = getResources().getString(R.string.rmsg4_Main);
                        showAlert(bMessage);
                    }

                    break;
                }
            }


            // Posts delayedRunnable once, 2000 ms later, and only after category names exist.
            if (!delayedRunPosted && AppState.categoryNames != null) {
                delayedRunPosted = true;
                new Handler().postDelayed(delayedRunnable, 2000L);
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

            if (viewPager != null && AppState.visibleIndices != null && AppState.visibleIndices[0] != viewPager.getCurrentItem())
                viewPager.setCurrentItem(AppState.visibleIndices[0]);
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
        outState.putInt("qualeUrlIconDir", AppState.consentRetryLimit);
        outState.putInt("listaModificata", PlaylistActivity.listChanged);
        outState.putInt("inizializzazioneEPGAvvenuta", AppState.epgProgress);

        outState.putInt("spinner", groupSpinner.getSelectedItemPosition());

        outState.putInt("numeroVisiteInfoVod", AppState.maxRetries);
        outState.putInt("numeroVisiteInfoVodChannel", AppState.loadedCount);
        super.onSaveInstanceState(outState);
    }

    /**
     * cancel(true) lets a running PlaylistLoadTask be interrupted as the screen stops.
     */
    @Override
    public void onStop() {
        if (handler != null) {
            handler.removeCallbacks(null);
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

}
