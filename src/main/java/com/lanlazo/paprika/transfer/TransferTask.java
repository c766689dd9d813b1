/*
 * Runs one file transfer job on top of the authenticated base task. It waits for a usable network,
 * authenticates through the base class, and then builds a direct session and a relay session that
 * share the key, credentials and parallel setting. run() then takes one of two paths. In hybrid
 * mode on a non-mobile network, a subclass races both sessions through prepareSessions. Otherwise
 * the relay session runs alone through transferSession, which repeats transferWithRetry until the
 * session leaves the "transfer" state, gives up after five retries in a row make no progress, or
 * is cancelled. Each attempt exchanges the mode with the peer, then queues every unfinished file
 * on the session engine and maps each remote URL to its file index, so FileProgressListener can
 * update the shared FileState array and send throttled progress. The final session state becomes a
 * finished code, and reportState turns that code into analytics events.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;

import com.lanlazo.paprika.transfer.http.StreamTransferTask;
import com.lanlazo.paprika.transfer.http.LinkSession;
import com.lanlazo.paprika.transfer.device.RequestCallback;
import com.lanlazo.paprika.transfer.device.RequestParam;

import java.io.IOException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownServiceException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;

/**
 * Subclasses supply the mode exchange, the session preparation for hybrid runs, the per-file
 * queueing call and the reaction to a finished file.
 */
public abstract class TransferTask extends AuthBaseTask {
    /**
     * Of the three values, only HYBRID changes the flow in run(), where it enables prepareSessions
     * on non-mobile networks. DIRECT and UPLOAD both take the relay-only path here.
     */
    public enum Mode {
        DIRECT, UPLOAD, HYBRID
    }

    /**
     * Source of the two transfer flags, read in setOptionValues. waitForNetwork re-reads the
     * Wi-Fi-only flag from it at each check, so a change made after start takes effect at the next
     * check.
     */
    public interface IOption extends AuthBaseTask.IOption {
        boolean isUsingParallelTransfer();
        boolean isOnlyWiFiTransfer();
    }

    /**
     * Keys accepted by setOption. Both expect a Boolean value; another type fails with
     * ClassCastException, and null fails on unboxing.
     */
    public static class Option extends AuthBaseTask.Option {
        public static final int IS_USING_PARALLEL_TRANSFER = 0x101;
        public static final int IS_ONLY_WIFI_TRANSFER = 0x102;
    }

    public static class State extends AuthBaseTask.State {
        public static final int TRANSFERRING = 0x64;
    }

    public static class Value extends AuthBaseTask.Value {
        public static final int KEY = 0x100;
        public static final int FILE_STATE = 0x101;
        public static final int PEER_DEVICE_ID = 0x102;
        public static final int EXPIRES_TIME = 0x103;
        public static final int MODE = 0x104;
    }

    /**
     * Sub-states sent with progress. FileProgressListener picks one of the TRANSFERRING_* codes
     * for each event. The ERROR_FILE_* codes also serve as TaskException error codes, which
     * errorCodeToString turns into text.
     */
    public static class DetailedState extends AuthBaseTask.DetailedState {
        public static final int PREPARING_REQUEST_KEY       = 0xA0A;
        public static final int PREPARING_UPDATED_KEY       = 0xA0B;
        public static final int PREPARING_REQUEST_MODE      = 0xA0C;
        public static final int PREPARING_UPDATED_MODE      = 0xA0D;
        public static final int PREPARING_UPDATED_FILE_LIST = 0xA0E;
        public static final int PREPARING_WAIT_NETWORK      = 0xA0F;

        public static final int TRANSFERRING_ACTIVE          = 0x6401;
        public static final int TRANSFERRING_PASSIVE         = 0x6402;
        public static final int TRANSFERRING_SERVER          = 0x6403;
        public static final int TRANSFERRING_START_NEW_FILE  = 0x6404;
        public static final int TRANSFERRING_END_FILE        = 0x6405;
        public static final int TRANSFERRING_RESUME          = 0x6406;
        public static final int TRANSFERRING_PAUSE           = 0x6407;

        public static final int ERROR_FILE_NETWORK       = 0x20A;
        public static final int ERROR_FILE_WRONG_PROTOCOL= 0x20B;
        public static final int ERROR_FILE_BY_PEER       = 0x20C;
    }

    /**
     * Passed to createSession for both sessions. If it is set once the sessions exist, execute
     * announces it with PREPARING_UPDATED_KEY.
     */
    public String key;
    public Mode mode = Mode.DIRECT;
    /**
     * Per-file state shared by the listener, the retry loop and the getters. Index i matches the
     * remote index used by getRemoteFile, sentSizes and urlToFileIndex. Readers check for null:
     * getTransferredSize returns 0, isAllFilesComplete returns false, and transferWithRetry throws
     * code 514.
     */
    public FileState[] files;

