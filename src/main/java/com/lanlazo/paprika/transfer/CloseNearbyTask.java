/*
 * Sends one request with no parameters to the server's device/nearby/close endpoint and ignores
 * the reply, so only a thrown IOException or JSONException reports failure.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;

import com.lanlazo.paprika.transfer.device.RequestParam;

import java.io.IOException;
import java.net.URL;

import org.json.JSONException;

public class CloseNearbyTask extends AuthBaseTask {
    public CloseNearbyTask(Context context) {
        super(context);
    }

    @Override
    public void runApi() throws IOException, JSONException {
        URL u;

        u = new URL(serverUrl, "device/nearby/close");
        connection.requestWithOptions(u, null, new RequestParam[0]);

    }

    @Override
    public String getAnalyticsCategory() {
        return "task_close_nearby";
    }
}
