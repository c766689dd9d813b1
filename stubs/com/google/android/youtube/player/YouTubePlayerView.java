// Plain stand-in for the YouTube Android Player API: no YouTube service here, so the view initialises a
// player that shows the id of the video it would play; an id not of YouTube's 11-character form reports
// NOT_PLAYABLE to the state listener, and an empty developer key fails initialisation.
package com.google.android.youtube.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {
    private final TextView keyView;

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        keyView = new TextView(context);
        keyView.setGravity(Gravity.CENTER);
        addView(keyView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        if (developerKey == null || developerKey.isEmpty()) {
            listener.onInitializationFailure(this, YouTubeInitializationResult.INVALID_APPLICATION_SIGNATURE);
            return;
        }
        listener.onInitializationSuccess(this, new YouTubePlayer() {
            private PlayerStateChangeListener stateListener;

            @Override
            public void setFullscreen(boolean fullscreen) {
            }

            @Override
            public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
                stateListener = listener;
            }

            @Override
            public void loadVideo(String videoId) {
                keyView.setText("YouTube: " + videoId);
                if (stateListener == null)
                    return;
                stateListener.onLoading();
                if (videoId == null || !videoId.matches("[A-Za-z0-9_-]{11}")) {
                    stateListener.onError(ErrorReason.NOT_PLAYABLE);
                    return;
                }
                stateListener.onLoaded(videoId);
                stateListener.onVideoStarted();
            }
        }, false);
    }
}
