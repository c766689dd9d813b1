/*
 * Plays a recorded video full screen with an ijkplayer IjkVideoView and a customised
 * AndroidMediaController. The video's path comes from the intent extra "pathVideoRegistrato".
 * onCreate wraps the path and title in a ServerParcel and calls setupPlayer, which reads and
 * writes player preferences, installs the shared cookie manager, wires the controller's listeners
 * and starts playback. Key input passes through the controller's own dispatchKeyEvent, then the
 * activity's dispatchKeyEvent, onKeyDown and onKeyUp. A fixed set of key codes is swallowed on
 * press and, on release, runs ShowProcessingTask, which shows a spinner and then a
 * GroupsDialogFragment. onPause, onStop and onBackPressed release the player, and onStop also
 * finishes the activity.
 */
package com.melledor.iptvloaderfree;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.util.Util;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

import app.groups.GroupsDialogFragment;

import app.config.CookieJarAdapter;
import app.config.LocaleWrapper;

import okhttp3.OkHttpClient;

import tv.danmaku.ijk.media.example.widget.media.AndroidMediaController;
import tv.danmaku.ijk.media.example.widget.media.IjkVideoView;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

import vpn.config.ServerParcel;

/**
 * The fields hold the player views, the dialogs and the focus flags that the key handlers and the
 * lifecycle methods share.
 */
public class VisualizzaVideoRegistrato extends AppCompatActivity {


    public Dialog optionsDialog;
    boolean useIjkPlayer;
    boolean useNativePlayer;
    boolean usePlayerOne;
    AlertDialog alertDialog;
    boolean protectionEnabled;
    AlertDialog errorDialog;
    /**
     * Passed to the ServerParcel in onCreate but not assigned in this class, so it holds its
     * default of 0.
     */
    private int startIndex;
    /**
     * Static, so one spinner slot is shared by every instance. onDestroy sets it to null, which is
     * why ShowProcessingTask checks it for null before dismissing it.
     */
    public static ProgressDialog loadingDialog;
    private DefaultTrackSelector trackSelector;
    private SimpleExoPlayer exoPlayer;
    private boolean exitRequested;
    private AndroidMediaController mediaController;
    private Dialog auxDialog;
    private IjkVideoView ijkVideoView;
    private PlayerView playerView;
    private String videoPath;
    private ServerParcel videoItem;
    private String videoTitle = "";
    private static final DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter.Builder(null).build();
    /**
     * Process-wide cookie store. The static block sets it to accept all cookies, and setupPlayer
     * installs it as the default CookieHandler.
     */
    private static final CookieManager cookieManager = new CookieManager();
    private GestureDetector gestureDetector;
    private boolean controlsHidden = false;
    private ImageView upButton, downButton;
    /**
     * Records whether the up or the down button was chosen last. DPAD_CENTER and MENU read it to
     * move focus back to that button.
     */
    private boolean upFocused = true;
    private int selectedIndex = 0;
    private String groupName;
    public SharedPreferences preferences;
    /**
     * Loaded from the "resizeSalvato" preference in setupPlayer, with 3 as the default.
     */
    private int resizeMode = 3;
    boolean fullscreen = false;
    boolean dialogShown = false;
    private boolean initialized = true;
    private boolean ready = true;
    /**
     * dispatchKeyEvent sets this to true on every DPAD up or down press, and it runs before
     * onKeyDown. onKeyDown's performClick branches run only while it is false.
     */
    private boolean keyPressed = false;
    /**
     * onResume sets this to false and onKeyUp sets it back to true on the next key release.
     */
    private boolean keyHandled = true;
    ProgressBar progressBar = null;
    GroupsDialogFragment processingFragment;

    static {
        // Runs once when the class loads, so the shared manager accepts all cookies before any
        // instance installs it.
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Resources read later, such as the loading message and the preference keys, are resolved
        // through the wrapped context.
        super.attachBaseContext(app.config.LocaleWrapper.wrap(newBase));
    }

