// Plain stand-in for the YouTube Android Player API: the player handed to OnInitializedListener.
package com.google.android.youtube.player;

public interface YouTubePlayer {
    void setFullscreen(boolean fullscreen);
    void loadVideo(String videoId);
    void setPlayerStateChangeListener(PlayerStateChangeListener listener);

    /**
     * Only NOT_PLAYABLE exists here; the real API also has NETWORK_ERROR, EMBEDDING_DISABLED and
     * others.
     */
    enum ErrorReason { NOT_PLAYABLE }

    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);
        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    interface PlayerStateChangeListener {
        void onLoading();
        void onLoaded(String videoId);
        void onAdStarted();
        void onVideoStarted();
        void onVideoEnded();
        void onError(ErrorReason reason);
    }
}