    public boolean usingParallelTransfer;
    public boolean onlyWiFiTransfer;

    /**
     * run resets both sessions to null before calling execute, and stops after execute if both are
     * still null.
     */
    public com.lanlazo.paprika.transfer.net.TransferTask directSession, relaySession;
    /**
     * Filled from RequestCallback.collectNetworkInfo on each attempt. reportState sends it as a
     * network_<type> label.
     */
    public String networkType;
    /**
     * getValue returns this value in preference to the peer ids held by the sessions.
     */
    public String peerDeviceId;
    public String sessionKey;

    public long expiresTime;

    /**
     * Written by transferFiles and read from listener callbacks, so every access locks on the map
     * itself. Entries are only added here, never removed.
     */
    public final Map<URL, Integer> urlToFileIndex = new HashMap<URL, Integer>();

    /**
     * Starts true, but the first pass of waitForNetwork overwrites it before reading it.
     */
    public AtomicBoolean networkReady = new AtomicBoolean(true);

    /**
     * Kept by setOptionValues so waitForNetwork can re-read the Wi-Fi-only flag. It stays null
     * when options arrive only through setOption.
     */
    public IOption option;

    public TransferTask(Context context) {
        super(context);
    }

    // sends analytics events for detailed errors and task results
    @Override
    public void reportState(int code, int state) {
        // Code 2 hands the state straight to sendErrorAnalytics and sends nothing else. Codes
        // other than 1 and 2 are ignored.
        String analyticsName = getAnalyticsCategory();
        if(code == 2) {
            sendErrorAnalytics(state);
            return;
        }

        if(code != 1) return;

        // Labels match the finished codes used by finishWithResult and run: 259 is fail and 258 is
        // cancel. Anything else, such as 257 for complete, counts as success.
        String analyticsLabel = "success";
        switch(state) {
            case 259: analyticsLabel = "fail"; break;
            case 258: analyticsLabel = "cancel"; break;
        }

        // Statistics come from the direct session if it ever got an engine, otherwise from the
        // relay session. When neither has an engine, the speed and mode events are skipped.
        com.lanlazo.paprika.transfer.net.TransferTask usingSession = null;

        if(directSession != null && directSession.engine != null) {
            usingSession = directSession;
        } else if(relaySession != null && relaySession.engine != null) {
            usingSession = relaySession;
        }

        if (files != null) {
            // total file count
            sendAnalyticsEvent(analyticsName, analyticsLabel, "file_count", files.length);

            // total file size
            long total = 0;
            long transferred = 0;

            // file type
            HashMap<String, Integer> file_types = new HashMap<String, Integer>();
            for(FileState f : files) {
                total += f.getTotalSize();
                // The extension is the lower-cased text after the last dot. For example, "a/b.JPG"
                // gives "jpg". A name with no dot, or with its only dot at position 0, falls under
                // the empty key.
                int pos = f.getPathName().lastIndexOf('.');
                String ext = "";
                if(pos > 0) {
                    ext = f.getPathName().substring(pos + 1).toLowerCase(Locale.getDefault());
                }
                // Counts files per extension. For example, two jpg files and one png give {jpg:2,
                // png:1}.
                file_types.put(ext, file_types.containsKey(ext) ? file_types.get(ext) + 1 : 1);
            }

            sendAnalyticsEvent(analyticsName, analyticsLabel, "file_size", total);

            String typeValue = "";
            // Sends one file_type event per distinct extension, with the count in the bundle's
            // value entry.
            for(Map.Entry<String, Integer> e : file_types.entrySet()) {
                Bundle bundle = new Bundle();
                bundle.putString("type", e.getKey());
                bundle.putLong("value", e.getValue());
                sendAnalyticsEvent(analyticsName, analyticsLabel, "file_type", bundle);
                if(!typeValue.isEmpty()) typeValue += ",";
                typeValue += e.getKey() + ":" + e.getValue();
            }

            // speed
            if(usingSession != null) {
                // The value sent is the summed transfer size times 1000 divided by elapsedTime.
                // For example, 5,000,000 bytes with an elapsedTime of 2,000 gives 2,500,000. A
                // zero elapsedTime skips the event instead of dividing by zero.
                if(usingSession.elapsedTime > 0) {
                    for(FileState f : files) {
                        transferred += f.getTransferSize();
                    }
                    sendAnalyticsEvent(analyticsName, analyticsLabel, "speed", transferred * 1000L / usingSession.elapsedTime);
                }
            }
        }

        if(usingSession != null) {
            // Only ACTIVE, PASSIVE and SERVER produce a mode event. Any other session mode leaves
            // modeName null, and nothing is sent.
            String modeName = null;
            switch(usingSession.mode) {
                case ACTIVE: modeName = "mode_active"; break;
                case PASSIVE: modeName = "mode_passive"; break;
                case SERVER: modeName = "mode_server"; break;
            }
            if(modeName != null) {
                sendAnalyticsEvent(analyticsName, analyticsLabel, modeName, null);
            }
        }

        if(networkType != null) {
            sendAnalyticsEvent(analyticsName, analyticsLabel, "network_" + networkType, null);
        }
    }

