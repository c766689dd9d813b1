/*
 * Registers a new account, either with a user id and password or with a token from an external
 * sign-in provider. The constructor used decides which inputs are filled. runApi then picks the
 * endpoint from the provider and turns the server's error strings into task exceptions carrying
 * the codes declared here, which stateToString then names.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;

import com.lanlazo.paprika.transfer.device.RequestParam;

import java.io.IOException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterUserTask extends AuthBaseTask {
    // Input
    public String userId;
    public String password;
    /**
     * The password constructor leaves this at NONE, which sends the request to the plain
     * user/register endpoint.
     */
    public AuthTokenValue.Provider provider = AuthTokenValue.Provider.NONE;
    public String userToken;

    public static class DetailedState extends AuthBaseTask.DetailedState {
        /**
         * These values are also used by other tasks' DetailedState classes, so they only have
         * meaning together with this task's stateToString.
         */
        public final static int ERROR_EXIST_USER_ID       = 522;
        public final static int ERROR_EXIST_USER_EMAIL    = 523;
        public final static int ERROR_INVALID_USER_ID     = 524;
        public final static int ERROR_INVALID_USER_PASSWORD = 525;
    }

    public RegisterUserTask(Context context, String userId, String password) {
        super(context);
        this.userId = userId;
        this.password = password;
    }

    public RegisterUserTask(Context context, String userId, AuthTokenValue.Provider provider, String token) {
        super(context);
        this.userId = userId;
        this.provider = provider;
        this.userToken = token;
    }

    @Override
    public void runApi() throws TaskException, IOException, JSONException  {
        JSONObject request = new JSONObject();
        // With org.json, putting a null value removes the key. A password registration therefore
        // omits user_token, and a token registration omits password.
        request.put("user_id"   , userId);
        request.put("password"  , password);
        request.put("user_token", userToken);

        String url;
        // Any provider other than GOOGLE or FACEBOOK, including NONE, falls to the default
        // endpoint.
        switch (provider) {
            case GOOGLE:
                url = "user/register/google";
                break;
            case FACEBOOK:
                url = "user/register/facebook";
                break;
            default:
                url = "user/register";
                break;
        }

        JSONObject obj = connection.requestWithOptions(new URL(serverUrl, url), request, new RequestParam[0]);

        // A reply with no error field, or with an error string not listed below, ends runApi
        // without an exception.
        String error = obj.optString("error", null);
        if ("exist_user_id".equals(error)) {
            throw new TaskException(DetailedState.ERROR_EXIST_USER_ID);
        } else if ("exist_email".equals(error)) {
            throw new TaskException(DetailedState.ERROR_EXIST_USER_EMAIL);
        } else if ("invalid_user_id".equals(error)) {
            throw new TaskException(DetailedState.ERROR_INVALID_USER_ID);
        } else if ("invalid_password".equals(error)) {
            throw new TaskException(DetailedState.ERROR_INVALID_USER_PASSWORD);
        }
    }

    @Override
    public String stateToString(int status) {
        switch (status) {
            case DetailedState.ERROR_EXIST_USER_ID:
                return "ERROR_EXIST_USER_ID";
            case DetailedState.ERROR_EXIST_USER_EMAIL:
                return "ERROR_EXIST_USER_EMAIL";
            case DetailedState.ERROR_INVALID_USER_ID:
                return "ERROR_INVALID_USER_ID";
            case DetailedState.ERROR_INVALID_USER_PASSWORD:
                return "ERROR_INVALID_USER_PASSWORD";
            default:
                return super.stateToString(status);
        }
    }

    @Override
    public String getAnalyticsCategory() {
        return "task_register_user";
    }
}
