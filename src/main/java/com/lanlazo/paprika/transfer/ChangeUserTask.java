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
    public void runApi() throws TaskException, IOException, JSONException {
        JSONObject params = new JSONObject();
        params.put("password", password);
        params.put("user_name", userName);
        URL u = new URL(serverUrl, "user/update");
        JSONObject result = connection.requestWithOptions(u, params, new RequestParam[0]);
        // A password the server refuses in its reply fails the task, as in ChangePasswordTask, so
        // the stored credentials change only once the server has taken the new ones.
        if ("invalid_password".equals(result.optString("error", null))) {
            throw new TaskException(ChangePasswordTask.DetailedState.ERROR_INVALID_USER_PASSWORD);
        }
        authTokenValue.addUserAuth(authTokenValue.getUserId(), password);
    }

    @Override
    public String getAnalyticsCategory() {
        return "task_change_user";
    }
}
