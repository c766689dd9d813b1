/*
 * Extends the lifetime of a transfer key on the server and can ask for a specific expiry time.
 * runApi sends the request, stores the returned key, times and storage flag, and maps HTTP
 * failures to the DetailedState codes. getValue and stateToString then read those results. A reply
 * without a key counts as a missing key even when the request itself succeeded.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;

import com.lanlazo.paprika.transfer.device.RequestParam;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class RenewKeyTask extends AuthBaseTask {
    // Input
    public String key;
    /**
     * Zero means no expiry is requested, and the request body is then left out entirely.
     */
    public long expTime = 0;
    public Boolean useStorage = false;

    // Output
    public String renewedKey;
    public long renewedTimeout;
    public long updatedTime;

    public static class Value extends AuthBaseTask.Value {
        public final static int RENEWED_KEYS         =  256;
        public final static int RENEWED_TIMEOUT      =  257;
        public final static int UPDATED_TIME         =  258;
        public final static int USE_STORAGE          =  259;
    }

    public static class DetailedState extends AuthBaseTask.DetailedState {
        public final static int ERROR_NO_EXIST_KEY              = 522;
        public final static int ERROR_INVALID_PERMISSION        = 523;
        public final static int ERROR_INVALID_TYPE              = 524;
        public final static int ERROR_INVALID_KEYMODE           = 525;
        public final static int ERROR_EXCESSIVE_EXP_TIME        = 526;
        public final static int ERROR_OUT_OF_STORAGE            = 527;
    }

    public RenewKeyTask(Context context, String key){
        super(context);
        this.key = key;
        this.renewedTimeout = 0;
    }

    public RenewKeyTask(Context context, String key, long expTime) {
        super(context);
        this.key = key;
        this.expTime = expTime;
        this.renewedTimeout = 0;
    }

    @Override
    public void runApi() throws TaskException, IOException, JSONException {
        try {
            // The key is URL-encoded so characters such as a slash stay inside one path segment
            // instead of changing the endpoint.
            URL url = new URL(serverUrl, "key/renew/" + URLEncoder.encode(key, "UTF-8").replace("+", "%20"));

            JSONObject request = null;
            if (expTime != 0) {
                request = new JSONObject();
                request.put("exp_time", expTime);
            }

            JSONObject obj = connection.requestWithOptions(url, request, new RequestParam[0]);
            // This local shadows the field. The field is only assigned when the reply carries a
            // key, and the check after the try block depends on that.
            String renewedKey = obj.optString("key", null);

            if (renewedKey != null) {
                this.renewedKey = renewedKey;
                this.updatedTime = obj.optLong("updated_time");
                // Converts the server's absolute expiry to the local clock. With updated_time 1000
                // and expires_time 4600 the key has 3600 seconds left, so renewedTimeout becomes
                // the current epoch second plus 3600. Only the difference between the two server
                // times is used, so the device clock need not match the server's.
                this.renewedTimeout = (obj.optLong("expires_time") - this.updatedTime)
                        + (System.currentTimeMillis()/1000L);

                // Any nonzero use_storage counts as true, and a missing field reads as 0, so
                // false.
                this.useStorage = (obj.optInt("use_storage") != 0);
            }
        } catch (IOException e) {
            // For status 400 the server's error string picks the code. An unknown or missing
            // string falls back to ERROR_INVALID_TYPE, because optString then returns an empty
            // string. Any other status is rethrown unchanged.
            switch (connection.responseCode) {
                case 400:
                    switch (connection.response.optString("error")) {
                        case "invalid_key_mode":
                            throw new TaskException(DetailedState.ERROR_INVALID_KEYMODE, e.getMessage());
                        case "excessive_exp_time":
                            throw new TaskException(DetailedState.ERROR_EXCESSIVE_EXP_TIME, e.getMessage());
                        default:
                            throw new TaskException(DetailedState.ERROR_INVALID_TYPE, e.getMessage());
                    }
                case 403:
                    throw new TaskException(DetailedState.ERROR_INVALID_PERMISSION, e.getMessage());
                case 404:
                    throw new TaskException(DetailedState.ERROR_NO_EXIST_KEY, e.getMessage());
                default:
                    throw e;
            }
        }

        // The server returned no key
        if (renewedKey == null) {
            throw new TaskException(DetailedState.ERROR_NO_EXIST_KEY);
        }
    }

    @Override
    public Object getValue(int tag) {
        switch (tag) {
            case Value.RENEWED_KEYS:      return renewedKey;
            case Value.RENEWED_TIMEOUT:   return renewedTimeout;
            case Value.UPDATED_TIME:      return updatedTime;
            case Value.USE_STORAGE:       return useStorage;
            default:
                return super.getValue(tag);
        }
    }

    @Override
    public String stateToString(int state) {
        switch (state) {
            case DetailedState.ERROR_NO_EXIST_KEY:          return "ERROR_NO_EXIST_KEY";
            case DetailedState.ERROR_INVALID_PERMISSION:    return "ERROR_INVALID_PERMISSION";
            case DetailedState.ERROR_INVALID_TYPE:          return "ERROR_INVALID_TYPE";
            case DetailedState.ERROR_INVALID_KEYMODE:       return "ERROR_INVALID_KEYMODE";
            case DetailedState.ERROR_EXCESSIVE_EXP_TIME:    return "ERROR_EXCESSIVE_EXP_TIME";
            default:
                return super.stateToString(state);
        }
    }

    @Override
    public String getAnalyticsCategory() {
        return "task_renew_key";
    }
}
