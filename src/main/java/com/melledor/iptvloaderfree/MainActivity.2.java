/*
 * Main screen that starts playback of a chosen stream, either in the app's own player or in an
 * outside player app picked by the package name in AppState.lastQuery. On every fifth playVideo
 * call by a user without points, it loads a full-screen ad instead of playing. Numeric remote keys
 * can open a dialog that jumps to a channel number after a 3-second pause. Results from other
 * screens are handled in onActivityResult, which may refresh fragments, recreate or restart the
 * app, or copy the playlist picked in groupSpinner into AppState. Most state is kept in static
 * AppState fields, so the playlist handling must set lastQuery before playVideo can use it to
 * choose a player.
 */
package com.melledor.iptvloaderfree;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;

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
import com.melledor.iptvloaderfree.adapter.CustomViewPager;
import com.melledor.iptvloaderfree.utility.ServiceDownload;
import com.melledor.iptvloaderfree.utility.ServiceRecording;

import de.blinkt.openvpn.core.OpenVPNThread;

import app.evsavo.IptvDatabase;

import vpn.config.ConfigSettings;
import model.PlaylistRepository;

import session.SessionManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import app.config.AppState;
import app.config.LocaleWrapper;
import app.config.PremiumChecker;

/**
 * Main activity; it handles popup menu item clicks through PopupMenu.OnMenuItemClickListener and
 * keeps the ad, dialog, timer and VPN handles it needs between callbacks.
 */
@SuppressWarnings("all")
public class MainActivity extends AppCompatActivity implements PopupMenu.OnMenuItemClickListener {

    /**
     * Public and static so other classes can read it; playVideo sets it back to false each time it
     * takes the playback path.
     */
    public static boolean debugFlag = false;
    private PlaylistRepository selectedChannel;
    private final int requestCode;
    private String groupName;
    public CustomViewPager viewPager;
    public Spinner groupSpinner;
    private android.app.AlertDialog configDialog;
    AlertDialog alertDialog2;
    private boolean autoStart = false;
    /**
     * Static, so every instance shares it; it is false while a channel-number dialog waits on its
     * timer and goes back to true when that timer fires.
     */
    private static boolean inputDialogOpen = true;
    private ArrayAdapter<String> spinnerAdapter;
    /**
     * Holds only the timer of the most recent channel-number dialog; each new dialog replaces it
     * and the timer cancels itself after it fires.
     */
    private Timer refreshTimer;
    IptvDatabase database;

    /**
     * Created with the activity and stopped only from the exit confirmation in onBackPressed.
     */
    private OpenVPNThread vpnThread = new OpenVPNThread();

    private InterstitialAd interstitialAd;

    private SessionManager sessionManager;
    private AlertDialog messageDialog;
    private EpgReceiver epgReceiver;
    private AdView adView;
    private RelativeLayout adLayout;
    private PlaylistLoadTask playlistLoadTask;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private List<String> entries = new LinkedList<>();
    private String[] optionLabels;
    private Handler mainHandler;
    private boolean mainRunnablePosted;
    private Runnable mainRunnable;
    private String[] optionValues;

