/*
 * Fetches the details of a pushed key from key/push/query/<key> and stores them in this class's
 * own KeyInfo, returned as KEY_INFO. The thumbnail comes inline as Base64 when present; otherwise
 * it is downloaded from thumbnail_url, and a failed download leaves it null instead of failing the
 * task. A 404, or a reply without a key, ends as ERROR_NO_EXIST_KEY.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;
import android.util.Base64;

import com.lanlazo.paprika.transfer.util.ThumbnailDownloader;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class QueryPushKeyTask extends AuthBaseTask {

    /**
     * Inside this task, KeyInfo means this inner class, not the package's KeyInfo that
     * QueryKeyInfoTask builds. Because it is not static, every instance needs an enclosing
     * QueryPushKeyTask.
     */
    public class KeyInfo {
        public String key;
        /**
         * Expiry and sent times are held as int and read with optInt, so an absent value reads as
         * 0.
         */
        public int expiresTime;
        public int fileNumber;
        public long fileSize;
        public String comment;
        public byte[] thumbnail;
        public int sentTime;
        public String deviceId;
        public String deviceName;
        public String profileName;
        public String osType;

        /**
         * Delegates to set, which assigns each argument to the matching field; the thumbnail field
         * refers to the same array that was passed in.
         */
        public KeyInfo(String _key, int _expires_time, int _file_number, long _file_size, String _comment, byte[] _thumbnail, int _sent_time, String _device_id, String _device_name, String _profile_name, String _os_type) {
            set(_key, _expires_time, _file_number, _file_size, _comment, _thumbnail, _sent_time, _device_id, _device_name, _profile_name, _os_type);
        }

        public void set(String _key, int _expires_time, int _file_number, long _file_size, String _comment, byte[] _thumbnail, int _sent_time, String _device_id, String _device_name, String _profile_name, String _os_type) {
            key = _key;
            expiresTime = _expires_time;
            fileNumber = _file_number;
            fileSize = _file_size;
            comment = _comment;
            thumbnail = _thumbnail;
            sentTime = _sent_time;
            deviceId = _device_id;
            deviceName = _device_name;
            profileName = _profile_name;
            osType = _os_type;
        }

        public String getComment() {
            return comment;
        }

        public String getDeviceId() {
            return deviceId;
        }

        public String getDeviceName() {
            return deviceName;
        }

        public int getExpiresTime() {
            return expiresTime;
        }

        public int getFileNumber() {
            return fileNumber;
        }

        public long getFileSize() {
            return fileSize;
        }

        public String getKey() {
            return key;
        }

        public String getOSType() {
            return osType;
        }

        public String getProfileName() {
            return profileName;
        }

        public int getSentTime() {
            return sentTime;
        }

        public byte[] getThumbnail() {
            return thumbnail;
        }
    }

    public static class Value extends AuthBaseTask.Value {
        public static final int KEY_INFO = 256;
    }

    public static class DetailedState extends AuthBaseTask.DetailedState {
        public static final int ERROR_NO_EXIST_KEY = 522;
    }

    public String key;
    public KeyInfo keyInfo;

    public QueryPushKeyTask(Context context, String key) {
        super(context);
        this.key = key;
    }

    @Override
    public void runApi() throws TaskException, IOException, JSONException {
        JSONObject res = null;

        try {
            // Spaces in the key reach the path as %20, not '+'.
            URL url = new URL(serverUrl, "key/push/query/" + URLEncoder.encode(key, "UTF-8").replace("+", "%20"));
            res = connection.requestWithOptions(url, null);
        } catch (IOException e) {
            if (connection.responseCode == 404) {
                // The I/O message is kept as the exception's text.
                throw new TaskException(DetailedState.ERROR_NO_EXIST_KEY, e.getMessage());
            } else {
                throw e;
            }
        }

        // Without a key in the reply, keyInfo is not set here, and the null check below fails the
        // task.
        if (res.has("key")) {
            byte[] thumbnail = null;
            String str_thumbnail = res.optString("thumbnail", null);
            String thumbnail_url = res.optString("thumbnail_url", null);

            // The inline thumbnail wins; the URL is used only when no thumbnail string is sent.
            if (str_thumbnail != null) {
                thumbnail = Base64.decode(str_thumbnail, Base64.NO_WRAP);
            } else if (thumbnail_url != null) {
                try {
                    thumbnail = ThumbnailDownloader.downloadBytes(new URL(thumbnail_url));
                } catch (IOException e) {
                    // A download error is not fatal; the key info is still built, without a
                    // thumbnail.
                    thumbnail = null;
                }
            }

            // Absent numbers read as 0 and absent strings as null.
            keyInfo = new KeyInfo(res.optString("key", null),
                    res.optInt("expires_time", 0),
                    res.optInt("file_number", 0),
                    res.optLong("file_size", 0),
                    res.optString("comment", null),
                    thumbnail,
                    res.optInt("sent_time", 0),
                    res.optString("device_id", null),
                    res.optString("device_name", null),
                    res.optString("profile_name", null),
                    res.optString("os_type", null));
        }

        if (keyInfo == null) {
            throw new TaskException(DetailedState.ERROR_NO_EXIST_KEY);
        }
    }

    @Override
    public Object getValue(int key) {
        switch (key) {
            case Value.KEY_INFO:
                return keyInfo;
        }
        return super.getValue(key);
    }

    @Override
    public String stateToString(int state) {
        switch (state) {
            case DetailedState.ERROR_NO_EXIST_KEY:
                return "ERROR_NO_EXIST_KEY";
        }
        return super.stateToString(state);
    }

    @Override
    public String getAnalyticsCategory() {
        return "task_query_push_key";
    }
}
