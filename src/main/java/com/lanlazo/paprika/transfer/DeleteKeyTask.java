/*
 * Deletes one or more keys on the server and stores the keys the server confirmed in detectedKeys,
 * which getValue(DETECTED_KEYS) returns. A single key goes in the URL path under key/delete/.
 * Several keys go as a JSON "keys" array to key/delete, whose reply lists a status per key. A 404,
 * or a single-key reply without a "key" field, ends in ERROR_NO_EXIST_KEY.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;

import com.lanlazo.paprika.transfer.device.RequestParam;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeleteKeyTask extends AuthBaseTask {
    public String[] keys;
    public String[] detectedKeys;

    /**
     * Wraps the key in a one-element array so runApi takes the URL-path branch.
     */
    public DeleteKeyTask(Context context, String key) {
        super(context);

        this.keys = new String[] { key };
    }

    public DeleteKeyTask(Context context, String[] keys) {
        super(context);

        this.keys = keys;
    }

    @Override
    public void runApi() throws TaskException, IOException, JSONException {
        try {
            // An empty keys array takes the batch branch and sends an empty "keys" array.
            if (keys.length == 1) {
                // UTF-8 URL-encoding stops characters such as '/' or spaces in the key from
                // changing the request path.
                URL u = new URL(serverUrl, "key/delete/" + URLEncoder.encode(keys[0], "UTF-8").replace("+", "%20"));
                JSONObject result = connection.requestWithOptions(u, null, new RequestParam[0]);
                String key = result.optString("key", null);
                if (key != null) {
                    detectedKeys = new String[] { key };
                }
            } else {
                URL u = new URL(serverUrl, "key/delete");
                JSONObject params = new JSONObject();
                JSONArray jsonArrayKey = new JSONArray();
                for (String key : keys) {
                    jsonArrayKey.put(key);
                }

                params.put("keys", jsonArrayKey);

                JSONArray result = connection.requestArray(u, params);

                ArrayList<String> detectedKeysList = new ArrayList<>();
                int size = result.length();
                for (int i = 0; i < size; i++) {
                    JSONObject keyObj = result.optJSONObject(i);
                    String key = keyObj.optString("key", null);
                    int statusCode = keyObj.optInt("code", 0);
                    // Only entries with code 200 count as deleted. For example, the reply
                    // [{"key":"a","code":200},{"key":"b","code":404}] yields detectedKeys ["a"].
                    if (statusCode == 200) {
                        detectedKeysList.add(key);
                    }
                }

                // The batch branch always sets a non-null array, possibly empty, so the null check
                // below can fire only for the single-key path.
                detectedKeys = detectedKeysList.toArray(new String[detectedKeysList.size()]);
            }
        } catch (IOException e) {
            // The connection's last response code separates a missing key from other network
            // failures, which are rethrown unchanged.
            if (connection.responseCode == 404) {
                throw new TaskException(DetailedState.ERROR_NO_EXIST_KEY, e.getMessage());
            } else {
                throw e;
            }
        }

        if (detectedKeys == null) {
            throw new TaskException(DetailedState.ERROR_NO_EXIST_KEY);
        }
    }

    @Override
    public Object getValue(int id) {
        switch (id) {
            case Value.DETECTED_KEYS:
                return detectedKeys;
        }
        return super.getValue(id);
    }

    @Override
    public String stateToString(int state) {
        switch (state) {
            case DetailedState.ERROR_NO_EXIST_KEY:
                return "ERROR_NO_EXIST_KEY";
        }
        return super.stateToString(state);
    }

    public static class DetailedState extends AuthBaseTask.DetailedState {
        public static final int ERROR_NO_EXIST_KEY = 522;
    }

    public static class Value extends AuthBaseTask.Value {
        public static final int     DETECTED_KEYS   = 0x100;
    }

    @Override
    public String getAnalyticsCategory() {
        return "task_delete_key";
    }
}
