package com.melledor.iptvloaderfree;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.DeviceInfo;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSourceFactory;
import com.google.android.exoplayer2.ext.rtmp.RtmpDataSource;
import com.google.android.exoplayer2.ext.rtmp.RtmpDataSourceFactory;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.text.CueGroup;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionParameters;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.DefaultTimeBar;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoSize;
import com.melledor.iptvloaderfree.utility.ServiceDownload;
import com.melledor.iptvloaderfree.utility.ServiceRecording;

import app.evsavo.IptvDatabase;

import epg.EpgEvent;

import app.groups.GroupsDialogFragment;

import app.category.HttpTextFetcher;

import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import app.config.AppState;
import app.config.CookieJarAdapter;
import app.config.LocaleWrapper;
import app.config.TextDrawableBuilder;

import okhttp3.OkHttpClient;

import org.json.JSONObject;

import track_selection_dialog.TrackSelectionDialog;

import tv.danmaku.ijk.media.example.widget.media.AndroidMediaController;
import tv.danmaku.ijk.media.example.widget.media.IjkVideoView;
import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

import vpn.config.ConfigSettings;
import vpn.config.ServerParcel;

/**
 * Only one back end is visible at a time: initPlayer shows playerView and hides ijkVideoView, or
 * the reverse. The three player flags are read again on every rebuild, so a preference change
 * takes effect through reloadChannel or loadChannel and never on a running player.
 */
public class VisualizzaVideo extends AppCompatActivity {

    /**
     * Shared by every instance in the process. initPlayer installs it as the process-wide
     * CookieHandler default, which HttpURLConnection uses, for example in VodInfoTask's redirect
     * loop. The OkHttp client gets a separate per-call manager.
     */
    static private final CookieManager cookieManager = new CookieManager();

    static {
        // ACCEPT_ALL keeps cookies from any host, so a session cookie set by a redirecting server
        // is sent again on the next request.
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
    }

    /**
     * A new instance is built on each Exo rebuild and added to the new exoPlayer. A released
     * player stops calling its old listener.
     */
    private PlayerEventListener playerListener;
    /**
     * Null until initPlayer takes the Exo branch, and null again after releasePlayer. loadChannel
     * and reloadChannel release it without clearing it, so code between a release and the next
     * initPlayer can still see a released instance here.
     */
    ExoPlayer exoPlayer;
    /**
     * Fed by playerTouchListener. It is assigned in the same block that attaches that listener, so
     * it is set before any touch reaches it.
     */
    private GestureDetector tapDetector;
    private DefaultTrackSelector trackSelector;
    /**
     * Built by showPinDialog. onPause, onStop and onBackPressed dismiss it so it never outlives
     * the window.
     */
    private AlertDialog pinDialog;
    /**
     * Shared by the notification-settings dialog and the recording dialog. Each of them reassigns
     * it, and onPause dismisses whichever one is current.
     */
    private AlertDialog infoDialog;
    private EditText pinField;
    /**
     * Loaded from assets on each use: the PIN dialog loads one font, updateOverlayInfo another,
     * and that second one is used for the letter tile of the channel logo.
     */
    private Typeface typeface;

    private DefaultTimeBar timeBar;

    /**
     * Most overrides only forward to the interface defaults. The behaviour lives in
     * onPlaybackStateChanged, which drives the loading bar, the recents list and restarts, and in
     * onPlayerError, which retries, hands off or offers external players.
     */
    private class PlayerEventListener implements Player.Listener {
        @Override public void onAudioAttributesChanged(AudioAttributes attributes) { Player.Listener.super.onAudioAttributesChanged(attributes); }

        @Override public void onAudioSessionIdChanged(int audioSessionId) { Player.Listener.super.onAudioSessionIdChanged(audioSessionId); }

        @Override public void onAvailableCommandsChanged(Player.Commands commands) { Player.Listener.super.onAvailableCommandsChanged(commands); }

        @Override public void onCues(CueGroup cueGroup) { Player.Listener.super.onCues(cueGroup); }

        @Override public void onCues(List cues) { Player.Listener.super.onCues(cues); }

        @Override public void onDeviceInfoChanged(DeviceInfo deviceInfo) { Player.Listener.super.onDeviceInfoChanged(deviceInfo); }

        @Override public void onDeviceVolumeChanged(int volume, boolean muted) { Player.Listener.super.onDeviceVolumeChanged(volume, muted); }

        @Override public void onEvents(Player player, Player.Events events) { Player.Listener.super.onEvents(player, events); }

        @Override public void onIsLoadingChanged(boolean isLoading) { Player.Listener.super.onIsLoadingChanged(isLoading); }

        @Override public void onIsPlayingChanged(boolean isPlaying) { Player.Listener.super.onIsPlayingChanged(isPlaying); }

        @Override public void onLoadingChanged(boolean isLoading) { Player.Listener.super.onLoadingChanged(isLoading); }

        @Override public void onMaxSeekToPreviousPositionChanged(long maxSeekToPreviousPositionMs) { Player.Listener.super.onMaxSeekToPreviousPositionChanged(maxSeekToPreviousPositionMs); }

        @Override public void onMediaItemTransition(MediaItem mediaItem, int reason) { Player.Listener.super.onMediaItemTransition(mediaItem, reason); }

        @Override public void onMediaMetadataChanged(MediaMetadata mediaMetadata) { Player.Listener.super.onMediaMetadataChanged(mediaMetadata); }

        @Override public void onMetadata(Metadata metadata) { Player.Listener.super.onMetadata(metadata); }

        @Override public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            Player.Listener.super.onPlayWhenReadyChanged(playWhenReady, reason);
        }

