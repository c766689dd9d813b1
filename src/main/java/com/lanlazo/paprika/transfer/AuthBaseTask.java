/*
 * Runs an authenticated API call on top of the BaseTask thread and progress machinery. run()
 * checks the login requirement and calls execute(). execute() may swap the server URL for an IP
 * form, then retries a loop that calls ensureAuth() and the subclass's runApi(). ensureAuth()
 * builds a token when none is held, in this order: register the device, create it if needed, log
 * the user in, then update the device. Tasks share one AuthTokenValue and its lock unless
 * setAuthTokenValue replaces it, so a token obtained by one task is seen by the others. Failures
 * are mapped to DetailedState codes carried by TaskException.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;
import android.text.TextUtils;

import com.lanlazo.paprika.transfer.net.ApiClient;
import com.lanlazo.paprika.transfer.local.DeviceInfo;

import java.io.IOException;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AuthBaseTask extends BaseTask {
    /**
     * Extends the base State, so the inherited FINISHED and ERROR codes and the new PREPARING code
     * all resolve through this class; PREPARING is reported when a device id or access token is
     * updated.
     */
    public static class State extends BaseTask.State {
        public static final int PREPARING = 10;
    }

    public static class DetailedState extends BaseTask.DetailedState {
        /**
         * These continue the base ERROR_ codes (513 to 515); state and detailed codes share one
         * number space, which stateToString maps back to names.
         */
        public static final int ERROR_REQUIRED_LOGIN         = 517;
        public static final int ERROR_SERVER_AUTHENTICATAION = 518;

        /**
         * Reported with the new device id or access token as the progress value.
         */
        public static final int PREPARING_UPDATED_DEVICE_ID = 2561;
        public static final int PREPARING_UPDATED_AUTH_TOKEN = 2562;
    }

    /**
     * Option numbers continue after BaseOption.API_SERVER (1); setOption and setOptionValues store
     * them in the three fields below.
     */
    public static class Option extends com.lanlazo.paprika.transfer.BaseTask.BaseOption {
        public static final int PUSH_ID = 17;
        public static final int ONESIGNAL_ID = 18;
        public static final int PROFILE_NAME = 19;
    }

    /**
     * Keys for getValue; the answers come from the most recent updateDevice call.
     */
    public static class Value extends BaseTask.Value {
        public static final int IS_UPDATE_REQUIRED = 16;
        public static final int IS_UPDATE_RECOMMENDED = 17;
        public static final int UPDATE_MESSAGE = 18;
    }

    public interface IOption extends BaseTask.IOption {
        String getProfileName();
        String getPushId();
        String getOneSignalId();
    }

    public String profileName;
    public String pushId;
    public String oneSignalId;
    /**
     * Boxed so they stay null until updateDevice receives a non-null response.
     */
    public Boolean needUpdate;
    public Boolean recommendedUpdate;
    public String updateMessage;
    public JSONObject response;

    /**
     * Points at sharedTokenValue after construction; bindConnection passes this same object to the
     * connection, so replacing it later does not reach a connection that is already bound.
     */
    public AuthTokenValue authTokenValue = null;
    public static AuthTokenValue sharedTokenValue = null;

    public AuthBaseTask(Context context) {
        super(context);

        // Synchronizing on AuthTokenValue.class lets concurrently constructed tasks create just
        // one shared holder, built with the context of the first task to get here.
        synchronized (AuthTokenValue.class) {
            if (sharedTokenValue == null) {
                sharedTokenValue = new SharedAuthTokenValue(context);
            }
        }

        authTokenValue = sharedTokenValue;
    }

    /**
     * Returns -1, 0 or 1. Characters other than digits and dots are stripped first, so "v2.1-beta"
     * becomes "2.1". Example: "1.2.10" vs "1.2.9" differ at index 2 and compare as 10 > 9, giving
     * 1. Example: "1.2" vs "1.2.0" share the prefix, and the shorter one gives -1.
     */
    public static int compareVersions(String version1, String version2) {
        version1 = version1.replaceAll("[^0-9.]*", "");
        version2 = version2.replaceAll("[^0-9.]*", "");

        String[] tokens1 = version1.split("\\.");
        String[] tokens2 = version2.split("\\.");

        Integer n1, n2;
        int i = 0;

        // Finds the first index where the tokens differ as text; i ends at the shorter length when
        // one list is a prefix of the other.
        for (; i < tokens1.length && i < tokens2.length; ++i)
            if (!tokens1[i].equals(tokens2[i]))
                break;

        // Compares the differing tokens numerically, so "10" ranks above "9". An empty token here
        // (for example from "" or "1..2") makes Integer.valueOf throw NumberFormatException.
        if (i < tokens1.length && i < tokens2.length) {
            n1 = Integer.valueOf(tokens1[i]);
            n2 = Integer.valueOf(tokens2[i]);
            int ret = n1.compareTo(n2);
            if (ret < 0) {
                return -1;
            } else if (ret == 0) {
                return 0;
            } else {
                return 1;
            }
        }

        // When one list is a prefix of the other, more tokens means the higher version.
        if (tokens1.length < tokens2.length) {
            return -1;
        } else if (tokens1.length == tokens2.length) {
            return 0;
        }

        return 1;
    }

    @Override
    public void bindConnection(ApiClient connection) {
        this.connection = connection;
        connection.apiKey = apiKey;
        connection.taskTime = startTime;
        connection.authToken = authTokenValue;
    }

    public void execute() throws TaskException {
        try {
            if (serverUrl != null) {
                // resolveHost returns a converted URL only when DNS lookup fails and a domain
                // converter is set; otherwise serverUrl stays as it was.
                URL newHostUrl = resolveHost(serverUrl);
                if (newHostUrl != null) {
                    serverUrl = newHostUrl;
                }
            }

            // Up to three attempts, three seconds apart. TaskException is rethrown at once by
            // retryCall, so login errors are not retried, while IOException and JSONException are.
            retryCall(3, 3, new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    // A local variable, so each retryCall attempt starts at zero and its first 401
                    // always triggers one re-authentication.
                    long lastRetry = 0;
                    while (!isCancelled.get()) {
                        ensureAuth();

                        // Checked after ensureAuth because a failed loginUser clears the user id.
                        if (isLoginRequired() && TextUtils.isEmpty(authTokenValue.getUserId()))
                            throw new TaskException(DetailedState.ERROR_REQUIRED_LOGIN);

                        try {
                            runApi();
                            break;
                        } catch (IOException e) {
                            // On 401, drop the token and authenticate again, at most once per five minutes
                            if (getLastStatusCode() == 401 && System.currentTimeMillis() - lastRetry > 5 * 60 * 1000) {
                                authTokenValue.token = null;
                                lastRetry = System.currentTimeMillis();
                                continue;
                            }
                            throw e;
                        }
                    }

                    return null;
                }
            });

        } catch (JSONException e) {
            // The order of the catch blocks decides the mapping: a malformed response becomes
            // ERROR_SERVER_WRONG_PROTOCOL. Note that when cancellation ends both loops without an
            // exception, execute returns normally.
            throw new TaskException(DetailedState.ERROR_SERVER_WRONG_PROTOCOL, e.getMessage());
        } catch (IOException e) {
            // The status is read from the connection after the failure. A 401 maps to an
            // authentication error. A 403 with the message "invalid_api_key" or
            // "invalid_auth_type" maps to a specific code, and any other failure maps to a network
            // error.
            int status = getLastStatusCode();
            if (status == 401)
                throw new TaskException(DetailedState.ERROR_SERVER_AUTHENTICATAION, e.getMessage());
            else if (status == 403) {
                if ("invalid_api_key".equals(e.getMessage()))
                    throw new TaskException(DetailedState.ERROR_WRONG_API_KEY, e.getMessage());
                else if ("invalid_auth_type".equals(e.getMessage()))
                    throw new TaskException(DetailedState.ERROR_REQUIRED_LOGIN, e.getMessage());
                throw new TaskException(DetailedState.ERROR_SERVER_NETWORK, e.getMessage());
            } else
                throw new TaskException(DetailedState.ERROR_SERVER_NETWORK, e.getMessage());
        } catch (TaskException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            // Other exceptions are reported with error code 0, DetailedState.UNKNOWN.
            throw new TaskException(0, e.getMessage());
        }
    }

    /**
     * Obtains a token when none is held. Tasks sharing one AuthTokenValue are serialized by its
     * tokenLock, so a task that waited finds the token the first task set and skips all requests.
     */
    public void ensureAuth() throws IOException, JSONException {
        boolean locked = false;
        try {
            // If the lock is not acquired within 30 seconds, or the wait is interrupted, the work
            // goes ahead without the lock, and the finally block does not unlock.
            locked = authTokenValue.tokenLock.tryLock(30, TimeUnit.SECONDS);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }

        try {
            if (authTokenValue.getToken() == null) {
                // With a stored device id, registration is tried first. registerDevice clears the
                // device credentials on a 401 and leaves the token null, so a new device is then
                // created and registered.
                if (authTokenValue.getDeviceId() != null) {
                    registerDevice();
                    if (authTokenValue.getToken() == null) {
                        createDevice();
                        registerDevice();
                    }
                } else {
                    createDevice();
                    registerDevice();
                }

                // A failed login (TaskException on a 401) is swallowed, so the task continues with
                // the device-level token.
                if (authTokenValue.getUserId() != null) {
                    try {
                        loginUser();
                    } catch (TaskException ignored) {
                    }
                }

                // Runs whenever a token was just built, so the update flags are refreshed on each
                // re-authentication.
                updateDevice();
            }
        } finally {
            if (locked)
                authTokenValue.tokenLock.unlock();
        }
    }

    /**
     * Creates a new device on the server. Missing "device_id" or "password" fields are stored as
     * null through optString's null default.
     */
    public final void createDevice() throws IOException, JSONException {
        DeviceInfo di = DeviceInfo.getInstance(context);

        JSONObject data = new JSONObject();
        data.put("profile_name", profileName);
        data.put("push_id", pushId);
        data.put("onesignal_id", oneSignalId);

        JSONObject response = connection.requestWithOptions(new URL(serverUrl, "device/create"), data, di);
        String deviceId = response.optString("device_id", null);
        String devicePassword = response.optString("password", null);
        authTokenValue.setDeviceAuth(deviceId, devicePassword);
        progress(State.PREPARING, DetailedState.PREPARING_UPDATED_DEVICE_ID, deviceId);
    }

    public int getLastStatusCode() {
        return connection.responseCode;
    }

    /**
     * Exchanges the device identity for an access token. Only the static DeviceInfo.deviceUid is
     * read; the getInstance result is discarded. Without "access_token" in the response, the token
     * stays unchanged.
     */
    public final void registerDevice() throws IOException, JSONException {
        try {
            DeviceInfo.getInstance(context);

            JSONObject data = new JSONObject();
            data.put("device_uid", DeviceInfo.deviceUid);
            // Sends the hashCode of the token holder object, which lets tasks sharing a holder
            // report the same value.
            data.put("client_token_object_id", authTokenValue.hashCode());

            JSONObject response = connection.requestWithOptions(new URL(serverUrl, "auth/device"), data);
            if (response.has("access_token")) {
                String token = response.getString("access_token");
                authTokenValue.token = token;
                progress(State.PREPARING, DetailedState.PREPARING_UPDATED_AUTH_TOKEN, token);
            }
        } catch (IOException e) {
            // A 401 discards the stored device credentials so ensureAuth creates a new device;
            // other failures propagate.
            if (connection.responseCode == 401) {
                authTokenValue.setDeviceAuth(null, null);
                authTokenValue.token = null;
            } else {
                throw e;
            }
        }
    }

    /**
     * Logs the stored user in through the endpoint that matches the login provider. Any response
     * without "access_token", or with "error", clears all user credentials locally. An IOException
     * also clears them, and a 401 is turned into ERROR_SERVER_AUTHENTICATAION.
     */
    public JSONObject loginUser() throws TaskException, IOException, JSONException {
        try {
            JSONObject data = new JSONObject();
            data.put("user_id", authTokenValue.getUserId());
            data.put("password", authTokenValue.getUserPassword());
            data.put("user_token", authTokenValue.getUserLoginToken());

            String loginUrl;
            switch (authTokenValue.getUserLoginProvider()) {
                case GOOGLE:
                    loginUrl = "auth/user/google";
                    break;
                case FACEBOOK:
                    loginUrl = "auth/user/facebook";
                    break;
                default:
                    loginUrl = "auth/user/login";
                    break;
            }

            JSONObject response = connection.requestWithOptions(new URL(serverUrl, loginUrl), data);
            // A second request is sent only when the server rejects the provider token and the
            // social login callback supplies a new one.
            if ("invalid_user_token".equals(response.optString("error", null)) && authTokenValue.refreshUserAuth()) {
                // Retry with the refreshed social login token
                data.put("user_token", authTokenValue.getUserLoginToken());
                response = connection.requestWithOptions(new URL(serverUrl, loginUrl), data);
            }

            if (response.has("access_token") && !response.has("error")) {
                String token = response.getString("access_token");
                authTokenValue.token = token;
                // verified is true only for a numeric 1; subscription status needs both the start
                // and the end field present.
                authTokenValue.setVerified(response.optInt("verified", 0) == 1);
                authTokenValue.setSubscriptionUser(response.has("subscription_start") && response.has("subscription_end"));
                progress(State.PREPARING, DetailedState.PREPARING_UPDATED_AUTH_TOKEN, token);
            } else {
                authTokenValue.clearUserAuth();
            }

            return response;
        } catch (IOException e) {
            authTokenValue.clearUserAuth();
            int status = connection.responseCode;
            if (status == 401)
                throw new TaskException(DetailedState.ERROR_SERVER_AUTHENTICATAION, e.getMessage());
            else
                throw e;
        }
    }

    /**
     * Reports device details and reads the update policy. need_update from the server takes
     * precedence over the version comparison. Example: with local "2.3.1" and required "2.4", the
     * versions differ at index 1, 3 < 4, so needUpdate is true.
     */
    public void updateDevice() throws IOException, JSONException {
        DeviceInfo di = DeviceInfo.getInstance(context);

        JSONObject data = new JSONObject();
        data.put("profile_name", profileName);
        data.put("push_id", pushId);
        data.put("onesignal_id", oneSignalId);

        JSONObject response = connection.requestWithOptions(new URL(serverUrl, "device/update"), data, di);
        this.response = response;

        if (response == null)
            return;

        String localVersion = DeviceInfo.version;

        // Reset before evaluation, so values from an earlier response do not carry over when a
        // field is absent.
        needUpdate = recommendedUpdate = false;
        String requiredVersion = response.optString("required_version", null);
        String recommendedVersion = response.optString("recommended_version", null);

        if (response.has("need_update")) {
            needUpdate = response.getBoolean("need_update");
        } else if (localVersion != null && requiredVersion != null) {
            needUpdate = compareVersions(localVersion, requiredVersion) < 0;
        }

        if (localVersion != null && recommendedVersion != null) {
            recommendedUpdate = compareVersions(localVersion, recommendedVersion) < 0;
        }

        updateMessage = response.optString("update_message", null);

        String.format("Version local:%s, required:%s, recommended:%s",
                localVersion, requiredVersion, recommendedVersion);
    }

    /**
     * Ends the server session and drops the token while keeping the device and user credentials. A
     * 401 is swallowed, and in that case the token is left as it is.
     */
    public void logout() throws IOException, JSONException {
        try {
            connection.requestWithOptions(new URL(serverUrl, "auth/logout"), null);

            authTokenValue.getToken();
            authTokenValue.token = null;
        } catch (IOException e) {
            if (connection.responseCode != 401)
                throw e;
        }
    }


    /**
     * Performs the actual API work once a token exists. An IOException with status 401 triggers
     * one re-authentication and a retry in execute.
     */
    public abstract void runApi() throws TaskException, IOException, JSONException;

    @Override
    public AuthTokenValue getAuthTokenValue() {
        return authTokenValue;
    }

    @Override
    public void run() {
        // Checked before execute as well, so a task that needs a login fails without any network
        // request.
        if (isLoginRequired() && TextUtils.isEmpty(authTokenValue.getUserId())) {
            progress(BaseTask.State.ERROR, DetailedState.ERROR_REQUIRED_LOGIN);
            progress(BaseTask.State.FINISHED, DetailedState.FINISHED_ERROR);
            return;
        }

        try {
            execute();
            progress(BaseTask.State.FINISHED, DetailedState.FINISHED_SUCCESS);
        } catch (TaskException e) {
            // A failure after cancel is reported as FINISHED_CANCEL instead of an error.
            if (isCancelled.get()) {
                progress(BaseTask.State.FINISHED, DetailedState.FINISHED_CANCEL);
            } else {
                progress(BaseTask.State.ERROR, e.errorCode);
                progress(BaseTask.State.FINISHED, DetailedState.FINISHED_ERROR);
            }
        }

    }

    @Override
    public void setAuthTokenValue(AuthTokenValue authTokenValue) {
        this.authTokenValue = authTokenValue;
    }

    @Override
    public Object getValue(int name) {
        switch (name) {
            case Value.IS_UPDATE_REQUIRED:
                return needUpdate;
            case Value.IS_UPDATE_RECOMMENDED:
                return recommendedUpdate;
            case Value.UPDATE_MESSAGE:
                return updateMessage;
            default:
                return super.getValue(name);
        }
    }

    @Override
    public void setOption(int name, Object value) {
        // The super call runs first, so API_SERVER is still handled; values for these three
        // options must be Strings or the cast throws.
        super.setOption(name, value);

        switch (name) {
            case Option.PUSH_ID:
                pushId = (String) value;
                break;
            case Option.ONESIGNAL_ID:
                oneSignalId = (String) value;
                break;
            case Option.PROFILE_NAME:
                profileName = (String) value;
                break;
        }
    }

    @Override
    public void setOptionValues(BaseTask.IOption option) {
        super.setOptionValues(option);

        if (option instanceof IOption) {
            IOption authOption = (IOption) option;
            profileName = authOption.getProfileName();
            pushId = authOption.getPushId();
            oneSignalId = authOption.getOneSignalId();
        }
    }

    @Override
    public String stateToString(int state) {
        switch (state) {
            case State.PREPARING:
                return "PREPARING";

            case DetailedState.ERROR_REQUIRED_LOGIN:
                return "ERROR_REQUIRED_LOGIN";
            case DetailedState.ERROR_SERVER_AUTHENTICATAION:
                return "ERROR_SERVER_AUTHENTICATAION";

            case DetailedState.PREPARING_UPDATED_DEVICE_ID:
                return "PREPARING_UPDATED_DEVICE_ID";
            case DetailedState.PREPARING_UPDATED_AUTH_TOKEN:
                return "PREPARING_UPDATED_AUTH_TOKEN";
        }
        return super.stateToString(state);
    }
}