    /**
     * Wraps a single number as the bundle's "value" entry.
     */
    public final void sendAnalyticsEvent(String category, String action, String label, long value) {
        Bundle bundle = new Bundle();
        bundle.putLong("value", value);
        sendAnalyticsEvent(category, action, label, bundle);
    }

    public final void sendAnalyticsEvent(String category, String action, String label, Bundle bundle) {
        // The title has the form s_<category>_<action>_<label>. For example, category "up", action
        // "success" and label "file_count" give s_up_success_file_count. The title and bundle are
        // posted to the handler as message 2 rather than sent inline.
        String title = String.format("s_%s_%s_%s", category, action, label);
        handler.obtainMessage(2, new Object[]{title, bundle}).sendToTarget();
    }

    // progress
    public class FileProgressListener implements StreamTransferTask.ProgressListener {
        /**
         * Time of the last forwarded report, used to limit mid-stream reports to one per 100 ms.
         */
        public long lastReportTime = 0;
        public com.lanlazo.paprika.transfer.net.TransferTask session;

        public FileProgressListener(com.lanlazo.paprika.transfer.net.TransferTask session) {
            this.session = session;
        }

        @Override
        public void onProgress(URL url, Uri localFile, long transferSize, long totalSize, StreamTransferTask.TransferState transferState) {
            Integer n;
            // Callbacks for URLs that transferFiles never registered are dropped.
            synchronized (urlToFileIndex) {
                n = urlToFileIndex.get(url);
            }
            if (n == null) return;

            FileState file = files[n];
            if (file == null) return;

            // The stream's total only replaces an unknown (negative) total, so a known total is
            // never overwritten.
            if(file.getTotalSize() < 0 && totalSize >= 0) {
                file.totalSize = totalSize;
            }

            // transferred size
            synchronized (file) {
                if (!file.isExcluded()) {
                    file.transferSize = Math.max(file.transferSize, transferSize);
                }
            }
            // sentSizes stores the latest raw value rather than the maximum. transferFiles
            // compares it with the remote size to decide whether a file was already sent.
            long[] sentSizes = session.sentSizes;
            if (sentSizes != null && n < sentSizes.length) {
                sentSizes[n] = transferSize;
            }

            // Once a file is finished, later callbacks only update its sizes.
            if (file.finished) {
                return;
            }

            // A file becomes finished only when its stream has ended and the sizes show it
            // complete. An END that arrives with fewer bytes leaves the file unfinished and is
            // reported as a pause below.
            if (transferState == StreamTransferTask.TransferState.END && file.isTransferred()) {
                file.finished = true;
                onFileStateChanged(file);
            }

            // detail state
            int detailState;
            // BEGIN reports a resume if this file has begun before, otherwise a new file. END
            // reports end-of-file or pause, depending on the finished flag just set. Any other
            // state reports the session mode, and every mode except ACTIVE and PASSIVE counts as
            // SERVER.
            if (transferState == StreamTransferTask.TransferState.BEGIN) {
                detailState = file.started ? DetailedState.TRANSFERRING_RESUME : DetailedState.TRANSFERRING_START_NEW_FILE;
            } else if (transferState == StreamTransferTask.TransferState.END) {
                detailState = file.finished ? DetailedState.TRANSFERRING_END_FILE : DetailedState.TRANSFERRING_PAUSE;
            } else {
                detailState = session.mode == com.lanlazo.paprika.transfer.net.TransferTask.TransferMode.ACTIVE
                        ? DetailedState.TRANSFERRING_ACTIVE : (
                        session.mode == com.lanlazo.paprika.transfer.net.TransferTask.TransferMode.PASSIVE
                                ? DetailedState.TRANSFERRING_PASSIVE
                                : DetailedState.TRANSFERRING_SERVER
                );
            }
            // started is set after the state is chosen, so the first BEGIN reads as a new file and
            // later ones as resumes.
            if (transferState == StreamTransferTask.TransferState.BEGIN) {
                file.started = true;
            }
            long currentTime = System.currentTimeMillis();

            // A file whose total is -1 never produces progress events, although its sizes and
            // finished flag are still kept.
            if (file.getTotalSize() == -1) return;

            // Mid-stream updates are dropped while an earlier message 1 is still queued on the
            // handler, or when less than 100 ms have passed. BEGIN and END events always pass this
            // check.
            if (transferState == StreamTransferTask.TransferState.TRANSFERRING) {
                if (handler.hasMessages(1) || currentTime - lastReportTime < 100) {
                    return;
                }
            }
            if(file.isExcluded()) return;

            progress(State.TRANSFERRING, detailState, file);
            lastReportTime = currentTime;
        }
    }

