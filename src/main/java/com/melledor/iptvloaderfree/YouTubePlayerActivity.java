/*
 * Plays the YouTube video whose id comes in the intent extra "VideoKey", in a full-screen
 * YouTubePlayerView. onCreate checks the extra, then initializes the view with the key from
 * R.string.YOUTUBE_API_KEY. This activity is the initialization listener and, after a successful
 * start, the player state listener. Recoverable initialization errors show the library's error
 * dialog with request code 1, and onActivityResult retries for that code. Unrecoverable
 * initialization errors and playback errors start TmdbSearchActivity.
 */
package com.melledor.iptvloaderfree;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

import app.config.LocaleWrapper;

public class YouTubePlayerActivity extends YouTubeBaseActivity implements
        YouTubePlayer.OnInitializedListener, YouTubePlayer.PlayerStateChangeListener{

    private YouTubePlayerView youTubePlayerView;

    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        // Keeps only uiMode from the requested override and takes the rest from the wrapped base
        // context's configuration.
        if (overrideConfiguration != null) {
            int uiMode = overrideConfiguration.uiMode;
            overrideConfiguration.setTo(getBaseContext().getResources().getConfiguration());
            overrideConfiguration.uiMode = uiMode;
        }
        super.applyOverrideConfiguration(overrideConfiguration);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(app.config.LocaleWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the layout is set, so a missing video id throws before any view is created.
        checkRequiredExtras();

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_you_tube_player);

        try {

            youTubePlayerView = findViewById(R.id.youtube_view);
            youTubePlayerView.initialize(getResources().getString(R.string.YOUTUBE_API_KEY), this);

        } catch (Exception e) {
            e.printStackTrace();
            // Falls back to TmdbSearchActivity without finishing this activity.
            startActivity(new Intent(this , TmdbSearchActivity.class));
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    private void checkRequiredExtras() {

        if(this.getResources().getString(R.string.YOUTUBE_API_KEY) == null) {
            throw new NullPointerException("Google API key must not be null. Set your api key as meta data in AndroidManifest.xml file.");
        }

        // When the intent carries no extras at all, getExtras() returns null and this line throws
        // a NullPointerException too.
        if(this.getIntent().getExtras().getString("VideoKey") == null) {
            throw new NullPointerException("Video ID must not be null");
        }
    }

    protected YouTubePlayer.Provider getProvider() {
        return youTubePlayerView;
    }

        /**
         * Request code 1 matches the error dialog opened in onInitializationFailure. Returning
         * from that dialog triggers one more initialization attempt.
         */
        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 1) {
            //Initializing the provider with API key
            getProvider().initialize(getResources().getString(R.string.YOUTUBE_API_KEY), this);

        }
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youtubeInitializationResult) {

        if (youtubeInitializationResult.isUserRecoverableError()) {
            youtubeInitializationResult.getErrorDialog(this , 1).show();
        }else {
            startActivity(new Intent(this , TmdbSearchActivity.class));
        }
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean b) {
        youTubePlayer.setPlayerStateChangeListener(this);

        // The flag is true when the player restored earlier state. Only a fresh player is switched
        // to full screen and loads the video.
        if (!b) {

            //set fullscreen
            youTubePlayer.setFullscreen(true);

            //play movie from video key extra.
            youTubePlayer.loadVideo(getIntent().getExtras().getString("VideoKey"));

        }
    }

    @Override
    public void onLoading() {

    }

    @Override
    public void onLoaded(String s) {

    }

    @Override
    public void onAdStarted() {

    }

    @Override
    public void onVideoStarted() {

    }

    @Override
    public void onVideoEnded() {

    }

    @Override
    public void onError(YouTubePlayer.ErrorReason errorReason) {
        // Any playback error leaves for TmdbSearchActivity, whatever the reason.
        startActivity(new Intent(this , TmdbSearchActivity.class));
    }
}