        @Override public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) { Player.Listener.super.onPlaybackParametersChanged(playbackParameters); }

        @Override
        public void onPlaybackStateChanged(int playbackState) {
            Player.Listener.super.onPlaybackStateChanged(playbackState);
            // Each state keeps loadingBar in step, shown only while buffering. READY also updates
            // the recents list, and ENDED and unknown states may restart playback.
            switch (playbackState) {
                case Player.STATE_IDLE:
                    if (loadingBar != null) loadingBar.setVisibility(View.GONE);
                    break;
                case Player.STATE_BUFFERING:
                    if (loadingBar != null) loadingBar.setVisibility(View.VISIBLE);
                    break;
                case Player.STATE_READY:
                    // Subtitle selection needs the player's track list, which is complete only
                    // once READY is reached.
                    if (subtitleButton != null) {
                        subtitleButton.setEnabled(true);
                    }
                    if (loadingBar != null) loadingBar.setVisibility(View.GONE);
                    if (exoPlayer != null) {
                        // A stream that reaches READY without any video format, such as an
                        // audio-only source, is stopped and cleared. Only channels whose
                        // isLocked() is true then get the external-player chooser; the others stay
                        // silent and stopped.
                        if (exoPlayer.getVideoFormat() == null) {
                            exoPlayer.stop(); exoPlayer.clearMediaItems();
                            if (currentChannel.isLocked()) showPlayerChooserDialog();
                            return;
                        }
                        // Move the channel to the top of the recent channels
                        if (AppState.groupedChannels.get(getString(R.string.recenti)).contains(currentChannel)) {
                            AppState.groupedChannels.get(getString(R.string.recenti)).remove(currentChannel);
                        }

                        // Stored per playlist id and channel name, so the recents list can be
                        // rebuilt for the same playlist later.
                        IptvDatabase.getInstance(VisualizzaVideo.this).insertRecent(AppState.selectedPlaylistId, currentChannel.getName());
                        AppState.groupedChannels.get(getString(R.string.recenti)).add(0, currentChannel);

                        // Trims to AppState.maxRecents by dropping the tail. Example: with
                        // maxRecents 20 and 20 entries, the insert at index 0 gives 21, and the
                        // element at index 20, the oldest one, is removed.
                        if (AppState.groupedChannels.get(getString(R.string.recenti)).size() > AppState.maxRecents)
                            AppState.groupedChannels.get(getString(R.string.recenti)).remove(AppState.maxRecents);
                    }
                    break;
                // For channels whose isLocked() is false the stream is looped: it seeks to 0 and
                // plays again. For locked ones playback only restarts when the position is still
                // before the duration; a genuine end leaves the player stopped.
                case Player.STATE_ENDED:
                    if (loadingBar != null) loadingBar.setVisibility(View.GONE);
                    if (!currentChannel.isLocked()) {
                        playerControlView.hide();
                        if (exoPlayer != null) {
                            exoPlayer.seekTo(0);
                            exoPlayer.setPlayWhenReady(true);
                        }
                    } else {
                        // Example: duration 5,400,000 ms and position 5,400,000 ms returns here,
                        // so finished content is not restarted. At 3,000,000 ms it seeks to that
                        // spot and plays on.
                        if (exoPlayer == null || exoPlayer.getCurrentPosition() >= exoPlayer.getDuration())
                            return;
                        playerControlView.hide();
                        exoPlayer.seekTo(exoPlayer.getCurrentPosition());
                        exoPlayer.setPlayWhenReady(true);
                    }
                    playerControlView.hide();
                    break;
                // Any state not listed above uses the same rule as the locked ENDED case: resume
                // at the current position unless it has reached the duration.
                default:
                    if (loadingBar != null) loadingBar.setVisibility(View.GONE);
                    if (exoPlayer == null || exoPlayer.getCurrentPosition() >= exoPlayer.getDuration())
                        return;
                    playerControlView.hide();
                    exoPlayer.seekTo(exoPlayer.getCurrentPosition());
                    exoPlayer.setPlayWhenReady(true);
                    playerControlView.hide();
                    break;
            }
        }

        @Override public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) { Player.Listener.super.onPlaybackSuppressionReasonChanged(playbackSuppressionReason); }

        /**
         * The cast to ExoPlaybackException and every branch run inside one try whose catch drops
         * anything thrown. An error that cannot be handled therefore leaves the activity as it is.
         * finish is only reached through a break, and every break follows a start of
         * VisualizzaVideoSingolo, so this activity is only replaced after the handoff has started.
         */
        @Override
        public void onPlayerError(PlaybackException error) {
            try {
                switch (((ExoPlaybackException) error).type) {
                    case ExoPlaybackException.TYPE_SOURCE:
                        if (loadingBar != null) loadingBar.setVisibility(View.GONE);
                        // Matches the text of the cause, which String.valueOf turns into "null"
                        // when there is none. An authorization or not-found status, or a refused
                        // connection, makes the same media prepare again: locked channels resume
                        // where they were, others restart from 0.
                        if (String.valueOf(error.getCause()).contains("403") || String.valueOf(error.getCause()).contains("404")|| String.valueOf(error.getCause()).contains("401") || String.valueOf(error.getCause()).contains("Unable to connect to")) {

                            if (currentChannel.isLocked()) {

                                if (exoPlayer == null || exoPlayer.getCurrentPosition() >= exoPlayer.getDuration())
                                    return;
                                playerControlView.hide();
                                exoPlayer.prepare();
                                exoPlayer.seekTo(exoPlayer.getCurrentPosition());
                                exoPlayer.setPlayWhenReady(true);
                            } else {
                                playerControlView.hide();
                                exoPlayer.prepare();
                                exoPlayer.seekTo(0);
                                exoPlayer.setPlayWhenReady(true);
                            }

                            playerControlView.hide();
                            return;
                        } else if (String.valueOf(error.getCause()).toLowerCase().contains("unable to connect")) {

                            if (currentChannel.isLocked()) {
                                if (exoPlayer == null || exoPlayer.getCurrentPosition() >= exoPlayer.getDuration())
                                    return;
                                playerControlView.hide();
                                exoPlayer.prepare();
                                exoPlayer.seekTo(exoPlayer.getCurrentPosition());
                                exoPlayer.setPlayWhenReady(true);
                            } else {
                                playerControlView.hide();
                                exoPlayer.prepare();
                                exoPlayer.seekTo(0);
                                exoPlayer.setPlayWhenReady(true);
                            }

                            playerControlView.hide();
                            return;
                        } else if (String.valueOf(error.getCause()).toLowerCase().contains("none of the available extractors (matroskaextractor")) {
                            if (!currentChannel.isLocked()) {
                                return;
                            }

                            Intent intera = new Intent(VisualizzaVideo.this, VisualizzaVideoSingolo.class);
                            intera.putExtra("linkVideo", currentChannel.getUrl());
                            intera.putExtra("videoTitle", currentChannel.getName());
                            intera.putExtra("gruppo", currentChannel.getOvpnPath());
                            intera.putExtra("numeroCanale", currentChannel.getPriority());
                            startActivity(intera);
                        } else {
                            // A stream whose body is not an HLS playlist is dropped here, without
                            // the chooser or any handoff.
                            if (String.valueOf(error.getCause()).toLowerCase().contains("input does not start with the #extm3u")) {
                                return;
                            }
                            if (!currentChannel.isLocked()) {
                                showPlayerChooserDialog();
                                return;
                            }

                            Intent intera = new Intent(VisualizzaVideo.this, VisualizzaVideoSingolo.class);
                            intera.putExtra("linkVideo", currentChannel.getUrl());
                            intera.putExtra("videoTitle", currentChannel.getName());
                            intera.putExtra("gruppo", currentChannel.getOvpnPath());
                            intera.putExtra("numeroCanale", currentChannel.getPriority());
                            startActivity(intera);
                        }
                        break;
                    // Renderer failures follow the same split: the chooser for unlocked channels,
                    // the separate activity for locked ones.
                    case ExoPlaybackException.TYPE_RENDERER:
                        if (loadingBar != null) loadingBar.setVisibility(View.GONE);

                        if (!currentChannel.isLocked()) {
                            showPlayerChooserDialog();
                            return;
                        }

                        Intent rendererIntent = new Intent(VisualizzaVideo.this, VisualizzaVideoSingolo.class);
                        rendererIntent.putExtra("linkVideo", currentChannel.getUrl());
                        rendererIntent.putExtra("videoTitle", currentChannel.getName());
                        rendererIntent.putExtra("gruppo", currentChannel.getOvpnPath());
                        rendererIntent.putExtra("numeroCanale", currentChannel.getPriority());
                        startActivity(rendererIntent);
                        break;
                    // Unexpected internal errors are handled exactly like renderer failures.
                    case ExoPlaybackException.TYPE_UNEXPECTED:
                        if (loadingBar != null) loadingBar.setVisibility(View.GONE);

                        if (!currentChannel.isLocked()) {
                            showPlayerChooserDialog();
                            return;
                        }

                        Intent unexpectedIntent = new Intent(VisualizzaVideo.this, VisualizzaVideoSingolo.class);
                        unexpectedIntent.putExtra("linkVideo", currentChannel.getUrl());
                        unexpectedIntent.putExtra("videoTitle", currentChannel.getName());
                        unexpectedIntent.putExtra("gruppo", currentChannel.getOvpnPath());
                        unexpectedIntent.putExtra("numeroCanale", currentChannel.getPriority());
                        startActivity(unexpectedIntent);
                        break;
                    // Any other error type only offers external players and keeps this activity
                    // alive.
                    default:
                        showPlayerChooserDialog();
                        return;
                }
                // Only reached after VisualizzaVideoSingolo has been started, so the two player
                // activities are never both kept.
                finish();
            } catch (Exception ignored) {
            }
        }

        @Override public void onPlayerErrorChanged(PlaybackException error) { Player.Listener.super.onPlayerErrorChanged(error); }

        @Override public void onPlayerStateChanged(boolean playWhenReady, int playbackState) { Player.Listener.super.onPlayerStateChanged(playWhenReady, playbackState); }

        @Override public void onPlaylistMetadataChanged(MediaMetadata mediaMetadata) { Player.Listener.super.onPlaylistMetadataChanged(mediaMetadata); }

        @Override public void onPositionDiscontinuity(int reason) { Player.Listener.super.onPositionDiscontinuity(reason); }

        @Override public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) { Player.Listener.super.onPositionDiscontinuity(oldPosition, newPosition, reason); }

        @Override public void onRenderedFirstFrame() { Player.Listener.super.onRenderedFirstFrame(); }

        @Override public void onRepeatModeChanged(int repeatMode) { Player.Listener.super.onRepeatModeChanged(repeatMode); }

        @Override public void onSeekBackIncrementChanged(long seekBackIncrementMs) { Player.Listener.super.onSeekBackIncrementChanged(seekBackIncrementMs); }

        @Override public void onSeekForwardIncrementChanged(long seekForwardIncrementMs) { Player.Listener.super.onSeekForwardIncrementChanged(seekForwardIncrementMs); }

        @Override public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) { Player.Listener.super.onShuffleModeEnabledChanged(shuffleModeEnabled); }

        @Override public void onSkipSilenceEnabledChanged(boolean skipSilenceEnabled) { Player.Listener.super.onSkipSilenceEnabledChanged(skipSilenceEnabled); }

        @Override public void onSurfaceSizeChanged(int width, int height) { Player.Listener.super.onSurfaceSizeChanged(width, height); }

        @Override public void onTimelineChanged(Timeline timeline, int reason) { Player.Listener.super.onTimelineChanged(timeline, reason); }

        @Override public void onTrackSelectionParametersChanged(TrackSelectionParameters parameters) { Player.Listener.super.onTrackSelectionParametersChanged(parameters); }

        @Override public void onTracksChanged(Tracks tracks) { Player.Listener.super.onTracksChanged(tracks); }

        @Override public void onVideoSizeChanged(VideoSize videoSize) { Player.Listener.super.onVideoSizeChanged(videoSize); }

        @Override public void onVolumeChanged(float volume) { Player.Listener.super.onVolumeChanged(volume); }
    }

    /**
     * Read from default preferences in initPlayer and reloadChannel; PlayerEXO defaults to true.
     * The Exo pipeline is chosen whenever neither IJK nor Android is set, whatever this flag
     * holds.
     */
    boolean playerExoEnabled;
    boolean playerIjkEnabled;
    boolean playerAndroidEnabled;
    /**
     * "protezioneAbilitata", default true. Combined with the channel's isSwitchVpn(), it decides
     * whether the PIN is asked for and whether videoUrl is replaced.
     */
    boolean protectionEnabled;
    public SharedPreferences preferences;
    /**
     * Chosen in initPlayer from the URL text: OkHttp for most streams, an RTMP factory when the
     * URL contains "rtmp". buildMediaSource and createDataSourceFactory both read it.
     */
    private DataSource.Factory dataSourceFactory;
    /**
     * Built once per process, shared by all instances.
     */
    private static final DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter.Builder(null).build();
    private Timeline.Window timelineWindow;
    private boolean wasPlaying;

    /**
     * Shared by the volume and buffer dialogs. Each negative button cancels whichever one is
     * stored here, and onPause dismisses it.
     */
    AlertDialog optionDialog;
    private ImageView infoButton;
    private ImageView recordButton;
    private ImageView settingsButton;
    private ImageView groupsButton;
    ImageButton rewindButton;
    ImageButton fastForwardButton;
    GroupsDialogFragment groupsDialogFragment;
    /**
     * The index of the mode the next resize press applies: 0 fill, 1 fixed height, 2 fixed width,
     * anything else fit, after which it wraps to 0.
     */
    private int resizeCycle = 0;
    /**
     * The stored "resizeSalvato" value, using the same 0 to 3 codes as resizeCycle, with 3 (fit)
     * as the default.
     */
    private int savedResizeMode = 3;
    private TextDrawableBuilder placeholderBuilder;
    private PlayerControlView playerControlView;
    private Button externalPlayerButton;
    private Button bufferButton;
    private CheckBox mediaCodecCheck;
    private RadioButton ijkRadio;
    private RadioButton exoRadio;
    private RadioButton androidRadio;
    private Button resizeButton;
    private RadioButton vlcRadio;
    private RadioButton mxPlayerRadio;
    private RadioButton mxProRadio;
    private RadioButton otherPlayerRadio;
    private Button subtitleButton;
    /**
     * Cleared when the track-selection dialog is dismissed.
     */
    public boolean subtitleShown = false;
    /**
     * Together with downKeyArmed, holds the two-step state for PlayerChooserKeyListener.
     * showPlayerChooserDialog resets them each time the chooser opens.
     */
    boolean upKeyArmed = false;
    boolean downKeyArmed = false;
    private Button volumeButton;
    private Window window;
    private ContentResolver contentResolver;
    /**
     * Kept in the 0 to 255 range of the system brightness setting and scaled to 0 to 1 for the
     * window attribute.
     */
    private int screenBrightness;
    private Dialog settingsDialog;
    public Dialog googlePlayDialog;
    private SharedPreferences settingsPreferences;
    private ImageView homeButton;
    private ImageView nextButton;

    private ImageView prevButton;
    private TextView positionText;
    private TextView durationText;
    /**
     * Requested together by requestStoragePermission when write access is missing.
     */
    private String[] storagePermissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.INTERNET};

    private final int permissionRequestCode = 1;
    /**
     * Registered as a field initializer so registration happens before the activity is started,
     * which the activity-result API requires. The callback receives one boolean for
     * POST_NOTIFICATIONS.
     */
    private ActivityResultLauncher<String> permissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            isGranted -> onPermissionResult(isGranted));

    /**
     * Only a denial is acted on. A grant ends here and the user presses record again.
     */
    private void onPermissionResult(Boolean isGranted) {
        if (!isGranted) {
            showNotificationSettingsDialog();
        }
    }

    /**
     * Explains that recording goes ahead without notifications. The negative button continues to
     * the recording dialog anyway, and the positive one opens this app's system detail settings so
     * the permission can be turned on.
     */
    private void showNotificationSettingsDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(VisualizzaVideo.this, R.style.CustomAlertDialog);
        builder.setTitle("")
                .setMessage("Se non acconsenti non verranno mostrate le notifiche anche se la registrazione andrà avanti. Entra nelle preferenze dell'app e abilita la preferenza.")
                .setNegativeButton(getResources().getString(R.string.alertDialogBuilderNegativePlaylist), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        showRecordingDialog();
                    }
                })
                .setPositiveButton(getResources().getString(R.string.alertDialogBuilderPositivePlaylist), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        try {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            startActivity(intent);
                        } catch (Exception e) { }
                    }
                });

        infoDialog = builder.create();
        // Dialog buttons exist only once the dialog is shown, so their backgrounds are set from
        // the show listener.
        infoDialog.setOnShowListener( new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {

                infoDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setBackgroundResource(R.drawable.info_button);
                infoDialog.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundResource(R.drawable.info_button);

            }
        });
        infoDialog.show();

    }

    /**
     * Compares fully qualified class names against the running-service list. ServiceDownload and
     * ServiceRecording belong to this app, and the platform still reports an app's own services
     * through getRunningServices.
     */
    private boolean isServiceRunning(Class <?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo runningServiceInfo :
                manager.getRunningServices(Integer.MAX_VALUE)) {

            if (serviceClass.getName().equals(runningServiceInfo.service.getClassName()))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs before onKeyDown for every key. On D-pad up or down it changes channel itself and sets
     * controlsFocused first, so when super routes the same press on to onKeyDown its performClick
     * branch is skipped and the channel moves once, not twice.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int key = event.getKeyCode();
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Every key press refreshes the EPG overlay, so times and progress stay current while
            // the controls are visible.
            if (playerExoEnabled && overlayViews != null) updateOverlayInfo();
            if (key == KeyEvent.KEYCODE_DPAD_DOWN) {
                controlsFocused = true;

                if (playerExoEnabled) {
                    // The Exo path calls playAdjacentChannel directly for down, while up goes
                    // through nextButton.performClick, whose listener only acts while playerView
                    // is shown.
                    playAdjacentChannel(false);

                    if (prevButton != null) prevButton.requestFocus();

                } else if (playerAndroidEnabled || playerIjkEnabled) {
                    // The IJK and Android paths step through stepChannelNumber, then show the
                    // controller with the matching arrow focused.
                    stepChannelNumber(false);
                    if (mediaController != null) {

                        mediaController.setEnabled(true);
                        mediaController.show();
                        mediaController.setPrevFocused();
                    }
                }
                // Remembers the last direction so taps and centre presses put focus back on the
                // same arrow.
                forwardNavigation = false;

            } else if (key == KeyEvent.KEYCODE_DPAD_UP) {
                controlsFocused = true;
                forwardNavigation = true;
                if (playerExoEnabled) {
                    if (nextButton != null) {
                        nextButton.performClick();
                    }
                } else if (playerAndroidEnabled || playerIjkEnabled) {
                    stepChannelNumber(true);

                    if (mediaController != null) {

                        mediaController.setEnabled(true);
                        mediaController.show();
                        mediaController.setNextFocused();
                    }
                }

            }

        }
        return super.dispatchKeyEvent(event);
    }

    private GestureDetector gestureDetector;
    /**
     * Hands touches on playerView to tapDetector. PlayerGestureListener returns false, so
     * PlayerView's own touch handling, such as toggling the controller, still runs.
     */
    View.OnTouchListener playerTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            return tapDetector.onTouchEvent(motionEvent);
        }
    };
    /**
     * Refreshes the overlay on the first touch and moves focus to the arrow matching
     * forwardNavigation, so a later D-pad centre press acts on that arrow.
     */
    class PlayerGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent event) {
            if (playerExoEnabled && overlayViews != null) {
                updateOverlayInfo();
            }
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            if (forwardNavigation) {
                nextButton.requestFocus();
            } else {
                prevButton.requestFocus();
            }
            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            if (forwardNavigation) {
                nextButton.requestFocus();
            } else {
                prevButton.requestFocus();
            }
            return false;
        }
    }

    /**
     * Stores a JSON object under the current playlist id in the "Tempo" preferences. Example:
     * playlist 7, channel "Film", position 600,000 of 5,400,000 ms stores
     * {"Film":{"avanzamento":600000,"fine":5400000}} under key "7". An existing exoPlayer is read
     * first; ijkVideoView is read only while it is playing.
     */
    private void savePlaybackPosition() {
        try {
        long currentPosition = 0;
        long end = 0;

        if (exoPlayer != null) {
            currentPosition = exoPlayer.getCurrentPosition();
            end = exoPlayer.getDuration();
        }

        else if (ijkVideoView != null && ijkVideoView.isPlaying()) {
            currentPosition = ijkVideoView.getCurrentPosition();
            end = ijkVideoView.getDuration();
        }

        // Only positions past the first 45 seconds are remembered
        if ( currentPosition > ( 45 * 1000 )) {

                SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("Tempo", Context.MODE_PRIVATE);
                String jsonString = sharedPreferences.getString(String.valueOf(AppState.selectedPlaylistId), "{}");

                // Both branches write the same entry. The empty case starts from a new object; the
                // other parses the stored one, so entries for other channels are kept and the same
                // name is overwritten.
                if (jsonString != null && jsonString.equals("{}")) {

                    JSONObject converJson = new JSONObject();

                    JSONObject converJson2 = new JSONObject();
                    converJson2.put("avanzamento", currentPosition);
                    converJson2.put("fine", end);

                    converJson.put(currentChannel.getName(), converJson2);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString(String.valueOf(AppState.selectedPlaylistId), converJson.toString());
                    // commit writes synchronously, so the position is on disk before onPause or
                    // onBackPressed carries on releasing the player.
                    editor.commit();
                }

            else {
                    JSONObject converJson = new JSONObject(jsonString);

                    JSONObject converJson2 = new JSONObject();
                    converJson2.put("avanzamento", currentPosition);
                    converJson2.put("fine", end);

                    converJson.put(currentChannel.getName(), converJson2);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString(String.valueOf(AppState.selectedPlaylistId), converJson.toString());
                    editor.commit();

                }

            }
        } catch (Exception exception) {}

    }

    /**
     * Returning true from onSingleTapUp makes gestureDetector.onTouchEvent report true on the
     * release of a tap. Each button's touch listener uses that as a completed tap, does its action
     * and consumes the event.
     */
    private class TapGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            return true;
        }
    }

    /**
     * Builds a fresh chooser each time and replaces the field onPause dismisses. Each radio starts
     * an ACTION_VIEW intent for one external player package; if that package is missing,
     * showGooglePlayDialog opens the download page and closes this chooser too.
     */
    private void showPlayerChooserDialog() {

        playerChooserDialog = new Dialog(this);
        playerChooserDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        playerChooserDialog.setTitle(getResources().getString(R.string.dialogScegliPlayer));
        playerChooserDialog.setCancelable(true);
        playerChooserDialog.setOnKeyListener(new PlayerChooserKeyListener());
        playerChooserDialog.setContentView(R.layout.selezionaplayer);

        vlcRadio = playerChooserDialog.findViewById(R.id.radioVLC);
        mxPlayerRadio = playerChooserDialog.findViewById(R.id.radioMXPLAYER);
        mxProRadio = playerChooserDialog.findViewById(R.id.radioMXPLAYERPRO);

        otherPlayerRadio = playerChooserDialog.findViewById(R.id.radioAltro);

        // Opening the chooser resets the two-step key state used by PlayerChooserKeyListener.
        upKeyArmed = true;
        downKeyArmed = false;
        vlcRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent vlcintent = new Intent(Intent.ACTION_VIEW);
                vlcintent.setData(Uri.parse(videoUrl));
                try {
                    String extension = MimeTypeMap.getFileExtensionFromUrl(videoUrl);
                    String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                    if (mimetype != null && (mimetype.contains("htm")) ) {

                        vlcintent.setDataAndType(Uri.parse(videoUrl), "video/*");
                    }

                    vlcintent.setPackage("org.videolan.vlc");
                    vlcintent.setDataAndTypeAndNormalize(Uri.parse(videoUrl), "video/*");
                    // An explicit component sends the intent straight to that package's video
                    // activity; ActivityNotFoundException is thrown when it isn't installed.
                    vlcintent.setComponent(new ComponentName("org.videolan.vlc", "org.videolan.vlc.gui.video.VideoPlayerActivity"));
                    vlcintent.putExtra("title", currentChannel.getName());
                    startActivity(vlcintent);
                } catch (ActivityNotFoundException e) {
                    try {
                        showGooglePlayDialog("https://play.google.com/store/apps/details?id=org.videolan.vlc", playerChooserDialog);
                    } catch (Exception ignored) {
                    }
                }
                playerChooserDialog.dismiss();
            }
        });

        mxPlayerRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mxintent = new Intent(Intent.ACTION_VIEW);
                mxintent.setData(Uri.parse(videoUrl));
                try {
                    String extension = MimeTypeMap.getFileExtensionFromUrl(videoUrl);
                    String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                    if (mimetype != null && (mimetype.contains("htm")) ) {

                       mxintent.setDataAndType(Uri.parse(videoUrl), "video/*");
                    }

                    mxintent.setPackage("com.mxtech.videoplayer.ad");
                    mxintent.setDataAndTypeAndNormalize(Uri.parse(videoUrl), "video/*");
                    mxintent.putExtra("title", currentChannel.getName());
                    startActivity(mxintent);
                } catch (ActivityNotFoundException e) {
                    // A second launch to the same package adds a from_start extra; if that also
                    // fails, the download page dialog is offered.
                    try {
                        mxintent.setPackage("com.mxtech.videoplayer.ad");
                        mxintent.putExtra("title", currentChannel.getName());
                        mxintent.putExtra("from_start", true);
                        startActivity(mxintent);
                    } catch (ActivityNotFoundException err) {
                        try {
                            showGooglePlayDialog("https://play.google.com/store/apps/details?id=com.mxtech.videoplayer.ad", playerChooserDialog);
                        } catch (Exception ignored) {
                        }
                    }
                }
                playerChooserDialog.dismiss();
            }
        });

        mxProRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mxproIntent = new Intent(Intent.ACTION_VIEW);
                mxproIntent.setData(Uri.parse(videoUrl));
                try {
                    String extension = MimeTypeMap.getFileExtensionFromUrl(videoUrl);
                    mxproIntent.setPackage("com.mxtech.videoplayer.pro");
                    mxproIntent.setDataAndTypeAndNormalize(Uri.parse(videoUrl), "video/*");
                    mxproIntent.putExtra("title", currentChannel.getName());
                    startActivity(mxproIntent);
                } catch (ActivityNotFoundException e) {
                    try {
                        mxproIntent.setPackage("com.mxtech.videoplayer.pro");
                        mxproIntent.putExtra("title", currentChannel.getName());
                        mxproIntent.putExtra("from_start", true);
                        startActivity(mxproIntent);
                    } catch (ActivityNotFoundException err) {
                        try {
                            showGooglePlayDialog("https://play.google.com/store/apps/details?id=com.mxtech.videoplayer.pro", playerChooserDialog);
                        } catch (Exception ignored) {
                        }
                    }
                }
                playerChooserDialog.dismiss();
            }
        });

        otherPlayerRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openInExternalPlayer(Uri.parse(videoUrl), currentChannel.getName());
                playerChooserDialog.dismiss();
            }
        });
        playerChooserDialog.show();

    }


    /**
     * Restores editability and focus after a rejected PIN. Select-all applies the next time the
     * field gains focus.
     */
    private void focusEditText(EditText editText) {
        if (editText == null) return;
        editText.setEnabled(true);
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        editText.setSelectAllOnFocus(true);
    }

    /**
     * The three player radios and the media-codec box each save all four values and rebuild the
     * channel through saveSettingsAndReload. The other buttons open sub-dialogs and close this
     * one. mediaCodecCheck is shown but disabled.
     */
    private void showSettingsDialog() {

        settingsDialog = new Dialog(this);
        settingsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        settingsDialog.setTitle(getResources().getString(R.string.dialogScegliPlayer));
        settingsDialog.setContentView(R.layout.preference_track_selector);

        ijkRadio = settingsDialog.findViewById(R.id.radioPlayerIJK);
        exoRadio = settingsDialog.findViewById(R.id.radioPlayerEXO);
        androidRadio = settingsDialog.findViewById(R.id.radioAndroidMediaPlayer);
        externalPlayerButton = settingsDialog.findViewById(R.id.buttonApricon);
        volumeButton = settingsDialog.findViewById(R.id.buttonVolume);
        mediaCodecCheck = settingsDialog.findViewById(R.id.checkMediaCodec);
        bufferButton = settingsDialog.findViewById(R.id.checkBufferExo);
        resizeButton = settingsDialog.findViewById(R.id.checkFullExo);
        subtitleButton = settingsDialog.findViewById(R.id.buttonSubtitle);
        mediaCodecCheck.setEnabled(false);

        settingsPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        ijkRadio.setChecked(settingsPreferences.getBoolean("PlayerIJK", false));
        exoRadio.setChecked(settingsPreferences.getBoolean("PlayerEXO", true));
        androidRadio.setChecked(settingsPreferences.getBoolean("AndroidMediaPlayer", false));
        mediaCodecCheck.setChecked(settingsPreferences.getBoolean("MediaCodec", true));

        savedResizeMode = settingsPreferences.getInt("resizeSalvato", 3);
        // The resize button cycles starting from the mode after the saved one
        if (savedResizeMode == 3) {
            resizeCycle = 0;
        } else {
            // Example: a saved mode of 1 gives resizeCycle 2, so the next press applies fixed
            // width and stores 2. A saved 3 starts again at fill.
            resizeCycle = savedResizeMode + 1;
        }

        ijkRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSettingsAndReload();
                settingsDialog.dismiss();
            }
        });
        exoRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSettingsAndReload();
                settingsDialog.dismiss();
            }
        });
        androidRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSettingsAndReload();
                settingsDialog.dismiss();
            }
        });
        mediaCodecCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSettingsAndReload();
                settingsDialog.dismiss();
            }
        });

        // The label shows the saved mode, not the one the next press will apply.
        if (savedResizeMode == 0) {
            resizeButton.setText(Html.fromHtml("Resize ExoPlayer<br/><small>Mode RIEMPIMENTO</small>"));
        } else if (savedResizeMode == 1) {
            resizeButton.setText(Html.fromHtml("Resize ExoPlayer<br/><small>Mode ALTEZZA FISSA</small>"));
        } else if (savedResizeMode == 2) {
            resizeButton.setText(Html.fromHtml("Resize ExoPlayer<br/><small>Mode LARGHEZZA FISSA</small>"));
        } else {
            resizeButton.setText(Html.fromHtml("Resize ExoPlayer<br/><small>Mode DEFAULT </small>"));
        }

        // Each press applies the mode at resizeCycle, relabels, stores its code and advances. It
        // does nothing while either the view or the player is missing, for example on the IJK back
        // end.
        resizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playerView != null && exoPlayer != null) {
                    settingsPreferences = PreferenceManager.getDefaultSharedPreferences(VisualizzaVideo.this);
                    SharedPreferences.Editor editor = settingsPreferences.edit();
                    if (resizeCycle == 0) {
                        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
                        exoPlayer.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                        resizeButton.setText(Html.fromHtml("Resize ExoPlayer<br/><small>Mode RIEMPIMENTO</small>"));
                        editor.putInt("resizeSalvato", 0);
                        resizeCycle++;
                    } else if (resizeCycle == 1) {
                        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT);
                        exoPlayer.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                        resizeButton.setText(Html.fromHtml("Resize ExoPlayer<br/><small>Mode ALTEZZA FISSA</small>"));
                        editor.putInt("resizeSalvato", 1);
                        resizeCycle++;
                    } else if (resizeCycle == 2) {
                        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH);
                        exoPlayer.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                        resizeButton.setText(Html.fromHtml("Resize ExoPlayer<br/><small>Mode LARGHEZZA FISSA</small>"));
                        editor.putInt("resizeSalvato", 2);
                        resizeCycle++;
                    } else {
                        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                        exoPlayer.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                        resizeButton.setText(Html.fromHtml("Resize ExoPlayer<br/><small>Mode DEFAULT</small>"));
                        editor.putInt("resizeSalvato", 3);
                        resizeCycle = 0;
                    }
                    editor.apply();
                }
            }
        });

        externalPlayerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openInExternalPlayer(Uri.parse(videoUrl), currentChannel.getName());
                settingsDialog.dismiss();
            }
        });

        volumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(VisualizzaVideo.this, R.style.CustomAlertDialog);
                builder.setTitle(getResources().getString(R.string.volumeLuminosita));
                View dialogLayout = getLayoutInflater().inflate(R.layout.dialog_volume, null);
                builder.setView(dialogLayout);
                SeekBar volumeBar = dialogLayout.findViewById(R.id.volumeSeekBar);
                // The bar's range is fixed at 0 to 15, and its progress is passed unchanged to
                // setStreamVolume for the music stream.
                volumeBar.setMax(15);
                try {
                    AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    volumeBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
                    volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {}

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {}
                    });
                    builder.setNegativeButton(getResources().getString(R.string.alertDialogBuilderNegativePlaylist), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            optionDialog.cancel();
                        }
                    });
                    optionDialog = builder.create();
                    optionDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialogInterface) {
                            optionDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setBackgroundResource(R.drawable.info_button);
                        }
                    });
                    optionDialog.show();

                    SeekBar brightnessBar = dialogLayout.findViewById(R.id.luminositaSeekBar);
                    // Brightness needs WRITE_SETTINGS on API 23 and above. Without it the system
                    // screen for granting it is opened and the bar is left unwired; below API 23
                    // the bar is also left unwired.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!Settings.System.canWrite(getApplicationContext())) {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                                    Uri.parse("package:" + getPackageName()));
                            startActivityForResult(intent, 200);
                        } else {
                            contentResolver = getContentResolver();
                            window = getWindow();
                            brightnessBar.setMax(255);
                            brightnessBar.setKeyProgressIncrement(1);
                            try {
                                screenBrightness = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS);
                            } catch (Settings.SettingNotFoundException e) {
                                e.printStackTrace();
                            }
                            brightnessBar.setProgress(screenBrightness);
                            brightnessBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                @Override
                                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                    screenBrightness = progress;
                                }

                                @Override
                                public void onStartTrackingTouch(SeekBar seekBar) {}

                                @Override
                                public void onStopTrackingTouch(SeekBar seekBar) {
                                    Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, screenBrightness);
                                    WindowManager.LayoutParams attributes = window.getAttributes();
                                    attributes.screenBrightness = screenBrightness / 255.0F;
                                    window.setAttributes(attributes);
                                }
                            });
                        }
                    }
                } catch (Exception e) {}
                // The settings dialog is closed right after the volume dialog is shown, even when
                // brightness had to send the user to system settings.
                settingsDialog.dismiss();
            }
        });

        subtitleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (exoPlayer != null) {
                        // The track dialog edits exoPlayer's track-selection parameters directly;
                        // nothing happens on the IJK back end, where exoPlayer is null.
                        TrackSelectionDialog.createForPlayer(exoPlayer, dialogInterface -> subtitleShown = false)
                                .show(getSupportFragmentManager(), null);
                    }
                } catch (Exception e) {
                    System.out.println("buttonSubtitle " + e.getMessage());
                }
            }
        });

        bufferButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(VisualizzaVideo.this, R.style.CustomAlertDialog);
                builder.setTitle(getResources().getString(R.string.dialogImpostaBuffering));
                View dialogLayout = getLayoutInflater().inflate(R.layout.dialog_slittamento_buffer, null);
                builder.setView(dialogLayout);
                NumberPicker picker = dialogLayout.findViewById(R.id.numberPickerBuffer);

                // Buffer values from 250 ms to 60000 ms in steps of 250 ms
                String[] values = new String[240];
                int bufferValue = 0;
                for (int index = 0; index < 240; index++) {
                    bufferValue += 250;
                    values[index] = String.valueOf(bufferValue);
                }
                picker.setMinValue(0);
                picker.setMaxValue(239);

                preferences = PreferenceManager.getDefaultSharedPreferences(VisualizzaVideo.this);
                String currentBuffer = preferences.getString("valoreBuffer", "2500");
                // Index 9 holds 2500 (250 × 10), the preference default, so it is also the
                // fallback when the stored value is not a multiple of 250 within range.
                int selected = 9;
                for (int index = 0; index < 240; index++) {
                    if (values[index].equals(currentBuffer)) {
                        selected = index;
                        break;
                    }
                }
                picker.setValue(selected);
                picker.setWrapSelectorWheel(false);
                picker.setDisplayedValues(values);

                // The search always stops at index 9, where "2500" is. That value is stored and
                // the channel is rebuilt so the new load control is used.
                builder.setNeutralButton(getResources().getString(R.string.dialogValorePredefinito), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        int defaultIndex = 0;
                        while (true) {
                            if (defaultIndex >= values.length) {
                                defaultIndex = 9;
                                break;
                            }
                            if (values[defaultIndex].equals("2500")) {
                                break;
                            }
                            defaultIndex++;
                        }
                        settingsPreferences = PreferenceManager.getDefaultSharedPreferences(VisualizzaVideo.this);
                        SharedPreferences.Editor editor = settingsPreferences.edit();
                        editor.putString("valoreBuffer", values[defaultIndex]);
                        editor.apply();
                        reloadChannel(currentChannel.getPriority());
                    }
                });
                // Stores the picked value as a string; initPlayer parses it on the next rebuild,
                // which reloadChannel triggers straight away.
                builder.setPositiveButton(getResources().getString(R.string.alertSetEPG), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        settingsPreferences = PreferenceManager.getDefaultSharedPreferences(VisualizzaVideo.this);
                        SharedPreferences.Editor editor = settingsPreferences.edit();
                        editor.putString("valoreBuffer", values[picker.getValue()]);
                        editor.apply();
                        reloadChannel(currentChannel.getPriority());
                    }
                });
                builder.setNegativeButton(getResources().getString(R.string.alertDialogBuilderNegativePlaylist), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        optionDialog.cancel();
                    }
                });
                optionDialog = builder.create();
                optionDialog.show();
                settingsDialog.dismiss();
            }
        });
        settingsDialog.show();
    }

    /**
     * Reads the player preferences, then builds one back end. In the Exo branch it creates views,
     * data source, track selector, load control and player, prepares the current videoUrl,
     * optionally restores the saved position and wires every control. In the other branch it
     * reuses or creates the media controller and IjkVideoView and starts playback. Precondition:
     * videoUrl and currentChannel are set.
     */
    @SuppressLint("WrongConstant")
    private void initPlayer() {

        playerIjkEnabled = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("PlayerIJK", false);
        playerExoEnabled = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("PlayerEXO", true);
        playerAndroidEnabled = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("AndroidMediaPlayer", false);
        boolean mediaCodec = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("MediaCodec", true);
        // "valoreBuffer" is stored as text, and parseInt runs outside any try, so a non-numeric
        // value throws out of initPlayer.
        int bufferDefault = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("valoreBuffer", "2500"));

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        protectionEnabled = preferences.getBoolean("protezioneAbilitata", true);
        savedResizeMode = preferences.getInt("resizeSalvato", 3);
        // Writes the player choice into the keys under pref_key_player, "2" for IJK and "1" for
        // the Android player. The Exo choice leaves whatever was stored there.
        if (playerIjkEnabled) {
            editor.putString(getString(R.string.pref_key_player), "2");
        } else if (playerAndroidEnabled) {
            editor.putString(getString(R.string.pref_key_player), "1");
        }
        editor.putBoolean(getString(R.string.pref_key_using_media_codec), mediaCodec);
        editor.apply();

        // The default handler is set twice, and the static manager is what stays installed. The
        // local ACCEPT_ALL manager is used only through CookieJarAdapter, so OkHttp requests keep
        // their own cookies.
        CookieHandler.setDefault(new CookieManager());
        CookieManager cookieManager = new CookieManager();
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        CookieJarAdapter cookieJar = new CookieJarAdapter(cookieManager);
        if (CookieHandler.getDefault() != VisualizzaVideo.cookieManager) {
            CookieHandler.setDefault(VisualizzaVideo.cookieManager);
        }

        if (!playerIjkEnabled && !playerAndroidEnabled) {

            if (ijkVideoView != null) {
                ijkVideoView.setVisibility(View.GONE);
                if (mediaController != null) mediaController.hide();
            }
            wasPlaying = true;
            timelineWindow = new Timeline.Window();

            playerView = findViewById(R.id.video_view);
            playerView.setVisibility(View.VISIBLE);

            playerControlView = playerView.findViewById(R.id.exo_controller);

            if (playerView != null) {
                // The Exo controller hides after 7 seconds without interaction.
                playerView.setControllerShowTimeoutMs(7000);
            }

            nextButton = playerControlView.findViewById(R.id.exo_next_icon);
            prevButton = playerControlView.findViewById(R.id.exo_prev_icon);

            rewindButton = playerControlView.findViewById(R.id.exo_rew);
            fastForwardButton = playerControlView.findViewById(R.id.exo_ffwd);
            timeBar = playerControlView.findViewById(R.id.exo_progress);
            positionText = playerControlView.findViewById(R.id.exo_position);
            durationText = playerControlView.findViewById(R.id.exo_duration);

            infoButton = playerControlView.findViewById(R.id.exo_next_info);
            recordButton = playerControlView.findViewById(R.id.exo_rec);
            ((View) recordButton.getParent()).setVisibility(View.INVISIBLE);
            settingsButton = playerControlView.findViewById(R.id.exo_impostazioni);
            groupsButton = playerControlView.findViewById(R.id.exo_gruppi);
            homeButton = playerControlView.findViewById(R.id.exo_home);

            overlayViews = new OverlayViews();
            try {

                overlayViews.titleText = playerControlView.findViewById(R.id.canaleTitolo);
                overlayViews.urlText = playerControlView.findViewById(R.id.canaleUrl);
                overlayViews.thumbImage = playerControlView.findViewById(R.id.thumbImage);
                overlayViews.progressBar = playerControlView.findViewById(R.id.progressBar);
                overlayViews.progressBar.getProgressDrawable().setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
                overlayViews.remainingText = playerControlView.findViewById(R.id.sxProgressBar);
                overlayViews.urlText2 = playerControlView.findViewById(R.id.canaleUrl2);
                overlayViews.nextTimeText = playerControlView.findViewById(R.id.orarioNext);
                overlayViews.nextInfoLayout = playerControlView.findViewById(R.id.LinearlayotsuccessivaProgrammazione);

                // Channels that are neither locked nor visible get no seek UI and can be recorded.
                // The others get the time bar and the custom seek listeners on the rewind and
                // fast-forward buttons.
                if ((!currentChannel.isLocked() && !currentChannel.isVisible())) {
                    timeBar.setVisibility(View.INVISIBLE);
                    positionText.setVisibility(View.INVISIBLE);
                    durationText.setVisibility(View.INVISIBLE);
                    ((View) recordButton.getParent()).setVisibility(View.VISIBLE);
                }

                else  {
                    ((View) recordButton.getParent()).setVisibility(View.INVISIBLE);

                    timeBar.setVisibility(View.VISIBLE);
                    positionText.setVisibility(View.VISIBLE);
                    durationText.setVisibility(View.VISIBLE);
                    fastForwardButton.setOnKeyListener(new FastForwardKeyListener(this));
                    fastForwardButton.setOnTouchListener(new FastForwardTouchListener(this));
                    rewindButton.setOnKeyListener(new RewindKeyListener(this));
                    rewindButton.setOnTouchListener(new RewindTouchListener(this));
                }

                rtmpFactory = new RtmpDataSource.Factory();
                handler = new Handler();
                OkHttpClient client = new OkHttpClient.Builder().cookieJar(cookieJar).build();
                // The URL is tested with contains, so "rtsp" or "rtmp" anywhere, query text
                // included, picks that factory. RTMP streams use the RTMP factory; everything else
                // goes through OkHttp with the cookie jar and a user agent built from the given
                // name, with "ExoPlayerLib" replaced.
                if (videoUrl.contains("rtsp")) {
                    dataSourceFactory = new OkHttpDataSourceFactory(client, Util.getUserAgent(this, Util.getUserAgent(this, this.getApplicationContext().getPackageName())));
                } else if (videoUrl.contains("rtmp")) {
                    dataSourceFactory = new RtmpDataSourceFactory();
                } else {
                    dataSourceFactory = new OkHttpDataSourceFactory(client, Util.getUserAgent(this, "iptvloaderfree").replace("ExoPlayerLib", "Blah"));
                }

                trackSelector = new DefaultTrackSelector(/* context= */ this);
                // Disable text tracks by default
                trackSelector.setParameters(trackSelector.buildUponParameters().setIgnoredTextSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                        .setRendererDisabled(2, true)
                        .build());
                DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this);
                // PREFER makes extension decoders take precedence over platform decoders when both
                // can play a format.
                renderersFactory.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER);

                playerListener = new PlayerEventListener();

                // Memory is handed out in 64 KiB segments; true trims the pool when the player
                // resets.
                DefaultAllocator allocator = new DefaultAllocator(true, 64 * 1024);
                DefaultLoadControl.Builder loadBuilder = new DefaultLoadControl.Builder();

                loadBuilder.setAllocator(allocator);
                // Arguments are minimum buffer, maximum buffer, buffer before playback starts and
                // buffer after a rebuffer. Example with the default 2500: keep 2.5 to 60 s
                // buffered, start once 2.5 s is loaded, and resume after a stall once 200 ms is
                // loaded.
                loadBuilder.setBufferDurationsMs(bufferDefault,60000,bufferDefault,200);
                // Rewind and fast-forward move 15 seconds.
                exoPlayer = new ExoPlayer.Builder(/* context= */ this,/* renderersFactory= */ renderersFactory).setTrackSelector(trackSelector).setLoadControl(loadBuilder.build()).setSeekBackIncrementMs(15000).setSeekForwardIncrementMs(15000).build();
                loadingBar = findViewById(R.id.progressbarVideo);

                playerView.setPlayer(exoPlayer);

                // Applies the saved resize mode to the new view; the scaling mode is the same for
                // all four.
                if (savedResizeMode == 0) {
                    playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
                } else if (savedResizeMode == 1) {
                    playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT);
                } else if (savedResizeMode == 2) {
                    playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH);
                } else {
                    playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                }
                exoPlayer.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                // showSettingsDialog works resizeCycle out again from the saved mode each time it
                // opens, so this reset only matters until then.
                resizeCycle = 0;

                if (exoPlayer != null) {

                    exoPlayer.addListener(playerListener);
                }
                exoPlayer.setRepeatMode(Player.REPEAT_MODE_OFF);

                MediaSource mediaSource = buildMediaSource(Uri.parse(videoUrl));
                // Both flags reset position and state, so a previous channel's position never
                // carries over; the saved position is applied separately just below.
                exoPlayer.prepare(mediaSource,true, true);
                if (currentChannel.isLocked()) {
                    // resumeDone makes the stored position apply only on the first prepare after
                    // reloadChannel clears it, not on every rebuild.
                    if (!resumeDone) restoreResumePosition(exoPlayer, currentChannel.getName());
                }
                exoPlayer.setPlayWhenReady(true);

                // Sets up the tap listener.
                tapDetector = new GestureDetector(this, new PlayerGestureListener());
                playerView.setOnTouchListener(playerTouchListener);

                // Drives every control button's touch listener, which acts only once
                // TapGestureListener confirms a tap.
                gestureDetector = new GestureDetector(this, new TapGestureListener());

                // The click listener serves D-pad and keyboard activation. The touch listener
                // serves taps and returns true, so the view's own click does not fire as well.
                settingsButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        showSettingsDialog();
                    }
                });

                settingsButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {

                        if (gestureDetector.onTouchEvent(event)) {
                            settingsButton.requestFocus();
                            showSettingsDialog();
                            return true;
                        }
                        return false;

                    }
                });
                recordButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // From API 33, notifications need POST_NOTIFICATIONS. A missing grant
                        // shows the rationale dialog or asks through the launcher; otherwise, and
                        // on older versions, recording starts straight away.
                        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S_V2 &&  Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                        {

                         if (ContextCompat.checkSelfPermission(VisualizzaVideo.this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
                        {

                          if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS))
                          {

                              showNotificationSettingsDialog();
                          }

                            else {

                                  permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                            }

                        }

                        else showRecordingDialog();

                    } else {

                            showRecordingDialog();

                        }

                    }
                });

                recordButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {

                        if (gestureDetector.onTouchEvent(event)) {

                            recordButton.requestFocus();
                            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S_V2 &&  Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                            {

                                if (ContextCompat.checkSelfPermission(VisualizzaVideo.this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
                                {

                                    if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS))
                                    {

                                        showNotificationSettingsDialog();
                                    }

                                    else {

                                        permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                                    }

                                }

                                else showRecordingDialog();

                            } else {

                                showRecordingDialog();

                            }
                            return true;
                        }
                        return false;
                    }
                });

                groupsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the groups dialog fragment through EpgFragmentTask, which shows a
                        // spinner while the fragment is posted.
                        VisualizzaVideo.EpgFragmentTask akt = new VisualizzaVideo.EpgFragmentTask();
                        akt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                });

                groupsButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {

                        if (gestureDetector.onTouchEvent(event)) {

                            groupsButton.requestFocus();
                            VisualizzaVideo.EpgFragmentTask akt = new VisualizzaVideo.EpgFragmentTask();
                            akt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            return true;
                        }
                        return false;

                    }
                });

                // Home behaves like the back key, including saving the position and releasing the
                // players.
                homeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });

                homeButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {

                        if (gestureDetector.onTouchEvent(event)) {

                            homeButton.requestFocus();
                            onBackPressed();
                            return true;
                        }
                        return false;

                    }
                });

                // Setting the OnClickListener for the nextButton
                nextButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only acts while playerView is on screen, so a stray click while the IJK
                        // back end is active does nothing.
                        if (playerView != null && playerView.isShown()) {
                           playAdjacentChannel(true);

                                if (nextButton != null) nextButton.requestFocus();
                                forwardNavigation = true;
                           }

                    }

                });
                // Setting the OnTouchListener for the nextButton
                nextButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {

                        if (gestureDetector.onTouchEvent(event)) {

                            if (playerView != null && playerView.isShown()) {
                            nextButton.requestFocus();
                            forwardNavigation = true;
                            playAdjacentChannel(true);
                            }
                            return true;
                        }
                        return false;

                    }
                });

                // Setting the OnClickListener for the prevButton
                prevButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (playerView != null && playerView.isShown()) {
                                playAdjacentChannel(false);

                                if (prevButton != null) prevButton.requestFocus();
                                forwardNavigation = false;

                        }
                    }

                });

                // Setting the OnTouchListener for the prevButton
                prevButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {

                        if (gestureDetector.onTouchEvent(event)) {

                            if (prevButton != null) prevButton.requestFocus();
                            forwardNavigation = false;
                            playAdjacentChannel(false);
                            return true;
                        }
                        return false;

                    }

                });

                // Locked channels fetch VOD details. Live channels look up programmes by the
                // lowercase name, then the lowercase country, then through the displayToChannel
                // alias map; with no match a toast is shown.
                infoButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (currentChannel.isLocked())

                        {
                            new VisualizzaVideo.VodInfoTask().execute(currentChannel.getUrl());

                        } else {

                            if (AppState.programmesByChannel.containsKey(currentChannel.getName().toLowerCase())) {
                                showEventDetails(currentChannel.getName(), currentChannel.getName());

                            } else if (AppState.programmesByChannel.containsKey(currentChannel.getCountry().toLowerCase())) {
                                showEventDetails(currentChannel.getCountry(), currentChannel.getName());
                            } else {

                                if (AppState.displayToChannel.containsKey(currentChannel.getName())) {
                                    String cName = AppState.displayToChannel.get(currentChannel.getName());
                                    showEventDetails(cName, currentChannel.getName());
                                } else {
                                    Toast.makeText(VisualizzaVideo.this, " " + VisualizzaVideo.this.getResources().getString(R.string.DettagliNonDisp_Mfragment), Toast.LENGTH_LONG).show();
                                    return;
                                }
                            }

                        }
                    }

                });
                infoButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {

                        if (gestureDetector.onTouchEvent(event)) {

                            infoButton.requestFocus();
                            if (currentChannel.isLocked())

                            {
                                new VisualizzaVideo.VodInfoTask().execute(currentChannel.getUrl());

                            } else {

                                if (AppState.programmesByChannel.containsKey(currentChannel.getName().toLowerCase())) {
                                    showEventDetails(currentChannel.getName(), currentChannel.getName());
                                } else if (AppState.programmesByChannel.containsKey(currentChannel.getCountry().toLowerCase())) {
                                    showEventDetails(currentChannel.getCountry(), currentChannel.getName());
                                } else {

                                    if (AppState.displayToChannel.containsKey(currentChannel.getName())) {
                                        String cName = AppState.displayToChannel.get(currentChannel.getName());
                                        showEventDetails(cName, currentChannel.getName());
                                    } else {
                                        Toast.makeText(VisualizzaVideo.this, " Dettagli evento non disponibili", Toast.LENGTH_LONG).show();
                                        return true;
                                    }

                                }

                            }
                            return true;
                        }
                        return false;

                    }
                });

                // Fills the overlay once the views are bound. Any exception in this block is
                // dropped, and the steps after the failing one do not run.
                updateOverlayInfo();
            } catch (Exception ignored) {
            }

        } else {
            // The IJK and Android players share this branch. playerView is hidden, and the
            // controller built on the first pass is reused on later rebuilds.
            if (playerView == null) {
                playerView = findViewById(R.id.video_view);
            }
            playerView.setVisibility(View.GONE);
            gestureDetector = new GestureDetector(this, new TapGestureListener());
            // Initialize AndroidMediaController
            if (mediaController == null) {
                mediaController = new AndroidMediaController(this, true) {
                    @Override
                    public boolean dispatchKeyEvent(KeyEvent event) {
                        int keyCode = event.getKeyCode();
                        boolean isDown = event.getAction() == KeyEvent.ACTION_DOWN;
                        // The four listed key codes open the groups dialog on key down and are
                        // consumed.
                        if (isDown && (184 == event.getKeyCode() || 244 == event.getKeyCode() || 132 == event.getKeyCode() || 210 == event.getKeyCode())) {
                            openEpgFragment();
                            return true;
                        }

                        // Handle key events to change channels
                        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                            if (isDown) {
                                stepChannelNumber(true);

                                if (mediaController != null) {

                                    mediaController.setEnabled(true);
                                    mediaController.show();
                                    mediaController.setNextFocused();
                                }
                                return true;
                            }
                        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                            if (isDown) {
                                stepChannelNumber(false);
                                if (mediaController != null) {

                                    mediaController.setEnabled(true);
                                    mediaController.show();
                                    mediaController.setPrevFocused();
                                }
                                return true;
                            }
                        }

                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            // Digit keys fall through to every following digit, then to KEYCODE_9
                            numberKeys:
                            if (keyGate) {
                                // Example for key 5: its case calls showChannelNumberInput, which
                                // clears keysEnabled at once, so the later cases and the final
                                // call are skipped and only one dialog opens. Key 9 reaches the
                                // final call through its own break. Any other key leaves through
                                // the labelled break.
                                keyGate = true;
                                switch (event.getKeyCode() ) {
                                    case KeyEvent.KEYCODE_0:
                                        if (keysEnabled) {
                                            showChannelNumberInput(KeyEvent.KEYCODE_0, event);
                                        }
                                    case KeyEvent.KEYCODE_1:
                                        if (keysEnabled) {
                                            showChannelNumberInput(KeyEvent.KEYCODE_1, event);
                                        }
                                    case KeyEvent.KEYCODE_2:
                                        if (keysEnabled) {
                                            showChannelNumberInput(KeyEvent.KEYCODE_2, event);
                                        }
                                    case KeyEvent.KEYCODE_3:
                                        if (keysEnabled) {
                                            showChannelNumberInput(KeyEvent.KEYCODE_3, event);
                                        }
                                    case KeyEvent.KEYCODE_4:
                                        if (keysEnabled) {
                                            showChannelNumberInput(KeyEvent.KEYCODE_4, event);
                                        }
                                    case KeyEvent.KEYCODE_5:
                                        if (keysEnabled) {
                                            showChannelNumberInput(KeyEvent.KEYCODE_5, event);
                                        }
                                    case KeyEvent.KEYCODE_6:
                                        if (keysEnabled) {
                                            showChannelNumberInput(KeyEvent.KEYCODE_6, event);
                                        }
                                    case KeyEvent.KEYCODE_7:
                                        if (keysEnabled) {
                                            showChannelNumberInput(KeyEvent.KEYCODE_7, event);
                                        }
                                    case KeyEvent.KEYCODE_8:
                                        if (keysEnabled) {
                                            showChannelNumberInput(KeyEvent.KEYCODE_8, event);
                                        }
                                        break;
                                    case KeyEvent.KEYCODE_9:
                                        break;
                                    default:
                                        break numberKeys;
                                }
                                if (keysEnabled) {
                                    showChannelNumberInput(KeyEvent.KEYCODE_9, event);
                                }
                            }
                            if (!keyGate) {
                                keyGate = true;

                            }
                        }
                        // Everything not consumed above, including the digit key-ups, still goes
                        // to the controller's default handling.
                        return super.dispatchKeyEvent(event);

                    }
                };
            }

            // Both the click and the confirmed tap hide the controller before leaving, so it does
            // not stay on screen over the previous activity.
            mediaController.setReturnHomeListeners(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mediaController.hide();
                    onBackPressed();

                }
            }, new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {

                    if(gestureDetector.onTouchEvent(event))
                    {

                        mediaController.hide();
                        onBackPressed();
                    }

                    return false;
                }
            });

            // The first click and touch listeners step forward and the second pair step back. The
            // touch listeners return false, so the controller's own touch handling still runs.
            mediaController.setPrevNextListeners(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            stepChannelNumber(true);
                            if (mediaController != null) {

                                mediaController.setEnabled(true);
                                mediaController.show();
                                mediaController.setNextFocused();
                            }

                        }
                    },
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            stepChannelNumber(false);
                            if (mediaController != null) {

                                mediaController.setEnabled(true);
                                mediaController.show();
                                mediaController.setPrevFocused();
                            }

                        }
                    }, new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent event) {

                            if(gestureDetector.onTouchEvent(event))
                            {
                                stepChannelNumber(true);
                                if (mediaController != null) {

                                    mediaController.setEnabled(true);
                                    mediaController.show();
                                    mediaController.setNextFocused();
                                }
                            }
                            return false;
                        }

                    }, new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent event) {
                            if(gestureDetector.onTouchEvent(event))
                            {
                                stepChannelNumber(false);
                                if (mediaController != null) {

                                    mediaController.setEnabled(true);
                                    mediaController.show();
                                    mediaController.setPrevFocused();
                                }
                            }
                            return false;
                        }
                    }

            );
            // The native libraries load once per process. Profiling starts here and ends in
            // onBackPressed.
            IjkMediaPlayer.loadLibrariesOnce(null);
            IjkMediaPlayer.native_profileBegin("libijkplayer.so");

            if (ijkVideoView == null ) {
                ijkVideoView = findViewById(R.id.ijk_video_view);
            }

            ijkVideoView.setVisibility(View.VISIBLE);

            ijkVideoView.setMediaController(mediaController, currentChannel);

           // Without a URL the activity finishes, since the view has nothing to open.
           if (videoUrl != null) {
                ijkVideoView.setVideoURI(Uri.parse(videoUrl));
            } else {
                finish();
                return;
            }

            // Applies the same JSON position store as restoreResumePosition, once per reload for
            // locked channels. A missing entry seeks to 0 and still sets resumeDone.
            ijkVideoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(IMediaPlayer mp) {

                    if (currentChannel.isLocked() && resumeDone == false) {

                        long videoPlaybackPosition =0;

                        try {
                            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("Tempo", Context.MODE_PRIVATE);
                            String jsonString = sharedPreferences.getString(String.valueOf(AppState.selectedPlaylistId), "{}");

                            try {
                                JSONObject converJson = new JSONObject(jsonString.toString());
                                JSONObject playbackPosition2 = converJson.getJSONObject(currentChannel.getName());
                                videoPlaybackPosition = playbackPosition2.getLong("avanzamento");
                            } catch (Exception ignored) { }
                            mp.seekTo(videoPlaybackPosition);
                            resumeDone = true;

                        }

                        catch (Exception ex) { }
                    }

                }
            });

            ijkVideoView.start();
        }
    }

    /**
     * Both entry points start the same groups-dialog task; they are public so code outside this
     * activity can open the dialog.
     */
    public void openGroupsDialog() {
        new EpgFragmentTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void openEpgFragment() {
        EpgFragmentTask akt = new EpgFragmentTask();
        akt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Public entry to the VOD info fetch for the current channel URL.
     */
    public void fetchVodInfo() {
        new VisualizzaVideo.VodInfoTask().execute(currentChannel.getUrl());
    }

    /**
     * The background step only posts the fragment work to the UI thread, since fragment
     * transactions must run there. The spinner comes from onPreExecute and onPostExecute.
     */
    private class EpgFragmentTask extends AsyncTask<Object, Void, Void> {

        @Override
        protected Void doInBackground(Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
            Bundle bundle = new Bundle();
            // The dialog receives the current group name under "gruppo".
            bundle.putString("gruppo", currentGroup);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // A previous dialog tagged "dialog" is removed in the same transaction so two copies
            // never stack; the back stack entry lets back remove the new one.
            Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
            if (prev != null) {
                ft.remove(prev);
            }

                ft.addToBackStack(null);
                // Create and show the dialog.
                groupsDialogFragment = new GroupsDialogFragment();

                groupsDialogFragment.setArguments(bundle);
                groupsDialogFragment.show(ft, "dialog");
                }
            });

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //Show a ProgressDialog while executing the process in the background...
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = new ProgressDialog(VisualizzaVideo.this);
            progressDialog.setMessage(getResources().getString(R.string.alertElaborazioneCorsoVisVideo));
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();

        }

        @Override
        protected void onPostExecute(Void result) {

            super.onPostExecute(result);
            //Close the progressbar after the process is completed...
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();

            }

        }
    }

    /**
     * Always called with false here, so the returned factory is built without a bandwidth meter.
     */
    private DataSource.Factory createPlaybackDataSource(boolean useBandwidthMeter) {
        return createDataSourceFactory(useBandwidthMeter ? bandwidthMeter : null);
    }

    private RtmpDataSource.Factory rtmpFactory;

    /**
     * Picks the media source type from the URI. DASH and SmoothStreaming load chunks through
     * dataSourceFactory and manifests through the default wrapper; HLS uses dataSourceFactory
     * directly. Any other inferred type opens the chooser and throws, and initPlayer's catch
     * swallows it, leaving the player unprepared.
     */
    private MediaSource buildMediaSource(Uri uri) {
        @C.ContentType int type = Util.inferContentType(uri);
        switch (type) {
            case C.TYPE_DASH:
                return new DashMediaSource.Factory(
                        new DefaultDashChunkSource.Factory(dataSourceFactory),
                        createPlaybackDataSource(/* useBandwidthMeter= */ false))
                        .createMediaSource(MediaItem.fromUri(uri));
            case C.TYPE_SS:
                return new SsMediaSource.Factory(
                        new DefaultSsChunkSource.Factory(dataSourceFactory),
                        createPlaybackDataSource(/* useBandwidthMeter= */ false))
                        .createMediaSource(MediaItem.fromUri(uri));
            case C.TYPE_HLS:
                return new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(uri));
            case C.TYPE_OTHER:
                MediaSource mediaSource = null;
                String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());

                // getMimeTypeFromExtension can return null for unknown extensions, which the html
                // test below checks for.
                String mimetype = "";
                if (extension != null) {
                    mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                }
                if (uri.getScheme().equals("rtmp")) {
                    ProgressiveMediaSource.Factory mediaSourceFactory = new ProgressiveMediaSource.Factory(dataSourceFactory);
                    mediaSource = mediaSourceFactory.createMediaSource(MediaItem.fromUri(uri));
                } else {

                    if(mimetype != null && mimetype.contains("html")) {

                    HlsMediaSource.Factory mediaSourceFactory = new HlsMediaSource.Factory(dataSourceFactory);
                    mediaSource = mediaSourceFactory.createMediaSource(MediaItem.fromUri(uri));
                     }

                    else {

                        ProgressiveMediaSource.Factory mediaSourceFactory = new ProgressiveMediaSource.Factory(dataSourceFactory);
                        mediaSource = mediaSourceFactory.createMediaSource(MediaItem.fromUri(uri));
                    }

                }
                return mediaSource;
            default:

                showPlayerChooserDialog();
                throw new IllegalStateException("Unsupported type: " + type);
        }
    }

    /**
     * Reads the entry keyed by channel name under the current playlist id and seeks before
     * playWhenReady is set, so playback starts at the stored spot. Missing or unreadable data
     * seeks to 0. resumeDone is set either way.
     */
    private void restoreResumePosition(ExoPlayer exoPlayerObj, String channelName) {

        long videoPlaybackPosition =0;

        try {

            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("Tempo", Context.MODE_PRIVATE);
            String jsonString = sharedPreferences.getString(String.valueOf(AppState.selectedPlaylistId), "{}");

            try {
                JSONObject converJson = new JSONObject(jsonString.toString());
                JSONObject playbackPosition2 = converJson.getJSONObject(channelName);
                videoPlaybackPosition = playbackPosition2.getLong("avanzamento");
            } catch (Exception ignored) { }

            exoPlayerObj.seekTo(videoPlaybackPosition);
            resumeDone = true;

        }

        catch (Exception ex) { }
    }

    /**
     * Finds the first stored playlist whose getMaxItems() is 1 and takes its text as the server
     * address. It follows redirects by hand, then calls the server's player API for the VOD id and
     * fills the four fields. The fields stay empty when any step fails, which onPostExecute
     * reports with a toast.
     */
    private class VodInfoTask extends AsyncTask<Object, Void, Void> {
        private String plot = "";
        private String cast = "";
        private String genre = "";
        private String releaseDate = "";

        @Override
        protected Void doInBackground(Object... args) {
            String urlStr = (String) args[0];
            AppState.playlists = IptvDatabase.getInstance(VisualizzaVideo.this).getAllPlaylists();
            Iterator<ConfigSettings> iterator = AppState.playlists.iterator();
            String baseUrl = null;
            while (iterator.hasNext()) {

                ConfigSettings singlePlaylist = iterator.next();

                if (singlePlaylist.getMaxItems() == 1) {
                    baseUrl = singlePlaylist.getText();
                    break;
                }
            }

            if (baseUrl != null) {
                int tent = 0;
                // At most 10 requests. Only 301 and 302 are followed; any other status ends the
                // loop with the current address, and an exception returns before the API call.
                while (++tent <= 10) {
                    try {
                        URL url = new URL(baseUrl);
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        conn.setConnectTimeout(15000);
                        conn.setReadTimeout(15000);
                        conn.setInstanceFollowRedirects(false);
                        conn.setRequestProperty("Accept-Encoding", "identity");
                        conn.setRequestProperty("User-Agent", "Mozilla/5.0");
                        conn.setRequestProperty("Accept", "*/*");
                        int status = conn.getResponseCode();
                        if (status == HttpURLConnection.HTTP_MOVED_PERM || status == HttpURLConnection.HTTP_MOVED_TEMP) {
                            String location = conn.getHeaderField("Location");
                            URL base = new URL(baseUrl);
                            // A relative Location header is resolved against the address that
                            // returned it.
                            URL next = new URL(base, location);  // Deal with relative URLs
                            baseUrl = next.toExternalForm();
                            conn.disconnect();
                            continue;
                        }
                        conn.disconnect();
                        break;
                    } catch (Exception ex) {
                        return null;
                    }
                }
                try {
                    // Only "get.php?" addresses are rewritten. The VOD id is the last path segment
                    // of the stream URL, extension included: a stream ending in
                    // "/movie/a/b/123.mp4" sends vod_id=123.mp4.
                    if (baseUrl.contains("get.php?")) {
                        String urlString = baseUrl.replace("/get.php?", "/player_api.php?");

                        String val = "&action=get_vod_info&vod_id=";
                        String valore = urlStr.substring(urlStr.lastIndexOf('/') + 1);
                        urlString = urlString + val + valore;

                        HttpTextFetcher util = new HttpTextFetcher();
                        String contenuto = util.fetchText(urlString);
                        if (contenuto != null) {
                            JSONObject mJO = new JSONObject(contenuto);
                            // Fields are read one by one, so a missing key keeps the ones read
                            // before it: with "plot" present and "cast" missing, plot is set and
                            // the rest stay empty.
                            plot =  mJO.getJSONObject("info").getString("plot");
                            cast =  mJO.getJSONObject("info").getString("cast");
                            genre = mJO.getJSONObject("info").getString("genre");
                            releaseDate = mJO.getJSONObject("info").getString("releasedate");
                        }
                    }
                } catch (Exception ex) {
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // The release date is not part of this test, so details with only a date still produce
            // the toast.
            if (plot.equals("") && cast.equals("") && genre.equals("")) {
                Toast.makeText(VisualizzaVideo.this, " " + VisualizzaVideo.this.getResources().getString(R.string.DettagliNonDisp_Mfragment), Toast.LENGTH_LONG).show();
            } else {

                eventDialog = new AlertDialog.Builder(VisualizzaVideo.this, R.style.CustomAlertDialog).create();
                eventDialog.setTitle(currentChannel.getName().toUpperCase());
                String testoVisualizza = VisualizzaVideo.this.getResources().getString(R.string.info_descrizione) + " " + plot + "\n\n" +
                        VisualizzaVideo.this.getResources().getString(R.string.info_cast) + " " + cast + "\n\n" +
                        VisualizzaVideo.this.getResources().getString(R.string.info_uscita) + " " + releaseDate + "\n\n" +
                        VisualizzaVideo.this.getResources().getString(R.string.info_genere) + " " + genre;

                eventDialog.setMessage(testoVisualizza);
                eventDialog.setButton(DialogInterface.BUTTON_NEUTRAL, VisualizzaVideo.this.getResources().getString(R.string.alertDialogBuilderPositivePlaylist), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                eventDialog.show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //Show a ProgressDialog while executing the process in the background...
            progressDialog = new ProgressDialog(VisualizzaVideo.this);
            progressDialog.setMessage(getResources().getString(R.string.alertElaborazioneCorsoVisVideo));
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();

        }
    }

    /**
     * Holds the overlay widgets inside the Exo controller. It exists only after the Exo branch of
     * initPlayer, and updateOverlayInfo and the key handlers check it for null.
     */
    private static class OverlayViews {
        TextView titleText;
        TextView urlText;
        ImageView thumbImage;
        TextView remainingText;
        ProgressBar progressBar;
        TextView urlText2;
        TextView nextTimeText;
        LinearLayout nextInfoLayout;
    }

    /**
     * What the player opens. For a protected channel that is not unlocked, loadChannel and
     * reloadChannel set it to one of two fixed addresses instead of the channel URL.
     */
    private String videoUrl;
    private String videoTitle = "";
    /**
     * The channel's priority value, not its list index; every lookup matches it against
     * getPriority().
     */
    private int channelNumber;
    /**
     * A key into AppState.groupedChannels. The allchannel string means the whole list, where
     * prev/next step by priority instead of by position.
     */
    private String currentGroup;
    private ServerParcel currentChannel;
    AlertDialog eventDialog;
    private Dialog playerChooserDialog;
    private AlertDialog secondaryDialog;
    /**
     * Set by a correct PIN and consumed by the next loadChannel or reloadChannel of a protected
     * channel, which then opens the real URL and clears it.
     */
    private boolean pinUnlocked = false;
    public ProgressDialog progressDialog;
    private IjkVideoView ijkVideoView;
    private PlayerView playerView;
    private OverlayViews overlayViews;
    /**
     * The last direction the user moved in; decides which arrow gets focus after taps and centre
     * or media key presses.
     */
    private boolean forwardNavigation = true;
    private Timer numberInputTimer;
    private AndroidMediaController mediaController;
    private boolean active = true;
    /**
     * False while the digit-entry dialog is open and for one second after a correct PIN, so digit
     * keys do not open another input.
     */
    private boolean keysEnabled = true;
    /**
     * Set by dispatchKeyEvent on D-pad up or down and cleared by reloadChannel; onKeyDown only
     * clicks the arrows itself while it is false.
     */
    private boolean controlsFocused = false;
    /**
     * Cleared on a wrong PIN confirmation.
     */
    private String[] pinDigits = new String[4];
    /**
     * onResume clears it, and the first key-up afterwards only sets it again. Example: right after
     * resuming, releasing digit 4 opens no channel input, while the next digit does.
     */
    private boolean keyGate = true;
    ProgressBar loadingBar = null;
    /**
     * Cleared by reloadChannel and set once a stored position has been applied, so one reload
     * restores at most once.
     */
    boolean resumeDone = false;
    private Handler handler;
    private boolean backPressed;

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(LocaleWrapper.wrap(context));
    }

    /**
     * For an event on air now, returns total minutes, elapsed minutes, start "HH:mm" and end
     * "HH:mm". Example: 20:30 to 22:00 at 21:15 gives [90, 45, "20:30", "22:00"]. Otherwise it
     * returns only [100, 1], which callers reject by checking for more than two entries.
     */
    private ArrayList getProgressInfo(EpgEvent event) {
        ArrayList<Object> progressInfo = new ArrayList<>();
        Date ora = Calendar.getInstance().getTime();

        if (event.getStart().compareTo(ora) <= 0 && event.getEnd().compareTo(ora) >= 0) {
            Calendar dataInizioCal = Calendar.getInstance();
            dataInizioCal.setTime(event.getStart());
            Calendar dataFineCal = Calendar.getInstance();
            dataFineCal.setTime(event.getEnd());

            long t = dataInizioCal.getTimeInMillis();
            progressInfo.add(Math.toIntExact((dataFineCal.getTimeInMillis() - t) / 60000L));
            progressInfo.add(minutesBetween(event.getStart(), ora));
            progressInfo.add(((dataInizioCal.get(Calendar.HOUR_OF_DAY) < 10) ? "0" : "") + dataInizioCal.get(Calendar.HOUR_OF_DAY) + ":" + ((dataInizioCal.get(Calendar.MINUTE) < 10) ? "0" : "") + dataInizioCal.get(Calendar.MINUTE) + "");
            progressInfo.add(((dataFineCal.get(Calendar.HOUR_OF_DAY) < 10) ? "0" : "") + dataFineCal.get(Calendar.HOUR_OF_DAY) + ":" + ((dataFineCal.get(Calendar.MINUTE) < 10) ? "0" : "") + dataFineCal.get(Calendar.MINUTE));

            return progressInfo;
        } else {
            progressInfo.add(100);
            progressInfo.add(1);
            return progressInfo;
        }
    }

    /**
     * Returns the same four entries for an event that starts after now, and an empty list for one
     * that has already started.
     */
    private ArrayList getNextProgramInfo(EpgEvent event) {
        ArrayList<Object> nextProgramInfo = new ArrayList<>();

        Date ora = Calendar.getInstance().getTime();
        if (event.getStart().after(ora)) {
            Calendar dataInizioCal = Calendar.getInstance();
            dataInizioCal.setTime(event.getStart());
            Calendar dataFineCal = Calendar.getInstance();
            dataFineCal.setTime(event.getEnd());

            long t = dataInizioCal.getTimeInMillis();

            nextProgramInfo.add(Math.toIntExact((dataFineCal.getTimeInMillis() - t) / 60000L));
            nextProgramInfo.add(minutesBetween(event.getStart(), ora));
            nextProgramInfo.add(
                    ((dataInizioCal.get(Calendar.HOUR_OF_DAY) < 10) ? "0" : "") + dataInizioCal.get(Calendar.HOUR_OF_DAY) + ":"
                            + ((dataInizioCal.get(Calendar.MINUTE) < 10) ? "0" : "") + dataInizioCal.get(Calendar.MINUTE) + ""
            );
            nextProgramInfo.add(
                    ((dataFineCal.get(Calendar.HOUR_OF_DAY) < 10) ? "0" : "") + dataFineCal.get(Calendar.HOUR_OF_DAY) + ":"
                            + ((dataFineCal.get(Calendar.MINUTE) < 10) ? "0" : "") + dataFineCal.get(Calendar.MINUTE)
            );
        }

        return nextProgramInfo;
    }


    /**
     * Keeps minutes within the hour plus hours modulo 24, so differences wrap each day. Example:
     * 25 h 30 min gives 90. Remainders keep the sign of the difference, so 30 minutes in the past
     * gives -30.
     */
    public static int minutesBetween(Date start, Date end) {

        int minutes = 0;
        try {
            long diff = end.getTime() - start.getTime();
            long diffMinutes = diff / (60 * 1000) % 60;
            long diffHours = diff / (60 * 60 * 1000) % 24;

            minutes = (int) diffMinutes;
            minutes = minutes + (((int) diffHours) * 60);
        } catch (Exception e) {
            System.err.println(e);
        }
        return minutes;

    }

    /**
     * Returns the title with a leading space, cut to its first 65 characters, for an event on air
     * now, and an empty string otherwise.
     */
    private String getCurrentProgramTitle(EpgEvent event) {
        String currentProgramTitle;

        Date ora = Calendar.getInstance().getTime();

        if (event.getStart().compareTo(ora) <= 0 && event.getEnd().compareTo(ora) >= 0) {
            Calendar dataInizioCal = Calendar.getInstance();
            dataInizioCal.setTime(event.getStart());
            Calendar dataFineCal = Calendar.getInstance();
            dataFineCal.setTime(event.getEnd());
            currentProgramTitle = event.getTitle();

            if (currentProgramTitle.length() > 65)
                currentProgramTitle = " " + currentProgramTitle.substring(0, 65);

            else currentProgramTitle = " " + currentProgramTitle;

            return currentProgramTitle;
        }

        return "";
    }

    /**
     * Same trimming as the current title, but only for events starting after now.
     */
    private String getNextProgramTitle(EpgEvent event) {
        String currentProgramTitle;

        Date ora = Calendar.getInstance().getTime();

        if (event.getStart().after(ora)) {
            currentProgramTitle = event.getTitle();

            if (currentProgramTitle.length() > 65)
                currentProgramTitle = " " + currentProgramTitle.substring(0, 65);

            else currentProgramTitle = " " + currentProgramTitle;

            return currentProgramTitle;
        }

        return "";
    }

    /**
     * If either the download or the recording service is running, a toast names the busy one and
     * nothing else happens. Otherwise it asks for a duration, with the free space of the app's
     * internal files partition in the message, and starts ServiceRecording with URL, folder, file
     * name and the chosen value.
     */
    public void showRecordingDialog() {

        try {

            if (isServiceRunning(ServiceDownload.class) || isServiceRunning(ServiceRecording.class)) {

                    if (isServiceRunning(ServiceRecording.class)) {
                        Toast.makeText(this, getResources().getString(R.string.recordingMex1), Toast.LENGTH_LONG).show();
                    }

                else {

                    Toast.makeText(this, getResources().getString(R.string.recordingMex2), Toast.LENGTH_LONG).show();
                }
            }

            else {

                AlertDialog.Builder builder = new AlertDialog.Builder(VisualizzaVideo.this, R.style.CustomAlertDialog);

                builder.setMessage(getResources().getString(R.string.recordingTitolo) + "\n" + getResources().getString(R.string.freeSpace) + " " + formatFileSize(getFreeSpace2()));

                View dialogLayout = getLayoutInflater().inflate(R.layout.dialog_slittamento, null);
                builder.setView(dialogLayout);

                NumberPicker picker = dialogLayout.findViewById(R.id.numberPicker1);

                // The chosen entry is sent to the service as the "time" extra, in string form.
                final String[] values = {"1", "2", "3", "5", "10", "15", "20", "25", "35", "40", "50", "60", "70", "80", "90", "100", "120", "130", "140", "150", "160", "180", "200", "220", "240", "260", "280", "300"};

                picker.setMinValue(0);
                picker.setMaxValue(values.length - 1);

                // Index 8 preselects "35".
                picker.setValue(8);
                // Blocking descendants keeps the picker's inner text field from taking focus, so
                // the D-pad changes the value and no keyboard opens.
                picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                picker.setWrapSelectorWheel(false);
                picker.setDisplayedValues(values);

                builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        try {
                            Uri testUri = Uri.parse(currentChannel.getUrl());

                            // The file name is the channel name without apostrophes and with
                            // spaces turned into underscores, then "-", the timestamp and ".ts".
                            // Example: "News 24" becomes "News_24-" followed by the timestamp.
                            String formattedDate = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date());

                            String titoloRegistrazione = currentChannel.getName();
                            String regex = "'";

                            String regex2 = " ";

                            titoloRegistrazione = titoloRegistrazione.replaceAll(regex, "");
                            titoloRegistrazione = titoloRegistrazione.replaceAll(regex2, "_");

                            titoloRegistrazione = titoloRegistrazione + "-" + formattedDate;

                            String mediaStoragePath;
                            // From API 33 the folder is under the app's own files directory,
                            // created when missing; earlier versions write under the external
                            // storage root.
                            if (  Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

                                File mediaStorageDir2 = new File(getFilesDir(), getResources().getString(R.string.path));
                                if (!mediaStorageDir2.exists()) {
                                    mediaStorageDir2.mkdir();
                                }
                                mediaStoragePath = mediaStorageDir2.getPath() + File.separator + getResources().getString(R.string.path_iptvdownload);
                            }

                            else {
                                mediaStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + getResources().getString(R.string.path) + File.separator + getResources().getString(R.string.path_iptvdownload);
                            }

                            Intent intent = new Intent(VisualizzaVideo.this, ServiceRecording.class);

                            intent.putExtra("url", testUri.toString());
                            intent.putExtra("path", mediaStoragePath);
                            intent.putExtra("tag", titoloRegistrazione + ".ts");
                            intent.putExtra("time", values[picker.getValue()]);

                            intent.setAction("VAI");

                            // From API 26 a service started from the app must be a foreground
                            // service.
                            if (  Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(intent);

                            else startService(intent);

                        } catch (Exception e ) { }

                    }

                });
                builder.setNegativeButton(getResources().getString(R.string.annulla), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                infoDialog = builder.create();
                infoDialog.setOnShowListener( new DialogInterface.OnShowListener() {

                    @Override
                    public void onShow(DialogInterface dialogInterface) {

                        infoDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setBackgroundResource(R.drawable.info_button);
                        infoDialog.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundResource(R.drawable.info_button);

                    }
                });
                infoDialog.show();

            }

        } catch (Exception e) {}

    }

    /**
     * As soon as four characters are typed, the text watcher compares them with the stored
     * parental PIN. A match sets pinUnlocked, switches to all channels and loads the channelNumber
     * field, which the caller set before opening this dialog; a mismatch clears the field and
     * shows an error.
     */
    private void showPinDialog(ServerParcel currentChannel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(VisualizzaVideo.this, R.style.CustomAlertDialog);
        View view = LayoutInflater.from(this).inflate(R.layout.layout_pin, null);
        typeface = Typeface.createFromAsset(getAssets(), "fonts/Play-Regular.ttf");
        TextView title= view.findViewById(R.id.titolo_pin);
        pinField= view.findViewById(R.id.passwordRead);
        title.setTypeface(typeface);
        title.setText(R.string.titolo_richiesta_pin);
        builder.setCancelable(true);
        builder.setView(view);
        pinDialog = builder.create();

        builder.setCancelable(true)
                .setPositiveButton(getResources().getString(R.string.alertDialogBuilderPositivePlaylist), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }

                })    // Dismiss the dialog when the user taps the "Cancel" button on the dialog
                .setNegativeButton(getResources().getString(R.string.alertDialogBuilderNegativePlaylist), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();

                    }
                });

        pinDialog = builder.create();
        pinField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s != null && s.length() == 4) {

                    String pin = getSharedPreferences("my_pin_Parental", Context.MODE_PRIVATE).getString("pin", "");
                    if (s.toString().equals(pin)) {
                        keysEnabled = false;
                        pinUnlocked = true;
                        currentGroup = getString(R.string.allchannel);

                        loadChannel(channelNumber);
                        // Digit keys stay blocked for 1000 ms after unlocking, so the key that
                        // completed the PIN does not open channel entry.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                keysEnabled = true;
                            }
                        }, 1000);
                        pinDialog.dismiss();

                    } else {
                        pinField.setText("");
                        focusEditText(pinField);
                        pinField.setError(getResources().getString(R.string.errorCodiceMfragmento));
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        pinDialog.show();
        // Replaced after show() so a wrong PIN keeps the dialog open
        Button positiveButton = pinDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // The URI and title passed here are kept by the listener, but its check uses only
        // pinField.
        positiveButton.setOnClickListener(new PinConfirmListener(pinDialog, Uri.parse(currentChannel.getUrl()), currentChannel.getName()));
    }

    /**
     * Used as the OK handler so a wrong PIN keeps the dialog open. A matching PIN only dismisses,
     * because the text watcher has already unlocked and loaded the channel once four matching
     * characters were typed.
     */
    class PinConfirmListener implements View.OnClickListener {
        private final Dialog dialog;
        private Uri uri;
        private String videoTitle;

        public PinConfirmListener(Dialog dialog, Uri uri, String videoTitle) {
            this.dialog = dialog;
            this.uri = uri;
            this.videoTitle = videoTitle;
        }

        public void onClick(View view) {
            String pin = getSharedPreferences("my_pin_Parental", Context.MODE_PRIVATE).getString("pin", "");
            if (pinField.getText().toString().equals(pin)) {
                dialog.dismiss();
            } else {
                for(int i = 0; i < pinDigits.length; i++) {
                    pinDigits[i] = "";
                }
                pinField.setText("");
                focusEditText(pinField);
                pinField.setError(getResources().getString(R.string.errorCodiceMfragmento));

            }
        }
    }

    /**
     * Releases both players, checks the number against the last priority of the all-channels list,
     * finds the channel with that priority, resolves videoUrl and restarts playback. The Android
     * player reuses ijkVideoView; the other two go through initPlayer. Exceptions are dropped, so
     * an unmatched number leaves the released players with nothing playing.
     */
    public void loadChannel(int channelNumber) {
        try {

            protectionEnabled = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("protezioneAbilitata", true);
            if (loadingBar != null) {
                loadingBar.setVisibility(View.GONE);
            }
            if (exoPlayer != null) {
                wasPlaying = exoPlayer.getPlayWhenReady();
                exoPlayer.release();
            }

            if (ijkVideoView != null) {

                if (playerExoEnabled) {

                    mediaController.hide();
                }
                ijkVideoView.release(true);
            }

            ArrayList<ServerParcel> list = AppState.groupedChannels.get(getString(R.string.allchannel));

            // Example: with a last priority of 500, 501 returns at once. -1 in the recents group
            // loads that group's first entry, and any other out-of-range number returns.
            if ( list != null && list.get(0) != null && (channelNumber < 0 || channelNumber > list.get(list.size()-1).getPriority())) {

                if (channelNumber == -1) {

                    if (AppState.groupedChannels != null && AppState.groupedChannels.get(currentGroup) != null && currentGroup.equals(getResources().getString(R.string.recenti))) {

                        ArrayList<ServerParcel> list2 = AppState.groupedChannels.get(currentGroup);
                        list2.indexOf(currentChannel);

                        if (list2.get(0) != null) {
                            this.channelNumber = list2.get(0).getPriority();
                            loadChannel(this.channelNumber);
                        }
                    }
                } else {
                    return;
                }

            }
            // Matches on getPriority(), so gaps in priorities are allowed but a missing number
            // matches nothing.
            for (int index = 0; index < list.size(); index++) {

                if (list.get(index).getPriority() == channelNumber) {

                currentChannel = list.get(index);

                videoTitle = currentChannel.getName();
                // A one-time unlock opens the real URL and spends the unlock. A protected channel
                // without one gets a fixed address: the one ending in .mp4 for locked channels or
                // mmsh/rtmp URLs, the other for the rest. Unprotected channels get their own URL.
                if (currentChannel.isSwitchVpn() && pinUnlocked && protectionEnabled) {
                       this.videoUrl = currentChannel.getUrl();
                    pinUnlocked = false;

                }
                else {

                this.videoUrl = currentChannel.isSwitchVpn() && protectionEnabled && !pinUnlocked && !currentChannel.isLocked() && !currentChannel.getUrl().contains("mmsh") && !currentChannel.getUrl().contains("rtmp") ? "http://ricercaaaa.it" : currentChannel.isSwitchVpn() && protectionEnabled && !pinUnlocked && (currentChannel.isLocked() || currentChannel.getUrl().contains("mmsh") || currentChannel.getUrl().contains("rtmp")) ? "http://ricercaaaa.it.mp4" : currentChannel.getUrl();
                        }

                this.channelNumber = currentChannel.getPriority();

                // Only the Android player reaches this branch, since IJK and Exo both rebuild
                // through initPlayer.
                if ( !playerExoEnabled &&  !playerIjkEnabled) {
                    if (playerView == null) {
                        playerView = findViewById(R.id.video_view);
                    }
                    playerView.setVisibility(View.GONE);

                    if (ijkVideoView != null) {
                        ijkVideoView.setVisibility(View.VISIBLE);
                        ijkVideoView.setMediaController(mediaController, currentChannel);

                        if (videoUrl != null) {
                            ijkVideoView.setVideoURI(Uri.parse(videoUrl));
                        } else {
                            finish();
                            return;
                        }
                        ijkVideoView.start();

                    }
                }
                else {
                    initPlayer();
                }

               // Stops at the first channel with this priority.
               break;

            }
        }
        } catch (
                Exception ignored) {
        }

    }


    /**
     * Precondition: showSettingsDialog has bound the radios and the check box. The four values are
     * saved, then the current channel is rebuilt so initPlayer reads them.
     */
    public void saveSettingsAndReload() {

        settingsPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = settingsPreferences.edit();

        editor.putBoolean("PlayerIJK", ijkRadio.isChecked());
        editor.putBoolean("PlayerEXO", exoRadio.isChecked());
        editor.putBoolean("AndroidMediaPlayer", androidRadio.isChecked());
        editor.putBoolean("MediaCodec", mediaCodecCheck.isChecked());
        editor.apply();
        reloadChannel(currentChannel.getPriority());

    }

    /**
     * Saves the position of locked channels, clears resumeDone, re-reads the player preferences,
     * tears down the running back ends and rebuilds the channel with that priority from
     * AppState.channels. Without the Exo player an existing ijkVideoView is handed to loadChannel
     * instead.
     */
    public void reloadChannel(int channelNumber) {
        try {
            resumeDone = false;
            if (currentChannel.isLocked() && (exoPlayer != null || ijkVideoView != null)) {
                savePlaybackPosition();
            }
            if (loadingBar != null) {
                loadingBar.setVisibility(View.GONE);
            }

            preferences = PreferenceManager.getDefaultSharedPreferences(this);
            playerIjkEnabled = preferences.getBoolean("PlayerIJK", false);
            playerExoEnabled = preferences.getBoolean("PlayerEXO", true);
            playerAndroidEnabled = preferences.getBoolean("AndroidMediaPlayer", false);
            boolean mediaCodec = preferences.getBoolean("MediaCodec", true);
            SharedPreferences.Editor editor = preferences.edit();
            if (playerIjkEnabled) {
                editor.putString(getString(R.string.pref_key_player), "2");
            } else if (playerAndroidEnabled) {
                editor.putString(getString(R.string.pref_key_player), "1");
            }
            editor.putBoolean(getString(R.string.pref_key_using_media_codec), mediaCodec);
            editor.apply();
            controlsFocused = false;

            if (playerExoEnabled) {
                if (exoPlayer != null) {
                    if (mediaController != null) {
                        mediaController.hide();
                    }
                    exoPlayer.release();
                }
                if (ijkVideoView != null) {
                    ijkVideoView.stopPlayback();
                    ijkVideoView.stopBackgroundPlay();
                    if (ijkVideoView.retSurfaceHolder() != null) {
                        ijkVideoView.retSurfaceHolder().setFixedSize(1280, 1024);
                        ijkVideoView.retSurfaceHolder().setFormat(PixelFormat.TRANSPARENT);
                        ijkVideoView.retSurfaceHolder().setFormat(PixelFormat.OPAQUE);
                    }
                    ijkVideoView.release(true);
                }
                if (mediaController != null) {
                    mediaController.hide();
                }
            } else {
                if (exoPlayer != null) {
                    exoPlayer.release();
                    // Clearing nextButton stops onKeyDown from clicking a control of the released
                    // Exo view until initPlayer binds it again.
                    nextButton = null;
                }
                if (ijkVideoView != null) {
                    loadChannel(channelNumber);
                    return;
                }
            }

            List<ServerParcel> list = AppState.channels;
            // Bound check against the last priority in the list, while the loop below matches by
            // priority.
            if (list != null && (channelNumber < 0 || channelNumber > list.get(list.size() - 1).getPriority())) {
                return;
            }

            for (int index = 0; index < AppState.channels.size(); index++) {
                if (AppState.channels.get(index).getPriority() == channelNumber) {
                    currentChannel = AppState.channels.get(index);
                    videoTitle = currentChannel.getName();
                    if (currentChannel.isSwitchVpn() && protectionEnabled && pinUnlocked) {
                        videoUrl = currentChannel.getUrl();
                        pinUnlocked = false;
                    } else {
                        videoUrl = currentChannel.isSwitchVpn() && protectionEnabled && !pinUnlocked && !currentChannel.isLocked() && !currentChannel.getUrl().contains("mmsh") && !currentChannel.getUrl().contains("rtmp") ? "http://ricercaaaa.it" : currentChannel.isSwitchVpn() && protectionEnabled && !pinUnlocked && (currentChannel.isLocked() || currentChannel.getUrl().contains("mmsh") || currentChannel.getUrl().contains("rtmp")) ? "http://ricercaaaa.it.mp4" : currentChannel.getUrl();
                    }
                    this.channelNumber = currentChannel.getPriority();
                    initPlayer();
                    // Reapplies full screen after the rebuild.
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    return;
                }
            }
        } catch (Exception ignored) {
        }
    }


    /**
     * Opens a small top-right field holding the pressed digit. Three seconds after that first
     * press, a Timer parses the text and loads the channel with that priority, or asks for the PIN
     * first when it is protected. Example: pressing 1, 2 and 5 within those 3 seconds opens
     * priority 125. keysEnabled stays false until the Timer runs.
     */
    public void showChannelNumberInput(int keyCode, final KeyEvent config) {
        keysEnabled = false;

        final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomAlertDialog);

        final EditText input = new EditText(this);

        input.setTextColor(Color.RED);
        input.setTextSize(34);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setHorizontalGravity(Gravity.RIGHT);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(100, 30, 30, 0);
        input.setBackgroundColor(Color.TRANSPARENT);

        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        // getNumber gives the digit of the pressed key, and the caret goes after that single
        // character so more digits append.
        input.setText(String.valueOf(config.getNumber()));
        input.setSelection(1);
        input.requestFocus();
        // Posted so the keyboard is hidden after the field is attached to its window, leaving
        // typing to the remote's digit keys.
        input.post(new Runnable() {

            @Override
            public void run() {
                InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                mgr.hideSoftInputFromWindow(input.getWindowToken(), 0);

            }
        });