    // file state
    public class FileState {
        public Uri file;
        public String pathName;
        public long transferSize;
        public long totalSize;
        public long offset;

        /**
         * Written by FileProgressListener. transferFiles reads finished to skip files, and
         * isComplete reads it too.
         */
        public boolean started;
        public boolean finished;

        public FileState(Context context, Uri file, String pathName, long transferSize, long totalSize, long offset) {
            setFileInfo(context, file, pathName, transferSize, totalSize, offset);
        }

        public Uri getTempFile() {
            throw new IllegalStateException("Temp file path is not resolved.");
        }

        /**
         * Follows the same growth-only rule as the listener, and leaves the size unchanged for
         * excluded files.
         */
        public synchronized void addTransferSize(long size) {
            if (!isExcluded()) {
                transferSize = Math.max(transferSize, size);
            }
        }
        /**
         * Path, total and offset are replaced outright, but the larger transferSize is kept, so
         * describing a file again cannot lose progress. The constructor calls this while
         * transferSize is still 0, so a negative argument leaves it at 0.
         */
        public synchronized void setFileInfo(Context context, Uri file, String pathName, long transferSize, long totalSize, long offset) {
            this.file = file;
            this.pathName = pathName;
            this.transferSize = Math.max(this.transferSize, transferSize);
            this.totalSize = totalSize;
            this.offset = offset;
        }
        /**
         * True when the known total has been reached (a total of 100 needs at least 100 bytes),
         * when the total is -1 and at least one byte has moved, or when the file is excluded.
         */
        public synchronized boolean isTransferred() {
            return (totalSize != -1 && transferSize >= totalSize) || (totalSize == -1 && transferSize > 0) || isExcluded();
        }
        /**
         * Returns false in this class, so the exclusion checks elsewhere only matter when a
         * subclass overrides it.
         */
        public boolean isExcluded() {
            return false;
        }

        // getters
        public Uri getFile() { return file; }
        public String getPathName() { return pathName; }
        public long getTotalSize() { return totalSize; }
        /**
         * Clamps a negative size to 0, so sums such as getTransferredSize never go below zero.
         */
        public synchronized long getTransferSize() { return transferSize < 0 ? 0 : transferSize; }
        /**
         * Needs both the listener's finished flag and the size check. A file that reached its size
         * but never saw an END event is not complete.
         */
        public boolean isComplete() { return finished && isTransferred(); }
    }

    /**
     * Hook that execute calls after base authentication and before the sessions are created. It
     * does nothing here.
     */
    public void prepare() throws TaskException {
    }

    public boolean supportsPause() {
        return true;
    }

    /**
     * Called on the listener's thread when a file's finished flag is first set, which happens at
     * most once per FileState through this path.
     */
    public abstract void onFileStateChanged(FileState file);
    /**
     * Called only in hybrid mode, with the relay session as main and the direct session as sub.
     * run then reads the direct session's state and the relay session's failed flag.
     */
    public abstract boolean prepareSessions(com.lanlazo.paprika.transfer.net.TransferTask main, com.lanlazo.paprika.transfer.net.TransferTask sub);
    /**
     * Must leave session.state set, because transferWithRetry and transferSession branch on it.
     * The return value decides whether the file list is announced again.
     */
    public abstract boolean exchangeMode(com.lanlazo.paprika.transfer.net.TransferTask session, String state, RequestCallback callback) throws TaskException, IOException, JSONException;
    public abstract void doTransfer() throws TaskException, IOException, JSONException;
    /**
     * Queues one file at the given offset. transferFiles runs the engine only after every file has
     * been queued.
     */
    public abstract void transferFile(StreamTransferTask task, URL url, FileState file, long offset)  throws IOException;

