/*
 * Plays one channel full screen and lets the user move between channels with the remote. onCreate
 * reads the intent extras and finds the channel by priority in AppState.groupedChannels.
 * initPlayer then sets up the media controller and starts IjkVideoView on the resolved URL. Key
 * handling runs in layers: the controller's own dispatchKeyEvent, the activity's dispatchKeyEvent,
 * onKeyDown and onKeyUp. Together they open a digit channel-jump overlay, the groups dialog,
 * controller focus moves, or EPG and VOD info. Switching channel goes through playChannel, which
 * starts VisualizzaVideo and finishes this activity; parental-protected channels first pass
 * through a PIN dialog.
 */
package com.melledor.iptvloaderfree;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.util.Util;

import app.category.HttpTextFetcher;
import app.groups.GroupsDialogFragment;
import app.evsavo.IptvDatabase;

import epg.EpgEvent;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import app.config.AppState;
import app.config.CookieJarAdapter;
import app.config.LocaleWrapper;

import okhttp3.OkHttpClient;

import org.json.JSONObject;

import tv.danmaku.ijk.media.example.widget.media.AndroidMediaController;
import tv.danmaku.ijk.media.example.widget.media.IjkVideoView;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

import vpn.config.ConfigSettings;
import vpn.config.ServerParcel;

public class VisualizzaVideoSingolo extends AppCompatActivity
{
    /**
     * Both async tasks share one progress dialog. Each task's onPreExecute replaces it with a new
     * one before its onPostExecute dismisses it.
     */
    public ProgressDialog progressDialog;
    /**
     * useExoPlayer and useIjkPlayer choose the player preference that initPlayer writes.
     * controllerShown decides whether D-pad up/down in dispatchKeyEvent act on upButton/downButton
     * or on mediaController.
     */
    boolean useExoPlayer, controllerShown, useIjkPlayer, parentalProtection, autoPlay = false, fullscreen = false;
    public SharedPreferences preferences;
    GroupsDialogFragment groupDialogFragment;
    AlertDialog infoDialog, detailsDialog;
    public Dialog secondaryDialog;
    ProgressBar loadingBar = null;
    private AndroidMediaController mediaController;
    private AlertDialog pinDialog;
    private Dialog pauseDialog;
    private AlertDialog otherDialog;
    private GestureDetector gestureDetector;
    private EditText pinField;
    private PlayerView playerView;
    private ExoPlayer exoPlayer;
    private IjkVideoView ijkVideoView;
    private DefaultTrackSelector trackSelector;
    /**
     * upButton and downButton are the focus targets for D-pad and center/menu keys whenever
     * playerView is visible.
     */
    private ImageView upButton, downButton;
    /**
     * parentalUnlocked is set after a correct PIN is typed. focusOnUp is true after D-pad up and
     * false after D-pad down, and center/menu use it to choose which button gets focus.
     */
    private boolean parentalUnlocked = false, focusOnUp = true;
    /**
     * channelNumber holds a channel priority (its number in the list), not a list index.
     * resizeMode is read from "resizeSalvato" with 3 as the default.
     */
    private int channelNumber, pageIndex = 0, resizeMode = 3;
    private ServerParcel currentChannel;
    private String videoUrl, videoTitle = "";
    /**
     * Four slots for PIN digits, cleared to empty strings when PinConfirmListener rejects a PIN.
     */
    private String[] pinDigits = new String[4];
    private String groupName;
    /**
     * keyInputEnabled stops a second channel-jump overlay while one is open, and for one second
     * after a PIN unlock. keyEventsEnabled is cleared in onResume so the first digit release
     * afterwards is ignored. dpadUsed is set on any D-pad down seen by dispatchKeyEvent.
     */
    private boolean backPressed, keyHandling = true, keyInputEnabled = true, dpadUsed = false, keyEventsEnabled = true;
    private Typeface typeface;
    private static final DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter.Builder(null).build();
    /**
     * Process-wide cookie store; the static block makes it accept every cookie, and initPlayer
     * installs it as the default CookieHandler.
     */
    private static final CookieManager cookieManager = new CookieManager();

    /**
     * Holds the timer of the most recent channel-jump overlay; each overlay makes a new Timer and
     * cancels it once the three-second task has run.
     */
    private Timer hideTimer;

    static
    {
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
    }