// Aggiungi l'EditText al layout
        layout.addView(input, params);

// Imposta il layout come contenuto della finestra di dialogo
        builder.setView(layout);

// Crea la finestra di dialogo
        AlertDialog alertDialog = builder.create();

// Imposta lo sfondo della finestra di dialogo su trasparente
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        alertDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

        // Posiziona la finestra di dialogo in alto a destra
        WindowManager.LayoutParams dialogWindowAttributes = alertDialog.getWindow().getAttributes();
        dialogWindowAttributes.gravity =  Gravity.TOP | Gravity.RIGHT;  // Gravità in alto a destra

// Imposta la larghezza della finestra di dialogo su tutto lo schermo
        dialogWindowAttributes.width = WindowManager.LayoutParams.MATCH_PARENT;

        // Clearing the dim flag keeps the video fully visible behind the field.
        dialogWindowAttributes.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;

// Applica gli attributi alla finestra di dialogo
        alertDialog.getWindow().setAttributes(dialogWindowAttributes);

// Mostra la finestra di dialogo
        alertDialog.show();

        numberInputTimer = new Timer();
        // The task runs on the Timer's thread, so channel loading is posted to the UI thread. The
        // Timer is cancelled after one run.
        numberInputTimer.schedule(new TimerTask() {

            public void run() {
                VisualizzaVideo.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Empty or non-numeric text throws here and is dropped, so nothing
                            // changes.
                            int channelNumber = Integer.parseInt(input.getText().toString());
                            for (int index = 0; index < AppState.channels.size(); index++) {

                                if (AppState.channels.get(index).getPriority() == channelNumber) {

                                    ServerParcel channel = AppState.channels.get(index);
                                    VisualizzaVideo.this.channelNumber = channel.getPriority();
                                    // channelNumber is set before the PIN dialog because a correct
                                    // PIN loads that field, not the channel object.
                                    if (channel.isSwitchVpn() && protectionEnabled) {
                                        showPinDialog(channel);
                                    }

                                    else {
                                    loadChannel(VisualizzaVideo.this.channelNumber);
                                    currentGroup = getString(R.string.allchannel);
                                    }

                                    if (playerView != null && playerView.getVisibility() == View.VISIBLE) {
                                       nextButton.requestFocus();
                                    }

                                    break;

                                }
                            }

                        } catch (Exception ignored) {
                        }
                    }
                });
                alertDialog.dismiss();
                numberInputTimer.cancel();
                keysEnabled = true;

            }
        }, 3000);

    }

    /**
     * A different priority switches group and loads it. The same priority only closes the groups
     * dialog, so the running stream is not restarted.
     */
    public void switchToChannel(String group, int channelNumber) {
        if (currentChannel.getPriority() != channelNumber) {
            this.currentGroup = group;
            loadChannel(channelNumber);
        } else {
            if (groupsDialogFragment != null && groupsDialogFragment.isVisible()) {

                groupsDialogFragment.dismiss();

            }
        }
    }

    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        if (overrideConfiguration != null) {
            int uiMode = overrideConfiguration.uiMode;
            overrideConfiguration.setTo(getBaseContext().getResources().getConfiguration());
            overrideConfiguration.uiMode = uiMode;
        }
        super.applyOverrideConfiguration(overrideConfiguration);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        backPressed = true;
        try {
            if (currentChannel.isLocked()) {

                if (exoPlayer != null || ijkVideoView != null ) {

                    savePlaybackPosition();
                }
            }

        } catch (Exception exception) {}

        try {

            if (ijkVideoView != null) {
                if (backPressed && ijkVideoView != null) {
                    ijkVideoView.stopPlayback();
                    ijkVideoView.release(true);

                }
                // Ends the profiling begun when the IJK libraries were loaded.
                IjkMediaPlayer.native_profileEnd();
            }

            if (pinDialog != null && pinDialog.isShowing()) {
                pinDialog.dismiss();
            }

        } catch (Exception ignored) {
        }

        // Above API 23 the Exo player is released here and in onStop; at 23 or below, onPause
        // releases it.
        if (Util.SDK_INT > 23) {
            releasePlayer();
        }

    }


    /**
     * Sets up a black, title-less, full-screen, screen-on window, reads the extras, and looks up
     * the channel by priority in the requested group, falling back to all channels when the group
     * is missing or empty. When it is found its URL and name override the extras, then initPlayer
     * starts playback.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().getDecorView().setBackgroundColor(Color.BLACK);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_visualizza_video);

        videoUrl = getIntent().getStringExtra("linkVideo");
        videoTitle = getIntent().getStringExtra("videoTitle");
        channelNumber = getIntent().getIntExtra("numeroCanale", 0);

        if (getIntent().getStringExtra("gruppo") != null && !getIntent().getStringExtra("gruppo").equalsIgnoreCase("")) {
            currentGroup = getIntent().getStringExtra("gruppo");
        } else {
            currentGroup = getString(R.string.allchannel);
        }

        ArrayList<ServerParcel> list = AppState.groupedChannels.get(currentGroup);

        if (list != null) {
            for (int index = 0; index < list.size(); index++) {

                if (list.get(index).getPriority() == channelNumber) {

                    currentChannel = list.get(index);
                    videoUrl = currentChannel.getUrl();
                    videoTitle = currentChannel.getName();
                    channelNumber = currentChannel.getPriority();
                    break;

                }
            }
        }

              initPlayer();
    }

    /**
     * The listed key codes are consumed on key down because onKeyUp handles them. Media keys fall
     * through from rewind/fast-forward to play/pause to centre, so each shows the active
     * controller and refocuses the arrow before super handles the key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (184 == event.getKeyCode() || 244 == event.getKeyCode() || 132 == event.getKeyCode()
                || 210 == event.getKeyCode() || 47 == event.getKeyCode()) {
            return true;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                if (playerView != null) {
                    playerView.getVisibility();
                }
                if (ijkVideoView != null && ijkVideoView.getVisibility() == View.VISIBLE) {
                    if (mediaController != null && !mediaController.isShowing()) {
                        mediaController.show();
                    }
                }
                // fall through
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                if (playerView != null && playerView.getVisibility() == View.VISIBLE) {
                    if (forwardNavigation) {
                        nextButton.requestFocus();
                    } else {
                        prevButton.requestFocus();
                    }
                }
                if (ijkVideoView != null && ijkVideoView.getVisibility() == View.VISIBLE) {
                    if (mediaController != null && !mediaController.isShowing()) {
                        mediaController.show();
                    }
                }
                // fall through
            case KeyEvent.KEYCODE_DPAD_CENTER:
                if (playerView != null && playerView.getVisibility() == View.VISIBLE) {
                    if (forwardNavigation) {
                        nextButton.requestFocus();
                    } else {
                        prevButton.requestFocus();
                    }
                }
                if (ijkVideoView != null && ijkVideoView.getVisibility() == View.VISIBLE) {
                    if (mediaController != null && !mediaController.isShowing()) {
                        mediaController.show();
                    }
                }
                return super.onKeyDown(keyCode, event);
            case KeyEvent.KEYCODE_DPAD_UP:
                // dispatchKeyEvent sets controlsFocused before this runs, so for D-pad presses
                // routed through it the click here does not fire and only the focus moves.
                if (nextButton != null) {
                    nextButton.requestFocus();
                    if (!controlsFocused) {
                        nextButton.performClick();
                        controlsFocused = false;
                        forwardNavigation = true;
                    }
                }
                return super.onKeyDown(keyCode, event);
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (prevButton != null) {
                    // Focus is moved 50 ms later so it lands after the channel change these
                    // presses trigger.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            prevButton.requestFocus();
                        }
                    }, 50);
                    if (!controlsFocused) {
                        prevButton.performClick();
                        controlsFocused = false;
                        forwardNavigation = false;
                    }
                }
                return super.onKeyDown(keyCode, event);
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // Calling show() again while the controller is visible keeps it up during
                // left/right seeking.
                if (playerControlView != null && playerControlView.isVisible()) {
                    playerControlView.show();
                }
                return super.onKeyDown(keyCode, event);
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * The listed codes and MENU open the groups dialog. Digits open channel entry unless keyGate
     * is still false after a resume. INFO shows programme or VOD details. Because MENU is already
     * caught above, only DPAD_CENTER reaches the branch that shows the controller.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (184 == event.getKeyCode() || 244 == event.getKeyCode() || 132 == event.getKeyCode()
                || 210 == event.getKeyCode() || 47 == event.getKeyCode() || KeyEvent.KEYCODE_MENU == event.getKeyCode()) {
            new EpgFragmentTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return true;
        }
        if (keyGate) {
            keyGate = true;
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_0:
                    if (keysEnabled) showChannelNumberInput(KeyEvent.KEYCODE_0, event);
                    return true;
                case KeyEvent.KEYCODE_1:
                    if (keysEnabled) showChannelNumberInput(KeyEvent.KEYCODE_1, event);
                    return true;
                case KeyEvent.KEYCODE_2:
                    if (keysEnabled) showChannelNumberInput(KeyEvent.KEYCODE_2, event);
                    return true;
                case KeyEvent.KEYCODE_3:
                    if (keysEnabled) showChannelNumberInput(KeyEvent.KEYCODE_3, event);
                    return true;
                case KeyEvent.KEYCODE_4:
                    if (keysEnabled) showChannelNumberInput(KeyEvent.KEYCODE_4, event);
                    return true;
                case KeyEvent.KEYCODE_5:
                    if (keysEnabled) showChannelNumberInput(KeyEvent.KEYCODE_5, event);
                    return true;
                case KeyEvent.KEYCODE_6:
                    if (keysEnabled) showChannelNumberInput(KeyEvent.KEYCODE_6, event);
                    return true;
                case KeyEvent.KEYCODE_7:
                    if (keysEnabled) showChannelNumberInput(KeyEvent.KEYCODE_7, event);
                    return true;
                case KeyEvent.KEYCODE_8:
                    if (keysEnabled) showChannelNumberInput(KeyEvent.KEYCODE_8, event);
                    return true;
                case KeyEvent.KEYCODE_9:
                    if (keysEnabled) showChannelNumberInput(KeyEvent.KEYCODE_9, event);
                    return true;
                default:
                    break;
            }
        }
        if (!keyGate) {
            keyGate = true;
        }
        if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_MENU) {
            if (keyCode == KeyEvent.KEYCODE_INFO) {
                // Same lookup order as the info button: VOD fetch for locked channels, then name,
                // country and alias for live ones.
                if (currentChannel.isLocked()) {
                    new VodInfoTask().execute(currentChannel.getUrl());
                } else {
                    if (AppState.programmesByChannel.containsKey(currentChannel.getName().toLowerCase())) {
                        showEventDetails(currentChannel.getName(), currentChannel.getName());
                    } else if (AppState.programmesByChannel.containsKey(currentChannel.getCountry().toLowerCase())) {
                        showEventDetails(currentChannel.getCountry(), currentChannel.getName());
                    } else {
                        if (!AppState.displayToChannel.containsKey(currentChannel.getName())) {
                            Toast.makeText(this, getResources().getString(R.string.DettagliNonDisp_Mfragment), Toast.LENGTH_LONG).show();
                            return true;
                        }
                        showEventDetails(AppState.displayToChannel.get(currentChannel.getName()), currentChannel.getName());
                    }
                }
                return true;
            }
        } else {
            if (playerView != null && playerView.getVisibility() == View.VISIBLE) {
                playerView.showController();
                if (forwardNavigation) {
                    nextButton.requestFocus();
                } else {
                    prevButton.requestFocus();
                }
            }
        }
        return super.onKeyUp(keyCode, event);
    }


    /**
     * At most two decimals without trailing zeros: 1.5 stays "1.5", 2.0 becomes "2".
     */
    public String formatDecimal(double num) {
        DecimalFormat df = new DecimalFormat("#.##");
        return df.format((Double) num);
    }

    /**
     * Uses powers of 1024. Example: 1536 gives "1.5 Kb" and 5,368,709,120 gives "5 Gb". Negative
     * values fall into the first branch.
     */
    public String formatFileSize(long spaceFreeLong) {

        if (spaceFreeLong < 1024) return formatDecimal(spaceFreeLong) + " byte";
        else if (spaceFreeLong >= 1024 && spaceFreeLong < 1048576)
            return formatDecimal(((double) spaceFreeLong / 1024)) + " Kb";
        else if (spaceFreeLong >= 1048576 && spaceFreeLong < 1073741824)
            return formatDecimal(((double) spaceFreeLong / 1048576)) + " Mb";
        else if (spaceFreeLong >= 1073741824 && spaceFreeLong < 1099511627776L)
            return formatDecimal(((double) spaceFreeLong / 1073741824)) + " Gb";
        else if (spaceFreeLong >= 1099511627776L && spaceFreeLong < 1125899906842624L)
            return formatDecimal(((double) spaceFreeLong / 1099511627776L)) + " Tb";
        else if (spaceFreeLong >= 1125899906842624L && spaceFreeLong < 1152921504606846976L)
            return formatDecimal(((double) spaceFreeLong / 1125899906842624L)) + " Pb";
        else if (spaceFreeLong >= 1152921504606846976L)
            return formatDecimal(((double) spaceFreeLong / 1152921504606846976L)) + " Eb";

        return "-";
    }


    /**
     * Resets the overlay to title only. For live channels it finds the programme list by name,
     * country or alias, takes the event on air and the one listed right after it, and fills the
     * current and next rows. It then loads the channel logo: a padlock for protected channels,
     * otherwise a source picked by AppState.iconDirType or by the logo URL the channel carries.
     * Any failure is printed and the overlay keeps what was already set.
     */
    public void updateOverlayInfo() {
        try {

            overlayViews.progressBar.setVisibility(View.INVISIBLE);
            overlayViews.remainingText.setVisibility(View.INVISIBLE);
            overlayViews.urlText.setVisibility(View.INVISIBLE);
            overlayViews.titleText.setText(currentChannel.getPriority() + " - " + currentChannel.getName());
            String builderTypeface =  "fonts/Audiowide-Regular.ttf";
            typeface = Typeface.createFromAsset(getAssets(), builderTypeface);

            overlayViews.urlText2.setVisibility(View.GONE);
            overlayViews.nextTimeText.setVisibility(View.GONE);
            overlayViews.nextInfoLayout.setVisibility(View.GONE);

            if (!currentChannel.isLocked()) {
            // Starts empty so a channel without any EPG match shows no programme rows.
            List<EpgEvent> eventi = new ArrayList<EpgEvent>(); // lista eventi
            EpgEvent currentEvent = null;
            EpgEvent nextEvent = null;

                String eventName = currentChannel.getName();
                String eventName2 = currentChannel.getCountry();

                eventName = eventName.toLowerCase();
                eventName2 = eventName2.toLowerCase();

                if (AppState.programmesByChannel.containsKey(eventName)) {

                    eventi = AppState.programmesByChannel.get(eventName);

                } else if (AppState.programmesByChannel.containsKey(eventName2)) {

                    eventi = AppState.programmesByChannel.get(eventName2);
                } else {

                    // An alias match writes the alias into the channel's country field, changing
                    // later lookups. Events are fetched by the lowercase alias.
                    if (AppState.displayToChannel.containsKey(currentChannel.getName()) || AppState.displayToChannel.containsValue(eventName)) {

                        String cName = AppState.displayToChannel.get(currentChannel.getName());
                        if (cName != null) {
                            currentChannel.setCountry(cName);
                            // The alias may have no programme list, giving null, which the check
                            // below handles.
                            eventi = AppState.programmesByChannel.get(cName.toLowerCase());
                        }
                    }
                }

            if (eventi != null) {
                Iterator<EpgEvent> it = eventi.iterator();
                boolean isListo = false;
                // The event right after the one on air is the next one
                while (it.hasNext()) {
                    EpgEvent event = it.next();
                    Date ora = Calendar.getInstance().getTime();
                    if (isListo) {
                        nextEvent = event;
                        break;
                    }
                    if (event.getStart().compareTo(ora) <= 0 && event.getEnd().compareTo(ora) >= 0) {
                        currentEvent = event;
                        isListo = true;
                    }
                }
            }

            if (currentEvent != null) {

                // A channel without its own logo URL takes the current event's icon, so later
                // overlays and logo loads use it.
                if (currentChannel.getOvpnServer().equals("") && currentEvent.getIcon() != null)
                    currentChannel.setOvpnServer(currentEvent.getIcon());

                String currentProgramTitle = getCurrentProgramTitle(currentEvent);
                overlayViews.urlText.setText(currentProgramTitle);

                ArrayList progressInfo = getProgressInfo(currentEvent);
                // Rejects the two-entry result getProgressInfo returns when the event is no longer
                // on air by the time it is called.
                if (progressInfo.size() > 2) {
                    int totalDuration = (int) progressInfo.get(0);
                    int elapsedDuration = (int) progressInfo.get(1);
                    overlayViews.progressBar.setMax(totalDuration);
                    overlayViews.progressBar.setProgress(elapsedDuration);

                    overlayViews.remainingText.setText(progressInfo.get(2) + " - " + progressInfo.get(3));

                    overlayViews.progressBar.setVisibility(View.VISIBLE);
                    overlayViews.remainingText.setVisibility(View.VISIBLE);
                    overlayViews.urlText.setVisibility(View.VISIBLE);
                    overlayViews.titleText.setVisibility(View.VISIBLE);
                }
            }
            if (nextEvent != null) {

                String nextProgramTitle = getNextProgramTitle(nextEvent);
                overlayViews.urlText2.setText(nextProgramTitle);

                ArrayList progressInfo2 = getNextProgramInfo(nextEvent);
                if (progressInfo2.size() > 2) {
                    overlayViews.nextTimeText.setText(progressInfo2.get(2) + " - " + progressInfo2.get(3));
                    overlayViews.nextTimeText.setVisibility(View.VISIBLE);
                    overlayViews.urlText2.setVisibility(View.VISIBLE);
                    overlayViews.nextInfoLayout.setVisibility(View.VISIBLE);
                    }

                }
            }
            // Clears any drawables left on the title from an earlier channel.
            overlayViews.titleText.setCompoundDrawables(null, null, null, null);

            if (overlayViews.thumbImage != null) {

                int colorPlaceHolder = ColorGenerator.MATERIAL.getColor(Color.WHITE);
                String primaLettera = currentChannel.getName().substring(0, 1);
                // The logo falls back to a rounded tile showing the channel's first letter, in the
                // Audiowide font and white, while loading and on error.
                placeholderBuilder = TextDrawableBuilder.builder()
                        .beginConfig()
                        .textColor(colorPlaceHolder)
                        .withBorder(3, colorPlaceHolder)
                        .useFont(typeface)
                        .toUpperCase()
                        .endConfig()
                        .buildRoundRect(primaLettera, 0, 7);

                RequestBuilder obj;
                // Protected channels always show the padlock, whatever logo is configured, so
                // nothing identifying loads before the PIN.
                if (currentChannel.isSwitchVpn() && protectionEnabled) {
                    obj = Glide.with(this).load(R.drawable.lucchetto_close).diskCacheStrategy(DiskCacheStrategy.NONE).error(placeholderBuilder);

                    obj.into(overlayViews.thumbImage);
                } else if (currentChannel.getOvpnServer().equals("")) {
                    RequestBuilder error;
                    // Built from the icon directory and the channel name. Type 2 loads it remotely
                    // with spaces encoded as %20; type 1 loads it as a local file.
                    String logoSource = AppState.iconDirectory + "/" + currentChannel.getName() + ".png";
                    if (AppState.iconDirType == 2) {
                        obj = Glide.with(this).load(logoSource.replace(" ", "%20")).placeholder(placeholderBuilder).error(placeholderBuilder).diskCacheStrategy(DiskCacheStrategy.NONE);
                        obj.into(overlayViews.thumbImage);
                    } else if (AppState.iconDirType == 1) {
                        obj = Glide.with(this).load(new File(AppState.iconDirectory + "/" + currentChannel.getName() + ".png")).placeholder(placeholderBuilder).diskCacheStrategy(DiskCacheStrategy.NONE).error(placeholderBuilder);
                        obj.into(overlayViews.thumbImage);
                    } else {
                        error = Glide.with(this)
                                .load(overlayViews.thumbImage.toString()).error(placeholderBuilder)
                                .placeholder(placeholderBuilder)
                                .diskCacheStrategy(DiskCacheStrategy.NONE);
                        error.into(overlayViews.thumbImage);

                    }

                } else {
                    RequestBuilder error;
                    String logoSource2 = AppState.iconDirectory + "/" + currentChannel.getName() + ".png";
                    // With a logo URL on the channel, unlocked channels still prefer the directory
                    // for types 1 and 2. Type 3 and every locked channel use the channel's own
                    // URL.
                    if (AppState.iconDirType == 2 && !currentChannel.isLocked()) {
                        obj = Glide.with(this).load(logoSource2.replace(" ", "%20")).placeholder(placeholderBuilder).error(placeholderBuilder).diskCacheStrategy(DiskCacheStrategy.NONE);
                        obj.into(overlayViews.thumbImage);
                    } else if (AppState.iconDirType == 1 && !currentChannel.isLocked()) {
                        obj = Glide.with(this).load(new File(AppState.iconDirectory + "/" + currentChannel.getName() + ".png")).placeholder(placeholderBuilder).diskCacheStrategy(DiskCacheStrategy.NONE).error(placeholderBuilder);
                        obj.into(overlayViews.thumbImage);
                    } else if (AppState.iconDirType == 3 && !currentChannel.isLocked()) {
                        error = Glide.with(this).load(currentChannel.getOvpnServer().replace(" ", "%20")).placeholder(placeholderBuilder).error(placeholderBuilder).diskCacheStrategy(DiskCacheStrategy.NONE);
                        error.into(overlayViews.thumbImage);
                    } else if (currentChannel.isLocked()) {
                        error = Glide.with(this).load(currentChannel.getOvpnServer().replace(" ", "%20")).placeholder(placeholderBuilder).error(placeholderBuilder).diskCacheStrategy(DiskCacheStrategy.NONE);
                        error.into(overlayViews.thumbImage);
                    } else {
                        error = Glide.with(this)
                                .load(overlayViews.thumbImage.toString()).error(placeholderBuilder)
                                .diskCacheStrategy(DiskCacheStrategy.NONE);
                        error.into(overlayViews.thumbImage);

                    }
                }
            }
        } catch (Exception exception) {exception.printStackTrace();}
    }

    /**
     * Offers to open the given URL. Either button also cancels and dismisses the dialog passed in,
     * so the chooser that led here closes with it.
     */
    public void showGooglePlayDialog(final String url, final Dialog secondaryDialog) {
        googlePlayDialog = new Dialog(VisualizzaVideo.this);
        googlePlayDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        googlePlayDialog.setContentView(R.layout.custom_dialog_apricon);
        googlePlayDialog.setCancelable(true);
        Button okButton = googlePlayDialog.findViewById(R.id.dialogButtonOK);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                googlePlayDialog.dismiss();

                secondaryDialog.cancel();
                secondaryDialog.dismiss();

            }
        });

        Button cancelButton = googlePlayDialog.findViewById(R.id.dialogButtonCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                googlePlayDialog.dismiss();
                secondaryDialog.cancel();
                secondaryDialog.dismiss();

            }
        });

        googlePlayDialog.show();
    }

    /**
     * Closes every dialog this activity may own so none leaks its window, saves the position of
     * locked channels, and releases the IJK view. The Exo player is released here only up to API
     * 23; later versions release it in onStop.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (infoDialog != null && infoDialog.isShowing()) {
            infoDialog.dismiss();
        }

        try {
            if (currentChannel.isLocked()) {

                if (exoPlayer != null || ijkVideoView != null ) {

                    savePlaybackPosition();
                }
            }

        } catch (Exception exception) {}

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();

        }
        if (eventDialog != null && eventDialog.isShowing()) {
            eventDialog.dismiss();

        }
        if (settingsDialog != null && settingsDialog.isShowing()) {
            settingsDialog.dismiss();

        }
        if (playerChooserDialog != null && playerChooserDialog.isShowing()) {
            playerChooserDialog.dismiss();
        }
        if (googlePlayDialog != null && googlePlayDialog.isShowing()) {
            googlePlayDialog.dismiss();
        }

        if (secondaryDialog != null && secondaryDialog.isShowing()) {
            secondaryDialog.dismiss();
        }
        if (mediaController != null) {
            mediaController.onCloseViewControllerView();
            mediaController.hide();

        }

        if (pinDialog != null && pinDialog.isShowing()) {
            pinDialog.dismiss();
        }

        if (Util.SDK_INT <= 23) {
            releasePlayer();
        }

        if (optionDialog != null && optionDialog.isShowing()) {
            optionDialog.dismiss();
        }

        if (ijkVideoView != null) {

            if (ijkVideoView != null) {
                ijkVideoView.release(true);
            }

        }

    }


    @Override
    public void onResume() {
        // Clearing keyGate makes the first key-up after resuming open no channel input.
        super.onResume();

        keyGate = false;
    }

    /**
     * Drops keep-screen-on, closes the PIN and settings dialogs, releases both players and
     * finishes, so a stopped activity is never resumed; returning needs a new launch.
     */
    @Override
    public void onStop() {
        super.onStop();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (pinDialog != null && pinDialog.isShowing()) {
            pinDialog.dismiss();
        }
        if (settingsDialog != null && settingsDialog.isShowing()) {
            settingsDialog.dismiss();
        }

        if (Util.SDK_INT > 23) {
            releasePlayer();
        }

        if (ijkVideoView != null) {

            if (ijkVideoView != null) {
                ijkVideoView.release(true);
            }

        }

      finish();

    }

    /**
     * Clears both references so later null checks treat the Exo player as absent.
     */
    private void releasePlayer() {
        if (exoPlayer != null) {

            exoPlayer.release();
            exoPlayer = null;
            trackSelector = null;
        }
    }

    /**
     * Hides the status and navigation bars with a stable, full-screen layout. Called on every
     * window-focus gain, so the bars hide again after dialogs close.
     */
    private void hideSystemUi() {
        int vis_mode = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE;

        getWindow().getDecorView().setSystemUiVisibility(vis_mode);

    }

    public void openInExternalPlayer(Uri videoUri, String videoTitle) {
        MainActivity.debugFlag = false;
        Intent final_intent = new Intent(Intent.ACTION_VIEW);
        final_intent.setData(Uri.parse(videoUri.toString()));

        try {
            String extension = MimeTypeMap.getFileExtensionFromUrl(videoUri.toString());
            String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            final_intent.setDataAndType(Uri.parse(videoUri.toString()), "video/*");
            startActivity(final_intent);
        }

        catch (Exception ex) {}

    }

    /**
     * Returns true when write access is already granted. Otherwise it asks for all five
     * permissions under request code 1 and returns false.
     */
    public boolean requestStoragePermission() {
        if ( ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this, storagePermissions, permissionRequestCode);
            return false;
        }

        else

            return true;
    }

    /**
     * Free bytes on the partition of the app's internal files directory, which is what the
     * recording dialog reports.
     */
    public long getFreeSpace2() {
        return new File(this.getFilesDir().getAbsoluteFile().toString()).getFreeSpace();
    }

    /**
     * The second parameter is a display name and hides the currentChannel field inside this
     * method. An event counts as on air only when it started strictly before and ends strictly
     * after now; with none, the resource text for unavailable details is shown.
     */
    private void showEventDetails(final String channelEvent, final String currentChannel) {
        List<EpgEvent> events = null;
        String eventInfo = getResources().getString(R.string.noDisponibileVisVideo);
        events = AppState.programmesByChannel.get(channelEvent.toLowerCase());
        if (events != null) {
            Iterator<EpgEvent> it = events.iterator();
            while (it.hasNext()) {
                EpgEvent event = it.next();
                Date ora = Calendar.getInstance().getTime();
                if (event.getStart().before(ora) && event.getEnd().after(ora)) {
                    eventInfo = event.getTitle() + "\n" + event.getDescription();
                    break;
                }
            }
        }
        eventDialog = new AlertDialog.Builder(VisualizzaVideo.this, R.style.CustomAlertDialog).create();
        eventDialog.setTitle(getResources().getString(R.string.array_Dettagli_Evento));
        eventDialog.setMessage(">> " + currentChannel + " \n\n" + eventInfo);
        eventDialog.setButton(DialogInterface.BUTTON_NEUTRAL, VisualizzaVideo.this.getResources().getString(R.string.alertDialogBuilderPositivePlaylist), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {

                dialog.dismiss();

            }
        });
        eventDialog.show();
    }


    /**
     * In the all-channels group, moves by one priority within the first and last priorities,
     * without wrapping: at the last priority forward does nothing. In any other group it moves by
     * list position and wraps: forward from the last of four entries goes to index 0, and backward
     * from index 0 goes to the last. A channel not in the group counts as position -1, so forward
     * gives the first entry and backward the last.
     */
    private void playAdjacentChannel(boolean forward) {

        if (forward) {
            if (currentGroup.equalsIgnoreCase(getString(R.string.allchannel))) {
                List<ServerParcel> list = AppState.channels;
                if (list != null && channelNumber < list.get(list.size() - 1).getPriority()) {
                    channelNumber++;
                } else return;
            } else {
                if (AppState.groupedChannels != null && AppState.groupedChannels.get(currentGroup) != null) {
                    List<ServerParcel> list2 = AppState.groupedChannels.get(currentGroup);
                    int pos = list2.indexOf(currentChannel);
                    if (pos < list2.size() - 1) {
                        channelNumber = list2.get(pos + 1).getPriority();
                    } else {
                        if (list2.get(0) != null) channelNumber = list2.get(0).getPriority();
                        else return;
                    }
                } else return;
            }
        } else {
            if (currentGroup.equalsIgnoreCase(getString(R.string.allchannel))) {
                List<ServerParcel> list = AppState.channels;
                if (list != null && list.get(0) != null && channelNumber - 1 >= AppState.channels.get(0).getPriority()) {
                    channelNumber--;
                } else return;

            } else {
                if (AppState.groupedChannels != null && AppState.groupedChannels.get(currentGroup) != null) {
                    List<ServerParcel> list2 = AppState.groupedChannels.get(currentGroup);
                    int pos = list2.indexOf(currentChannel);
                    if (pos >= 1 && pos <= list2.size() - 1) {
                        channelNumber = list2.get(pos - 1).getPriority();
                    } else {
                        if (list2.get(list2.size() - 1) != null )
                            channelNumber = list2.get(list2.size() - 1).getPriority();
                        else return;
                    }
                } else return;
            }
        }

        loadChannel(channelNumber);

    }

    /**
     * Same navigation as playAdjacentChannel for the IJK and Android back ends, except that the
     * all-channels bounds come from groupedChannels. Each move also resizes and reformats
     * ijkVideoView's surface holder before loadChannel.
     */
    private void stepChannelNumber(boolean forward) {

        if (forward) {
            if (currentGroup.equalsIgnoreCase(getString(R.string.allchannel))) {
                List<ServerParcel> list = AppState.groupedChannels.get(getString(R.string.allchannel));
                if (list != null && list.get(0) != null && channelNumber < list.get(list.size() - 1).getPriority()) {

                        channelNumber++;
                        if (ijkVideoView != null && ijkVideoView.retSurfaceHolder() != null) {
                        ijkVideoView.retSurfaceHolder().setFixedSize(1280, 1024);
                            ijkVideoView.retSurfaceHolder().setFormat(PixelFormat.TRANSPARENT);
                            ijkVideoView.retSurfaceHolder().setFormat(PixelFormat.OPAQUE);

                    }
                }
                else return;
            } else {
                if (AppState.groupedChannels != null && AppState.groupedChannels.get(currentGroup) != null) {
                    List<ServerParcel> list2 = AppState.groupedChannels.get(currentGroup);
                    int pos = list2.indexOf(currentChannel);
                    if (pos < list2.size() - 1) {
                        channelNumber = list2.get(pos + 1).getPriority();
                        if (ijkVideoView != null && ijkVideoView.retSurfaceHolder() != null) {
                            ijkVideoView.retSurfaceHolder().setFixedSize(1280, 1024);
                            ijkVideoView.retSurfaceHolder().setFormat(PixelFormat.TRANSPARENT);
                            ijkVideoView.retSurfaceHolder().setFormat(PixelFormat.OPAQUE);

                        }
                    } else {
                        if (list2.get(0) != null) {
                            channelNumber = list2.get(0).getPriority();
                            if (ijkVideoView != null && ijkVideoView.retSurfaceHolder() != null) {
                                ijkVideoView.retSurfaceHolder().setFixedSize(1280, 1024);
                                ijkVideoView.retSurfaceHolder().setFormat(PixelFormat.TRANSPARENT);
                                ijkVideoView.retSurfaceHolder().setFormat(PixelFormat.OPAQUE);

                            }
                        }
                        else return;
                    }
                } else return;
            }
        } else {
            if (currentGroup.equalsIgnoreCase(getString(R.string.allchannel))) {
                List<ServerParcel> list = AppState.groupedChannels.get(getString(R.string.allchannel));
                if (list != null && list.get(0) != null && channelNumber - 1 >= list.get(0).getPriority()) {
                    channelNumber--;
                    if (ijkVideoView != null && ijkVideoView.retSurfaceHolder() != null) {
                        ijkVideoView.retSurfaceHolder().setFixedSize(1280, 1024);
                        ijkVideoView.retSurfaceHolder().setFormat(PixelFormat.TRANSPARENT);
                        ijkVideoView.retSurfaceHolder().setFormat(PixelFormat.OPAQUE);
                    }
                } else return;
            } else {
                if (AppState.groupedChannels != null && AppState.groupedChannels.get(currentGroup) != null) {
                    List<ServerParcel> list2 = AppState.groupedChannels.get(currentGroup);
                    int pos = list2.indexOf(currentChannel);
                    if (pos >= 1 && pos <= list2.size() - 1) {
                        channelNumber = list2.get(pos - 1).getPriority();
                        if (ijkVideoView != null && ijkVideoView.retSurfaceHolder() != null) {
                            ijkVideoView.retSurfaceHolder().setFixedSize(1280, 1024);
                            ijkVideoView.retSurfaceHolder().setFormat(PixelFormat.TRANSPARENT);
                            ijkVideoView.retSurfaceHolder().setFormat(PixelFormat.OPAQUE);
                        }
                    } else {
                        if (list2.get(list2.size() - 1) != null) {
                            channelNumber = list2.get(list2.size() - 1).getPriority();
                            if (ijkVideoView != null && ijkVideoView.retSurfaceHolder() != null) {
                                ijkVideoView.retSurfaceHolder().setFixedSize(1280, 1024);
                                ijkVideoView.retSurfaceHolder().setFormat(PixelFormat.TRANSPARENT);
                                ijkVideoView.retSurfaceHolder().setFormat(PixelFormat.OPAQUE);
                            }
                        }
                        else return;
                    }
                } else return;
            }
        }
        loadChannel(channelNumber);
    }

    /**
     * Left or right closes the chooser. With the Exo player, moving up from the first radio or
     * down from the last radio needs an armed flag and then clicks the next or previous arrow and
     * closes the chooser. onKey receives both the down and the up action of each press and this
     * method ignores which, so each physical press counts twice toward arming.
     */
    private class PlayerChooserKeyListener implements DialogInterface.OnKeyListener {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // Verifica se i pulsanti sinistra e destra sono stati premuti
            if ((keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) || (keyCode == KeyEvent.KEYCODE_DPAD_LEFT)) {
                dialog.dismiss();
                return false;
            }

            // A second press past the first or last entry switches channel
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {

                if (vlcRadio.isFocused() && playerExoEnabled) {

                    if (nextButton != null && upKeyArmed) {
                        nextButton.performClick();
                        dialog.dismiss();
                        upKeyArmed = false;
                        return false;
                    }
                    upKeyArmed = true;

                }

                else upKeyArmed = false;

            }
            else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && otherPlayerRadio.isFocused()) {

                if (!playerExoEnabled) {
                    upKeyArmed = false;
                } else {
                    // The first qualifying event only arms and returns before the reset below,
                    // which would otherwise clear the flag again.
                    if (prevButton == null || !downKeyArmed) {
                        downKeyArmed = true;
                        upKeyArmed = false;
                        return false;
                    }
                    prevButton.performClick();
                    dialog.dismiss();
                }

            }

            else {
                upKeyArmed = false;
            }

            downKeyArmed = false;
            return false;
    }

}

    /**
     * Wraps dataSourceFactory, so network URIs go through the OkHttp or RTMP factory, while file,
     * asset and content URIs are handled by the default sources.
     */
    DataSource.Factory createDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
        return new DefaultDataSourceFactory(this, bandwidthMeter, dataSourceFactory);
    }

    @Override
    @SuppressLint("NewApi")
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus comes back after dialogs and system overlays, so immersive mode is reapplied each
        // time.
        if (hasFocus) {
            hideSystemUi();
        }
    }

}
