/*
 * Plays one URI at a time in a full-size SurfaceView and acts as the MediaPlayerControl that the
 * controller drives. setVideoURI stores the URI, then openVideo drops any earlier player, builds a
 * new one, wires its prepared and error callbacks, attaches the surface if it exists and prepares
 * asynchronously. The surface callback attaches or detaches the display later, so the player and
 * the surface may appear in either order. Two flags are shared by every method: prepared gates
 * each call on the player, and startWhenPrepared records a request to play so that onPrepared can
 * start playback.
 */
package tv.danmaku.ijk.media.example.widget.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.Toast;

import com.melledor.iptvloaderfree.R;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import vpn.config.ServerParcel;

/**
 * The players' video view: a SurfaceView driven by IjkMediaPlayer (Android's MediaPlayer underneath),
 * with AndroidMediaController as its controller.
 */
public class IjkVideoView extends FrameLayout implements MediaController.MediaPlayerControl {

    private static final String TAG = "IjkVideoView";

    private final SurfaceView surfaceView;
    /**
     * Non-null only between surfaceCreated and surfaceDestroyed; openVideo attaches it when
     * present, otherwise surfaceCreated does.
     */
    private SurfaceHolder surfaceHolder;
    private IjkMediaPlayer player;
    private Uri uri;
    /**
     * True from onPrepared until release, stopPlayback or an error; while it is false the control
     * methods leave the player alone and report defaults.
     */
    private boolean prepared;
    /**
     * Records the request to play: start sets it, and pause, showError, stopPlayback and
     * release(true) clear it. release(false) keeps it, so a start() issued before a reopen still
     * plays the new stream once it is prepared.
     */
    private boolean startWhenPrepared;
    private AndroidMediaController controller;
    private IMediaPlayer.OnPreparedListener preparedListener;

    public IjkVideoView(Context context) {
        this(context, null);
    }

    public IjkVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IjkVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        surfaceView = new SurfaceView(context);
        addView(surfaceView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                surfaceHolder = holder;
                // A player that was opened before the surface existed gets its display here.
                if (player != null) player.setDisplay(holder);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                surfaceHolder = null;
                // Detaching keeps the player from drawing into a surface that is gone; a later
                // surfaceCreated attaches it again.
                if (player != null) player.setDisplay(null);
            }
        });
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public void setMediaController(AndroidMediaController mediaController, ServerParcel item) {
        // The old controller is hidden before it is replaced, even when the new one is null.
        if (controller != null) controller.hide();
        controller = mediaController;
        if (controller == null) return;
        controller.setMediaPlayer(this);
        // Anchored to the parent when the parent is a View, otherwise to this view.
        controller.setAnchorView(getParent() instanceof View ? (View) getParent() : this);
        // Before preparation the controller stays disabled until onPrepared enables it.
        controller.setEnabled(prepared);
        controller.setTitle(item != null ? item.getName() : "");
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
        preparedListener = listener;
    }

    public void setVideoURI(Uri uri) {
        this.uri = uri;
        // With a null URI openVideo returns at once, so any current player is left as it is.
        openVideo();
        requestLayout();
        invalidate();
    }

    private void openVideo() {
        if (uri == null) return;
        // Passing false keeps startWhenPrepared, which carries a pending start over to the new
        // player.
        release(false);
        try {
            player = new IjkMediaPlayer();
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // prepared is set first, so the controller and the listener below see a player
                    // that accepts control calls.
                    prepared = true;
                    if (controller != null) controller.setEnabled(true);
                    // The listener receives this view's player field, not the callback argument.
                    if (preparedListener != null) preparedListener.onPrepared(player);
                    if (startWhenPrepared) {
                        player.start();
                        if (controller != null) controller.show();
                    }
                }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Log.d(TAG, "Error: " + what + "," + extra);
                    showError();
                    // Returning true marks the error as handled here.
                    return true;
                }
            });
            player.setDataSource(getContext(), uri);
            if (surfaceHolder != null) player.setDisplay(surfaceHolder);
            player.setScreenOnWhilePlaying(true);
            // Returns at once; onPrepared or onError follows later.
            player.prepareAsync();
        } catch (Exception ex) {
            // Any failure from building the player through prepareAsync ends here and is shown
            // like a playback error.
            Log.w(TAG, "Unable to open content: " + uri, ex);
            showError();
        }
    }

    private void showError() {
        // Clearing both flags makes the control methods no-ops and drops any pending start; the
        // player itself is not released here.
        prepared = false;
        startWhenPrepared = false;
        if (controller != null) controller.hide();
        Toast.makeText(getContext(), R.string.player_errore, Toast.LENGTH_LONG).show();
    }

    public void start() {
        // Before preparation only the flag is set: start() right after setVideoURI makes
        // onPrepared call player.start() and show the controller.
        if (player != null && prepared) player.start();
        startWhenPrepared = true;
    }

    @Override
    public void pause() {
        if (player != null && prepared && player.isPlaying()) player.pause();
        // Also cancels a start that is still waiting for preparation.
        startWhenPrepared = false;
    }

    public void stopPlayback() {
        // Unlike release(false), this also clears the request to play.
        if (player != null) {
            player.stop();
            player.release();
            player = null;
            prepared = false;
            startWhenPrepared = false;
        }
    }

    /** Releases the player; with clearTargetState a later prepare does not start playing by itself. */
    public void release(boolean clearTargetState) {
        if (player != null) {
            // The player is reset, then released and dropped; the stored URI stays.
            player.reset();
            player.release();
            player = null;
            prepared = false;
            if (clearTargetState) startWhenPrepared = false;
        }
    }

    /** Nothing plays in the background here: playback lives only in this view. */
    public void stopBackgroundPlay() {
    }

    public SurfaceHolder retSurfaceHolder() {
        // The holder exists whether or not the surface has been created yet.
        return surfaceView.getHolder();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // A press toggles the controller only when the view is prepared and has a controller.
        if (prepared && controller != null && ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (controller.isShowing()) controller.hide(); else controller.show();
        }
        // Because ACTION_DOWN is not consumed, Android sends this view no further events of that
        // gesture.
        return false;
    }

    @Override
    public boolean isPlaying() {
        return player != null && prepared && player.isPlaying();
    }

    @Override
    public int getCurrentPosition() {
        // Before preparation the position reads 0 and the duration, below, reads -1.
        return player != null && prepared ? player.getCurrentPosition() : 0;
    }

    @Override
    public int getDuration() {
        return player != null && prepared ? player.getDuration() : -1;
    }

    @Override
    public void seekTo(int msec) {
        if (player != null && prepared) player.seekTo(msec);
    }

    @Override
    public int getBufferPercentage() {
        // Buffer progress is always reported as 0.
        return 0;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        // 0 when no player exists.
        return player != null ? player.getAudioSessionId() : 0;
    }
}