    /**
     * Hides both status and navigation bars and lays content out behind them. Because the flag is
     * IMMERSIVE rather than IMMERSIVE_STICKY, bars revealed by a swipe stay until
     * onWindowFocusChanged applies the flags again.
     */
    private void hideSystemUi()
    {
        Window window = getWindow();
        View decorView = window.getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE);
    }

    /**
     * Saves the player choice, installs the cookie handler, builds the media controller with its
     * key and button handling, then starts IjkVideoView on videoUrl. It must run after onCreate
     * has resolved videoUrl and currentChannel, because both are read here. When videoUrl is null
     * the activity finishes before playback starts.
     */
    @SuppressLint("WrongConstant")
    private void initPlayer()
    {
        preferences = PreferenceManager.getDefaultSharedPreferences(VisualizzaVideoSingolo.this);
        useExoPlayer = true;
        controllerShown = false;
        useIjkPlayer = false;
        // MediaCodec is read once here and written back under the player's own preference key, so
        // the player sees the same setting.
        final boolean mediaCodec = preferences.getBoolean("MediaCodec", true);
        preferences.getString("valoreBuffer", "2500");
        SharedPreferences.Editor editor = preferences.edit();
        parentalProtection = preferences.getBoolean("protezioneAbilitata", true);
        resizeMode = preferences.getInt("resizeSalvato", 3);

        // useExoPlayer was just set to true, so the player preference is stored as "2" and the IJK
        // branch is not taken.
        if (useExoPlayer)
        {
            editor.putString(getString(R.string.pref_key_player), "2");
        }
        else if (useIjkPlayer)
        {
            editor.putString(getString(R.string.pref_key_player), "1");
        }
        editor.putBoolean(getString(R.string.pref_key_using_media_codec), mediaCodec);
        editor.apply();

        // A fresh CookieManager is set as default first, so the identity check below differs and
        // the default always ends up as the static ACCEPT_ALL cookieManager.
        CookieHandler.setDefault(new CookieManager());
        final CookieManager jarCookieManager = new CookieManager();
        jarCookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        final CookieJarAdapter cookieJarAdapter = new CookieJarAdapter(jarCookieManager);
        new OkHttpClient.Builder().cookieJar(cookieJarAdapter);
        // Registra il gestore dei cookie globale
        final CookieHandler cookieHandler = CookieHandler.getDefault();
        if (cookieHandler != cookieManager)
        {
            CookieHandler.setDefault(cookieManager);
        }

        // ExoPlayer's playerView is hidden and playback runs through ijkVideoView instead; the
        // gesture detector is shared by every touch listener below.
        if (useExoPlayer || useIjkPlayer)
        {
            if (playerView == null)
                playerView = findViewById(R.id.video_view);

            playerView.setVisibility(View.GONE);
            gestureDetector = new GestureDetector(VisualizzaVideoSingolo.this, new TapGestureListener());

            // The controller is built only once, so a second initPlayer call reuses it and only
            // re-registers the listeners.
            if (mediaController == null)
            {
                mediaController = new AndroidMediaController(VisualizzaVideoSingolo.this, true)
                {
                    @Override
                    public boolean dispatchKeyEvent(KeyEvent event)
                    {
                        // Runs while the controller window has focus, so the activity's key
                        // methods do not see these keys.
                        int key = event.getKeyCode();
                        Boolean action = event.getAction() == KeyEvent.ACTION_DOWN;
                        // These four raw key codes open or replace the groups dialog on key down
                        // and are consumed, so the controller never handles them.
                        if (action && (184 == event.getKeyCode() || 244 == event.getKeyCode() || 132 == event.getKeyCode() || 210 == event.getKeyCode()))
                        {
                            toggleGroupDialog();
                            return true;
                        }
                        // Up and down are consumed on key down. The controller is shown with focus
                        // on the groups button (up) or the previous button (down), instead of the
                        // default focus search.
                        switch (key)
                        {
                            case KeyEvent.KEYCODE_DPAD_UP:
                                if (action)
                                {
                                    if (mediaController != null)
                                    {
                                        mediaController.setEnabled(true);
                                        mediaController.show();
                                        mediaController.setGruppiFocused();
                                    }
                                    return true;
                                }
                                break;
                            case KeyEvent.KEYCODE_DPAD_DOWN:
                                if (action)
                                {
                                    if (mediaController != null)
                                    {
                                        mediaController.setEnabled(true);
                                        mediaController.show();
                                        mediaController.setPrevFocused();
                                    }
                                    return true;
                                }
                                break;
                        }

                        // Digits act on key up only, so holding a key does not repeat the overlay.
                        if (event.getAction() == KeyEvent.ACTION_UP)
                        {
                            if (keyEventsEnabled)
                            {
                                keyEventsEnabled = true;

                                switch (key)
                                {
                                    // The cases have no break, so a digit falls through every
                                    // later case. The first showChannelJump sets keyInputEnabled
                                    // to false, so the later checks fail and one overlay opens.
                                    // For example, pressing 3 opens one overlay pre-filled with 3.
                                    case KeyEvent.KEYCODE_0:
                                        if (keyInputEnabled)
                                            showChannelJump(KeyEvent.KEYCODE_0, event);
                                    case KeyEvent.KEYCODE_1:
                                        if (keyInputEnabled)
                                            showChannelJump(KeyEvent.KEYCODE_1, event);
                                    case KeyEvent.KEYCODE_2:
                                        if (keyInputEnabled)
                                            showChannelJump(KeyEvent.KEYCODE_2, event);
                                    case KeyEvent.KEYCODE_3:
                                        if (keyInputEnabled)
                                            showChannelJump(KeyEvent.KEYCODE_3, event);
                                    case KeyEvent.KEYCODE_4:
                                        if (keyInputEnabled)
                                            showChannelJump(KeyEvent.KEYCODE_4, event);
                                    case KeyEvent.KEYCODE_5:
                                        if (keyInputEnabled)
                                            showChannelJump(KeyEvent.KEYCODE_5, event);
                                    case KeyEvent.KEYCODE_6:
                                        if (keyInputEnabled)
                                            showChannelJump(KeyEvent.KEYCODE_6, event);
                                    case KeyEvent.KEYCODE_7:
                                        if (keyInputEnabled)
                                            showChannelJump(KeyEvent.KEYCODE_7, event);
                                    case KeyEvent.KEYCODE_8:
                                        if (keyInputEnabled)
                                            showChannelJump(KeyEvent.KEYCODE_8, event);
                                    case KeyEvent.KEYCODE_9:
                                        if (keyInputEnabled)
                                            showChannelJump(KeyEvent.KEYCODE_9, event);
                                }
                            }
                            // Re-arms digit handling after the release that onResume's flag
                            // suppressed.
                            if (!keyEventsEnabled) keyEventsEnabled = true;
                        }

                        // Every other key, and every non-digit key up, goes to the controller's
                        // normal handling.
                        return super.dispatchKeyEvent(event);
                    }
                };
            }
            // Clicking or tapping the return-home button hides the controller and runs
            // onBackPressed, which finishes the activity and stops IJK playback.
            mediaController.setReturnHomeListeners(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Segnala che il pulsante "torna alla home" è stato premuto
                    mediaController.hide();
                    onBackPressed();
                }
            }, new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    // The detector returns true only on a single-tap release, through
                    // TapGestureListener. Returning false lets the button's own click handling
                    // still run.
                    if (gestureDetector.onTouchEvent(event))
                    {
                        // Segnala che il pulsante "torna alla home" è stato premuto
                        mediaController.hide();
                        onBackPressed();
                    }
                    return false;
                }
            });
            // These controls only move focus inside the controller and never switch channel. The
            // first click listener focuses next and the second focuses previous; on a tap, the two
            // touch listeners focus groups and previous respectively.
            mediaController.setPrevNextListeners(new View.OnClickListener()
            {
                @Override
                public void onClick(View v) {

                    if (mediaController != null)
                    {
                        mediaController.setEnabled(true);
                        mediaController.show();
                        mediaController.setNextFocused();
                    }

                }

            }, new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v) {

                            if (mediaController != null)
                            {
                                mediaController.setEnabled(true);
                                mediaController.show();
                                mediaController.setPrevFocused();
                            }

                        }

                    },

                    new View.OnTouchListener()
                    {
                        @Override
                        public boolean onTouch(View v, MotionEvent event)
                        {
                            if (gestureDetector.onTouchEvent(event))
                            {
                                if (mediaController != null)
                                {
                                    mediaController.setEnabled(true);
                                    mediaController.show();
                                    mediaController.setGruppiFocused();
                                }
                            }
                            return false;
                        }
                    }, new View.OnTouchListener()
                    {
                        @Override
                        public boolean onTouch(View v, MotionEvent event)
                        {
                            if (gestureDetector.onTouchEvent(event))
                            {
                                if (mediaController != null)
                                {
                                    mediaController.setEnabled(true);
                                    mediaController.show();
                                    mediaController.setPrevFocused();
                                }
                            }
                            return false;
                        }
                    });
            // loadLibrariesOnce loads the IJK native libraries at most once per process. The
            // profiling started here is ended in onBackPressed.
            IjkMediaPlayer.loadLibrariesOnce(null);
            IjkMediaPlayer.native_profileBegin("libijkplayer.so");
            if (ijkVideoView == null)
            {
                ijkVideoView = findViewById(R.id.ijk_video_view);
            }
            ijkVideoView.setVisibility(View.VISIBLE);
            // currentChannel stays null if onCreate found no channel with the requested priority,
            // and the controller receives it as given.
            ijkVideoView.setMediaController(mediaController, currentChannel);
            // Uri.parse needs a non-null string, so a missing URL ends the activity here instead
            // of reaching setVideoURI.
            if (videoUrl == null)
            {
                finish();
                return;
            }
            ijkVideoView.setVideoURI(Uri.parse(videoUrl));
            ijkVideoView.start();
        }
    }

    /**
     * The PIN is checked in two places. The text watcher checks it automatically once four
     * characters are typed, and a correct PIN plays channelNumber. The positive button's listener
     * checks it on press, and a correct PIN only dismisses the dialog. Both read the PIN stored
     * under "pin" in the "my_pin_Parental" preferences, and both clear the field and show an error
     * on a mismatch.
     */
    private void showPinDialog(final ServerParcel server)
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(VisualizzaVideoSingolo.this, R.style.CustomAlertDialog);
        final View view = LayoutInflater.from(VisualizzaVideoSingolo.this).inflate(R.layout.layout_pin, null);
        typeface = Typeface.createFromAsset(getAssets(), "fonts/Play-Regular.ttf");
        TextView titoloEd = view.findViewById(R.id.titolo_pin);
        pinField = view.findViewById(R.id.passwordRead);
        titoloEd.setTypeface(typeface);
        titoloEd.setText(R.string.titolo_richiesta_pin);
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.setView(view);
        pinDialog = alertDialogBuilder.create();
        alertDialogBuilder.setCancelable(true).setPositiveButton(getResources().getString(R.string.alertDialogBuilderPositivePlaylist), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
            }
        }).setNegativeButton(getResources().getString(R.string.alertDialogBuilderNegativePlaylist), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.cancel();
            }
        });
        // Created again after the buttons are added to the builder, so the dialog that is shown
        // has the positive and negative buttons.
        pinDialog = alertDialogBuilder.create();
        pinField.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Only a fourth character triggers a check. For example, typing 1, 2, 3 does
                // nothing, and the fourth digit compares "1234" with the stored PIN.
                if (s != null && s.length() == 4)
                {
                    SharedPreferences prefs = getSharedPreferences("my_pin_Parental", 0);
                    String pin = prefs.getString("pin", "");

                    if (s.toString().equals(pin))
                    {   //Blocca tasti novite
                        keyInputEnabled = false;
                        parentalUnlocked = true;
                        groupName = getString(R.string.allchannel);
                        // playChannel starts VisualizzaVideo for this priority and finishes this
                        // activity; the group is reset to all channels.
                        playChannel(channelNumber);
                        // The no-argument Handler posts on the UI thread's looper. Digit input
                        // comes back after one second, so keys pressed during the switch do not
                        // open an overlay.
                        new Handler().postDelayed(new Runnable() { public void run() { keyInputEnabled = true; } }, 1000);
                        pinDialog.dismiss();
                    }
                    else
                    {
                        pinField.setText("");
                        focusEditText(pinField);
                        pinField.setError(getResources().getString(R.string.errorCodiceMfragmento));
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });

        pinDialog.show();

        // getButton returns a button only after show(). Replacing its listener here stops
        // AlertDialog's automatic dismiss, so a wrong PIN keeps the dialog open.
        pinDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new PinConfirmListener(pinDialog, Uri.parse(server.getUrl()), server.getName()));
    }

    /**
     * Releases ExoPlayer and drops the track selector. Because the field is nulled, repeated calls
     * from onPause, onStop and onBackPressed do nothing after the first.
     */
    private void releasePlayer()
    {
        if (exoPlayer != null)
        {
            exoPlayer.release();
            exoPlayer = null;
            trackSelector = null;
        }
    }

    /**
     * Makes the PIN field editable and focused again after a wrong entry; a null field is ignored.
     */
    private void focusEditText(EditText editText)
    {  //Richiede Focus EditText
        if (editText == null) return;
        editText.setEnabled(true);
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        editText.setSelectAllOnFocus(true);
    }

    /**
     * nomeGruppo is lowercased to match the keys of AppState.programmesByChannel. The first event
     * whose start is before now and whose end is after now is shown; otherwise the "not available"
     * text is kept. For example, an event from 20:00 to 21:00 matches at 20:30 but not at exactly
     * 20:00, since before() is strict.
     */
    private void showEventDetails(String nomeGruppo, String canale)
    {
        String simpleKey = nomeGruppo.toLowerCase();

        List<EpgEvent> m_EventList = AppState.programmesByChannel.get(simpleKey);
        String listaDettagliEventi;

        listaDettagliEventi = getResources().getString(R.string.noDisponibileVisVideo);

        if (m_EventList != null)
        {
            for (EpgEvent evento : m_EventList)
            {
                // now is taken again for each event, so a long list is compared against a slightly
                // moving time.
                Date now = Calendar.getInstance().getTime();
                if (evento.getStartTime().before(now) && evento.getEndTime().after(now))
                {
                    listaDettagliEventi = evento.getTitle() + "\n" + evento.getDescription();
                    break;
                }
            }
        }

        // The dialog is kept in infoDialog so onPause can dismiss it.
        infoDialog = new AlertDialog.Builder(VisualizzaVideoSingolo.this, R.style.CustomAlertDialog).create();

        infoDialog.setTitle(getResources().getString(R.string.array_Dettagli_Evento));
        infoDialog.setMessage(">> " + canale + " \n\n" + listaDettagliEventi);
        infoDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getResources().getString(R.string.alertDialogBuilderPositivePlaylist), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        infoDialog.show();

    }

    public void openGroupDialog()
    {
        // THREAD_POOL_EXECUTOR lets the task run without queuing behind a VideoInfoTask on
        // AsyncTask's default serial executor.
        new GroupDialogTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void loadVodInfo()
    {
        // Needs a non-null currentChannel; the URL of the current channel is what VideoInfoTask
        // splits to get the VOD id.
        new VideoInfoTask().execute(currentChannel.getUrl());
    }

    /**
     * Numeric channel-jump overlay. The pressed digit is pre-filled in red at the top right. After
     * 3 seconds the typed number is looked up by priority in AppState.channels and played, or
     * sent to the PIN dialog when it is protected. key is not used; the digit comes from
     * event.getNumber().
     */
    public void showChannelJump(int key, KeyEvent event)
    {
        // Cleared before any UI work, so a digit that falls through in the controller's switch
        // cannot open a second overlay.
        keyInputEnabled = false;
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(VisualizzaVideoSingolo.this, R.style.CustomAlertDialog);
        final EditText channelInput = new EditText(this);
        channelInput.setTextColor(Color.RED);
        channelInput.setTextSize(34);
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setHorizontalGravity(Gravity.RIGHT);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(100, 30, 30, 0);
        channelInput.setBackgroundColor(Color.TRANSPARENT);
        channelInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        // getNumber gives the pressed digit as a char. setSelection(1) puts the cursor after it,
        // so a following 2 after a 4 makes "42".
        channelInput.setText(String.valueOf(event.getNumber()));
        channelInput.setSelection(1);

        // Nasconde la tastiera virtuale
        channelInput.requestFocus();
        // The hide request is posted because the window token exists only after the view is
        // attached, which happens after show().
        channelInput.post(new Runnable()
        {
            @Override
            public void run()
            {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(channelInput.getWindowToken(), 0);
            }
        });

        linearLayout.addView(channelInput, layoutParams);

        builder.setView(linearLayout);

        final android.app.AlertDialog jumpDialog = builder.create();
        // A transparent, full-width window anchored top right, with dimming removed, so the video
        // stays visible around the number.
        jumpDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        jumpDialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        WindowManager.LayoutParams wmlp = jumpDialog.getWindow().getAttributes();
        wmlp.gravity = Gravity.RIGHT | Gravity.TOP;
        wmlp.width = LinearLayout.LayoutParams.MATCH_PARENT;
        wmlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        jumpDialog.getWindow().setAttributes(wmlp);
        jumpDialog.show();
        // The timer runs on its own thread, so the lookup and the play call are posted back to the
        // UI thread with runOnUiThread.
        hideTimer = new Timer();
        hideTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            // An empty or non-numeric field makes parseInt throw; the catch
                            // swallows it and nothing plays. The lookup scans AppState.channels by
                            // priority, not the current group; typing 12 looks for the channel
                            // whose priority is 12.
                            int numeroCanale = Integer.parseInt(channelInput.getText().toString());
                            for (int i = 0; i < AppState.channels.size(); i++)
                            {
                                if (AppState.channels.get(i).getPriority() == numeroCanale)
                                {
                                    ServerParcel canleCorrente = AppState.channels.get(i);
                                    channelNumber = canleCorrente.getPriority();
                                    // A protected channel with parental protection enabled opens
                                    // the PIN dialog instead. channelNumber is already set, so the
                                    // PIN watcher plays this channel once the PIN matches.
                                    if (canleCorrente.isSwitchVpn() && parentalProtection)
                                    {
                                        showPinDialog(canleCorrente);

                                    }
                                    else
                                    {
                                        playChannel(channelNumber);
                                        groupName = getString(R.string.allchannel);
                                    }
                                    if (playerView != null && playerView.getVisibility() == View.VISIBLE)
                                    {
                                        upButton.requestFocus();
                                    }

                                    // Returns from the posted runnable only; the timer task below
                                    // still dismisses the overlay and re-enables input.
                                    return;
                                }
                            }
                        }
                        catch (Exception ignored)
                        {
                        }
                    }
                });

                // Chiudi il dialogo allo scadere del timeout
                jumpDialog.dismiss();
                // The task is done, so cancelling this timer ends its thread; digit input is
                // allowed again for the next overlay.
                hideTimer.cancel();
                keyInputEnabled = true;
            }
        }, 3000); // 3000 millisecondi = 3 secondi
    }

    /**
     * Copies the base context's current configuration but keeps the requested uiMode. Locale and
     * other settings therefore still come from the context that attachBaseContext wrapped.
     */
    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration)
    {
        if (overrideConfiguration != null)
        {
            int uiMode = overrideConfiguration.uiMode;
            overrideConfiguration.setTo(getBaseContext().getResources().getConfiguration());
            overrideConfiguration.uiMode = uiMode;
        }
        super.applyOverrideConfiguration(overrideConfiguration);
    }

    @Override
    protected void attachBaseContext(Context newBase)
    {
        // Wrapped before anything reads resources, so strings loaded in onCreate go through
        // LocaleWrapper.
        super.attachBaseContext(LocaleWrapper.wrap(newBase));
    }

    /**
     * Same behaviour as openGroupDialog. It is called from the controller's key handler for the
     * four raw key codes.
     */
    public void toggleGroupDialog()
    {
        new GroupDialogTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs before the view hierarchy and before onKeyDown. Setting dpadUsed here means onKeyDown
     * skips its performClick branch for the same press. In this class dpadUsed is reset only
     * inside that branch, so after the first D-pad down seen here it stays true.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        int keyCode = event.getKeyCode();
        if (event.getAction() == KeyEvent.ACTION_DOWN)
        {
            switch (keyCode)
            {
                case KeyEvent.KEYCODE_DPAD_UP:
                    dpadUsed = true;
                    focusOnUp = true;
                    // With controllerShown, up clicks upButton while down only focuses downButton;
                    // otherwise both show the media controller with focus on groups (up) or
                    // previous (down).
                    if (controllerShown)
                    {
                        if (upButton != null)
                        {
                            upButton.performClick();
                        }
                    }
                    else if (useIjkPlayer || useExoPlayer)
                    {
                        if (mediaController != null)
                        {
                            mediaController.setEnabled(true);
                            mediaController.show();
                            mediaController.setGruppiFocused();
                        }
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    dpadUsed = true;
                    if (controllerShown)
                    {
                        if (downButton != null)
                        {
                            downButton.requestFocus();
                        }
                    }
                    else if (useIjkPlayer || useExoPlayer)
                    {
                        if (mediaController != null)
                        {
                            mediaController.setEnabled(true);
                            mediaController.show();
                            mediaController.setPrevFocused();
                        }
                    }
                    focusOnUp = false;
                    break;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed()
    {
        // super.onBackPressed finishes the activity. The player is then stopped and released, and
        // IJK profiling ends; any failure here is ignored.
        super.onBackPressed();
        backPressed = true;
        try
        {
            if (ijkVideoView != null)
            {
                if (ijkVideoView != null)
                {
                    ijkVideoView.stopPlayback();
                    ijkVideoView.release(true);
                }
                IjkMediaPlayer.native_profileEnd();
            }

            if (pinDialog != null && pinDialog.isShowing())
                pinDialog.dismiss();
        }
        catch (Exception ignored)
        {
        }

        // On API above 23 the ExoPlayer is released here and in onStop. On 23 and below onPause
        // does it instead.
        if (Util.SDK_INT > 23)
        {
            releasePlayer();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, or the framework throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().getDecorView().setBackgroundColor(0xff000000);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_visualizza_video);
        videoUrl = getIntent().getStringExtra("linkVideo");
        videoTitle = getIntent().getStringExtra("videoTitle");
        channelNumber = getIntent().getIntExtra("numeroCanale", 0);
        // A missing or empty "gruppo" extra falls back to the all-channels group name.
        groupName = getIntent().getStringExtra("gruppo") != null && !getIntent().getStringExtra("gruppo").equalsIgnoreCase("") ? getIntent().getStringExtra("gruppo") : getString(R.string.allchannel);

        // The channel whose priority equals numeroCanale supplies the URL, title and priority,
        // overriding the intent's values. If no channel matches, the intent's linkVideo is used
        // and currentChannel stays null.
        ArrayList<ServerParcel> channelList = AppState.groupedChannels.get(groupName);

        if (channelList != null)
        {
            for (int i = 0; i < channelList.size(); i++)
            {
                if (channelList.get(i).getPriority() == channelNumber)
                {
                    currentChannel = channelList.get(i);
                    videoUrl = channelList.get(i).getUrl();
                    videoTitle = channelList.get(i).getName();
                    channelNumber = channelList.get(i).getPriority();
                    break;
                }
            }
        }
        initPlayer();
    }

    /**
     * The four raw key codes and 47 are consumed on key down so nothing else sees them; onKeyUp
     * acts on them instead.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (184 != event.getKeyCode() && 244 != event.getKeyCode() && 132 != event.getKeyCode() && 210 != event.getKeyCode() && 47 != event.getKeyCode())
        {
            switch (keyCode)
            {
                case KeyEvent.KEYCODE_DPAD_UP:
                    if (upButton != null)
                    {
                        upButton.requestFocus(); // Imposta il focus sull'icona
                        // Reached only when dispatchKeyEvent has not marked a D-pad press yet,
                        // which is when the up key is injected straight into onKeyDown.
                        if (!dpadUsed)
                        {  // Verifica se il DPAD non è stato utilizzato
                            upButton.performClick(); // Esegui il click
                            dpadUsed = false;    // Reimposta la variabile per il prossimo utilizzo
                            focusOnUp = true;
                        }
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (downButton != null)
                    {
                        // Focus on downButton is delayed 50 ms, so it lands after focus changes
                        // caused by the same key press.
                        new Handler().postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                downButton.requestFocus(); // Imposta il focus sull'icona dopo 50 ms
                            }
                        }, 50); // 50 ms di ritardo

                        if (!dpadUsed)
                        {  // Verifica se il DPAD non è stato utilizzato
                            downButton.performClick(); // Esegui il click
                            dpadUsed = false;    // Reimposta la variabile per il prossimo utilizzo
                            focusOnUp = false;
                        }
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    // Center moves focus back to the button last chosen with up or down, then
                    // shows the IJK controller if it is hidden.
                    if (playerView != null && playerView.getVisibility() == View.VISIBLE)
                    {
                        if (focusOnUp)
                        {
                            upButton.requestFocus();
                        }
                        else
                        {
                            downButton.requestFocus();
                        }
                    }
                    // Mostra il MediaController se è visibile
                    if (ijkVideoView != null && ijkVideoView.getVisibility() == View.VISIBLE)
                    {
                        if (mediaController != null && !mediaController.isShowing())
                        {
                            mediaController.show();
                        }
                    }
                    break;
            }
        }
        else
        {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The same five key codes open the groups dialog on release. Digits open the channel-jump
     * overlay, center and menu show the ExoPlayer controller, and INFO shows EPG or VOD details.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        int key = event.getKeyCode();
        if (184 != event.getKeyCode() && 244 != event.getKeyCode() && 132 != event.getKeyCode() && 210 != event.getKeyCode() && 47 != event.getKeyCode())
        {
            // After onResume this flag is false, so the first release skips the digit switch and
            // the block below re-arms it. For example, right after resuming, releasing 5 is
            // ignored and a second 5 opens the overlay.
            if (keyEventsEnabled)
            {
                keyEventsEnabled = true;

                switch (key)
                {
                    // Each digit returns true even when keyInputEnabled blocks the overlay, so a
                    // digit release never reaches super.
                    case KeyEvent.KEYCODE_0:
                        if (keyInputEnabled)
                            showChannelJump(KeyEvent.KEYCODE_0, event);
                        return true;
                    case KeyEvent.KEYCODE_1:
                        if (keyInputEnabled)
                            showChannelJump(KeyEvent.KEYCODE_1, event);
                        return true;
                    case KeyEvent.KEYCODE_2:
                        if (keyInputEnabled)
                            showChannelJump(KeyEvent.KEYCODE_2, event);
                        return true;
                    case KeyEvent.KEYCODE_3:
                        if (keyInputEnabled)
                            showChannelJump(KeyEvent.KEYCODE_3, event);
                        return true;
                    case KeyEvent.KEYCODE_4:
                        if (keyInputEnabled)
                            showChannelJump(KeyEvent.KEYCODE_4, event);
                        return true;
                    case KeyEvent.KEYCODE_5:
                        if (keyInputEnabled)
                            showChannelJump(KeyEvent.KEYCODE_5, event);
                        return true;
                    case KeyEvent.KEYCODE_6:
                        if (keyInputEnabled)
                            showChannelJump(KeyEvent.KEYCODE_6, event);
                        return true;
                    case KeyEvent.KEYCODE_7:
                        if (keyInputEnabled)
                            showChannelJump(KeyEvent.KEYCODE_7, event);
                        return true;
                    case KeyEvent.KEYCODE_8:
                        if (keyInputEnabled)
                            showChannelJump(KeyEvent.KEYCODE_8, event);
                        return true;
                    case KeyEvent.KEYCODE_9:
                        if (keyInputEnabled)
                            showChannelJump(KeyEvent.KEYCODE_9, event);
                        return true;
                }
            }
            if (!keyEventsEnabled)
            {
                keyEventsEnabled = true;
            }

            switch (keyCode)
            {
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_MENU:
                    if (playerView != null && playerView.getVisibility() == View.VISIBLE)
                    {
                        playerView.showController();
                        if (focusOnUp)
                        {
                            upButton.requestFocus();
                        }
                        else
                        {
                            downButton.requestFocus();
                        }
                    }
                    break;
            }
            //Richiesta informazioni
            if (keyCode == KeyEvent.KEYCODE_INFO)
            {
                if (currentChannel == null)
                {
                    Toast.makeText(VisualizzaVideoSingolo.this, getResources().getString(R.string.DettagliNonDisp_Mfragment), Toast.LENGTH_LONG).show();
                    return true;
                }
                // Locked channels are treated as VOD items and fetched from the server; others use
                // the EPG data already loaded.
                if (currentChannel.isLocked())
                {
                    new VideoInfoTask().execute(currentChannel.getUrl());
                }
                else
                {
                    String nomeGruppo;

                    // The EPG key is tried in order: lowercased channel name, lowercased country,
                    // then displayToChannel by the exact name. For example, "News HD" is looked up
                    // as "news hd" first.
                    if (AppState.programmesByChannel.containsKey(currentChannel.getName().toLowerCase()))
                    {
                        nomeGruppo = currentChannel.getName();
                    }
                    else if (AppState.programmesByChannel.containsKey(currentChannel.getCountry().toLowerCase()))
                    {
                        nomeGruppo = currentChannel.getCountry();
                    }
                    else if (AppState.displayToChannel.containsKey(currentChannel.getName()))
                    {
                        nomeGruppo = AppState.displayToChannel.get(currentChannel.getName());
                    }
                    else
                    {
                        Toast.makeText(VisualizzaVideoSingolo.this, getResources().getString(R.string.DettagliNonDisp_Mfragment), Toast.LENGTH_LONG).show();
                        return true;
                    }
                    showEventDetails(nomeGruppo, currentChannel.getName());
                }
                return true;
            }
        }
        else
        {
            openGroupDialog();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Every dialog is dismissed here so none is still attached to the window when the activity
        // goes to the background.
        if (progressDialog != null && progressDialog.isShowing())
        {
            progressDialog.dismiss();
        }
        if (infoDialog != null && infoDialog.isShowing())
        {
            infoDialog.dismiss();
        }
        if (pauseDialog != null && pauseDialog.isShowing())
        {
            pauseDialog.dismiss();
        }
        if (secondaryDialog != null && secondaryDialog.isShowing())
        {
            secondaryDialog.dismiss();
        }
        if (otherDialog != null && otherDialog.isShowing())
        {
            otherDialog.dismiss();
        }
        if (mediaController != null)
        {
            mediaController.onCloseViewControllerView();
            mediaController.hide();
        }

        if (pinDialog != null && pinDialog.isShowing())
            pinDialog.dismiss();

        // On API 23 and below onStop is not guaranteed to run, so ExoPlayer is released at pause.
        if (Util.SDK_INT <= 23)
        {
            releasePlayer();
        }

        if (detailsDialog != null && detailsDialog.isShowing())
            detailsDialog.dismiss();

        // release(true) frees the IJK player at each pause. onStop then finishes the activity, so
        // playback does not resume.
        if (ijkVideoView != null)
        {
            if (ijkVideoView != null)
            {
                ijkVideoView.release(true);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Suppresses digit handling for the first key release after resuming; see onKeyUp.
        keyEventsEnabled = false;
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // The screen may sleep again once the activity is no longer visible.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (pinDialog != null && pinDialog.isShowing())
            pinDialog.dismiss();
        if (Util.SDK_INT > 23)
        {
            releasePlayer();
        }

        if (ijkVideoView != null)
        {
            if (ijkVideoView != null)
            {
                ijkVideoView.release(true);
            }
        }
        // Finishing in onStop means leaving the screen ends this activity; returning reopens the
        // previous one.
        finish();
    }

    @Override
    @SuppressLint("NewApi")
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // Bars come back when a dialog or the system takes focus, so they are hidden again each
        // time focus returns.
        if (hasFocus)
        {
            hideSystemUi();
        }
    }

    public void openExternalPlayer(Uri uri, String videoUri)
    {
        MainActivity.debugFlag = false;
        String ext = "", type = "video/*";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri.toString()));

        try
        {
            ext = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            String mimeTypeH = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);

            intent.setDataAndType(Uri.parse(uri.toString()), type);
            startActivity(intent);
        }
        catch (Exception ignored)
        {
        }
    }

    public void playChannel(int canale)
    {
        Intent intent;

        try
        {
            // Always searches the all-channels group, whatever group is current.
            ArrayList<ServerParcel> canaliGruppo = AppState.groupedChannels.get(getString(R.string.allchannel));

            // The upper bound checks canale against the last entry's priority, which assumes the
            // list is sorted by priority. An empty list throws on get(0) and is swallowed by the catch.
            if (canaliGruppo == null || canaliGruppo.get(0) == null || canale < 0 || canale > canaliGruppo.get(canaliGruppo.size() - 1).getPriority())
            {
                return;
            }

            for (int i = 0; i < canaliGruppo.size(); i++)
            {
                // On a match the extras mirror those onCreate reads. AppState.lastPlayedPosition
                // records row 0 and the list index i.
                if (canaliGruppo.get(i).getPriority() == canale)
                {
                    final ServerParcel canleCorrente = canaliGruppo.get(i);
                    currentChannel = canaliGruppo.get(i);
                    intent = new Intent(VisualizzaVideoSingolo.this, VisualizzaVideo.class);
                    intent.putExtra("linkVideo", canleCorrente.getUrl());
                    intent.putExtra("videoTitle", canleCorrente.getName());
                    intent.putExtra("gruppo", getString(R.string.allchannel));
                    intent.putExtra("numeroCanale", canleCorrente.getPriority());
                    AppState.lastPlayedPosition = new int[]{0, i};

                    startActivity(intent);
                    break;
                }
            }

            // Runs once the bounds check passes, whether or not a priority matched. For example,
            // with priorities 1 to 50, canale 60 returns early and keeps the activity, while
            // canale 7 starts VisualizzaVideo and finishes this one.
            finish();
        }
        catch (Exception ignored)
        {
        }
    }

    /**
     * Positive-button handler for the PIN dialog. A correct PIN only dismisses the dialog, because
     * playing the channel happens in the text watcher. A wrong PIN clears pinDigits and the field
     * and shows an error.
     */
    class PinConfirmListener implements View.OnClickListener
    {
        private final Dialog dialog;

        private Uri uri;
        private String title;

        public PinConfirmListener(Dialog dialog, Uri uri, String title)
        {
            this.dialog = dialog;
            this.uri = uri;
            this.title = title;
        }

        @Override
        public void onClick(View v)
        {
            SharedPreferences prefs = getSharedPreferences("my_pin_Parental", 0);
            String pin = prefs.getString("pin", "");

            if (pinField.getText().toString().equals(pin))
            {
                dialog.dismiss();
            }
            else
            {
                for (int i = 0; i < pinDigits.length; i++)
                {
                    pinDigits[i] = "";
                }
                pinField.setText("");
                focusEditText(pinField);
                pinField.setError(getResources().getString(R.string.errorCodiceMfragmento));
            }
        }
    }

    /**
     * Returning true from onSingleTapUp makes gestureDetector.onTouchEvent report true on a tap
     * release. The touch listeners use that as their tap signal.
     */
    private class TapGestureListener extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onSingleTapUp(MotionEvent e)
        {
            return true;
        }
    }

    /**
     * Shows GroupsDialogFragment with the current group as "gruppo", replacing any dialog already
     * tagged "dialog". The fragment transaction is posted to the UI thread from doInBackground.
     */
    private class GroupDialogTask extends AsyncTask<Object, Void, Void>
    {
        @Override
        protected Void doInBackground(Object... arg0)
        {
            // groupName is copied into the bundle now, so a later change does not affect this
            // dialog.
            final Bundle argBundle = new Bundle();
            argBundle.putString("gruppo", groupName);

            // doInBackground does no blocking work; the transaction is posted to the UI thread.
            // That post is queued before onPostExecute, so the fragment is shown before the
            // progress dialog is dismissed.
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
                    if (prev != null)
                    {
                        ft.remove(prev);
                    }
                    // The transaction goes on the back stack, so Back pops it and removes the
                    // dialog.
                    ft.addToBackStack(null);

                    groupDialogFragment = new GroupsDialogFragment();
                    groupDialogFragment.setArguments(argBundle);
                    groupDialogFragment.show(ft, "dialog");
                }
            });
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            // Dismisses progressDialog. When two tasks overlap, the dialog dismissed
            // here is the most recently created one.
            if (progressDialog.isShowing())
            {
                progressDialog.dismiss();
            }
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // A progress dialog left showing by an earlier task is closed before the reference is
            // replaced.
            if (progressDialog != null && progressDialog.isShowing())
            {
                progressDialog.dismiss();
            }
            progressDialog = new ProgressDialog(VisualizzaVideoSingolo.this);
            progressDialog.setMessage(VisualizzaVideoSingolo.this.getResources().getString(R.string.alertElaborazioneCorsoVisVideo));
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }
    }

    /**
     * Fetches VOD details for one stream URL from the first playlist whose getMaxItems() is 1.
     * onPostExecute shows them in infoDialog, or a "not available" toast. The four fields start
     * empty, so any failure in doInBackground leads to the toast.
     */
    private class VideoInfoTask extends AsyncTask<Object, Void, Void>
    {
        private String plot = "";
        private String cast = "";
        private String genre = "";
        private String releaseDate = "";

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Unlike GroupDialogTask, this one does not dismiss a dialog already showing; the
            // reference is simply replaced.
            progressDialog = new ProgressDialog(VisualizzaVideoSingolo.this);     //Serve per mostrare la progressDialog mentre carica
            progressDialog.setMessage(VisualizzaVideoSingolo.this.getResources().getString(R.string.alertElaborazioneCorsoVisVideo));
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Object... params)
        {
            String url = (String) params[0];

            // Playlists are reloaded from the database on the background thread and stored in
            // AppState.playlists.
            AppState.playlists = IptvDatabase.getInstance(VisualizzaVideoSingolo.this).getAllPlaylists();

            String serverPortURL = null;

            for (ConfigSettings itemPlaylist : AppState.playlists)
            {
                if (itemPlaylist.getMaxItems() == 1)
                {
                    serverPortURL = itemPlaylist.getText();
                    break;
                }
            }

            if (serverPortURL != null)
            {
                try
                {
                    // Follows 301/302 redirects manually, up to 10 hops. Each hop resolves Location
                    // against the previous URL, so relative locations work. Any
                    // other status ends the loop with the current URL.
                    int maxRedirects = 10;
                    int redirectCount = 0;
                    HttpURLConnection urlConnection = null;

                    while (redirectCount < maxRedirects)
                    {
                        redirectCount++;

                        URL obj = new URL(serverPortURL);
                        urlConnection = (HttpURLConnection) obj.openConnection();
                        urlConnection.setConnectTimeout(15000);
                        urlConnection.setReadTimeout(15000);
                        urlConnection.setInstanceFollowRedirects(false);   // you still need to handle redirect manually.
                        urlConnection.setRequestProperty("Accept-Encoding", "identity");
                        urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0");
                        urlConnection.setRequestProperty("Accept", "*/*");

                        int responseCode = urlConnection.getResponseCode();

                        // Only 301 and 302 are followed. Any other code, including 303 and 307,
                        // stops the loop with the current URL; after ten hops the last Location is
                        // used.
                        if (responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP)
                        {
                            String location = urlConnection.getHeaderField("Location");
                            urlConnection.disconnect();

                            URL base = new URL(serverPortURL);
                            URL next = new URL(base, location);  // Deal with relative URLs
                            serverPortURL = next.toExternalForm();
                            continue;
                        }
                        urlConnection.disconnect();
                        break;
                    }
                    // Only get.php sources are turned into the player API. For example,
                    // "/get.php?username=a" with a stream URL ending in "/12345.mkv" becomes
                    // "/player_api.php?username=a&action=get_vod_info&vod_id=12345.mkv".
                    if (serverPortURL.contains("get.php?"))
                    {
                        // Modifica l'URL sostituendo "/get.php?" con "/player_api.php?"
                        String alternativeURL = serverPortURL.replace("/get.php?", "/player_api.php?");

                        int lastSlashIndex = url.lastIndexOf('/');

                        String vodId = "";

                        vodId = url.substring(lastSlashIndex + 1);

                        alternativeURL = alternativeURL + "&action=get_vod_info&vod_id=" + vodId;
                        String jsonString = new HttpTextFetcher().fetchText(alternativeURL);

                        if (jsonString != null)
                        {
                            // getString throws on a missing key and the outer catch ends parsing,
                            // so fields already set keep their values. If "genre" is missing, plot
                            // and cast are filled while genre and releaseDate stay empty.
                            JSONObject json = new JSONObject(jsonString);
                            // Accedi ai valori del JSON
                            plot = json.getJSONObject("info").getString("plot");
                            cast = json.getJSONObject("info").getString("cast");
                            genre = json.getJSONObject("info").getString("genre");
                            releaseDate = json.getJSONObject("info").getString("releasedate");
                        }
                    }
                }
                catch (Exception ignored)
                {
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            if (progressDialog.isShowing())
            {
                progressDialog.dismiss();
            }

            // The dialog appears if plot, cast or genre has text; a release date alone gives the
            // toast.
            if (!plot.equals("") || !cast.equals("") || !genre.equals(""))
            {
                infoDialog = new AlertDialog.Builder(VisualizzaVideoSingolo.this, R.style.CustomAlertDialog).create();
                // The title comes from currentChannel, which is non-null here because the task is
                // started only from paths that read currentChannel.getUrl().
                infoDialog.setTitle(currentChannel.getName().toUpperCase());

                infoDialog.setMessage(getResources().getString(R.string.info_descrizione) + " " + plot + "\n\n" +
                        getResources().getString(R.string.info_cast) + " " + cast + "\n\n" +
                        getResources().getString(R.string.info_uscita) + " " + releaseDate + "\n\n" +
                        getResources().getString(R.string.info_genere) + " " + genre);
                infoDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getResources().getString(R.string.alertDialogBuilderPositivePlaylist), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });
                infoDialog.show();
            }
            else
            {
                Toast.makeText(VisualizzaVideoSingolo.this, " " + getResources().getString(R.string.DettagliNonDisp_Mfragment), Toast.LENGTH_LONG).show();
            }
        }
    }
}