    /**
     * Repeats attempts, at most 100 times, while the session stays in "transfer". It returns true
     * only when the last recorded state is "complete". Progress is measured by the summed
     * transferred size: a failed attempt that still moved bytes resets the retry count.
     */
    public boolean transferSession(com.lanlazo.paprika.transfer.net.TransferTask session) {
        String resultStateKey = null;
        // Baseline for deciding whether a failed attempt moved any data.
        long transferSize = getTransferredSize();
        int retry = 0;
        for (int attempt = 0; attempt < 100 && !session.cancelled; attempt++) {
            try {
                transferWithRetry(session);
                resultStateKey = session.state;
                // Any state other than "transfer", such as "complete" or "cancel", ends the loop.
                // "transfer" means work remains.
                if(!"transfer".equals(resultStateKey)) {
                    break;
                }
            } catch (TaskException e) {
                e.printStackTrace();
                if(e.getMessage() != null) e.getMessage();

                if (!isCancelled.get() && !session.cancelled) {
                    // The check runs before the increment. Failures one to five each add a retry,
                    // so the sixth failure in a row without progress reports the error. A session
                    // flagged noRetry fails on its first error.
                    if (retry >= 5 || session.noRetry) {
                        progress(State.ERROR, e.errorCode);
                        try {
                            String message = errorCodeToString(e.errorCode);
                            if(e.getMessage() != null && message != null) {
                                message = String.format("%s:%s", message, e.getMessage());
                            }
                            // The failure is recorded on the session as the code text joined to
                            // the exception message, for example SOCKET_OR_FILE_IO_ERROR:timeout.
                            // Exceptions from this report are swallowed so the loop still exits.
                            session.updateState("fail", message, RequestCallback.collectNetworkInfo(context));
                        } catch (Exception ignored) {
                        }
                        break;
                    }

                    // After a three-second pause the byte counts are compared. If the failed
                    // attempt moved data, the retry count restarts at 0, so a slow link that keeps
                    // advancing is retried up to the 100-attempt limit.
                    waitSeconds(3);

                    long newTransferSize = getTransferredSize();
                    if (transferSize < newTransferSize) {
                        transferSize = newTransferSize;
                        retry = 0;
                    } else {
                        retry++;
                    }
                } else {
                    // When only the session was cancelled, it calls notifyState. When the whole
                    // task was cancelled, it records "cancel" with USER_CANCELED. Errors from
                    // either call are ignored.
                    try {
                        if(!isCancelled.get()) {
                            session.notifyState("cancel");
                        } else {
                            session.updateState("cancel", "USER_CANCELED", new RequestParam());
                        }
                    } catch (Exception ignored) {
                    }
                    break;
                }
            }
        }
        // A null state, which happens when every attempt threw, or a state still "transfer" after
        // 100 attempts, both return false.
        return "complete".equals(resultStateKey);
    }

    @Override
    public void execute() throws TaskException {
        waitForNetwork();
        progress(State.PREPARING, DetailedState.PREPARING_REQUEST_KEY);

        super.execute();
        prepare();

        directSession = createSession(key);
        // Only the direct session is marked directMode. transferWithRetry uses this flag to
        // throttle the relay session while direct transfers run.
        directSession.directMode = true;
        relaySession = createSession(key);

        for(com.lanlazo.paprika.transfer.net.TransferTask s : new com.lanlazo.paprika.transfer.net.TransferTask[] {directSession, relaySession}) {
            s.taskTime = startTime;
            s.apiKey = apiKey;
            // Each session gets its own AuthTokenValue built from the device id and password,
            // rather than sharing the task's object.
            s.authToken = new AuthTokenValue(authTokenValue.getDeviceId(), authTokenValue.getDevicePassword());
            s.parallelTransfer = usingParallelTransfer;
            // A known sessionKey is given to both sessions through setUrl.
            if(sessionKey != null) {
                s.setUrl(sessionKey);
            }
        }

        if(key != null) {
            progress(State.PREPARING, DetailedState.PREPARING_UPDATED_KEY, key);
        }
    }

