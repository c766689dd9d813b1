/*
 * Calls the user/email/verify endpoint with no request body and stores the response's "ok" flag,
 * which getValue returns for Value.OK. A 400 reply with error invalid_activation_key becomes
 * ERROR_INVALID_ACTIVATION_KEY, and every other failure is rethrown as the original IOException.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;

import com.lanlazo.paprika.transfer.device.RequestParam;

import java.io.IOException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyEmailTask extends AuthBaseTask {
    public static class DetailedState extends AuthBaseTask.DetailedState {
        public static final int ERROR_INVALID_ACTIVATION_KEY = 532;
    }

    public static class Value extends AuthBaseTask.Value {
        public static final int OK = 256;
    }

    /**
     * Stays false until a response arrives, and is also false when the response has no "ok" field.
     */
    public Boolean verified = false;

    public VerifyEmailTask(Context context) {
        super(context);
    }

    @Override
    public String getAnalyticsCategory() {
        return "task_verify_email";
    }

    @Override
    public Object getValue(int valueId) {
        switch (valueId) {
            case Value.OK:
                return verified;
        }
        return super.getValue(valueId);
    }

    @Override
    public String stateToString(int state) {
        switch (state) {
            case DetailedState.ERROR_INVALID_ACTIVATION_KEY:
                return "ERROR_INVALID_ACTIVATION_KEY";
        }
        return super.stateToString(state);
    }

    @Override
    public void runApi() throws TaskException, IOException, JSONException {
        try {
            URL url = new URL(serverUrl, "user/email/verify");
            JSONObject response = connection.requestWithOptions(url, null, new RequestParam[0]);
            verified = response.optBoolean("ok", false);
        } catch (IOException e) {
            // The status code and body are read from the shared connection after the failed
            // request.
            int code = connection.responseCode;

            if (code == 400) {
                String errorMessage = connection.response.optString("error");
                switch (errorMessage) {
                    case "invalid_activation_key":
                        throw new TaskException(DetailedState.ERROR_INVALID_ACTIVATION_KEY, e.getMessage());
                }
            }
            throw e;
        }
    }

}
