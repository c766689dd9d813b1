/*
 * Publishes this device for nearby discovery by calling device/nearby/publish with network info
 * collected from the context, and keeps the timeout the server returns so callers can read it
 * through getValue with Value.TIMEOUT.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;

import com.lanlazo.paprika.transfer.device.RequestCallback;

import java.io.IOException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class PublishNearbyTask extends AuthBaseTask {
    public static class Value extends AuthBaseTask.Value {
        public static final int TIMEOUT = 258;
    }

    /**
     * Starts at 600; a reply without a timeout field sets it back to 600, and a null reply leaves
     * the previous value in place.
     */
    public long timeout = 600;

    public PublishNearbyTask(Context context) {
        super(context);
    }

    @Override
    public void runApi() throws IOException, JSONException {
        JSONObject res = connection.requestWithOptions(new URL(serverUrl, "device/nearby/publish"), null, null, RequestCallback.collectNetworkInfo(context));
        if(res != null) {
            timeout = res.optInt("timeout", 600);
        }
    }

    @Override
    public Object getValue(int key) {
        switch (key) {
            case Value.TIMEOUT:
                return timeout;
        }
        return super.getValue(key);
    }

    @Override
    public String getAnalyticsCategory() {
        return "task_publish_nearby";
    }
}