    /**
     * Runs one attempt: wait for the network, exchange the mode, then move the files if the
     * session is in "transfer". Errors come out as TaskException codes: 515 for IO and 514 for
     * JSON during the exchange, ERROR_FILE_WRONG_PROTOCOL or ERROR_FILE_NETWORK during the
     * transfer, and 0 for anything else.
     */
    public void transferWithRetry(com.lanlazo.paprika.transfer.net.TransferTask session) throws TaskException {
        waitForNetwork();

        try {
            progress(State.PREPARING, DetailedState.PREPARING_REQUEST_MODE);
            // get mode, available files
            RequestCallback callback = RequestCallback.collectNetworkInfo(context);
            this.networkType = callback.networkType;

            // The announced state is "cancel" if the task or the session is cancelled, "complete"
            // if every file is already complete, and "transfer" otherwise.
            boolean activeMode = exchangeMode(session, isCancelled.get() || session.cancelled ? "cancel" : (isAllFilesComplete() ? "complete" : "transfer"), callback);
            progress(State.PREPARING, DetailedState.PREPARING_UPDATED_MODE);

            if(activeMode) {
                progress(State.PREPARING, DetailedState.PREPARING_UPDATED_FILE_LIST, files);
            }
        } catch (IOException e) {
            throw new TaskException(515, e.getMessage());
        } catch (JSONException e) {
            throw new TaskException(514, e.getMessage());
        } catch (TaskException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new TaskException(0, e.getMessage());
        }

        // session.state is whatever exchangeMode left. States other than "complete" and "transfer"
        // return without an error.
        String currentState = session.state;
        if("complete".equals(currentState)) {
            return;
        }
        if("transfer".equals(currentState)) {
            if (files == null) {
                throw new TaskException(514, null);
            }
            // Transfer
            try {
                // While the direct session moves files, the relay session is capped at 50*1024
                // (51200). The finally block resets the cap to 0 even when the transfer fails.
                if(session.directMode) {
                    relaySession.setSpeedLimit(50*1024);
                }
                transferFiles(session);
            } catch (MalformedURLException e) {
                throw new TaskException(DetailedState.ERROR_FILE_WRONG_PROTOCOL, e.getMessage());
            } catch (IOException e) {
                e.printStackTrace();
                e.getMessage();
                Throwable cause = e.getCause();
                if(cause != null) {
                    cause.getMessage();
                }
                throw new TaskException(DetailedState.ERROR_FILE_NETWORK, e.getMessage());
            } catch (TaskException e) {
                throw e;
            } catch (Exception e) {
                e.printStackTrace();
                throw new TaskException(0, e.getMessage());
            } finally {
                if(session.directMode) {
                    relaySession.setSpeedLimit(0);
                }
            }
        }
    }

    /**
     * Each call returns a new session, so execute gets two independent sessions for the same key.
     */
    public com.lanlazo.paprika.transfer.net.TransferTask createSession(String key) {
        return new com.lanlazo.paprika.transfer.net.TransferTask(context, key, false);
    }

    /**
     * Gives the text used in the fail report. Codes without an entry, such as 515, return null,
     * and transferSession then sends a null message.
     */
    public String errorCodeToString(int errorCode) {
        switch(errorCode) {
            case 0:
                return "RETRY_EXCEEDED_OR_UNKNOWN";
            case 514:
                return "JSON_PROTOCOL_ERROR";
            case DetailedState.ERROR_FILE_NETWORK:
                return "SOCKET_OR_FILE_IO_ERROR";
            case DetailedState.ERROR_FILE_WRONG_PROTOCOL:
                return "URL_PROTOCOL_ERROR";
            case DetailedState.ERROR_FILE_BY_PEER:
                return "BY_PEER_ERROR";
        }
        return null;
    }

    /**
     * Adds up the clamped sizes without locking the array. Each size read locks only its own
     * FileState.
     */
    public final long getTransferredSize() {
        long size = 0;
        if(files != null) {
            for(FileState f : files) {
                size += f.getTransferSize();
            }
        }
        return size;
    }
    /**
     * A null files array counts as not complete, while an empty array counts as complete. Locks on
     * the array object while scanning.
     */
    public boolean isAllFilesComplete() {
        if(files == null) {
            return false;
        }
        synchronized (files) {
            for(FileState file : files) {
                if(!file.isComplete()) return false;
            }
        }
        return true;
    }

    @Override
    public void progress(int progress, int detailedState, Object arg) {
        super.progress(progress, detailedState, arg);
    }

