/*
 * Receives files for a share key into a local folder. doTransfer looks the key up on the server
 * and records the peer, server, mode and receive method. prepare makes sure the folder exists and
 * decides whether names need sanitizing. exchangeMode trades the sizes of local partial files for
 * the remote file list and builds one DownloadFileState per remote file. Each file is written to a
 * temporary URI beside its final one, and onFileStateChanged renames it to its final name once it
 * is complete. run settles downloadPath before handing control to the base run, so the later steps
 * have a folder to work in.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.system.ErrnoException;
import android.system.OsConstants;
import android.util.Log;

import com.lanlazo.paprika.transfer.device.HashUtils;
import com.lanlazo.paprika.transfer.device.RequestCallback;
import com.lanlazo.paprika.transfer.device.RequestParam;
import com.lanlazo.paprika.transfer.http.LinkSession;
import com.lanlazo.paprika.transfer.http.StreamTransferTask;
import com.lanlazo.paprika.transfer.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadTask extends TransferTask {
    /**
     * Error codes raised in TaskException or passed to progress; stateToString names each of them,
     * errorCodeToString only the three storage ones.
     */
    public static class DetailedState extends TransferTask.DetailedState {
        public static final int ERROR_NO_EXIST_KEY = 532;
        public static final int ERROR_FILE_NO_DOWNLOAD_PATH = 533;
        public static final int ERROR_FILE_NO_DISK_SPACE = 534;
        public static final int ERROR_FILE_DISK_NOT_MOUNTED = 535;
        public static final int ERROR_LINK_SHARING_KEY = 536;
        public static final int ERROR_EXCESSIVE_DOWNLOAD = 537;
        public static final int ERROR_WRONG_PASSWORD = 538;
        public static final int ERROR_EXCESSIVE_DOWNLOAD_QUOTA = 539;
        public static final int ERROR_SEED_INFO_EXISTS = 540;
    }

    /**
     * Keys accepted by setOption; each sets one field below, read as a Boolean except
     * DOWNLOAD_PATH, which is a Uri.
     */
    public static class Option extends TransferTask.Option {
        public static final int IS_RENAME_OF_DUPLICATED = 0x1001;
        public static final int IS_RESUME_OF_INCOMPLETED = 0x1002;
        public static final int IS_PRESERVE_ORIGINAL_TIMESTAMP = 0x1003;
        public static final int DOWNLOAD_PATH = 0x1004;
        public static final int IS_DETECT_TORRENT_SEED_INFO = 0x1005;
    }

    /**
     * Keys for getValue, answered from termsUrl, seedInfo and recvMethod as doTransfer fills them
     * in.
     */
    public static class Value extends TransferTask.Value {
        public static final int LINK_SHARING_TERMS_URL = 0x1000;
        public static final int TORRENT_SEED_INFO = 0x1001;
        public static final int LINK_DOWNLOAD_METHOD = 0x1002;
    }

    /**
     * run overwrites this with sourceUri when that is set, otherwise fills in the public Downloads
     * folder if it is still null.
     */
    public Uri downloadPath;
    public Uri sourceUri;
    /**
     * namePattern and excludeNames are the filters isFilteredOut consults for each newly listed
     * remote name.
     */
    public Pattern namePattern;
    public String[] excludeNames;

    /**
     * When true and a file's offset is positive, onFileStateChanged sets offset*1000 as the
     * modification time instead of the current time.
     */
    public boolean preserveTimeStamp = true;
    /**
     * When true, an existing file of exactly the remote size counts as an available name; when
     * false, the first exchange round deletes leftover temp files.
     */
    public boolean resumeIncompleted = true;
    /**
     * When true, findAvailableName moves past names already on disk by adding (1), (2) and so on.
     */
    public boolean renameDuplicated = true;

    /**
     * Filled from terms_url only when the lookup reply marks the key as link sharing.
     */
    public String termsUrl;
    public String password = null;

    /**
     * Decided by prepare from the '?' probe; when true each remote name goes through
     * sanitizeFileName before use.
     */
    public boolean sanitizeNames = false;

    /**
     * seedInfo comes from the lookup reply; doTransfer rejects a PEER transfer that carries it
     * only while skipSeedDetection is false.
     */
    public String seedInfo = null;
    public boolean skipSeedDetection = true;

    public enum Method {LINK, PEER};
    /**
     * Any recv_method other than "peer" yields LINK.
     */
    public Method recvMethod = Method.LINK;

    /**
     * The constructors differ only in which of password, namePattern, excludeNames and sourceUri
     * they set; every other field keeps its default.
     */
    public DownloadTask(Context context, String key) {
        super(context);
        this.key = key;
    }

    public DownloadTask(Context context, String key, String password) {
        super(context);
        this.key = key;
        this.password = password;
    }

    public DownloadTask(Context context, String key, Pattern namePattern) {
        super(context);
        this.key = key;
        this.namePattern = namePattern;
    }

    public DownloadTask(Context context, String key, Pattern namePattern, String password) {
        super(context);
        this.key = key;
        this.namePattern = namePattern;
        this.password = password;
    }

    public DownloadTask(Context context, String key, String[] excludeNames) {
        super(context);
        this.key = key;
        this.excludeNames = excludeNames;
    }

    public DownloadTask(Context context, String key, String[] excludeNames, String password) {
        super(context);
        this.key = key;
        this.excludeNames = excludeNames;
        this.password = password;
    }

    public DownloadTask(Context context, String key, Uri uri) {
        super(context);
        this.key = key;
        this.sourceUri = uri;
    }

    public DownloadTask(Context context, String key, Uri uri, String password) {
        super(context);
        this.key = key;
        this.sourceUri = uri;
        this.password = password;
    }

    public DownloadTask(Context context, String key, Uri uri, Pattern namePattern) {
        super(context);
        this.key = key;
        this.sourceUri = uri;
        this.namePattern = namePattern;
    }

    public DownloadTask(Context context, String key, Uri uri, Pattern namePattern, String password) {
        super(context);
        this.key = key;
        this.sourceUri = uri;
        this.namePattern = namePattern;
        this.password = password;
    }

    public DownloadTask(Context context, String key, Uri uri, String[] excludeNames) {
        super(context);
        this.key = key;
        this.sourceUri = uri;
        this.excludeNames = excludeNames;
    }

    public DownloadTask(Context context, String key, Uri uri, String[] excludeNames, String password) {
        super(context);
        this.key = key;
        this.sourceUri = uri;
        this.excludeNames = excludeNames;
        this.password = password;
    }

    /**
     * Returns fileName itself when isNameAvailable accepts it, otherwise tries base(1).ext through
     * base(99).ext and falls back to the original name if all 99 are taken. The extension starts
     * at the last dot only when that dot is not the first character, so ".profile" becomes
     * ".profile(1)". Example: with "photo.jpg" already on disk, the result is "photo(1).jpg".
     */
    public String findAvailableName(String fileName, long size) {
        if (isNameAvailable(fileName, size)) {
            return fileName;
        }
        String ext = "";
        String baseName = fileName;
        int i = fileName.lastIndexOf('.');
        if (i > 0) {
            ext = fileName.substring(i);
            baseName = fileName.substring(0, i);
        }
        String suffix;
        for (int seq = 1; seq < 100; seq++) {
            suffix = String.format("%s(%d)%s", baseName, seq, ext);
            String name = suffix;
            // Keeps the candidate within 255 characters by cutting the overflow from the end of
            // the base name and rebuilding it; a 258-character candidate loses 3 characters of
            // base.
            if (name.length() > 255) {
                name = baseName.substring(0, baseName.length() - (name.length() - 255));
                name = String.format("%s(%d)%s", name, seq, ext);
            }
            if (isNameAvailable(name, size)) {
                return name;
            }
        }
        return fileName;
    }

    /**
     * Checks run in this order. With resume on, an existing file of exactly the given size is
     * accepted so the download can continue into it. With rename on, any other existing file
     * rejects the name. Last, a name already claimed by an entry in files is rejected, which keeps
     * two remote files from mapping to one local name. With renameDuplicated false, an existing
     * file of another size passes and becomes the target.
     */
    public final boolean isNameAvailable(String name, long size) {
        Uri file = FileUtils.buildChildUri(context, downloadPath, name);
        if(resumeIncompleted && FileUtils.exists(context, file)) {
            if (FileUtils.getFileSize(context, file) == size)
                return true;
        }
        if ((renameDuplicated && FileUtils.exists(context, file))) {
            return false;
        }

        if (files != null) {
            for (FileState state : files) {
                if (state == null) continue;
                if (name.equals(state.getPathName())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Excluded files are never written, so they are ignored. On completion any file already at the
     * final URI is deleted first so the temp file can take its name; a failed rename is only
     * logged and the temp file stays. The modification time is set on the final URI on every call,
     * not only on completion.
     */
    @Override
    public void onFileStateChanged(FileState fileState) {
        if (fileState.isExcluded())
            return;
        if (fileState.isComplete()) {
            // Complete Download
            if (FileUtils.exists(context, fileState.getFile())) {
                FileUtils.deleteFile(context, fileState.getFile());
            }
            if (!FileUtils.renameFile(context, fileState.getTempFile(), new File(fileState.getPathName()).getName())) {
                Log.e(getClass().getName(), "Rename error: " + fileState.getTempFile() + " -> " + fileState.getFile());
            }
        }

        if (!FileUtils.setLastModified(context, fileState.getFile(),
                preserveTimeStamp && fileState.offset > 0 ? fileState.offset * 1000 : System.currentTimeMillis())) {
            fileState.getFile().getPath();
        }
    }

    /**
     * Adds one entry to the session's download list, and the session must be a LinkSession for the
     * cast to work. An excluded file still gets an entry, with no destination and its full size. A
     * normal file streams into its temp URI rather than the final one, and onFileStateChanged
     * renames it later.
     */
    @Override
    public void transferFile(StreamTransferTask session, URL url, FileState fileState, long size) {
        if (fileState.isExcluded()) {
            long transferSize = fileState.getTotalSize();
            LinkSession task = (LinkSession) session;
            task.items.add(task.new FileEntry(false, url, null, transferSize));
            return;
        }
        Uri filePath = fileState.getFile();
        Uri tempFile = fileState.getTempFile();
        url.toString();
        filePath.toString();
        LinkSession task = (LinkSession) session;
        task.items.add(task.new FileEntry(false, url, tempFile, size));
    }

    /**
     * Tries sameSession first and falls back to session only when the first try detected nothing
     * and the task was not cancelled; returns the result of the last try made.
     */
    @Override
    public boolean prepareSessions(com.lanlazo.paprika.transfer.net.TransferTask session, com.lanlazo.paprika.transfer.net.TransferTask sameSession) {
        boolean isDetected = transferSession(sameSession);
        if(!isDetected && !isCancelled.get()){
            isDetected = transferSession(session);
        }
        return isDetected;
    }

    /**
     * Runs at most two rounds of state exchange. A first "transfer" request with no known files
     * becomes a "query" when resuming, so the remote list arrives before anything is sent; without
     * resume it stays "transfer" and leftover temp files are deleted afterwards. If the session
     * comes back in "query", the space check runs and a second round sends "transfer". Returns
     * true only when some remote file was newly set up or changed size.
     */
    @Override
    public boolean exchangeMode(com.lanlazo.paprika.transfer.net.TransferTask session, String state, RequestCallback callback) throws TaskException, IOException, JSONException {
        boolean success = false;

        for (int i = 0; i < 2; i++) {
            boolean removeRemains = false;
            if ("transfer".equals(state) && files == null) {
                removeRemains = !resumeIncompleted;
                state = removeRemains ? state : "query";
            }

            // Reports each known file to the session: the temp file's size, or the final file's
            // when the file is complete or has no temp URI, and -1 when that file does not exist.
            // Excluded files report their full size, and the time is the modification time in
            // seconds.
            if (files != null) {
                com.lanlazo.paprika.transfer.net.TransferTask.FileItem[] fileItems = new com.lanlazo.paprika.transfer.net.TransferTask.FileItem[files.length];
                for (int j = 0; j < fileItems.length; j++) {
                    long totalSize = 0;
                    Uri tempFile = files[j].getTempFile();
                    if (tempFile == null || files[j].isComplete())
                        tempFile = files[j].getFile();
                    long time = 0;
                    if (files[j].isExcluded()) {
                        totalSize = files[j].getTotalSize();
                    } else {
                        if(FileUtils.exists(context, tempFile))
                            totalSize = FileUtils.getFileSize(context, tempFile);
                        else
                            totalSize = -1;
                    }
                    time = FileUtils.getLastModified(context, tempFile) / 1000;

                    fileItems[j] = new com.lanlazo.paprika.transfer.net.TransferTask.FileItem(files[j].getPathName(), totalSize, time);
                }
                session.files = fileItems;
            }

            session.updateState(state, null, callback);

            // Arrays.copyOf grows or shrinks files to the remote count and keeps existing entries
            // at their indexes, so files[j] always pairs with remote file j; new slots start as
            // null.
            int length = session.getRemoteFileCount();
            if (length > 0) {
                if (files != null) {
                    if (files.length != length) {
                        files = Arrays.copyOf(files, length);
                    }
                } else {
                    files = new DownloadFileState[length];
                }

                for (int j = 0; j < length; j++) {
                    com.lanlazo.paprika.transfer.net.TransferTask.RemoteFile remoteFile = session.getRemoteFile(j);
                    // An existing entry adds the peer's sentSize and takes the new size if it
                    // changed; an unchanged size means the file is resuming and leaves success
                    // untouched.
                    if (files[j] != null) {
                        files[j].addTransferSize(remoteFile.sentSize);
                        if (remoteFile.size != files[j].getTotalSize()) {
                            files[j].totalSize = remoteFile.size;
                        } else {
                            // Resuming
                            continue;
                        }
                    } else {
                        // For a new entry the remote name is made relative, sanitized if prepare
                        // asked for it, checked against the filters and then deduplicated before
                        // its URI is built; the filters see the name before deduplication.
                        String fileName = toRelativePath(remoteFile.name);

                        // Check file name
                        if (sanitizeNames) {
                            fileName = sanitizeFileName(fileName);
                        }
                        boolean filteredOut = isFilteredOut(fileName);
                        fileName = findAvailableName(fileName, remoteFile.size);

                        // Check file exists
                        Uri file = FileUtils.buildChildUri(context, downloadPath, fileName);
                        files[j] = new DownloadFileState(context, file, fileName, remoteFile.sentSize, remoteFile.size, remoteFile.time, filteredOut);
                        // With resume on, a non-excluded final file that already has the remote
                        // size is renamed to the temp name, so it sits where the download writes
                        // and is renamed back on completion.
                        if (resumeIncompleted) {
                            if (!files[j].isExcluded() && FileUtils.exists(context, file)) {
                                if (FileUtils.getFileSize(context, file) == remoteFile.size)
                                    FileUtils.renameFile(context, files[j].getFile(), FileUtils.getFileName(context, files[j].getTempFile()));
                            }
                        }
                    }

                    success = true;
                }
            }

            // Only reached with resume off: temp files left by earlier runs are deleted so no old
            // partial data remains.
            if (removeRemains && files != null) {
                for (FileState fileState : files) {
                    if (fileState == null) continue;
                    FileUtils.deleteFile(context, fileState.getTempFile());
                }
            }

            // Only a session still in "query" leads to a second round; any other state ends the
            // loop after one.
            if (!"query".equals(session.state)) {
                break;
            } else {
                state = "transfer";
            }

            // Bytes still needed are each file's total size minus what its temp file already
            // holds; excluded files are skipped.
            long totalSize = 0;
            for (FileState file : files) {
                if (file.isExcluded()) continue;
                long fileTotalSize = file.getTotalSize();
                Uri fileTempFile = file.getTempFile();
                long fileSize = 0;
                if(FileUtils.exists(context, fileTempFile))
                    fileSize = FileUtils.getFileSize(context, fileTempFile);
                totalSize += (fileTotalSize - fileSize);
            }

            // -1 means free space is unknown and skips the check. Otherwise the need may use at
            // most 95% of free space: 1,000 MB free gives a 950 MB limit, so 960 MB still needed
            // throws ERROR_FILE_NO_DISK_SPACE.
            long freeInternalSpace = FileUtils.getAvailableSpace(context, downloadPath);
            if (freeInternalSpace != -1 && totalSize > freeInternalSpace * 95 / 100)
                throw new TaskException(DetailedState.ERROR_FILE_NO_DISK_SPACE, "ENOSPC (No space left on device)");
        }

        return success;
    }

    /**
     * Fails early when the folder lies on external storage that is not mounted. It then creates
     * the folder if missing, fails if it still does not exist, and sets sanitizeNames before the
     * base preparation.
     */
    @Override
    public void prepare() throws TaskException {
        // Every failure, including checked TaskException, is rethrown unchanged through
        // sneakyThrow.
        try {
            String path = Environment.getExternalStorageDirectory().getPath();
            if (downloadPath.getPath().startsWith(path) && !Environment.getExternalStorageState().equals("mounted")) {
                progress(State.ERROR, DetailedState.ERROR_FILE_DISK_NOT_MOUNTED);
                throw new TaskException(DetailedState.ERROR_FILE_DISK_NOT_MOUNTED, "Disk not mounted");
            }
            Uri dir = downloadPath;
            if (!FileUtils.exists(context, dir)) {
                // A file URI is created with mkdir, which makes only the last path level; other
                // URIs are created as a named child of their parent URI.
                if ("file".equals(dir.getScheme())) {
                    FileUtils.toFile(dir).mkdir();
                } else {
                    FileUtils.createDirectory(context, FileUtils.getParentUri(context, dir), FileUtils.getFileName(context, dir));
                }
            }
            if (!FileUtils.exists(context, dir)) {
                progress(State.ERROR, DetailedState.ERROR_FILE_NO_DOWNLOAD_PATH);
                throw new TaskException(DetailedState.ERROR_FILE_NO_DOWNLOAD_PATH, "Cannot find path");
            }
            // Probe whether the target file system accepts '?' in file names
            Uri probe = FileUtils.buildChildUri(context, dir, ".?");
            if (!FileUtils.exists(context, probe)) {
                FileUtils.createFile(context, probe);
            }
            // If the probe exists, '?' is allowed and names are kept as they are, and the probe is
            // removed. Otherwise names will be sanitized, and any "._" file, which is what the
            // probe name becomes after sanitizing, is removed.
            if (FileUtils.exists(context, probe)) {
                sanitizeNames = false;
                FileUtils.deleteFile(context, probe);
            } else {
                sanitizeNames = true;
                Uri sanitizedProbe = FileUtils.buildChildUri(context, dir, "._");
                if (FileUtils.exists(context, sanitizedProbe)) {
                    FileUtils.deleteFile(context, sanitizedProbe);
                }
            }
            super.prepare();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public boolean isFilteredOut(String fileName) {
        if (excludeNames == null && namePattern == null)
            return false;
        if (excludeNames != null && Arrays.asList(excludeNames).contains(fileName))
            return false;
        if (namePattern != null && namePattern.matcher(fileName).matches())
            return false;
        return true;
    }

    /**
     * Replaces backslash, ?, :, *, double quote, > , < and | with '_' and tabs with spaces, but
     * keeps '/' so subfolder paths survive. Example: "a:b?.txt" becomes "a_b_.txt".
     */
    public String sanitizeFileName(String fileName) {
        return fileName.replaceAll("[\\\\\\?\\:\\*\"\\>\\<\\|]", "_").replaceAll("\t", " ");
    }

    // Keeps a remote name relative to the download folder: drops empty, "." and ".." segments
    private static String toRelativePath(String name) {
        if (name == null)
            return null;
        // Null passes through unchanged, and a name with no usable segment becomes "_". Example:
        // "../a//./b" gives "a/b", and "/.." gives "_".
        StringBuilder sb = new StringBuilder();
        for (String part : name.split("/")) {
            if (part.isEmpty() || ".".equals(part) || "..".equals(part))
                continue;
            if (sb.length() > 0)
                sb.append('/');
            sb.append(part);
        }
        return sb.length() > 0 ? sb.toString() : "_";
    }

    /**
     * Keys not handled here go to the base class.
     */
    @Override
    public Object getValue(int key) {
        switch (key) {
            case Value.LINK_SHARING_TERMS_URL:
                return termsUrl;
            case Value.TORRENT_SEED_INFO:
                return seedInfo;
            case Value.LINK_DOWNLOAD_METHOD:
                return recvMethod;
        }
        return super.getValue(key);
    }

    /**
     * Looks the key up on the server, sending the password in a JSON body when one is set, and
     * fills the task from the reply. It throws ERROR_LINK_SHARING_KEY after saving the
     * link-sharing credentials, and ERROR_NO_EXIST_KEY when the reply has no key. It throws
     * ERROR_SEED_INFO_EXISTS for a PEER reply with seed info while detection is on.
     */
    @Override
    public void doTransfer() throws TaskException, IOException, JSONException {
        try {
            JSONObject param = null;
            if (password != null) {
                param = new JSONObject();
                param.put("password", password);
            }

            // URLEncoder turns spaces into '+', which is not a space in a path, so they become
            // %20: "ab c" gives "key/search/ab%20c".
            String method = "key/search/" + URLEncoder.encode(key, "UTF-8").replace("+", "%20");
            URL url = new URL(serverUrl, method);
            JSONObject t = connection.requestWithOptions(url, param, new RequestParam[0]);

            boolean is_link_sharing = t.optBoolean("is_link_sharing", false);
            if (is_link_sharing) {
                // store link sharing key
                termsUrl = t.optString("terms_url", null);
                String key = t.optString("authz_key", null);
                String deviceId = t.optString("device_id", null);
                // commit writes synchronously, so the credentials are stored before the exception
                // reaches the caller.
                SharedPreferences sharedPref = context.getSharedPreferences("link_sharing", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString("auth_key", key);
                editor.putString("device_id", deviceId);
                editor.putString("lookup_key", this.key);
                editor.commit();
                throw new TaskException(DetailedState.ERROR_LINK_SHARING_KEY);
            }

            // key falls back to its old value when the reply has none, so the missing-key test
            // below reads the reply again instead of key.
            key = t.optString("key", key);
            peerDeviceId = t.optString("device_id", null);
            sessionKey = resolveUrl(t.optString("server", null));

            if (t.optString("key", null) == null) {
                throw new TaskException(DetailedState.ERROR_NO_EXIST_KEY);
            }

            // A missing mode means direct; an unrecognized one leaves mode unchanged.
            String modeStr = t.optString("mode", "direct");
            if (modeStr.equals("direct")) this.mode = Mode.DIRECT;
            else if (modeStr.equals("upload")) this.mode = Mode.UPLOAD;
            else if (modeStr.equals("hybrid")) this.mode = Mode.HYBRID;

            expiresTime = t.optLong("expires_time", 0);


            String methodString = t.optString("recv_method", "link");
            this.recvMethod = methodString.equals("peer") ? Method.PEER : Method.LINK;

            seedInfo = t.optString("seed_info", null);

            if (shouldDetectSeedInfo()) {
                if (this.recvMethod == Method.PEER && seedInfo != null) {
                    throw new TaskException(DetailedState.ERROR_SEED_INFO_EXISTS);
                }
            }
        } catch  (IOException e) {int errorCode = connection.responseCode;
            // Maps known HTTP failures to task errors: 429 with excessive_download_quota, any 404,
            // 403 with excessive_download and 400 with wrong_password. Every other case rethrows
            // the original IOException.
            String errorData = connection.response.optString("error");
            switch (errorCode) {
                case 429:
                    if ("excessive_download_quota".equals(errorData))
                        throw new TaskException(DetailedState.ERROR_EXCESSIVE_DOWNLOAD_QUOTA, e.getMessage());
                    break;
                case 404:
                    throw new TaskException(DetailedState.ERROR_NO_EXIST_KEY, e.getMessage());
                case 403:
                    if ("excessive_download".equals(errorData))
                        throw new TaskException(DetailedState.ERROR_EXCESSIVE_DOWNLOAD, e.getMessage());
                    break;
                case 400:
                    if ("wrong_password".equals(errorData))
                        throw new TaskException(DetailedState.ERROR_WRONG_PASSWORD, e.getMessage());
                    break;
            }
            throw e;
        }

    }

    /**
     * Every throwable is rethrown unchanged. The three local-storage errors first mark the session
     * noRetry, since another attempt would meet the same disk state.
     */
    @Override
    public void transferWithRetry(com.lanlazo.paprika.transfer.net.TransferTask session) throws TaskException {
        try{
            super.transferWithRetry(session);
        } catch (Throwable t){
            if (t instanceof TaskException) {
                TaskException e = (TaskException) t;
                if(e.errorCode == DetailedState.ERROR_FILE_DISK_NOT_MOUNTED
                        || e.errorCode == DetailedState.ERROR_FILE_NO_DISK_SPACE
                        || e.errorCode == DetailedState.ERROR_FILE_NO_DOWNLOAD_PATH)
                    session.noRetry = true;
            }
            throw sneakyThrow(t);
        }
    }

    /**
     * An IOException is reported as ERROR_FILE_NO_DISK_SPACE when free space reads exactly 0 or
     * its cause is an ErrnoException with ENOSPC; otherwise it propagates as it is.
     */
    @Override
    public void transferFiles(com.lanlazo.paprika.transfer.net.TransferTask session) throws TaskException, IOException {
        try {
            super.transferFiles(session);
        }catch (IOException e){
            long freeInternalSpace = FileUtils.getAvailableSpace(context, downloadPath);
            if (freeInternalSpace == 0)
                throw new TaskException(DetailedState.ERROR_FILE_NO_DISK_SPACE, e.getMessage());
            if(e.getCause() instanceof ErrnoException) {
                if (((ErrnoException) e.getCause()).errno == OsConstants.ENOSPC)
                    throw new TaskException(DetailedState.ERROR_FILE_NO_DISK_SPACE, e.getMessage());
            }
            throw e;
        }
    }

    /**
     * A "wrong_key" result is first reported as ERROR_NO_EXIST_KEY, then the base class finishes
     * as usual.
     */
    @Override
    public void finishWithResult(String result) {
        if("wrong_key".equals(result))
            progress(State.ERROR, DetailedState.ERROR_NO_EXIST_KEY);
        super.finishWithResult(result);
    }

    public File getDefaultDownloadDir(){
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    /**
     * sourceUri, when given, always replaces downloadPath; otherwise an unset path defaults to the
     * public Downloads folder. This happens before super.run so that prepare and the name checks
     * have a folder to read.
     */
    @Override
    public void run() {
        if(sourceUri == null) {
            if (downloadPath == null)
                downloadPath = Uri.fromFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
        }else{
            downloadPath = sourceUri;
        }
        super.run();
    }

    public boolean isReceive() {
        return true;
    }

    public boolean shouldDetectSeedInfo() {
        return !skipSeedDetection;
    }

    /**
     * The base class sees every option first. Boolean options are cast and unboxed directly, so a
     * null or non-Boolean value throws. IS_DETECT_TORRENT_SEED_INFO is stored inverted in
     * skipSeedDetection.
     */
    @Override
    public void setOption(final int option, final Object value) {
        super.setOption(option, value);
        switch (option) {
            case Option.IS_RENAME_OF_DUPLICATED:
                renameDuplicated = (Boolean) value;
                break;
            case Option.IS_RESUME_OF_INCOMPLETED:
                resumeIncompleted = (Boolean) value;
                break;
            case Option.IS_PRESERVE_ORIGINAL_TIMESTAMP:
                preserveTimeStamp = (Boolean) value;
                break;
            case Option.DOWNLOAD_PATH:
                downloadPath = (Uri) value;
                break;

            case Option.IS_DETECT_TORRENT_SEED_INFO:
                skipSeedDetection = !(Boolean) value;
                break;
            default:
                break;

        }
    }

    /**
     * Copies all download settings at once, but only when options implements this class's IOption;
     * other option objects get the base handling only.
     */
    @Override
    public void setOptionValues(BaseTask.IOption options) {
        super.setOptionValues(options);
        if (options instanceof IOption) {
            IOption opt = (IOption) options;
            downloadPath = opt.getDownloadPath();
            preserveTimeStamp = opt.isPreserveOriginalTimeStamp();
            renameDuplicated = opt.isRenameOfDuplicated();
            resumeIncompleted = opt.isResumeOfIncompleted();
            skipSeedDetection = !opt.isDetectTorrentSeedInfo();
        }
    }

    @Override
    public String stateToString(int state) {
        switch (state) {
            case DetailedState.ERROR_NO_EXIST_KEY:
                return "ERROR_NO_EXIST_KEY";
            case DetailedState.ERROR_FILE_NO_DOWNLOAD_PATH:
                return "ERROR_FILE_NO_DOWNLOAD_PATH";
            case DetailedState.ERROR_FILE_NO_DISK_SPACE:
                return "ERROR_FILE_NO_DISK_SPACE";
            case DetailedState.ERROR_FILE_DISK_NOT_MOUNTED:
                return "ERROR_FILE_DISK_NOT_MOUNTED";
            case DetailedState.ERROR_LINK_SHARING_KEY:
                return "ERROR_LINK_SHARING_KEY";
            case DetailedState.ERROR_EXCESSIVE_DOWNLOAD:
                return "ERROR_EXCESSIVE_DOWNLOAD";
            case DetailedState.ERROR_WRONG_PASSWORD:
                return "ERROR_WRONG_PASSWORD";
            case DetailedState.ERROR_SEED_INFO_EXISTS:
                return "ERROR_SEED_INFO_EXISTS";
            case DetailedState.ERROR_EXCESSIVE_DOWNLOAD_QUOTA:
                return "ERROR_EXCESSIVE_DOWNLOAD_QUOTA";
            default:
                return super.stateToString(state);
        }
    }

    /**
     * Only the three storage errors get names here; every other code goes to the base class.
     */
    @Override
    public String errorCodeToString(int errorCode) {
        switch (errorCode) {
            case DetailedState.ERROR_FILE_NO_DOWNLOAD_PATH:
                return "DOWNLOAD_PATH_ERROR";
            case DetailedState.ERROR_FILE_NO_DISK_SPACE:
                return "DISK_SPACE_ERROR";
            case DetailedState.ERROR_FILE_DISK_NOT_MOUNTED:
                return "FILE_DISK_NO_MOUNTED_ERROR";
            default:
                return super.errorCodeToString(errorCode);
        }
    }

    @Override
    public String getAnalyticsCategory() {
        return "recv";
    }

    // Rethrows a checked exception from a method that cannot declare it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable propagates as it is;
        // the RuntimeException return type only lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }

    // Download Option

    public interface IOption extends TransferTask.IOption {
        boolean isRenameOfDuplicated();

        boolean isResumeOfIncompleted();

        boolean isPreserveOriginalTimeStamp();

        Uri getDownloadPath();

        boolean isDetectTorrentSeedInfo();
    }

    // File State

    public class DownloadFileState extends FileState {
        /**
         * Temporary URI that receives the data, derived from the final URI in setFileInfo.
         */
        public Uri tempUri;
        /**
         * Fixed at construction from isFilteredOut; excluded files are reported to the session but
         * never written.
         */
        public boolean excluded;

        public DownloadFileState(Context context, Uri file, String pathName, long offset, long totalSize, long time, boolean excluded) {
            super(context, file, pathName, offset, totalSize, time);
            this.excluded = excluded;
        }

        /**
         * The temp URI normally appends the suffix to the final URI. When the name plus suffix
         * would pass 255 characters, it becomes the MD5 of the name plus the suffix in the same
         * folder; a 250-character name gives 263 and is hashed.
         */
        @Override
        public synchronized void setFileInfo(Context context, Uri uri, String pathName, long offset, long totalSize, long time) {
            super.setFileInfo(context, uri, pathName, offset, totalSize, time);
            // 13 is the length of the ".sendanywhere" suffix
            tempUri = FileUtils.getFileName(context, uri).length() + 13 > 255 ?
                    FileUtils.buildChildUri(context,
                    FileUtils.getParentUri(context, uri),
                     HashUtils.md5(FileUtils.getFileName(context, uri)) + ".sendanywhere")
                    : Uri.parse(uri.toString() + ".sendanywhere");
        }

        @Override
        public Uri getTempFile() {
            return tempUri;
        }

        @Override
        public boolean isExcluded() {
            return excluded;
        }
    }
}
