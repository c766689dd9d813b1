/*
 * Updates the account's password and user name in one user/update request, then records the new
 * password against the current user id in the stored auth token.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;

import com.lanlazo.paprika.transfer.device.RequestParam;

import java.io.IOException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeUserTask extends AuthBaseTask {
    public String password;
    public String userName;

    public ChangeUserTask(Context context, String password, String userName) {
        super(context);

        this.password = password;
        this.userName = userName;
    }

    @Override
    public void runApi() throws IOException, JSONException {
        JSONObject params = new JSONObject();
        params.put("password", password);
        params.put("user_name", userName);
        URL u = new URL(serverUrl, "user/update");
        connection.requestWithOptions(u, params, new RequestParam[0]);
        // This runs only after request returns without throwing, so the stored credentials change
        // only once the server call has completed. The reply body itself is never checked.
        authTokenValue.addUserAuth(authTokenValue.getUserId(), password);
    }

    @Override
    public String getAnalyticsCategory() {
        return "task_change_user";
    }
}