    /**
     * Installs a new listener on the engine, then walks the files in order and queues each one
     * that is not known to be done.
     */
    public void transferFiles(com.lanlazo.paprika.transfer.net.TransferTask session) throws TaskException, IOException {
        LinkSession engine = session.engine;
        engine.listener = new FileProgressListener(session);

        URL url = null;
        for(int i = 0; i < files.length; i ++) {
            if(isCancelled.get()) break;

            boolean alreadyTransferred = true;
            FileState file = files[i];
            com.lanlazo.paprika.transfer.net.TransferTask.RemoteFile remote;
            try {
                // A file counts as already sent only when sentSizes and remoteFiles both cover
                // index i and agree on the size. For example, sentSizes[2]=4096 with
                // remoteFiles[2].size=4096 counts as sent.
                if (session.sentSizes == null || i >= session.sentSizes.length || session.remoteFiles == null || i >= session.remoteFiles.length || session.sentSizes[i] != session.remoteFiles[i].size) {
                    alreadyTransferred = false;
                }
                // A file is skipped only if it is also finished. Otherwise its URL is registered
                // before queueing so listener callbacks can find it, and it resumes from the
                // remote sentSize, with a negative value treated as 0.
                if (!alreadyTransferred || !file.finished) {
                    remote = session.getRemoteFile(i);
                    url = new URL(remote.url);
                    synchronized (urlToFileIndex) {
                        urlToFileIndex.put(url, i);
                    }

                    long offset = Math.max(remote.sentSize, 0);
                    transferFile(engine, url, file, offset);
                } else {
                    file.getFile().toString();
                }
            } catch (ConnectException | UnknownServiceException e) {
                // In ACTIVE mode, a refused or unsupported connection adds host:port to the
                // session's blackList, using the scheme's default port when the URL has none (an
                // https URL gives 443). The exception is then rethrown and becomes a network
                // error.
                if (session.mode == com.lanlazo.paprika.transfer.net.TransferTask.TransferMode.ACTIVE) {
                    int port = url.getPort();
                    if (port < 0) {
                        port = url.getDefaultPort();
                    }
                    session.blackList.add(url.getHost() + ":" + port);
                }
                throw e;
            }
        }
        // The engine runs once all files are queued; without parallel transfer it uses one stream.
        engine.executeAndClear(session.parallelTransfer ? session.parallelNumber : 1);
    }

