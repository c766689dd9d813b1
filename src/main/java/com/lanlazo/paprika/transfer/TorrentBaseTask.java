/*
 * Adds torrent and web-seed settings and torrent-specific state codes to a DownloadTask. The
 * constructors mirror the parent's three ways of choosing files: by Uri alone, by a file name
 * pattern, or by an explicit list. Each then sets the mode to Mode.UPLOAD. setOptionValues copies
 * the torrent settings only from an options object that implements this class's IOption, so any
 * other options object leaves the field defaults in place.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;
import android.net.Uri;

import java.util.regex.Pattern;

public class TorrentBaseTask extends DownloadTask {
    // Input
    public String torrentPath;
    /**
     * These defaults stay unless setOptionValues receives a TorrentBaseTask.IOption, which
     * overwrites all of them together.
     */
    public int webseedRequestSize = 16;
    public int webseedPipelineSize = 2;
    public int webseedTimeout = 20;
    public int webseedWaitRetryTime = 30;
    public int webseedFailThreshold = 0;
    public boolean torrentFailOver = false;

    /**
     * Extends the download options, so one object can configure both the parent task and these
     * torrent fields.
     */
    public interface IOption extends DownloadTask.IOption {
        String getTorrentPath();
        int getWebseedRequestSize();
        int getWebseedPipelineSize();
        int getWebseedTimeout();
        int getWebseedWaitRetryTime();
        int getWebseedFailThreshold();
        boolean isTorrentDebug();
        boolean isTorrentFailOver();
    }

    public static class State extends TransferTask.State {
        public final static int TORRENT = 110;
    }

    public static class DetailedState extends DownloadTask.DetailedState {
        public final static int ERROR_TORRENT_NO_EXISTS             = 592;
        public final static int ERROR_TORRENT_FILE_FAILED           = 593;

        public final static int TORRENT_CHECKING                    = 28160;
        public final static int TORRENT_SEEDING                     = 28161;
        public final static int TORRENT_PEER_INFO                   = 28162;
        public final static int TORRENT_S_PEER_INFO                 = 28163;
    }

    public TorrentBaseTask(Context context, String peerDeviceId, Uri uri, String saveDirectory) {
        super(context, peerDeviceId, uri);
        torrentPath = saveDirectory;
        // Runs after the parent constructor, so the mode is Mode.UPLOAD no matter what the parent
        // set.
        mode = Mode.UPLOAD;
    }

    public TorrentBaseTask(Context context, String peerDeviceId, Uri uri, Pattern filePattern, String saveDirectory) {
        super(context, peerDeviceId, uri, filePattern);
        torrentPath = saveDirectory;
        mode = Mode.UPLOAD;
    }

    public TorrentBaseTask(Context context, String peerDeviceId, Uri uri, String[] fileNames, String saveDirectory) {
        super(context, peerDeviceId, uri, fileNames);
        torrentPath = saveDirectory;
        mode = Mode.UPLOAD;
    }

    @Override
    public void setOptionValues(BaseTask.IOption options) {
        // The parent reads its own options first, and the torrent fields are then layered on top.
        super.setOptionValues(options);

        if (options instanceof TorrentBaseTask.IOption) {
            TorrentBaseTask.IOption option = (TorrentBaseTask.IOption) options;

            torrentPath = option.getTorrentPath();
            webseedRequestSize = option.getWebseedRequestSize();
            webseedPipelineSize = option.getWebseedPipelineSize();
            webseedTimeout = option.getWebseedTimeout();
            webseedWaitRetryTime = option.getWebseedWaitRetryTime();
            webseedFailThreshold = option.getWebseedFailThreshold();
            option.isTorrentDebug();
            torrentFailOver = option.isTorrentFailOver();
        }
    }

    @Override
    public String stateToString(int state) {
        // Only the six codes declared in DetailedState get names here. All others, including
        // State.TORRENT, go to the parent's stateToString.
        switch(state) {
            case DetailedState.TORRENT_CHECKING: return "TORRENT_CHECKING";
            case DetailedState.TORRENT_SEEDING: return "TORRENT_SEEDING";
            case DetailedState.TORRENT_PEER_INFO: return "TORRENT_PEER_INFO";
            case DetailedState.TORRENT_S_PEER_INFO: return "TORRENT_S_PEER_INFO";
            case DetailedState.ERROR_TORRENT_NO_EXISTS: return "ERROR_TORRENT_NO_EXISTS";
            case DetailedState.ERROR_TORRENT_FILE_FAILED: return "ERROR_TORRENT_FILE_FAILED";

            default: return super.stateToString(state);
        }
    }

    @Override
    public String getAnalyticsCategory() {
        return "torrent_recv";
    }
}
