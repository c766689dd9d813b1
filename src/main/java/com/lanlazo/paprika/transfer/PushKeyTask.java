/*
 * Pushes a share key to one target device. The constructor stores the key, the target device id,
 * the comment and a Base64 form of the thumbnail, and runApi sends the comment and thumbnail as
 * the body of key/push/<key>/<device id>. The push counts as delivered only when the reply names a
 * received_device_id; a missing one, or a 404, becomes ERROR_SEND_KEY_FAILED.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;
import android.util.Base64;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class PushKeyTask extends AuthBaseTask {
    public class Value extends AuthBaseTask.Value {
        public static final int IS_ACCEPT = 256;
    }

    public static class DetailedState extends AuthBaseTask.DetailedState {
        public static final int ERROR_SEND_KEY_FAILED = 522;
    }

    public enum ResponseType {ACCEPT, REJECT, NO_RESPONSE}

    public String key;
    public String comment;
    public String thumbnail;
    public String device_id;

    public PushKeyTask(Context context, String _key, String _device_id, String _comment, byte[] _thumbnail) {
        super(context);
        key = _key;
        device_id = _device_id;
        comment = _comment;

        if (_thumbnail != null) {
            // NO_WRAP gives one line with no line breaks; with a null thumbnail the field stays
            // null.
            thumbnail = Base64.encodeToString(_thumbnail, Base64.NO_WRAP);
        }
    }

    @Override
    public void runApi() throws TaskException, IOException, JSONException {
        try {
            JSONObject body = new JSONObject();
            // org.json's put with a null value removes the name, so a null comment or thumbnail is
            // left out of the body rather than sent as null.
            body.put("comment", comment);
            body.put("thumbnail", thumbnail);
            // URLEncoder uses form encoding and turns spaces into '+'; replacing these with %20
            // keeps them as spaces in a path, e.g. 'a b' becomes 'a%20b'.
            URL url = new URL(serverUrl, "key/push/" + URLEncoder.encode(key, "UTF-8").replace("+", "%20") + "/" + device_id);
            JSONObject res = connection.requestWithOptions(url, body);

            if (res.optString("received_device_id", null) == null) {
                throw new TaskException(DetailedState.ERROR_SEND_KEY_FAILED);
            }
        } catch (IOException e) {
            if (connection.responseCode == 404) {
                throw new TaskException(DetailedState.ERROR_SEND_KEY_FAILED);
            } else {
                // I/O errors with any other response code are rethrown unchanged.
                throw e;
            }
        }
    }

    @Override
    public Object getValue(int key) {
        switch (key) {
            case Value.IS_ACCEPT:
                // Answers NO_RESPONSE every time; runApi records nothing for this value.
                return ResponseType.NO_RESPONSE;
        }
        return super.getValue(key);
    }

    @Override
    public String stateToString(int state) {
        switch (state) {
            case DetailedState.ERROR_SEND_KEY_FAILED:
                return "ERROR_SEND_KEY_FAILED";
        }

        return super.stateToString(state);
    }

    @Override
    public String getAnalyticsCategory() {
        return "task_push_key";
    }
}