    @Override
    public void cancel() {
        super.cancel();

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (directSession != null) {
                    directSession.cancel2();
                }
                if (relaySession != null) {
                    relaySession.cancel2();
                }
            }
        }).start();
    }

    /**
     * A cancelled task always reports 258. Otherwise "complete" gives 257, "cancel" gives 258, and
     * null, "fail" or any other state gives 259.
     */
    public void finishWithResult(String state) {
        int detailedState;
        if(isCancelled.get()) {
            detailedState = 258;
        } else {
            if(state == null || state.equals("fail")) {
                detailedState = 259;
            } else if(state.equals("complete")) {
                detailedState = 257;
            } else if(state.equals("cancel")) {
                detailedState = 258;
            } else {
                detailedState = 259;
            }
        }
        progress(State.FINISHED, detailedState);
    }

    // getters
    @Override
    public Object getValue(int type) {
        // FILE_STATE never returns null; it returns an empty array when files is unset.
        // PEER_DEVICE_ID checks the task, then the direct session, then the relay session.
        switch (type) {
            case Value.KEY:
                return key;
            case Value.FILE_STATE:
                if (files != null) return files;
                return new FileState[0];
            case Value.PEER_DEVICE_ID:
                if (peerDeviceId != null) return peerDeviceId;
                if (directSession != null && directSession.peerDeviceId != null) {
                    return directSession.peerDeviceId;
                }
                if (relaySession != null && relaySession.peerDeviceId != null) {
                    return relaySession.peerDeviceId;
                }
                return null;
            case Value.EXPIRES_TIME:
                return expiresTime;
            case Value.MODE:
                return mode;
            default:
                return super.getValue(type);
        }
    }

    @Override
    public void runApi() throws TaskException, IOException, JSONException {
        doTransfer();
    }

    @Override
    public String stateToString(int state) {
        switch(state) {
            case State.TRANSFERRING: return "TRANSFERRING";
            case DetailedState.PREPARING_REQUEST_KEY: return "PREPARING_REQUEST_KEY";
            case DetailedState.PREPARING_UPDATED_KEY: return "PREPARING_UPDATED_KEY";
            case DetailedState.PREPARING_REQUEST_MODE: return "PREPARING_REQUEST_MODE";
            case DetailedState.PREPARING_UPDATED_MODE: return "PREPARING_UPDATED_MODE";
            case DetailedState.PREPARING_UPDATED_FILE_LIST: return "PREPARING_UPDATED_FILE_LIST";
            case DetailedState.PREPARING_WAIT_NETWORK: return "PREPARING_WAIT_NETWORK";
            case DetailedState.ERROR_FILE_NETWORK: return "ERROR_FILE_NETWORK";
            case DetailedState.ERROR_FILE_WRONG_PROTOCOL: return "ERROR_FILE_WRONG_PROTOCOL";
            case DetailedState.ERROR_FILE_BY_PEER: return "ERROR_FILE_BY_PEER";
            case DetailedState.TRANSFERRING_ACTIVE: return "TRANSFERRING_ACTIVE";
            case DetailedState.TRANSFERRING_PASSIVE: return "TRANSFERRING_PASSIVE";
            case DetailedState.TRANSFERRING_SERVER: return "TRANSFERRING_SERVER";
            case DetailedState.TRANSFERRING_START_NEW_FILE: return "TRANSFERRING_START_NEW_FILE";
            case DetailedState.TRANSFERRING_END_FILE: return "TRANSFERRING_END_FILE";
            case DetailedState.TRANSFERRING_RESUME: return "TRANSFERRING_RESUME";
            case DetailedState.TRANSFERRING_PAUSE: return "TRANSFERRING_PAUSE";
            default: return super.stateToString(state);
        }
    }

    @Override
    public void run() {
        directSession = null;
        relaySession = null;
        try {
            execute();
        } catch (TaskException e) {
            int resultState = 259;
            if(isCancelled.get()) {
                resultState = 258;
            } else {
                progress(State.ERROR, e.errorCode);
            }
            progress(State.FINISHED, resultState);
        }

        if(directSession == null && relaySession == null) return;

        RequestCallback callback = RequestCallback.collectNetworkInfo(context);
        com.lanlazo.paprika.transfer.net.TransferTask sessionResult = null;
        // The hybrid race runs only when the network type is not "mobile". On mobile networks, and
        // in other modes, only the relay session runs.
        if(mode == Mode.HYBRID && !"mobile".equals(callback.networkType)) {
            prepareSessions(relaySession, directSession);
            // The direct session wins only if it got an engine and reached "complete". Otherwise
            // the relay session's state decides, and a relay that failed also reports
            // ERROR_FILE_BY_PEER.
            if(directSession.engine != null && "complete".equals(directSession.state)) {
                sessionResult = directSession;
            } else {
                if(relaySession.failed) {
                    progress(State.ERROR, DetailedState.ERROR_FILE_BY_PEER);
                }
                sessionResult = relaySession;
            }
        } else {
            transferSession(relaySession);
            if (relaySession.failed) {
                progress(State.ERROR, DetailedState.ERROR_FILE_BY_PEER);
            }
            sessionResult = relaySession;
        }
        // The chosen session's final state becomes the finished code through finishWithResult.
        finishWithResult(sessionResult.state);
    }

    // waits up to 1800 seconds for a usable connection, rechecking every 10 seconds
    public void waitForNetwork() {
        ConnectivityManager cm;
        // Each pass sleeps one second. After the last pass the method returns even if no network
        // appeared, leaving networkReady false for the caller to proceed with.
        for(int i = 0; i < 1800; i ++) {
            if(i%10 == 0) {
                NetworkInfo info = null;
                cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if(cm != null) {
                    info = cm.getActiveNetworkInfo();
                }
                if(option != null) {
                    onlyWiFiTransfer = option.isOnlyWiFiTransfer();
                }
                // Ready means connected and, when Wi-Fi-only is on, not a mobile network. Other
                // network types count as allowed.
                networkReady.set(
                        info != null && info.isConnected() &&
                                !(onlyWiFiTransfer && info.getType() == ConnectivityManager.TYPE_MOBILE)
                );
            }
            if(isCancelled.get() || networkReady.get()) break;
            // PREPARING_WAIT_NETWORK is reported once, on the first pass that finds no usable
            // network.
            if(i == 0) {
                progress(State.PREPARING, DetailedState.PREPARING_WAIT_NETWORK);
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
                break;
            }
        }
    }

    @Override
    public void setOption(int key, Object value) {
        // The base class handles its own keys first. Keys unknown to both are ignored.
        super.setOption(key, value);
        switch (key) {
            case Option.IS_USING_PARALLEL_TRANSFER: usingParallelTransfer = (Boolean)value; break;
            case Option.IS_ONLY_WIFI_TRANSFER: onlyWiFiTransfer = (Boolean)value; break;
        }
    }

    @Override
    public void setOptionValues(BaseTask.IOption option) {
        super.setOptionValues(option);
        // An option object that is not a transfer IOption only sets the base options, and leaves
        // option and both flags unchanged.
        if(!(option instanceof IOption)) {
            return;
        }

        IOption transferOption = (IOption) option;
        usingParallelTransfer = transferOption.isUsingParallelTransfer();
        onlyWiFiTransfer = transferOption.isOnlyWiFiTransfer();

        this.option = transferOption;
    }
}
