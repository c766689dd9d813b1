/*
 * Prepares and runs an outgoing file transfer. Constructors turn caller file descriptions, or
 * local files and directories, into FileEntry records in files2. doTransfer makes the names
 * unique, sends a JSON request to key/create or key/update, and stores the key, region, link,
 * server address and expiry from the response. createSession and buildFileItems pass files2 to a
 * session as FileItem metadata. exchangeMode polls a session and copies its remote file list into
 * the inherited FileState array, while prepareSessions runs a main and a sub session side by side.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.lanlazo.paprika.transfer.device.RequestCallback;
import com.lanlazo.paprika.transfer.device.RequestParam;
import com.lanlazo.paprika.transfer.http.StreamTransferTask;
import com.lanlazo.paprika.transfer.util.FileUtils;
import com.lanlazo.paprika.transfer.util.ThumbnailDownloader;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadTask extends TransferTask {
    /**
     * Upload-specific error codes: ERROR_NO_REQUEST is reported from finishWithResult, and the
     * other two are thrown from doTransfer when the server answers 400.
     */
    public static class DetailedState extends TransferTask.DetailedState {
        public static final int ERROR_NO_REQUEST = 532;
        public static final int ERROR_MAX_SIZE_EXCEEDED = 533;
        public static final int ERROR_OUT_OF_STORAGE = 534;
    }

    /**
     * Ids read through getValue; they start at 4096 so they stay apart from the base set.
     */
    public static class Value extends TransferTask.Value {
        public static final int LINK_URL = 4096;
        public static final int CREATED_TIME = 4097;
        public static final int KEY_TIMEOUT = 4098;
        public static final int MAX_SIZE = 4099;
        public static final int USE_STORAGE = 4100;
    }

    /**
     * Ids handled in setOption after the base class has already seen the same id and value.
     */
    public static class Option extends TransferTask.Option {
        public static final int SERVER_TIMEOUT = 4097;
        public static final int KEY_TYPE = 4098;
        public static final int REGION = 4099;
        public static final int LAUNCHER_IDENTIFIER = 4100;
        public static final int LAUNCHER_LINK_URL = 4101;
        public static final int IS_WATCH_RECEIVED_FILE = 4102;
    }

    /**
     * Bulk form of the options; setOptionValues reads it only when the passed options implement
     * this interface.
     */
    public interface IOption extends TransferTask.IOption {
        int getSaveToServerTimeout();
        int getKeyType();
        String getRegion();
        String getLauncherIdentifier();
        String getLauncherLinkURL();
        boolean isWatchReceivedFile();
    }

    /**
     * Caller-side description of one file; createEntries copies each one into a FileEntry and
     * rejects an empty name.
     */
    public interface FileInfo {
        @NonNull Uri getUri();
        @NonNull String getFileName();
        long getLength();
        long getLastModified();
    }

    /**
     * Mutable record for one file; doTransfer may rename fileName while holding the entry's lock.
     */
    public class FileEntry implements FileInfo {
        public Uri uri;
        public String fileName;
        public long length;
        public long lastModified;

        public FileEntry(Uri u, String n, long l, long m) {
            setFileInfo(u, n, l, m);
        }

        /**
         * A null relativePath makes setFileInfo fall back to the URI's last segment; the
         * last-modified value from FileUtils is divided by 1000, so 5000 is stored as 5.
         */
        public FileEntry(Context c, File f, String relativePath) {
            super();
            Uri uri = Uri.fromFile(f);
            setFileInfo(uri, relativePath, FileUtils.getFileSize(c, uri), FileUtils.getLastModified(c, uri) / 1000);
        }

        public synchronized void setFileInfo(Uri u, String n, long l, long m) {
            uri = u;
            fileName = n != null ? n : u.getLastPathSegment();
            length = l;
            lastModified = m;
        }

        @NonNull
        @Override
        public String getFileName() {
            return fileName;
        }

        @Override
        public long getLastModified() {
            return lastModified;
        }

        @Override
        public long getLength() {
            return length;
        }

        @NonNull
        @Override
        public Uri getUri() {
            return uri;
        }
    }

    /**
     * Server-given creation time; with expiresTime it gives the key lifetime used by exchangeMode
     * and Value.KEY_TIMEOUT.
     */
    public long createdTime = 0;
    /**
     * True when the response's use_storage is any nonzero number.
     */
    public boolean useStorage;
    /**
     * Filled from the "limit" field of a 400 out_of_storage or excessive_upload_size reply.
     */
    public long storageLimit;
    /**
     * Defaults to 86400 (24*60*60); sent as "timeout" only in UPLOAD mode and only when positive.
     */
    public int saveToServerTimeout = 24 * 60 * 60;
    public int keyType;
    public String region;
    public String launcherIdentifier, launcherLinkUrl;
    public boolean watchReceivedFile;
    /**
     * Ordered entries to send; index i matches remote file i in exchangeMode and FileItem i in
     * buildFileItems.
     */
    public List<FileEntry> files2;
    /**
     * Sent on a background thread only when the server returns a thumbnail_url; if it and
     * feedImageData are both null, a create request asks for skip_thumbnail.
     */
    public byte[] thumbnailData;
    public byte[] feedImageData;
    /**
     * Set from the response's "link" and returned for Value.LINK_URL.
     */
    public String linkUrl;

    /**
     * These overloads chain to the full constructor; a Uri thumbnail is read into bytes here, at
     * construction time.
     */
    public UploadTask(Context context, List<? extends FileInfo> files) {
        this(context, files, Mode.DIRECT);
    }

    public UploadTask(Context context, List<? extends FileInfo> files, Mode mode) {
        this(context, files, mode, (byte[]) null, (byte[]) null);
    }

    public UploadTask(Context context, List<? extends FileInfo> files, Mode mode, Uri thumbnail) {
        this(context, files, mode, ThumbnailDownloader.readBytes(context, thumbnail), null, null);
    }

    public UploadTask(Context context, List<? extends FileInfo> files, Mode mode, Uri thumbnail, String key) {
        this(context, files, mode, ThumbnailDownloader.readBytes(context, thumbnail), null, key);
    }

    public UploadTask(Context context, List<? extends FileInfo> files, Mode mode, String key) {
        this(context, files, mode, null, null, key);
    }

    public UploadTask(Context context, List<? extends FileInfo> files, Mode mode, byte[] thumbnail, byte[] feedImage) {
        this(context, files, mode, thumbnail, feedImage, null);
    }

    /**
     * createEntries throws IllegalArgumentException here if any file name is empty, so the task is
     * never built with a nameless entry.
     */
    public UploadTask(Context context, List<? extends FileInfo> files, Mode mode, byte[] thumbnail, byte[] feedImage, String key) {
        super(context);
        this.mode = mode;
        this.files2 = this.createEntries(files);
        this.thumbnailData = thumbnail;
        this.feedImageData = feedImage;
        this.key = key;
    }

    /**
     * File-array overloads chain to the constructor below, which never sets feedImageData, so it
     * stays null.
     */
    public UploadTask(Context context, File[] files) {
        this(context, files, Mode.DIRECT);
    }

    public UploadTask(Context context, File[] files, Mode mode) {
        this(context, files, mode, (byte[]) null);
    }

    public UploadTask(Context context, File[] files, Mode mode, Uri thumbnail) {
        this(context, files, mode, ThumbnailDownloader.readBytes(context, thumbnail), null);
    }

    public UploadTask(Context context, File[] files, Mode mode, Uri thumbnail, String key) {
        this(context, files, mode, ThumbnailDownloader.readBytes(context, thumbnail), key);
    }

    public UploadTask(Context context, File[] files, Mode mode, String key) {
        this(context, files, mode, (byte[]) null, key);
    }

    public UploadTask(Context context, File[] files, Mode mode, byte[] thumbnail) {
        this(context, files, mode, thumbnail, null);
    }

    /**
     * Directories in the array are expanded into their files by collectEntries.
     */
    public UploadTask(Context context, File[] files, Mode mode, byte[] thumbnail, String key) {
        super(context);
        this.mode = mode;
        this.files2 = this.collectEntries(context, files, null);
        this.thumbnailData = thumbnail;
        this.key = key;
    }

    /**
     * Walks a file tree depth first. Names are built from the parent: a top-level directory docs
     * holding a.txt yields docs/a.txt, and deeper levels append /name. A top-level plain file gets
     * a null path and so keeps its own name.
     */
    public List<FileEntry> collectEntries(final Context context, final File f, final String relativePath) {
        ArrayList<FileEntry> entries = new ArrayList<>();
        if (f.isDirectory()) {
            // An empty directory gets a .empty file so it still yields one entry, such as
            // docs/.empty; if creating it fails, the trace is printed and the directory yields
            // nothing.
            if (f.listFiles().length == 0) {
                try {
                    File dummyFile = new File(f, ".empty");
                    dummyFile.createNewFile();
                    f.listFiles();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            for (File i : f.listFiles()) {
                entries.addAll(collectEntries(context, i, (relativePath != null ? relativePath : f.getName()) + '/' + i.getName()));
            }
        } else {
            entries.add(new FileEntry(context, f, relativePath));
        }
        return entries;
    }

    /**
     * Each array element is walked with a null path, so names are relative to that element's
     * parent.
     */
    public final List<FileEntry> collectEntries(final Context context, final File[] f, final String relativePath) {
        ArrayList<FileEntry> entries = new ArrayList<>();
        for (File i : f) {
            entries.addAll(collectEntries(context, i, null));
        }
        return entries;
    }

    /**
     * Keeps the input order and presizes the list to the input size.
     */
    public final List<FileEntry> createEntries(List<? extends FileInfo> fileInfoList) {
        List<FileEntry> entryList = new ArrayList<>(fileInfoList.size());
        for (FileInfo info : fileInfoList) {
            if (TextUtils.isEmpty(info.getFileName()))
                throw new IllegalArgumentException("FileName cannot be empty");
            entryList.add(new FileEntry(info.getUri(), info.getFileName(), info.getLength(), info.getLastModified()));
        }
        return entryList;
    }

    @Override
    public void reportState(int param, int state) {
        // Progress is held back until file states with a transfer size are known
        if (state == 258) {
            // State 258 passes only when the file states exist and either there are none or the
            // first one reports a nonzero transfer size; every other state passes unchanged.
            if (files != null && !(files.length > 0 && files[0].getTransferSize() == 0)) {
                super.reportState(param, state);
            }
        } else {
            super.reportState(param, state);
        }
    }

    /**
     * Per-file state changes cause no action here.
     */
    @Override
    public void onFileStateChanged(FileState fs) {

    }

    @Override
    public void transferFile(StreamTransferTask instance, URL url, FileState fs, long timeout) throws IOException {
        String p = fs.getFile().getPath();
        String u = url.toString();
        // The stored offset is multiplied by 1000 before the call, so an offset of 3 is passed as
        // 3000.
        instance.doTransfer(fs.getFile(), timeout, fs.getTotalSize(), fs.offset * 1000, url);
    }

    @Override
    public boolean prepareSessions(final com.lanlazo.paprika.transfer.net.TransferTask mainSession, final com.lanlazo.paprika.transfer.net.TransferTask subSession) {
        // Both sessions run in parallel; the first one that settles decides the result
        final ExecutorService subExecutor = Executors.newSingleThreadExecutor();
        // Each session gets its own single-thread executor; shutdown right after submit lets the
        // thread end once its call returns and does not stop the running call.
        final Future<Boolean> subFuture = subExecutor.submit(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return transferSession(subSession);
            }
        });
        subExecutor.shutdown();
        final ExecutorService mainExecutor = Executors.newSingleThreadExecutor();
        final Future<Boolean> mainFuture = mainExecutor.submit(new Callable<Boolean>() {

            @Override
            public Boolean call() {
                return transferSession(mainSession);
            }
        });
        mainExecutor.shutdown();

        // A null result means that session has not finished; mainResultTime marks when the main
        // result arrived and is the basis of the 3000 ms grace period.
        Boolean mainResult = null, subResult = null;
        long mainResultTime = 0;
        while (true) {
            if (isCancelled.get()) {
                // Cancellation returns false at once without cancelling either session.
                return false;
            }

            // When mainResult is in and subSession has no engine after 3000 ms, subSession is
            // cancelled and given up to 5 seconds to end; if subSession has an engine, mainResult
            // wins only once subResult is FALSE.
            if (mainResult != null) {
                // Because each pass waits up to one second on subFuture, the 3000 ms grace ends on
                // the first pass after it, e.g. about four seconds after mainResult arrived.
                if (subSession.engine == null) {
                    if (System.currentTimeMillis() - mainResultTime > 3000) {
                        subSession.cancel2();
                        try {
                            // Any failure or timeout while waiting is ignored, and mainResult is
                            // returned either way.
                            subFuture.get(5, TimeUnit.SECONDS);
                        } catch (Exception e) {
                        }
                        return mainResult;
                    }
                } else if(subResult == Boolean.FALSE){
                    // While subResult is still null, mainResult is held back; a TRUE subResult
                    // returns earlier through the branch below.
                    return mainResult;
                }
            } else {
                try {
                    // A zero wait makes this a non-blocking poll; TimeoutException only means the
                    // main session is still running.
                    mainResult = mainFuture.get(0, TimeUnit.SECONDS);
                    mainResultTime = System.currentTimeMillis();
                } catch (TimeoutException e) {
                } catch (Exception e) {
                    // An execution failure or interruption counts as a failed main session.
                    mainResult = Boolean.FALSE;
                }
            }

            if (subResult == null) {
                try {
                    // This one-second wait paces the loop. A TRUE here cancels mainSession, waits up
                    // to 5 seconds for it, and returns at once.
                    subResult = subFuture.get(1, TimeUnit.SECONDS);
                    if (subResult == Boolean.TRUE) {
                        mainSession.cancel2();
                        try {
                            mainFuture.get(5, TimeUnit.SECONDS);
                        } catch (Exception e) {
                        }
                        return subResult;
                    }
                } catch (TimeoutException e) {
                } catch (Exception e) {
                    // A failed sub session is recorded as FALSE, which stops further polling of it
                    // and lets mainResult be returned.
                    subResult = Boolean.FALSE;
                }
            }
        }
    }

    @Override
    public boolean exchangeMode(com.lanlazo.paprika.transfer.net.TransferTask t, String key, RequestCallback callback) throws IOException, JSONException {
        boolean transferred = false;
        long s = System.currentTimeMillis();
        // Up to ten state polls stop early once the state is no longer "no_request" or the key
        // lifetime has elapsed; created 1000 and expires 1600 give 600 s, i.e. 600000 ms.
        for (int i = 0; i < 10 && !isCancelled.get(); i++) {
            t.updateState(key, null, callback);
            long et = expiresTime;
            if (!"no_request".equals(t.state) || System.currentTimeMillis() - s > (et - createdTime) * 1000)
                break;
        }
        // Counted before resizing so the return value can detect the first time remote files
        // appear.
        int countBefore = files == null ? 0 : files.length;
        int countAfter = t.getRemoteFileCount();
        if (countAfter > 0) {
            if (countAfter != files2.size()) {
                Log.e(this.getClass().getName(), String.format("Wrong file count %s != %s", countAfter, files2.size()));
            }
            if (files != null) {
                if (files.length != countAfter) {
                    // copyOf keeps existing FileState objects and only pads with nulls or trims,
                    // so existing states are updated in place below instead of replaced.
                    files = Arrays.copyOf(files, countAfter);
                }
            } else {
                files = new FileState[countAfter];
            }
            // Each slot pairs local entry i (URI and name) with remote file i (sent size, size and
            // time).
            for (int i = 0; i < countAfter; i++) {
                com.lanlazo.paprika.transfer.net.TransferTask.RemoteFile rf = t.getRemoteFile(i);
                FileEntry fi = files2.get(i);
                FileState fs = files[i];
                if (fs == null)
                    files[i] = new FileState(context, fi.uri, fi.fileName, rf.sentSize, rf.size, rf.time);
                else
                    fs.setFileInfo(context, fi.uri, fi.fileName, rf.sentSize, rf.size, rf.time);
            }
        }
        // True only when there were no states before and some now, e.g. none then 3 gives true,
        // while 3 then 3 gives false.
        transferred = countBefore == 0 && countAfter > 0;

        return transferred;
    }

    @Override
    public com.lanlazo.paprika.transfer.net.TransferTask createSession(String key) {
        // Uses the current files2 names, so names changed by doTransfer are the ones the session
        // sees.
        return new com.lanlazo.paprika.transfer.net.TransferTask(context, key, buildFileItems());
    }

    @Override
    public void finishWithResult(String result) {
        if ("no_request".equals(result)) {
            // The error state is reported before the base class finishes with the same result.
            progress(State.ERROR, DetailedState.ERROR_NO_REQUEST);
        }
        super.finishWithResult(result);
    }

    @Override
    public String getAnalyticsCategory() {
        // Any mode other than DIRECT, including HYBRID, is reported as "upload".
        return this.mode == Mode.DIRECT ? "send" : "upload";
    }

    public FileInfo[] getFileInfoList() {
        // A new array holding the same entry objects, so later renames show through it.
        return files2.toArray(new FileInfo[0]);
    }

    @Override
    public void run() {
        super.run();
    }

    @Override
    public String stateToString(int state) {
        switch (state) {
            case DetailedState.ERROR_NO_REQUEST:
                return "ERROR_NO_REQUEST";
            case DetailedState.ERROR_MAX_SIZE_EXCEEDED:
                return "ERROR_MAX_SIZE_EXCEEDED";
            case DetailedState.ERROR_OUT_OF_STORAGE:
                return "ERROR_OUT_OF_STORAGE";
        }
        return super.stateToString(state);
    }

    @Override
    public Object getValue(int valueId) {
        switch (valueId) {
            case Value.LINK_URL:
                return linkUrl;
            case Value.CREATED_TIME:
                return createdTime;
            case Value.KEY_TIMEOUT:
                // Key lifetime in the server's units, e.g. 1600 - 1000 = 600; 0 while no expiry
                // has been received.
                return this.expiresTime != 0 ? expiresTime - createdTime : 0L;
            case Value.MAX_SIZE:
                return storageLimit;
            case Value.USE_STORAGE:
                return useStorage;
        }
        return super.getValue(valueId);
    }

    @Override
    public void setOption(int optionId, Object value) {
        // The casts throw ClassCastException for a value of the wrong type, and a null for an int
        // or boolean option throws NullPointerException on unboxing.
        super.setOption(optionId, value);
        switch (optionId) {
            case Option.SERVER_TIMEOUT:
                saveToServerTimeout = (int) value;
                break;
            case Option.KEY_TYPE:
                keyType = (int) value;
                break;
            case Option.REGION:
                region = (String) value;
                break;
            case Option.LAUNCHER_IDENTIFIER:
                launcherIdentifier = (String) value;
                break;
            case Option.LAUNCHER_LINK_URL:
                launcherLinkUrl = (String) value;
                break;
            case Option.IS_WATCH_RECEIVED_FILE:
                watchReceivedFile = (boolean) value;
                break;
        }
    }

    @Override
    public void setOptionValues(BaseTask.IOption options) {
        super.setOptionValues(options);
        // All six fields are overwritten together, including with nulls the options return.
        if (options instanceof IOption) {
            IOption o = (IOption) options;
            saveToServerTimeout = o.getSaveToServerTimeout();
            keyType = o.getKeyType();
            region = o.getRegion();
            launcherIdentifier = o.getLauncherIdentifier();
            launcherLinkUrl = o.getLauncherLinkURL();
            watchReceivedFile = o.isWatchReceivedFile();
        }
    }

    @Override
    public void doTransfer() throws TaskException, IOException, JSONException {
        // Renaming runs only before any file states exist. Entry i is compared case-insensitively
        // with earlier entries; on a clash it tries base-k plus extension for k = 1..99. For a.txt
        // followed by A.TXT, the second becomes A-1.TXT. If all 100 candidates clash, the name
        // stays unchanged.
        if (files == null) {
            for (int i = 0; i < files2.size(); i++) {
                FileEntry fi = files2.get(i);
                String original;
                String o, p;
                {
                    original = fi.fileName;

                    int lastDot = original.lastIndexOf('.');
                    // Only a dot after the first character splits off an extension, so .env
                    // becomes .env-1 rather than -1.env.
                    if (lastDot > 0) {
                        o = original.substring(0, lastDot);
                        p = original.substring(lastDot);
                    } else {
                        o = original;
                        p = "";
                    }
                }
                for (int k = 0; k < 100; k++) {
                    String suggested = k == 0 ? original : String.format("%s-%d%s", o, k, p);
                    {
                        boolean retry = false;
                        // Earlier entries may already have been renamed, so each entry is checked
                        // against the final names before it.
                        for (int j = 0; j < i; j++) {
                            FileEntry fj = files2.get(j);
                            if (suggested.compareToIgnoreCase(fj.fileName) == 0) {
                                retry = true;
                                break;
                            }
                        }
                        if (retry)
                            continue;
                    }

                    if (k > 0) {
                        // Same lock as FileEntry.setFileInfo, so a rename never interleaves with
                        // it.
                        synchronized (fi) {
                            fi.fileName = suggested;
                        }
                    }
                    break;
                }
            }
        }
        try {
            JSONObject data = new JSONObject();
            if (key != null) {
                data.put("key", key);
            }
            // org.json drops a key whose value is null, so a null region, or the null mode from
            // the default case, is simply left out.
            data.put("region", region);

            if (launcherIdentifier != null) {
                data.put("launcher_package_name", launcherIdentifier);
            }

            if (launcherLinkUrl != null) {
                data.put("launcher_link_url", launcherLinkUrl);
            }

            data.put("watch", watchReceivedFile);
            String sdkMode;
            // Mode ordinals in declaration order: direct, upload, hybrid
            switch (mode.ordinal()) {
                case 0:
                    sdkMode = "direct";
                    break;
                case 1:
                    sdkMode = "upload";
                    break;
                case 2:
                    sdkMode = "hybrid";
                    break;
                default:
                    sdkMode = null;
            }
            data.put("mode", sdkMode);


            if (saveToServerTimeout > 0 && mode == Mode.UPLOAD) {
                data.put("timeout", saveToServerTimeout);
            }

            // A keyType of 0 or less leaves out "secure".
            if (keyType > 0) {
                data.put("secure", keyType);
            }

            {
                // This local array is only the request payload and shadows the inherited file
                // states, which stay untouched.
                JSONArray files = new JSONArray();
                for (FileEntry fi : files2) {
                    JSONObject f = new JSONObject();
                    f.put("name", fi.fileName);
                    f.put("size", fi.length);
                    files.put(f);
                }
                data.put("file", files);
            }
            URL requestUrl;
            if (key != null) {
                // URLEncoder encodes a space as "+", which is swapped for %20 to suit a path
                // segment, so "my key" becomes my%20key.
                requestUrl = new URL(serverUrl, "key/update/" + URLEncoder.encode(key, "UTF-8").replace("+", "%20"));
            } else {
                requestUrl = new URL(serverUrl, "key/create");
                if (thumbnailData == null && feedImageData == null) {
                    data.put("skip_thumbnail", 1);
                }
            }
            JSONObject response;
            {
                response = connection.requestWithOptions(requestUrl, data, new RequestParam[0]);
            }
            // Every response field overwrites the task's copy; a missing key becomes null and
            // fails the task below even though the request succeeded.
            key = response.optString("key", null);
            region = response.optString("region", null);
            linkUrl = response.optString("link", null);
            sessionKey = this.resolveUrl(response.optString("server", null));
            // A missing expires_time leaves 0, which makes Value.KEY_TIMEOUT report 0.
            expiresTime = response.optLong("expires_time", 0);
            createdTime = response.optLong("created_time", 0);
            useStorage = response.optInt("use_storage", 0) != 0;

            if (key == null)
                throw new TaskException(514);

            {
                final String thumbnailUrl = response.optString("thumbnail_url", null);
                if (thumbnailUrl != null && thumbnailData != null) {
                    // The image upload runs on its own thread and is not awaited; a failure is
                    // only printed and does not affect the task.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                ThumbnailDownloader.uploadBytes(new URL(thumbnailUrl), thumbnailData);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }
            }

            final String feedImageUrl = response.optString("feed_image_url", null);
            if (feedImageUrl != null && feedImageData != null) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ThumbnailDownloader.uploadBytes(new URL(feedImageUrl), feedImageData);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        } catch (IOException ex) {
            // Any IOException from this block lands here. A 400 carrying out_of_storage or
            // excessive_upload_size records the server's limit and becomes the matching
            // TaskException, and everything else is rethrown as it was.
            int responseCode = this.connection.responseCode;
            JSONObject responseData = this.connection.response;
            String errorMessage = responseData.optString("error");
            if (responseCode == 400) {
                switch (errorMessage) {
                    case "out_of_storage":
                        storageLimit = responseData.optLong("limit", 0);
                        throw new TaskException(DetailedState.ERROR_OUT_OF_STORAGE, ex.getMessage());
                    case "excessive_upload_size":
                        storageLimit = responseData.optLong("limit", 0);
                        throw new TaskException(DetailedState.ERROR_MAX_SIZE_EXCEEDED, ex.getMessage());
                }
            }
            throw ex;
        }
    }

    /**
     * Builds the session metadata in files2 order from each entry's current name, length and
     * last-modified value.
     */
    public com.lanlazo.paprika.transfer.net.TransferTask.FileItem[] buildFileItems() {
        com.lanlazo.paprika.transfer.net.TransferTask.FileItem[] fileItems = new com.lanlazo.paprika.transfer.net.TransferTask.FileItem[files2.size()];
        for (int i = 0; i < fileItems.length; i++) {
            FileEntry f = files2.get(i);
            fileItems[i] = new com.lanlazo.paprika.transfer.net.TransferTask.FileItem(f.fileName, f.length, f.lastModified);
        }
        return fileItems;
    }
}