    /**
     * Lays the content out under the system bars and hides them. Under IMMERSIVE the bars come
     * back on a swipe, and onWindowFocusChanged calls this again when the window regains focus.
     */
    private void hideSystemUi() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        // Set the content to appear under the system bars so that the
                        // content doesn't resize when the system bars hide and show.
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        // Hide the nav bar and status bar
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE);
    }

    /**
     * Builds the player in a fixed order: preferences, then cookies, then the controller and its
     * listeners, then the video view. The path check comes last, so the views are already wired
     * when a missing path closes the activity. onCreate swallows any exception thrown here.
     */
    @SuppressLint("WrongConstant")
    private void setupPlayer() {
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String player;
        // A fixed choice: the ijk flag is true and the other two are false. So the first branch
        // below and the player block run, and the native-player paths in the key handlers stay
        // off.
        useIjkPlayer = true;
        useNativePlayer = false;
        usePlayerOne = false;
        // Defaults to true when unset. The value is copied to the key named by
        // R.string.pref_key_using_media_codec.
        boolean useMediaCodec = preferences.getBoolean("MediaCodec", true);
        preferences.getString("valoreBuffer", "2500");
        SharedPreferences.Editor editor = preferences.edit();
        protectionEnabled = preferences.getBoolean ("protezioneAbilitata", true);
        resizeMode = preferences.getInt ("resizeSalvato", 3);

        if (useIjkPlayer) {
            // Records the player choice as "2" under the key from R.string.pref_key_player.
            player = "2";
            editor.putString(getString(R.string.pref_key_player), player);
        } else if (usePlayerOne) {
            player = "1";
            editor.putString(getString(R.string.pref_key_player), player);
        }
        editor.putBoolean(getString(R.string.pref_key_using_media_codec), useMediaCodec);
        // apply() writes the edits asynchronously, so this method doesn't wait for disk.
        editor.apply();

        CookieHandler.setDefault(new CookieManager());
        CookieManager cookieManager = new CookieManager();
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        CookieJarAdapter cookieJar = new CookieJarAdapter(cookieManager);
        new OkHttpClient.Builder()
                .cookieJar(cookieJar);

        CookieHandler cookieHandlerDefault = CookieHandler.getDefault();
        // The comparison is by identity. A fresh manager was just made the default, so the check
        // passes here and the static accept-all manager becomes the process default.
        if (cookieHandlerDefault != VisualizzaVideoRegistrato.cookieManager) {
            CookieHandler.setDefault(VisualizzaVideoRegistrato.cookieManager);
        }

        if (useIjkPlayer || usePlayerOne) {
            if (playerView == null) {
                playerView = findViewById(R.id.video_view);
            }
            // Hides the PlayerView. From here on the ijk view is the visible player, so the
            // playerView branches in the key handlers do nothing while it stays hidden.
            playerView.setVisibility(View.GONE);
            // SingleTapListener returns true only from onSingleTapUp. So onTouchEvent reports true
            // only when the touch sequence ends as a single tap.
            gestureDetector = new GestureDetector(this, new SingleTapListener());
            if (mediaController == null) {
                // The anonymous subclass steals key events while the controller itself has focus.
                // Without it, DPAD presses would move focus by the controller's default rules
                // instead of going to fixed controls.
                mediaController = new AndroidMediaController(this, true) {
                    @Override
                    public boolean dispatchKeyEvent(KeyEvent event) {
                        int keyCode = event.getKeyCode();
                        boolean isKeyDown = (event.getAction() == KeyEvent.ACTION_DOWN);
                        // These four key codes are swallowed on press (ACTION_DOWN). onKeyUp uses
                        // them to open the groups dialog.
                        if (isKeyDown && (184 == event.getKeyCode() || 244 == event.getKeyCode()
                                || 132 == event.getKeyCode() || 210 == event.getKeyCode())) {
                            return true;
                        }
                        // DPAD up focuses the groups control and DPAD down focuses the prev
                        // control, and both consume the press. Releases and other keys fall
                        // through to the default controller handling.
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_DPAD_UP:
                                if (isKeyDown) {
                                    if (mediaController != null) {
                                        mediaController.setEnabled(true);
                                        mediaController.show();
                                        mediaController.setGruppiFocused();
                                    }
                                    return true;
                                }
                                break;
                            case KeyEvent.KEYCODE_DPAD_DOWN:
                                if (isKeyDown) {
                                    if (mediaController != null) {
                                        mediaController.setEnabled(true);
                                        mediaController.show();
                                        mediaController.setPrevFocused();
                                    }
                                    return true;
                                }
                                break;
                        }
                        return super.dispatchKeyEvent(event);
                    }
                };
            }

            // A click, or a touch that ends in a single tap, hides the controller and runs
            // onBackPressed, which stops and releases playback.
            mediaController.setReturnHomeListeners ( new View.OnClickListener() {
                                                         @Override
                                                         public void onClick(View v) {
                                                             VisualizzaVideoRegistrato.this.mediaController.hide();
                                                             VisualizzaVideoRegistrato.this.onBackPressed();
                                                         }
                                                     }, new View.OnTouchListener() {
                                                         @Override
                                                         public boolean onTouch(View v, MotionEvent event) {
                                                             boolean isPressed = gestureDetector.onTouchEvent(event);
                                                             if(isPressed) {
                                                                 VisualizzaVideoRegistrato.this.mediaController.hide();
                                                                 VisualizzaVideoRegistrato.this.onBackPressed();
                                                                 // Returning false leaves the event unconsumed, so
                                                                 // the view's own touch handling still runs.
                                                                 return false;
                                                             }
                                                             return false;
                                                         }
                                                     }
            );


            // Neither click listener skips tracks. They show the controller and move focus to the
            // next or the prev control. The two touch listeners focus the groups or the prev
            // control when a touch ends in a single tap.
            mediaController.setPrevNextListeners( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mediaController != null) {
                        mediaController.setEnabled(true);
                        mediaController.show();
                        mediaController.setNextFocused();
                    }
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mediaController != null) {
                        mediaController.setEnabled(true);
                        mediaController.show();
                        mediaController.setPrevFocused();
                    }
                }
            }, new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    boolean isPressed = gestureDetector.onTouchEvent(event);
                    if(isPressed) {
                        if (mediaController != null) {
                            mediaController.setEnabled(true);
                            mediaController.show();
                            mediaController.setGruppiFocused();
                        }
                    }

                    // Returning false lets the view go on handling the touch as a normal click.
                    return false;
                }
            }, new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    boolean isPressed = gestureDetector.onTouchEvent(event);
                    if(isPressed) {
                        if (mediaController != null) {
                            mediaController.setEnabled(true);
                            mediaController.show();
                            mediaController.setPrevFocused();
                        }
                    }

                    return false;
                }
            });

            // Loads the native libraries with the default loader, once per process. The profiling
            // session begun next is ended by onBackPressed.
            IjkMediaPlayer.loadLibrariesOnce(null);
            IjkMediaPlayer.native_profileBegin("libijkplayer.so");
            if (ijkVideoView == null) {
                ijkVideoView = findViewById(R.id.ijk_video_view);
            }

            ijkVideoView.setVisibility(View.VISIBLE);
            // The ServerParcel built in onCreate is handed over together with the controller.
            ijkVideoView.setMediaController(mediaController, videoItem);
            // This is reached when the intent lacked the path extra. finish() ends the activity
            // before any URI is parsed.
            if (videoPath == null) {
                finish();
                return;
            }
            ijkVideoView.setVideoURI(Uri.parse(videoPath));
            ijkVideoView.start();
        }
    }

    /**
     * Releases the ExoPlayer and clears it along with its track selector. The nulling makes
     * repeated calls from onPause, onStop and onBackPressed do nothing.
     */
    private void releaseExoPlayer() {
        if (exoPlayer != null) {
            exoPlayer.release();
            exoPlayer = null;
            trackSelector = null;
        }
    }

    /**
     * Keeps only uiMode from the requested override and copies everything else from the base
     * context's configuration. This way the settings of the wrapped base context aren't replaced.
     */
    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        if (overrideConfiguration != null){
            int uiMode = overrideConfiguration.uiMode;
            overrideConfiguration.setTo(getBaseContext().getResources().getConfiguration());
            overrideConfiguration.uiMode = uiMode;
        }
        super.applyOverrideConfiguration(overrideConfiguration);
    }

    // --- Processing Background Task
    private class ShowProcessingTask extends AsyncTask<Object, Void, Void> {
        @Override
        protected Void doInBackground(Object... objects) {
            // No background work is done. The task only orders the spinner shown in onPreExecute
            // before the dialog fragment is created in onPostExecute, both on the UI thread.
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            Bundle bundle = new Bundle();
            // The groups dialog receives groupName under the "gruppo" key. groupName is never
            // assigned in this class.
            bundle.putString("gruppo", groupName);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // Removes any earlier fragment tagged "dialog" in the same transaction. Repeated key
            // releases therefore replace the groups dialog instead of stacking copies.
            Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
            if (prev != null) {
                ft.remove(prev);
            }
            // Puts the transaction on the back stack so that it can be popped later.
            ft.addToBackStack(null);
            // Create and show the dialog.
            processingFragment = new GroupsDialogFragment();
            processingFragment.setArguments(bundle);
            processingFragment.show(ft, "dialog");
            // loadingDialog is set in onPreExecute, but it is cleared when the activity is
            // destroyed, so it may be null here.
            if(loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            String message = getResources().getString(R.string.alertElaborazioneCorsoVisVideo);
            // A spinner from an earlier run may still be held in the static field, so it is
            // dismissed before being replaced.
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            loadingDialog = new ProgressDialog(VisualizzaVideoRegistrato.this);
            loadingDialog.setMessage(message);
            loadingDialog.setIndeterminate(false);
            // The spinner can't be cancelled by the user. It goes away only when onPostExecute,
            // onPause or onDestroy dismisses it.
            loadingDialog.setCancelable(false);
            loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            loadingDialog.show();
        }
    }

    private class SingleTapListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return true;
        }

    }

    /**
     * Runs on every key event, before onKeyDown and onKeyUp. On a DPAD up or down press it sets
     * keyPressed and upFocused. In native-player mode it clicks upButton or focuses downButton;
     * otherwise it shows the controller focused on the groups or prev control. It always calls
     * super, so the views and onKeyDown still receive the event.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            boolean isUsingNativePlayer = useNativePlayer;
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    keyPressed = true;
                    upFocused = true;
                    if (isUsingNativePlayer) {
                        if (upButton != null) {
                            upButton.performClick();
                        }
                    } else if (usePlayerOne || useIjkPlayer) {
                        if (mediaController != null) {
                            mediaController.setEnabled(true);
                            mediaController.show();
                            mediaController.setGruppiFocused();
                        }
                    }
                    break;

                case KeyEvent.KEYCODE_DPAD_DOWN:
                    keyPressed = true;
                    if (isUsingNativePlayer) {
                        if (downButton != null) {
                            downButton.requestFocus();
                        }
                    } else if (usePlayerOne || useIjkPlayer) {
                        if (mediaController != null) {
                            mediaController.setEnabled(true);
                            mediaController.show();
                            mediaController.setPrevFocused();
                        }
                    }
                    // This runs after the branches above, so down always leaves upFocused false.
                    // Up sets it to true before its branches.
                    upFocused = false;
                    break;
            }
        } else if (event.getAction() == KeyEvent.ACTION_UP){
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
        // Runs the default back handling first, then tears down playback. exitRequested and the
        // cleanup still run after super returns.
        super.onBackPressed();
            exitRequested = true;
            // Exceptions from stopping or releasing the player are swallowed, so a failure here
            // can't stop the back press from closing the activity.
            try {
                if(ijkVideoView != null) {
                    if (ijkVideoView != null) {
                        ijkVideoView.stopPlayback();
                        ijkVideoView.release(true);
                    }
                    // Ends the profiling session begun in setupPlayer.
                    IjkMediaPlayer.native_profileEnd();
                }
            } catch (Exception ignored) {
            }
            // On SDK 23 and lower, onPause already releases the ExoPlayer, so it is released here
            // only on later SDKs.
            if (Util.SDK_INT > 23) {
            releaseExoPlayer();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature must be requested before setContentView adds content, so this call has
        // to come before the layout line below.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().getDecorView().setBackgroundColor(Color.BLACK);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_visualizza_video);
        videoPath = getIntent().getStringExtra("pathVideoRegistrato");
        videoTitle = getIntent().getStringExtra("videoTitle");
        // Built even when the path is null. In that case setupPlayer finishes the activity after
        // wiring the views.
        videoItem = new ServerParcel(videoTitle, "", videoPath, "","", "", "", false, false, true,false, startIndex, false,"");
        // Any exception from setupPlayer is swallowed. The activity stays open with whatever was
        // set up before the failure.
        try {
            setupPlayer();
        } catch (Exception ignored) {
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // These five key codes are consumed on press so no default handling fires. onKeyUp acts on
        // their release.
        if(184 == event.getKeyCode() || 244 == event.getKeyCode() || 132 == event.getKeyCode() || 210 == event.getKeyCode() || 47 == event.getKeyCode()) {
            return true;
        }
        switch (keyCode) {
            // If the exo view is visible, focus goes back to the button recorded in upFocused. If
            // the ijk view is visible, the controller is shown when it is hidden.
            case KeyEvent.KEYCODE_DPAD_CENTER:
                if (playerView != null && playerView.getVisibility() == View.VISIBLE) {
                    if (upFocused) {
                        upButton.requestFocus();
                    } else {
                        downButton.requestFocus();
                    }
                }
                if (ijkVideoView != null && ijkVideoView.getVisibility() == View.VISIBLE) {
                    if (mediaController != null && !mediaController.isShowing()) {
                        mediaController.show();
                    }
                }
                break;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                if(downButton != null) {
                    // The Handler is created on the main thread, so the focus request runs there
                    // 50 ms later, after the current key event has finished dispatching.
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            downButton.requestFocus();
                        }
                    }, 50);
                    // dispatchKeyEvent has already set keyPressed to true for this press, so this
                    // click runs only if that step was skipped.
                    if (!keyPressed) {
                        downButton.performClick();
                        keyPressed = false;
                        upFocused = false;
                    }
                }
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                if(upButton != null) {
                    upButton.requestFocus();
                    if (!keyPressed) {
                        upButton.performClick();
                        keyPressed = false;
                        upFocused = true;
                    }
                }
                break;

        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Release of the same codes that onKeyDown swallows opens the groups flow. The task uses the
     * thread-pool executor rather than the default serial one, so it doesn't wait behind other
     * AsyncTasks.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if(184 == event.getKeyCode() || 244 == event.getKeyCode() || 132 == event.getKeyCode() || 210 == event.getKeyCode() || 47 == event.getKeyCode()) {
            new ShowProcessingTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return true;
        }

        if (!keyHandled) {
            keyHandled = true;
        }
            switch (keyCode) {
                // MENU and DPAD_CENTER share this case. When the exo view is visible, its
                // controller is shown and focus returns to the last chosen button.
                case KeyEvent.KEYCODE_MENU:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    if (playerView != null && playerView.getVisibility() == View.VISIBLE) {
                        playerView.showController();
                        if (upFocused) {
                            upButton.requestFocus();
                        } else {
                            downButton.requestFocus();
                        }
                    }
                    break;
                // INFO is consumed so the default handling never sees it.
                case KeyEvent.KEYCODE_INFO:
                    return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Dismisses every dialog this activity may be showing, so none outlives the paused window. It
     * also hides the controller and releases the ijk view.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        if (errorDialog != null && errorDialog.isShowing()) {
            errorDialog.dismiss();
        }
        if (auxDialog != null && auxDialog.isShowing()) {
            auxDialog.dismiss();
        }
        if (optionsDialog != null && optionsDialog.isShowing()) {
            optionsDialog.dismiss();
        }
        if (mediaController != null) {
            mediaController.onCloseViewControllerView();
            mediaController.hide();
        }
        // On SDK 23 and lower the ExoPlayer is released here. onStop and onBackPressed release it
        // on later SDKs.
        if (Util.SDK_INT <= 23) {
            releaseExoPlayer();
        }
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        if (ijkVideoView != null) {
            if (ijkVideoView != null) {
                ijkVideoView.release(true);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared on every resume. The next key release sets it back to true.
        keyHandled=false;
    }

    @Override
    protected void onDestroy() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        // Clearing the static field drops the reference to a dialog built on this activity's
        // context, so that context isn't kept past onDestroy.
        loadingDialog = null;
        super.onDestroy();
    }

    /**
     * Leaving the screen ends the activity: the keep-on flag is cleared, both players are released
     * and finish() is called, so the activity never resumes from the background.
     */
    @Override
    public void onStop() {
        super.onStop();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (Util.SDK_INT > 23) {
            releaseExoPlayer();
        }
        if (ijkVideoView != null) {
            if (ijkVideoView != null) {
                ijkVideoView.release(true);
            }
        }
        finish();
    }

    @SuppressLint("NewApi")
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Immersive mode is lost when dialogs or system bars take focus, so it is applied again
        // each time the window regains focus.
        if (hasFocus) {
            hideSystemUi();
        }
    }
}
