/*
 * Sends a new account password to the server's user/update endpoint. An "invalid_password" error
 * in the reply becomes a task failure carrying this task's own detailed state.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;

import com.lanlazo.paprika.transfer.device.RequestParam;

import java.io.IOException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordTask extends AuthBaseTask {
    public String password;

    public ChangePasswordTask(Context context, String password) {
        super(context);
        this.password = password;
    }

    @Override
    public void runApi() throws TaskException, IOException, JSONException {
        JSONObject params = new JSONObject();
        params.put("password", password);
        URL u = new URL(serverUrl, "user/update");
        JSONObject result = connection.requestWithOptions(u, params, new RequestParam[0]);
        // optString with a null fallback means a reply without an "error" field, or with any other
        // error text, lets the task finish without throwing.
        if ("invalid_password".equals(result.optString("error", null))) {
            throw new TaskException(DetailedState.ERROR_INVALID_USER_PASSWORD);
        }
    }

    public static class DetailedState extends AuthBaseTask.DetailedState {
        public static final int ERROR_INVALID_USER_PASSWORD = 522;
    }

    @Override
    public String stateToString(int state) {
        // Only the state added by this task gets a local name; every other value falls through to
        // the parent's naming.
        switch (state) {
            case DetailedState.ERROR_INVALID_USER_PASSWORD:
                return "ERROR_INVALID_USER_PASSWORD";
        }

        return super.stateToString(state);
    }

    @Override
    public String getAnalyticsCategory() {
        return "task_change_password";
    }
}
