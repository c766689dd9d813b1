/*
 * Answers a pushed key offer by telling the server to accept or ignore it. The reply body is not
 * read, so the only outcomes are success or an exception.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;

import com.lanlazo.paprika.transfer.device.RequestParam;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class ReplyPushKeyTask extends AuthBaseTask {
    // Input
    public String key;
    public boolean accept;

    public ReplyPushKeyTask(Context context, String key, boolean accept) {
        super(context);
        this.key = key;
        this.accept = accept;
    }

    @Override
    public void runApi() throws IOException, JSONException {
        JSONObject request = new JSONObject();
        request.put("status", accept? "accept": "ignore");

        // The key is URL-encoded so it stays a single path segment after the reply endpoint.
        URL url = new URL(serverUrl, "key/push/reply/" + URLEncoder.encode(key, "UTF-8").replace("+", "%20"));
        connection.requestWithOptions(url, request, new RequestParam[0]);
    }

    @Override
    public String getAnalyticsCategory() {
        return "task_reply_push_key";
    }
}
