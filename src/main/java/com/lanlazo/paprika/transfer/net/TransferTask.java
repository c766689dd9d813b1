/*
 * Tracks one transfer session with the server. The direction ("send", "recv" or "query") is
 * resolved against url to pick the endpoint. updateState posts the current state, file list and
 * flags, then folds the reply into remoteFiles, sentSizes, mode, state, key and peerDeviceId. It
 * also creates or drops the LinkSession engine that moves the data. url must be set before
 * updateState, because it is the base for the endpoint and the host used for placeholder
 * substitution. disconnect aborts both the API call and the engine.
 */
package com.lanlazo.paprika.transfer.net;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.lanlazo.paprika.transfer.device.RequestParam;
import com.lanlazo.paprika.transfer.http.ActiveEngine;
import com.lanlazo.paprika.transfer.http.HttpTransferServer;
import com.lanlazo.paprika.transfer.http.LinkSession;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransferTask extends ApiClient {
    /**
     * Resolved by standard URL rules: a base of ".../api/" with "send" gives ".../api/send", but
     * ".../api" without the slash gives ".../send".
     */
    public String direction;
    public URL url;
    public LinkSession engine;
    public long startTime;
    public long elapsedTime;
    public TransferMode mode = TransferMode.ACTIVE;
    public boolean noRetry;
    public boolean directMode;
    public Context context;


    /**
     * Per-file progress; updateState resizes it to the server's file count and caps each entry at
     * the server's "sent" value.
     */
    public long[]                   sentSizes           = new long[0];
    public boolean                  parallelTransfer;
    public int                      parallelNumber;
    public boolean                  torrentMode         = false;
    public long                     peerTransferredSize = 0;
    public long                     seedTransferredSize = 0;
    public String                   state;
    public String                   key;
    public Set<String>              blackList           = new HashSet<String>();
    public boolean                  cancelled;
    public String                   peerDeviceId;
    public FileItem[]               files;
    public RemoteFile[]             remoteFiles;
    public long                     speedLimit;
    public static class FileItem {
        public final String     name;
        public final long       size;
        public final long       time;

        public FileItem(String name, long size, long time) {
            this.name = name;
            this.size = size;
            this.time = time;
        }
    }

    /**
     * Equality compares all five values; url may be null on either side.
     */
    public static class RemoteFile extends FileItem {
        public final String     url;
        public final long       sentSize;

        public RemoteFile(String name, String url, long size, long sentSize, long time) {
            super(name, size, time);
            this.url = url;
            this.sentSize = sentSize;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof RemoteFile))
                return false;
            RemoteFile rf = (RemoteFile) o;
            return TextUtils.equals(url, rf.url)&&name.equals(rf.name)&&size==rf.size&&sentSize==rf.sentSize&&time==rf.time;
        }
    }

    public TransferTask(Context context, String key) {
        this(context, key, false);
    }

    public TransferTask(Context context, String key, boolean query) {
        this.context = context;
        this.key = key;
        this.direction = query ? "query" : "recv";
    }

    public TransferTask(Context context, String key, FileItem[] files) {
        this.context = context;
        this.key = key;
        this.direction = "send";
        setFiles(files);
    }

    /**
     * Returns null when no reply has listed files; an index past the end throws.
     */
    public RemoteFile getRemoteFile(int idx) {
        if (remoteFiles != null) {
            return remoteFiles[idx];
        }
        return null;
    }

    /**
     * Also cancels the engine, so aborting stops the data transfer as well as the API request.
     */
    @Override
    public void disconnect() {
        super.disconnect();
        if (engine != null) {
            engine.cancel();
        }
    }

    /**
     * Stored so engines created later by updateState get the same limit.
     */
    public void setSpeedLimit(long speedLimit) {
        this.speedLimit = speedLimit;
        if (engine != null) {
            engine.setSpeedLimit(this.speedLimit);
        }
    }

    public boolean failed;

    public enum TransferMode {
        ACTIVE, PASSIVE, SERVER
    }
    /**
     * A malformed url is only logged and leaves the previous url in place.
     */
    public void setUrl(String url) {
        try {
            this.url = new URL(url);
        } catch (MalformedURLException e) {
            Log.e(getClass().getName(), "Wrong url: "+url);
        }
    }

    /**
     * A null state is sent as "transfer". "mode" is written twice when both flags are set, so
     * "torrent" replaces "direct". Peer and seed sizes are sent only with a torrent "complete".
     */
    public void updateState(String state, String cause, RequestParam param) throws IOException, JSONException {

        JSONObject json = new JSONObject();
        json.put("key", key);
        json.put("parallel_transfer", parallelTransfer);
        json.put("state", state != null ? state : "transfer");
        if (!TextUtils.isEmpty(cause)) json.put("cause", cause);

        if (authToken != null) {
            json.put("device_id", authToken.getDeviceId());
        }

        if (directMode) {
            json.put("mode", "direct");
        }

        if (torrentMode) {
            json.put("mode","torrent");
        }

        if (noRetry) {
            json.put("no_retry", noRetry);
        }

        if (files != null) {
            JSONArray fileArray = new JSONArray();
            for (FileItem fi : files) {
                JSONObject item = new JSONObject();
                item.put("name", fi.name);
                item.put("size", fi.size);
                item.put("time", fi.time);
                fileArray.put(item);
            }
            json.put("file", fileArray);
        }

        if (blackList.size() > 0) {
            JSONArray array = new JSONArray();
            for (String target : blackList) {
                array.put(target);
            }
            json.put("black_list", array);
        }

        if (torrentMode && "complete".equals(state)) {
            json.put("peer_transferred_size", peerTransferredSize);
            json.put("seed_transferred_size", seedTransferredSize);
        }

        JSONObject res = requestWithOptions(new URL(url, direction), json, param);

        String[] name = null;
        // Cleared first, so a reply without "file" leaves no remote files.
        remoteFiles = null;
        if (!res.isNull("file")) {
            JSONArray files = res.getJSONArray("file");
            RemoteFile[] fetchedFiles = new RemoteFile[files.length()];
            name = new String[files.length()];

            for (int i=0; i<files.length(); i++) {
                JSONObject object =  (JSONObject) files.get(i);


                String url = object.optString("url", null);
                if (url != null) {
                    // With a base host h on port 8443, "{SERVER_IP}" becomes "h:8443" ("h" when
                    // the base has no port) and the scheme is forced to the base's protocol;
                    // "{SERVER_ONLY_IP}" always drops the port.
                    if (url.contains("{SERVER_IP}")) {
                        String host = this.url.getPort() != -1 ? this.url.getHost() + ":" + this.url.getPort() : this.url.getHost();
                        url = Uri.parse(url.replace("{SERVER_IP}", host)).buildUpon().scheme(this.url.getProtocol()).build().toString();
                    } else if (url.contains("{SERVER_ONLY_IP}")) {
                        String host = this.url.getHost();
                        url = Uri.parse(url.replace("{SERVER_ONLY_IP}", host)).buildUpon().scheme(this.url.getProtocol()).build().toString();
                    }
                }
                name[i] = object.getString("name");
                // Missing size or sent gives -1, missing time gives 0.
                long fileSize = object.optLong("size", -1);
                long sentSize = object.optLong("sent", -1);
                long time = object.optInt("time", 0);
                fetchedFiles[i] = new RemoteFile(name[i], url, fileSize, sentSize, time);
            }
            remoteFiles = fetchedFiles;
            // copyOf pads with zeros or truncates, then each entry is capped, e.g. local {500,
            // 900} and server sent {300, 1000, 50} give {300, 900, 0}.
            sentSizes = Arrays.copyOf(sentSizes, name.length);
            for (int i = 0; i<sentSizes.length; i++) {
                sentSizes[i] = Math.min(sentSizes[i], remoteFiles[i].sentSize);
            }
            if (files.length() > 0) {
                // The SERVER check reads the first file's raw JSON url, before substitution; with
                // no files the previous mode is kept.
                mode = res.optBoolean("passive", false) ? TransferMode.PASSIVE : TransferMode.ACTIVE;

                JSONObject fo = (JSONObject) files.get(0);
                String url = fo.optString("url", "");
                if (url.contains("{SERVER_IP}")) {
                    mode = TransferMode.SERVER;
                }
            }
        }

        this.state = res.optString("state", null);
        // Overwritten by every reply, so disableRetry lasts only until the next reply unless the
        // server echoes it.
        this.noRetry = res.optBoolean("no_retry", false);

        this.parallelTransfer = res.optBoolean("parallel_transfer", false);
        this.parallelNumber   = res.optInt("parallel_number", 5);

        if (res.has("key")) {
            this.key            = res.getString("key");
        }
        if (res.has("peer_device_id")) {
            this.peerDeviceId   = res.getString("peer_device_id");
        }

        // True only on a change into failure: request "transfer" with reply "fail" gives true, but
        // request "fail" with reply "fail" gives false.
        failed = !"fail".equals(state) && "fail".equals(this.state);

        if ("transfer".equals(this.state)) {
            // startTime is set only when no engine exists yet, so repeated transfer replies keep
            // the first start time while a new engine is built each time: HttpTransferServer for
            // PASSIVE, ActiveEngine for ACTIVE and SERVER.
            if (engine == null) {
            startTime = System.currentTimeMillis();
            }
            engine = mode == TransferMode.PASSIVE ?
                    new HttpTransferServer(context) : new ActiveEngine(context);
            engine.setSpeedLimit(speedLimit);
        } else if ("complete".equals(this.state)) {
            elapsedTime = System.currentTimeMillis() - startTime;
        } else if ("cancel".equals(this.state) || "fail".equals(this.state)) {
            // Cancel and fail replies drop the engine reference without calling cancel on it.
            engine = null;
        }
    }

    public void setFiles(FileItem[] files) {
        this.files = files;
    }

    public void notifyState(String state) throws IOException, JSONException {
        // Sends no cause and an empty RequestParam as the only option.
        updateState(state, null, new RequestParam());
    }

    /**
     * Sets cancelled before disconnecting, so it is already visible when the request or engine
     * stops.
     */
    public void cancel2() {
        cancelled = true;
        disconnect();
    }

    public int getRemoteFileCount() {
        return remoteFiles == null ? 0 : remoteFiles.length;
    }

    public void disableRetry() {
        noRetry = true;
    }
}
