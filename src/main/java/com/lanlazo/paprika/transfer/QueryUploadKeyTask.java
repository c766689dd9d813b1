/*
 * Lists the keys this user has uploaded. runApi reads user/upload/list and, for each element of
 * the reply's key array, builds an UploadKey holding its UploadFile entries. getValue returns the
 * whole array as KEY_INFO.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;

import java.io.IOException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QueryUploadKeyTask extends AuthBaseTask {
    public static class Value extends AuthBaseTask.Value {
        /**
         * 256 is this task's slot for the key array; other tasks' Value classes use the same
         * number for their own results.
         */
        public static final int KEY_INFO = 256;
    }

    /** One uploaded key of the user, with its files, as user/upload/list gives it. */
    public static class UploadKey {
        /**
         * One file within an uploaded key; thumbnailUrl is null when the reply gives none.
         */
        public static class UploadFile {
            public String name;
            public long size;
            public long time;
            public String thumbnailUrl;

            public UploadFile(String name, long size, long time, String thumbnailUrl) {
                this.name = name;
                this.size = size;
                this.time = time;
                this.thumbnailUrl = thumbnailUrl;
            }
        }

        public String key;
        public String deviceId;
        public long createdTime;
        public long expiresTime;
        public UploadFile[] files;

        public UploadKey(String key, String deviceId, long createdTime, long expires_time, UploadFile[] files) {
            this.key = key;
            this.deviceId = deviceId;
            this.createdTime = createdTime;
            this.expiresTime = expires_time;
            this.files = files;
        }
    }

    /**
     * Null until a run finds a key array, and null again after any run whose reply has none.
     */
    public UploadKey[] uploadKeys;

    public QueryUploadKeyTask(Context context) {
        super(context);
    }

    @Override
    public void runApi() throws IOException, JSONException {
        JSONObject res = connection.requestWithOptions(new URL(serverUrl, "user/upload/list"), null);

        // Cleared before parsing, so a reply without keys does not leave the previous run's list
        // in place.
        uploadKeys = null;

        // isNull is also true for an absent name; an empty array gives a zero-length result rather
        // than null.
        if (!res.isNull("key")) {
            JSONArray array = res.getJSONArray("key");
            uploadKeys = new UploadKey[array.length()];
            for (int i = 0; i < array.length(); i++) {
                JSONObject each = (JSONObject) array.get(i);

                String key = each.optString("key", null);
                String deviceId = each.optString("device_id", null);
                // optLong without a fallback gives 0 when the field is absent or not a number.
                long createdTime = each.optLong("created_time");
                long expires_time = each.optLong("expires_time");

                UploadKey.UploadFile[] files = null;
                // files stays null when a key has no file array, so readers must allow for null as
                // well as empty.
                if (!each.isNull("file")) {
                    JSONArray file_array = each.getJSONArray("file");
                    files = new UploadKey.UploadFile[file_array.length()];
                    for (int j = 0; j < file_array.length(); j++) {
                        JSONObject file_each = (JSONObject) file_array.get(j);
                        String name = file_each.optString("name", null);
                        long size = file_each.optLong("size");
                        long time = file_each.optLong("time");
                        String thumbnailUrl = file_each.optString("thumbnail_url", null);
                        files[j] = new UploadKey.UploadFile(name, size, time, thumbnailUrl);
                    }
                }
                // uploadKeys keeps the order of the reply's array.
                uploadKeys[i] = new UploadKey(key, deviceId, createdTime, expires_time, files);
            }
        }
    }

    @Override
    public Object getValue(int key) {
        switch (key) {
            case Value.KEY_INFO:
                return uploadKeys;
        }
        return super.getValue(key);
    }

    @Override
    public String getAnalyticsCategory() {
        return "task_query_uploaded_key";
    }
}
