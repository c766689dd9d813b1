/*
 * Asks the server to delete the uploaded device profile through device/upload/profile/delete and
 * exposes the reply's "ok" flag through getValue(OK).
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;

import com.lanlazo.paprika.transfer.device.RequestParam;

import java.io.IOException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class DeleteProfileTask extends AuthBaseTask {
    public Boolean profileDeleted;

    public DeleteProfileTask(Context context) {
        super(context);

        // Starts false, so getValue(OK) reports false before runApi runs or when the request
        // throws.
        this.profileDeleted = false;
    }

    @Override
    public void runApi() throws IOException, JSONException {
        try {
            URL u = new URL(serverUrl, "device/upload/profile/delete");
            JSONObject result = connection.requestWithOptions(u, null, new RequestParam[0]);
            // A reply without an "ok" field counts as not deleted.
            profileDeleted = result.optBoolean("ok", false);
        } catch (IOException e) {
            int http_code = connection.responseCode;
            throw e;
        }
    }

    @Override
    public Object getValue(int id) {
        switch (id) {
            case Value.OK:
                return profileDeleted;
        }
        return super.getValue(id);
    }

    /**
     * OK shares the value 0x100 with DeleteKeyTask's DETECTED_KEYS; each task reads only its own
     * Value constants.
     */
    public static class Value extends AuthBaseTask.Value {
        public static final int OK = 0x100;
    }

    @Override
    public String getAnalyticsCategory() {
        return "task_delete_profile";
    }
}
