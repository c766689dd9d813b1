/*
 * Fetches the logged-in user's keys from user/key/list, relative to serverUrl. It stores them as
 * KeyInfo objects, which getValue returns under KEY_INFO_LIST.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;

import java.io.IOException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.lanlazo.paprika.transfer.device.RequestParam;

public class GetMyKeyListTask extends AuthBaseTask {
    public static class Value extends AuthBaseTask.Value {
        /**
         * return argument: KeyInfo array
         */
        public final static int KEY_INFO_LIST                       = 0x100;
    }

    public KeyInfo[] keyInfos;

    public GetMyKeyListTask(Context context) {
        super(context);

    }

    @Override
    public boolean isLoginRequired() {
        return true;
    }

    @Override
    public String getAnalyticsCategory() {
        return "task_get_mykey_list";
    }

    @Override
    public Object getValue(int id) {
        switch (id) {
        case Value.KEY_INFO_LIST:
            return keyInfos;
        default:
            return super.getValue(id);
        }
    }

    @Override
    public void runApi() throws IOException, JSONException {
        JSONObject result;

        result = connection.requestWithOptions(new URL(serverUrl, "user/key/list"), null, new RequestParam[0]);

        // keyInfos is cleared first, so a missing or JSON-null "keys" field yields null, while an
        // empty array yields a zero-length array.
        keyInfos = null;
        if (!result.isNull("keys")) {
            JSONArray arr = result.getJSONArray("keys");
            JSONObject obj;
            keyInfos = new KeyInfo[arr.length()];
            for (int i = 0; i < arr.length(); i++) {
                // Each element must be a JSON object or the cast throws. KeyInfo reads its fields
                // with defaults.
                obj = (JSONObject)arr.get(i);
                KeyInfo info = new KeyInfo(obj);
                keyInfos[i] = info;
            }
        }
    }
}