    /**
     * Either shows a full-screen ad or starts playback of uri, never both in one call. During
     * playback, AppState.lastQuery picks the target: the internal VisualizzaVideo screen, one of
     * two player packages with their own intents, any other package, or the system chooser when it
     * is empty. A missing player leads to a retry or to a dialog that offers its store page.
     */
    public void playVideo(final Uri uri, final String videoTitolo, int numeroCanale) {
        //SHOW FULLSCRENN ADS
        if (++AppState.loadedCount % 5 == 0 && new PremiumChecker(this).hasPoints() == false)  {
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
            // failed load opens Activity_Custom_ADB instead, after AppState.visibleIndices is
            // cleared.
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError adError) {

                    super.onAdFailedToLoad(adError);

                    AppState.visibleIndices = null;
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

                // This value of lastQuery selects the in-app player, which gets the link, title,
                // current group name and channel number as extras.
                if (AppState.lastQuery.equals("com.melledor")) {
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

                if (AppState.lastQuery.equals("") || (type != null && type.contains("htm"))) {
                    intent.setDataAndType(Uri.parse(uri.toString()), "video/*");
                }

                // A non-empty lastQuery limits the intent to that package, so no chooser is shown,
                // and a missing app throws ActivityNotFoundException.
                if (!AppState.lastQuery.equals("")) {
                    intent.setPackage(AppState.lastQuery);
                }

                // This package gets a new intent with normalized data and an explicit activity
                // component, and the title travels as the "title" extra.
                if (AppState.lastQuery.equals("org.videolan.vlc")) {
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
                if (AppState.lastQuery.equals("com.mxtech.videoplayer.ad")) {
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
                if (AppState.lastQuery.equals("com.mxtech.videoplayer.ad")) {
                    try {

                        if (!AppState.lastQuery.equals("")) {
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
                        // package in lastQuery; the negative button only closes it.
                        AlertDialog.Builder builder;
                        builder = new AlertDialog.Builder(this, R.style.CustomAlertDialog);

                        builder.setTitle(getResources().getString(R.string.playerNonDisponibileMfragment))
                                .setCancelable(true)
                                .setPositiveButton(getResources().getString(R.string.alertDialogBuilderPositivePlaylist), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                                .parse("https://play.google.com/store/apps/details?id=" + AppState.lastQuery)));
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

                } else if (AppState.lastQuery.equals("org.videolan.vlc")) {

                    // For this package there is no second package to try, so the store-page dialog
                    // is shown at once.
                    AlertDialog.Builder builder;
                    builder = new AlertDialog.Builder(this, R.style.CustomAlertDialog);

                    builder.setTitle(getResources().getString(R.string.playerNonDisponibileMfragment))
                            .setCancelable(true)
                            .setPositiveButton(getResources().getString(R.string.alertDialogBuilderPositivePlaylist), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                            .parse("https://play.google.com/store/apps/details?id=" + AppState.lastQuery)));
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
                    // For any other package, or when lastQuery is empty, the same intent is tried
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
                                                .parse("https://play.google.com/store/apps/details?id=" + AppState.lastQuery)));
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
        // 3000 ms plays every channel in AppState.groups whose number matches the text, and
        // closes. While the dialog is open, inputDialogOpen is false.
        inputDialogOpen = false;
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

        refreshTimer = new Timer();
        // A single fixed 3-second window: the timer does not restart on further key presses, so
        // digits typed after it fires are lost.
        refreshTimer.schedule(new TimerTask() {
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
                            // the same number is passed on to playChannelWithPin.
                            for (int i = 0; i < AppState.groups.size(); i++) {
                                if (AppState.groups.get(i).getNumber() == channelNumberToFind) { //CANALE TROVATO
                                    selectedChannel = AppState.groups.get(i);
                                    Uri uri = Uri.parse(selectedChannel.getUrl());

                                    // Only network URLs, or URLs containing rtmp, rtsp or mmsh in
                                    // any letter case, are played; other entries are skipped
                                    // silently.
                                    if (URLUtil.isNetworkUrl(uri.toString()) || uri.toString().toLowerCase().contains("rtmp") || uri.toString().toLowerCase().contains("rtsp") || uri.toString().toLowerCase().contains("mmsh")) {
                                        playChannelWithPin(uri, selectedChannel.isPinProtected(), selectedChannel.getGroupName(), selectedChannel.getNumber());
                                    }
                                }
                            }
                        } catch (Exception e) {

                        }
                    }
                });

                // These three steps run on the timer thread right after the UI work is queued.
                dialog.dismiss();
                refreshTimer.cancel();
                inputDialogOpen = true;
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
                    AppState.statusMessage = playlistItem.getLabel();
                    AppState.channelProgress = playlistItem.getSortOrder();
                    AppState.epgVersion = playlistItem.getColor();
                    // The playlist's hint becomes AppState.lastQuery, which is the player choice
                    // playVideo reads.
                    AppState.lastQuery = playlistItem.getHint();
                    AppState.autoRefresh = true;

                    // Sets maxItems to 0 for every playlist and then to 1 for the picked one, so
                    // exactly one entry is marked. Duplicated labels still mark only the first
                    // match.
                    for (ConfigSettings items : AppState.playlists) {
                        items.setMaxItems(0);
                    }
                    playlistItem.setMaxItems(1);
                    // Drops the cached entry keyed by the new channelProgress before
                    // refreshPlaylist(true, false) runs.
                    AppState.objectCache.remove(Integer.valueOf(AppState.channelProgress));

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
                AppState.statusMessage = item.getLabel();
                AppState.channelProgress = item.getSortOrder();
                AppState.epgVersion = item.getColor();
                AppState.lastQuery = item.getHint();
                AppState.autoRefresh = true;

                for (ConfigSettings items : AppState.playlists) {
                    items.setMaxItems(0);
                }
                item.setMaxItems(1);
                AppState.objectCache.remove(Integer.valueOf(AppState.channelProgress));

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
                        // The process is killed only when isServiceRunning reports neither
                        // ServiceDownload nor ServiceRecording running, so a running download or
                        // recording keeps the process alive after the activities close.
                        if (!isServiceRunning(ServiceDownload.class) && !isServiceRunning(ServiceRecording.class)) {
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
}
