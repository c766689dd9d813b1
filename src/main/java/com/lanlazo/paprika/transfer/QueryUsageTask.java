/*
 * Fetches the logged-in user's storage usage and limit from the server and exposes them through
 * getValue. runApi fills the two output fields, so getValue returns meaningful numbers only after
 * it has run, and both read as 0 before that.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;

import com.lanlazo.paprika.transfer.device.RequestParam;

import java.io.IOException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class QueryUsageTask extends AuthBaseTask {
    // Output
    public long storageUsage;
    public long storageLimit;

    public static class Value extends AuthBaseTask.Value {
        public final static int STORAGE_USAGE   = 256;
        public final static int STORAGE_LIMIT   = 257;
    }

    public QueryUsageTask(Context context) {
        super(context);
    }

    @Override
    public void runApi() throws IOException, JSONException {
        JSONObject request = null;
        // No request body is sent. A reply lacking either field leaves that field at 0, because
        // optLong defaults to zero.
        JSONObject obj = connection.requestWithOptions(new URL(serverUrl, "user/usage/query"), request, new RequestParam[0]);
        storageUsage    = obj.optLong("storage_usage");
        storageLimit    = obj.optLong("storage_limit");
    }

    @Override
    public Object getValue(int tag) {
        switch (tag) {
            case Value.STORAGE_USAGE:
                return storageUsage;
            case Value.STORAGE_LIMIT:
                return storageLimit;
            default:
                return super.getValue(tag);
        }
    }

    @Override
    public boolean isLoginRequired() {
        return true;
    }

    @Override
    public String getAnalyticsCategory() {
        return "task_query_usage";
    }
}
