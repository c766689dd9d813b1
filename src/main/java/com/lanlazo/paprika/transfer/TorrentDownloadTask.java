/*
 * Fetches a torrent metafile from a seed URL and then downloads the torrent's files into the
 * download location with a jlibtorrent session, reporting per-file progress through the base
 * task's progress calls. prepare() must run first: it stores the parsed metafile in torrentInfo,
 * and transferWithRetry() takes the torrent path only when that field is set, otherwise deferring
 * to the inherited transfer. downloadTorrent() runs on the calling thread and blocks on latches
 * while an alert listener, running on the session's alert thread, updates the counters and file
 * maps. On cancellation the session is paused and resume data is written beside the metafile, so a
 * later run with the same key continues from there.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;
import android.util.SparseArray;

import com.lanlazo.paprika.transfer.util.FileUtils;
import com.frostwire.jlibtorrent.AlertListener;
import com.frostwire.jlibtorrent.FileStorage;
import com.frostwire.jlibtorrent.PeerInfo;
import com.frostwire.jlibtorrent.Priority;
import com.frostwire.jlibtorrent.SessionManager;
import com.frostwire.jlibtorrent.SessionParams;
import com.frostwire.jlibtorrent.SettingsPack;
import com.frostwire.jlibtorrent.TorrentHandle;
import com.frostwire.jlibtorrent.TorrentInfo;
import com.frostwire.jlibtorrent.TorrentStatus;
import com.frostwire.jlibtorrent.Vectors;
import com.frostwire.jlibtorrent.alerts.Alert;
import com.frostwire.jlibtorrent.alerts.AlertType;
import com.frostwire.jlibtorrent.alerts.SaveResumeDataAlert;
import com.frostwire.jlibtorrent.alerts.TorrentAlert;
import com.frostwire.jlibtorrent.alerts.UrlSeedAlert;
import com.frostwire.jlibtorrent.swig.add_torrent_params;
import com.frostwire.jlibtorrent.swig.byte_vector;
import com.frostwire.jlibtorrent.swig.settings_pack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;

public class TorrentDownloadTask extends TorrentBaseTask {
    /**
     * Stays null when prepare() skips or falls over, which makes transferWithRetry use the
     * inherited transfer instead of BitTorrent.
     */
    public TorrentInfo torrentInfo = null;

    /**
     * Checking progress as a whole percent, derived from parts per million, for example 456000 ppm
     * / 10000 = 45.
     */
    public int checkProgress;
    public boolean downloading;
    public int urlSeedFailures;
    /**
     * The three byte counters are high-water marks: each update keeps the larger of the new sum
     * and the previous value.
     */
    public long peerDownloadBytes;
    public long webSeedDownloadBytes;
    public long peerUploadBytes;
    /**
     * Files that have reported progress but not yet reached their total size, keyed by their index
     * in files.
     */
    public SparseArray<TransferTask.FileState> fileStates;

    public enum TorrentState {
        Completed, Paused;
    }

    public TorrentDownloadTask(Context context, String token, Uri metafileUri, String downloadPath) {
        super(context, token, metafileUri, downloadPath);
    }

    public TorrentDownloadTask(Context context, String token, Uri metafileUri, String[] mimeTypes, String downloadPath) {
        super(context, token, metafileUri, mimeTypes, downloadPath);
    }

    public TorrentDownloadTask(Context context, String token, Uri metafileUri, Pattern filterPattern, String downloadPath) {
        super(context, token, metafileUri, filterPattern, downloadPath);
    }

    /**
     * Bencodes the alert's resume data and writes it in one call; any IOException is swallowed and
     * reported only through the false result.
     */
    public static boolean saveResumeData(SaveResumeDataAlert alert, File resumeDataFile) {
        boolean result = false;
        byte_vector buffer = alert.resumeData().swig().bencode();
        FileOutputStream output = null;
        try {
            output = new FileOutputStream(resumeDataFile);
            output.write(Vectors.byte_vector2bytes(buffer));
            result = true;
        } catch (IOException e) {
        } finally {
            if (output != null) try {
                output.close();
            } catch (IOException e) {
            }
        }
        // A half-written resume file is removed so a later run does not hand truncated data to the
        // session.
        if (result == false && resumeDataFile.exists())
            resumeDataFile.delete();
        return result;
    }

    /**
     * Only the PEER method goes through BitTorrent; with no seed URL or a failed metafile download
     * it throws 593 unless torrentFailOver is set, in which case it returns with torrentInfo left
     * as it was.
     */
    @Override
    public void prepare() throws TaskException {
        super.prepare();
        if (this.recvMethod != DownloadTask.Method.PEER) return;
        if (this.seedInfo == null) {
            if (!torrentFailOver) throw new TaskException(593);
            return;
        }

        // Defaults to the app cache directory; the trailing slash is needed because file names are
        // appended by plain concatenation.
        if (torrentPath == null) {
            torrentPath = context.getCacheDir().getAbsolutePath();
        }
        if (!torrentPath.endsWith("/")) {
            torrentPath += "/";
        }
        // Hidden name built from key; the resume file later uses the same prefix with a .resume
        // suffix, so both files share one directory and one key.
        String torrentFilePath = torrentPath + "." + key + ".do";
        // The device id is appended to the seed URL as an id query parameter.
        if (!downloadFile(String.format("%s?id=%s", seedInfo, authTokenValue.getDeviceId()), torrentFilePath)) {
            if (!torrentFailOver) throw new TaskException(593);
            return;
        }
        torrentInfo = null;
        try {
            // A metafile that cannot be parsed always fails, even when torrentFailOver is set.
            torrentInfo = new TorrentInfo(new File(torrentFilePath));
        } catch (Exception e) {
            throw new TaskException(593);
        }
    }

    /**
     * Translates the checked exceptions of downloadTorrent into TaskException codes (515 for
     * IOException, 514 for JSONException); for codes 533, 534, 535 and 592 it sets t.noRetry
     * before rethrowing.
     */
    @Override
    public void transferWithRetry(com.lanlazo.paprika.transfer.net.TransferTask t) throws TaskException {
        if (torrentInfo == null) {
            super.transferWithRetry(t);
        } else {
            try {
                downloadTorrent(t);
            } catch (IOException ioe) {
                throw new TaskException(515, ioe.getMessage());
            } catch (JSONException je) {
                throw new TaskException(514, je.getMessage());
            } catch (TaskException te) {
                switch (te.errorCode) {
                    case 535:
                    case 534:
                    case 533:
                    case 592:
                        t.noRetry = true;
                        break;
                }
                throw te;
            }
        }
    }

    /**
     * Reads the whole response body into memory before writing it; a non-successful status or any
     * exception yields false instead of throwing.
     */
    public static boolean downloadFile(String urlStr, String destFilePath) {
        Response response;
        boolean result = false;
        FileOutputStream out = null;
        try {
            Request request;
            request = new Request.Builder().url(urlStr).build();
            response = new OkHttpClient().newCall(request).execute();
            if (!response.isSuccessful()) {
                response.close();
                throw new IOException("Failed to download file: " + response);
            }

            out = new FileOutputStream(destFilePath);
            out.write(response.body().bytes());
            result = true;
        } catch (Exception e) {

        } finally {
            if (out != null)
                try {
                    out.close();
                } catch (IOException e) {
                }
        }
        return result;
    }


    /**
     * Builds one file state per torrent file, starts a session, blocks until the torrent finishes,
     * fails or is cancelled, then on cancellation pauses and saves resume data before stopping the
     * session and reporting the outcome to t.
     */
    public final void downloadTorrent(final com.lanlazo.paprika.transfer.net.TransferTask t) throws JSONException, IOException, TaskException {
        FileStorage fs = torrentInfo.files();
        int fileCount = fs.numFiles();
        if (fileCount > 0) {
            try {
                // Indexed like the torrent's own file list, because fileProgress and
                // setFilePriority below address files by that same index.
                files = new TransferTask.FileState[fileCount];

                for (int i = 0; i < fileCount; i++) {
                    String fileName = fs.fileName(i);
                    long fileSize = fs.fileSize(i);
                    if (sanitizeNames)
                        fileName = sanitizeFileName(fileName);
                    fileName = findAvailableName(fileName, fileSize);

                    FileState state = new DownloadTask.DownloadFileState(
                            context,
                            FileUtils.buildChildUri(context, downloadPath, fileName),
                            fileName,
                            0,
                            fileSize,
                            0,
                            isFilteredOut(fs.filePath(i))
                    );

                    files[i] = state;
                    // The engine writes the file under the name its state tracks.
                    torrentInfo.renameFile(i, fileName);
                }
                progress(State.PREPARING, DetailedState.PREPARING_UPDATED_FILE_LIST, files);
            } catch (Exception e) {
                files = null;
            }
        }
        if (files == null || files.length == 0) {
            throw new TaskException(592);
        }

        // The device id is Base64-encoded inside the user agent. Base64.NO_WRAP keeps the
        // encoded text on one line.
        String userAgent = String.format("%s; %s)",
                "paprika/1.0 (Build/7.4.2", Base64.encodeToString(authTokenValue.getDeviceId().getBytes(), Base64.NO_WRAP));
        // The three web seed settings come from fields of the base task; always_send_user_agent
        // makes the session send the user agent built above.
        SettingsPack settings = new SettingsPack()
                .setString(settings_pack.string_types.user_agent.swigValue(), userAgent)
                .setBoolean(settings_pack.bool_types.always_send_user_agent.swigValue(), true)
                .setInteger(settings_pack.int_types.urlseed_pipeline_size.swigValue(), webseedPipelineSize)
                .setInteger(settings_pack.int_types.urlseed_timeout.swigValue(), webseedTimeout)
                .setInteger(settings_pack.int_types.urlseed_wait_retry.swigValue(), webseedWaitRetryTime)
                .setString(settings_pack.string_types.dht_bootstrap_nodes.swigValue(),
                        "dht.libtorrent.org:25401," +
                        "router.bittorrent.com:6881," +
                        "router.utorrent.com:6881," +
                        "dht.transmissionbt.com:6881," +
                        "dht.aelitis.com:6881");

        final SessionManager s = new SessionManager();
        // Released once by onTorrentFinished, on success, error or cancellation.
        final CountDownLatch signal = new CountDownLatch(1);
        // resumeSignal is released by a SAVE_RESUME_DATA or SAVE_RESUME_DATA_FAILED alert. It is awaited only after a
        // pause, so the session is not stopped before the resume file has been written.
        final CountDownLatch resumeSignal = new CountDownLatch(1);

        // Written on the alert thread and read on this thread only after signal.await(), which
        // orders those accesses.
        final EnumSet<TorrentState> stateSet = EnumSet.noneOf(TorrentState.class);
        // Indices of files already reported as ended; used only inside the listener.
        final Set<Integer> completedFileSet = new HashSet<>();

        final String resumeDataPath = torrentPath + "." + key + ".resume";
        final File resumeDataFile = new File(resumeDataPath);

        s.addListener(new AlertListener() {
            // Lets only the first call release signal; later calls can still add Completed.
            boolean finished = false;

            @Override
            public int[] types() {
                // Returning null leaves the listener unfiltered, so every alert type reaches
                // alert().
                return null;
            }

            private void onTorrentFinished(boolean success) {
                if (success) stateSet.add(TorrentState.Completed);
                if (!finished) {
                    finished = true;
                    signal.countDown();
                }
            }

            @Override
            public void alert(Alert<?> alert) {
                try {
                    // Alerts not tied to a torrent have no handle.
                    TorrentHandle th = (alert instanceof TorrentAlert<?>) ?
                            ((TorrentAlert<?>) alert).handle() : null;

                    switch (alert.type()) {
                        case BLOCK_FINISHED:
                            if (th == null) return;
                            TorrentStatus ts = th.status();
                            switch (ts.state()) {
                                case CHECKING_FILES: {
                                    // Reported only once the percentage is above zero, so a fresh
                                    // check emits nothing at 0.
                                    checkProgress = ts.progressPpm() / 10000;
                                    if (checkProgress > 0)
                                        progress(110, 28160, checkProgress);
                                    break;
                                }
                                case DOWNLOADING: {
                                    checkProgress = 0;
                                    downloading = true;

                                    long[] fp = th.fileProgress();
                                    if (fp != null) {
                                        int idx = 0;
                                        for (long fsize : fp) {
                                            // fileProgress returns bytes done per file, indexed in
                                            // the same order as files. Files already marked
                                            // complete are skipped so they are not reported again.
                                            // A file that shows progress for the first time goes
                                            // into fileStates and gets a start event (TRANSFERRING_START_NEW_FILE).
                                            if (fsize != 0 && !completedFileSet.contains(idx)) {
                                                FileState state = files[idx];
                                                state.addTransferSize(fsize);
                                                if (fileStates.get(idx) == null) {
                                                    fileStates.put(idx, state);
                                                    progress(State.TRANSFERRING, DetailedState.TRANSFERRING_START_NEW_FILE, state);
                                                }
                                            }
                                            ++idx;
                                        }
                                    }
                                    break;
                                }
                            }

                            // Reports every in-progress file and collects those at or past total
                            // size; deletion is deferred because deleting inside the index loop
                            // would shift keyAt positions and skip entries.
                            if (fileStates.size() > 0) {
                                LinkedList<Integer> removeKeys = new LinkedList<>();
                                for (int i = 0; i < fileStates.size(); i++) {
                                    int k = fileStates.keyAt(i);
                                    FileState state = fileStates.get(k);
                                    progress(State.TRANSFERRING, DetailedState.TRANSFERRING_SERVER, state);
                                    if (state.getTransferSize() >= state.getTotalSize()) {
                                        removeKeys.add(k);
                                        completedFileSet.add(k);
                                        progress(State.TRANSFERRING, DetailedState.TRANSFERRING_END_FILE, state);
                                    }
                                }
                                for (Integer key : removeKeys) {
                                    fileStates.delete(key);
                                }
                            }

                            // Summed over the peers connected now; because departed peers drop out
                            // of the list, the sum can shrink, and Math.max keeps the earlier
                            // value, e.g. 500 then 200 stays 500.
                            List<PeerInfo> peerInfos = th.peerInfo();
                            if (!peerInfos.isEmpty()) {
                                long peerDown = 0;
                                long seedDown = 0;
                                long peerUp = 0;

                                // connection type 1 counts as URL seed, 0 as a BitTorrent peer
                                for (PeerInfo pi : peerInfos) {
                                    if (pi.swig().getConnection_type() == 1) {
                                        seedDown += pi.swig().getTotal_download();
                                    } else if (pi.swig().getConnection_type() == 0) {
                                        peerUp += pi.swig().getTotal_upload();
                                        peerDown += pi.swig().getTotal_download();
                                    }

                                }
                                peerDownloadBytes = Math.max(peerDown, peerDownloadBytes);
                                webSeedDownloadBytes = Math.max(seedDown, webSeedDownloadBytes);
                                peerUploadBytes = Math.max(peerUp, peerUploadBytes);
                            }

                            break;

                        // Cancellation is noticed only when a stats alert arrives; it marks the
                        // run Paused and releases signal without success.
                        case STATS:
                            if (isCancelled.get()) {
                                stateSet.add(TorrentState.Paused);
                                onTorrentFinished(false);
                            }
                            break;
                        // Emits an end event for every file at or past its total size before
                        // handling the shared finish below.
                        case TORRENT_FINISHED:
                            if (files != null) {
                                for (FileState state : files) {
                                    if (state.getTransferSize() >= state.getTotalSize()) {
                                        progress(State.TRANSFERRING, DetailedState.TRANSFERRING_END_FILE, state);
                                    }
                                }
                            }
                            // falls through
                        case TORRENT_ERROR:
                            // Only TORRENT_FINISHED counts as success; TORRENT_ERROR releases the
                            // wait without adding Completed.
                            onTorrentFinished(alert.type() == AlertType.TORRENT_FINISHED);
                            break;
                        // urlSeedFailures counts failures across all web seeds together; with
                        // threshold 3 the fourth failure and every one after it removes the server
                        // that failed. A threshold of zero or less never removes one.
                        case URL_SEED:
                            if (th == null || ((UrlSeedAlert) alert).serverUrl() == null) {
                                break;
                            } else if (webseedFailThreshold > 0 && ++urlSeedFailures > webseedFailThreshold) {
                                th.removeUrlSeed(((UrlSeedAlert) alert).serverUrl());
                            }
                            break;
                        case SAVE_RESUME_DATA: {
                            // The write result is ignored: the latch is released either way so the
                            // pause path never waits forever on a failed write.
                            saveResumeData((SaveResumeDataAlert) alert, resumeDataFile);
                            resumeSignal.countDown();
                            break;
                        }
                        case SAVE_RESUME_DATA_FAILED: {
                            resumeSignal.countDown();
                            break;
                        }
                        // Runs when the session adds the torrent: caps upload at 10 MiB/s, sends a
                        // start event for the first file (files is known to be non-empty), sets
                        // excluded files to IGNORE and the rest to NORMAL by index, then resumes
                        // the handle.
                        case ADD_TORRENT: {
                            if (th != null) {
                                th.setUploadLimit(10 * 1024 * 1024); // 10 MiB/s
                                progress(State.TRANSFERRING, DetailedState.TRANSFERRING_START_NEW_FILE, files[0]);

                                int idx = 0;
                                for (FileState state : files) {
                                    th.setFilePriority(idx++, state.isExcluded() ? Priority.IGNORE : Priority.NORMAL);
                                }
                                th.resume();
                            }
                            break;
                        }
                    }
                } catch (Exception e) {
                    // Prints and rethrows so the exception still leaves the listener.
                    e.printStackTrace();
                    throw e;
                }
            }
        });

        // Switches t into torrent mode before any progress is reported.
        t.torrentMode = true;
        t.notifyState("transfer");

        // Counters and the in-progress map live on the instance, so they are reset on every run,
        // including retries.
        checkProgress = 0;
        downloading = false;
        urlSeedFailures = 0;
        peerDownloadBytes = 0;
        webSeedDownloadBytes = 0;
        peerUploadBytes = 0;
        fileStates = new SparseArray<>();

        File dfd = FileUtils.getLocalFile(context, downloadPath);
        // Error 533, which transferWithRetry marks as not retryable, when the target directory
        // cannot be resolved to a writable local file.
        if (dfd == null || dfd.canWrite() == false) {
            throw new TaskException(533);
        }

        s.start(new SessionParams(settings));
        // A resume file left by an earlier cancelled run lets the session skip data it already
        // has.
        if (resumeDataFile.exists()) {
            s.download(torrentInfo, dfd, resumeDataFile, null, null);
        } else {
            s.download(torrentInfo, dfd);
        }

        try {
            // An interrupt only prints the trace; execution goes on to stop the session as if the
            // torrent had ended.
            signal.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // After cancellation the handle is paused and asked for resume data, and this thread waits
        // for the save or failure alert so that s.stop() does not cut the write short.
        if (stateSet.contains(TorrentState.Paused)) {
            TorrentHandle th = s.find(torrentInfo.infoHash());
            if (th != null) {
                th.pause();
                th.saveResumeData();

                try {
                    resumeSignal.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        s.stop();

        // Byte counts are copied to t whatever the outcome.
        t.peerTransferredSize = peerDownloadBytes;
        t.seedTransferredSize = webSeedDownloadBytes;

        if (stateSet.contains(TorrentState.Completed)) {
            t.notifyState("complete");
        } else {
            t.notifyState(isCancelled.get() ? "cancel" : "fail");

            // A run that ends without completing and without ever downloading or checking throws
            // 592 after the notification; one that made any progress returns normally.
            if (downloading == false && checkProgress == 0) {
                throw new TaskException(592);
            }
        }
    }

    @Override
    public String getAnalyticsCategory() {
        return "torrent_recv";
    }

    /**
     * Returns false; a cancelled run still leaves resume data that the next downloadTorrent call
     * picks up.
     */
    @Override
    public boolean supportsPause() {
        return false;
    }
}
