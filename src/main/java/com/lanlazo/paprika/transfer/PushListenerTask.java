/*
 * Listens to a push server and turns each notification into a progress call with
 * State.NOTIFICATION, a detailed state and a payload. runApi first fetches pending items once
 * through handleNotification(null). When subscribe is set, it then long-polls the sub endpoint
 * until cancelled and hands each reply to handleNotification. That method either reports a device
 * or key change carried in the reply itself, or fetches the get list and reports each item in it.
 * Both requests share the one pushClient, and cancel disconnects that client on a separate thread.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;

import com.lanlazo.paprika.transfer.net.ApiClient;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushListenerTask extends AuthBaseTask {
    /**
     * Payload of NOTIFICATION_PEER_RECEIVE_COMPLETEED: the item's key and its peer_device_id.
     */
    public static class ReceivedPeerInfo {
        public String deviceId;
        public String key;

        public String getDeviceId() {
            return deviceId;
        }

        public String getKey() {
            return key;
        }
    }

    /**
     * Payload of NOTIFICATION_UPDATE_MYKEY, filled from an update_mykey push message; absent
     * numbers read as 0 and absent strings as null.
     */
    public static class UpdateKeyInfo {
        public String deviceId;
        public String key;
        public String status;
        public long expiresTime;
        public String profileName;
        public long createdTime;
        public String mode;
        public boolean useStorage;

        public long getCreatedTime() {
            return createdTime;
        }

        public String getDeviceId() {
            return deviceId;
        }

        public long getExpiresTime() {
            return expiresTime;
        }

        public String getKey() {
            return key;
        }

        public String getMode() {
            return mode;
        }

        public String getProfileName() {
            return profileName;
        }

        public String getStatus() {
            return status;
        }

        public boolean getUseStorage() {
            return useStorage;
        }
    }

    /**
     * Payload of NOTIFICATION_MYDEVICE_STATE_CHANGED; registered is true for register_mydevice and
     * false for unregister_mydevice.
     */
    public static class MyDeviceInfo {
        public String id;
        public boolean registered;

        public String getId() {
            return id;
        }

        public boolean isRegistered() {
            return registered;
        }
    }

    public static class State extends AuthBaseTask.State {
        public static final int NOTIFICATION = 110;
    }

    public static class DetailedState extends AuthBaseTask.DetailedState {
        public static final int NOTIFICATION_RECEIVE_KEY = 28161;
        public static final int NOTIFICATION_REQUEST_UPLOAD = 28162;
        public static final int NOTIFICATION_REQUESTD_DOWNLOAD = 28163;
        public static final int NOTIFICATION_RECEIVE_KEY_REALTIME = 28164;
        public static final int NOTIFICATION_PEER_RECEIVE_COMPLETEED = 28165;
        public static final int NOTIFICATION_MYDEVICE_STATE_CHANGED = 28166;
        public static final int NOTIFICATION_UPDATE_MYKEY = 28167;
    }

    public static class Option extends BaseOption {
        public static final int PUSH_SERVER = 257;
    }

    public interface IOption extends AuthBaseTask.IOption {
        String getPushServer();
    }

    /**
     * Base for the sub and get endpoints. The default ends in a slash, so URL resolution appends
     * the endpoint name after it; a base without the trailing slash would have its last path
     * segment replaced instead. The PUSH_SERVER option or IOption.getPushServer replaces it.
     */
    public String pushServer = "https://api-push.transfer.example/push/v1/";

    public boolean subscribe;
    /**
     * A client separate from the base connection; getLastStatusCode reports this client's response
     * code instead of the base one.
     */
    public ApiClient pushClient = new ApiClient();

    public PushListenerTask(Context context) {
        // Subscribes by default; with subscribe false, runApi does only the single initial fetch.
        this(context, true);
    }

    public PushListenerTask(Context context, boolean _subscribe) {
        super(context);
        subscribe = _subscribe;

    }

    @Override
    public void setOption(int key,
                          Object value) {
        super.setOption(key, value);

        switch (key) {
            case Option.PUSH_SERVER:
                // The value must be a String, or the cast throws.
                pushServer = (String) value;
                break;
        }
    }

    @Override
    public void setOptionValues(BaseTask.IOption o) {
        super.setOptionValues(o);
        if (o instanceof IOption) {
            pushServer = ((IOption) o).getPushServer();
        }
    }

    @Override
    public int getLastStatusCode() {
        return pushClient.responseCode;
    }

    @Override
    public void runApi() throws IOException, JSONException {
        pushClient.taskTime = startTime;

        // Resolved once and stored back, so every later URL in this run, in the loop and in
        // handleNotification, is built from the resolved base.
        pushServer = resolveUrl(pushServer);
        URL url = null;

        // Null means there is no push message, so this call only fetches and reports what is
        // already pending on the get endpoint.
        handleNotification(null);

        if (subscribe) {
            Random random = new Random();
            int error_count = 0;
            while (!isCancelled.get()) {
                // Set again on each pass, so every request uses whatever authTokenValue holds at
                // that moment.
                pushClient.authToken = authTokenValue;
                // Drawn anew on each pass: nextInt(30) gives 0 to 29, so the value ranges from 60
                // to 89.
                pushClient.timeoutSeconds = 60 + random.nextInt(30);
                // Start of this request, used below to tell a poll that ran long apart from a
                // quick failure.
                long requestTime = System.currentTimeMillis();
                url = new URL(new URL(pushServer), "sub");
                try {
                    handleNotification(pushClient.requestWithOptions(url, null));
                    // Any reply that is handled resets the count of failures in a row.
                    error_count = 0;
                } catch (IOException e) {
                    error_count++;

                    int responseCode = pushClient.responseCode;
                    // A 401, or a zero code once the cancel flag is set, ends the task at once.
                    if(responseCode == 401 || (responseCode == 0 && isCancelled.get())) {
                        throw e;
                    }

                    // Long-poll timeouts and gateway timeouts are retried at once; other errors back off up to three times
                    if(responseCode == 0 && System.currentTimeMillis() - requestTime >= 10 * 1000) {
                        // A zero code after at least 10 seconds is treated as an expired long
                        // poll. A request dropped after 75 s retries at once; one that fails after
                        // 2 s falls through to the back-off below.
                        error_count = 0;
                        continue;
                    } else if(responseCode == 504) {
                        error_count = 0;
                        continue;
                    }

                    // The first three failures in a row each wait; the fourth rethrows.
                    if(error_count > 3) {
                        throw e;
                    } else {
                        e.getMessage();
                        // Each wait lasts 5 to 14 seconds, because nextInt(10) gives 0 to 9 and 5
                        // is added.
                        waitSeconds(random.nextInt(10) + 5);
                    }
                } finally {
                    // Runs after every attempt, including the continue and throw paths.
                    pushClient.disconnect();
                }
            }
        }
    }

    /**
     * Reports one push message. A reply whose action is register_mydevice, unregister_mydevice or
     * update_mykey is reported from its own fields, and the method returns. Any other reply, or
     * null, leads to a fetch of the get list. MalformedURLException can only come from building
     * the get URL.
     */
    public final void handleNotification(JSONObject json) throws MalformedURLException {
        if (json != null) {
            String action = json.optString("action", null);

            if (action != null) {
                if ("register_mydevice".equals(action)) {
                    MyDeviceInfo info = new MyDeviceInfo();
                    info.id = json.optString("device_id", null);
                    info.registered = true;
                    progress(State.NOTIFICATION, DetailedState.NOTIFICATION_MYDEVICE_STATE_CHANGED, info);
                    return;
                } else if ("unregister_mydevice".equals(action)) {
                    MyDeviceInfo info = new MyDeviceInfo();
                    info.id = json.optString("device_id", null);
                    info.registered = false;
                    progress(State.NOTIFICATION, DetailedState.NOTIFICATION_MYDEVICE_STATE_CHANGED, info);
                    return;
                } else if ("update_mykey".equals(action)) {
                    UpdateKeyInfo info = new UpdateKeyInfo();
                    info.deviceId = json.optString("device_id", null);
                    info.key = json.optString("key", null);
                    info.status = json.optString("status", null);
                    info.expiresTime = json.optLong("expires_time", 0);
                    info.profileName = json.optString("profile_name", null);
                    info.createdTime = json.optLong("created_time", 0);
                    info.mode = json.optString("mode", null);
                    // Any nonzero use_storage counts as true; an absent field reads as 0, so
                    // false.
                    info.useStorage = json.optInt("use_storage", 0) != 0;
                    progress(State.NOTIFICATION, DetailedState.NOTIFICATION_UPDATE_MYKEY, info);
                    return;
                }
            }
        }
        pushClient.authToken = authTokenValue;
        JSONArray arr = null;

        URL url = new URL(new URL(pushServer), "get");
        try {
            // A failed fetch is swallowed: arr stays null, nothing is reported, and the poll loop
            // carries on.
            arr = pushClient.requestArray(url, null);
        } catch (IOException e) {
            e.getMessage();
        }

        if (arr != null && arr.length() != 0) {
            for (int i = 0, len = arr.length(); i < len; i++) {
                JSONObject item = arr.optJSONObject(i);
                String key = item.optString("key", null);

                String act = item.optString("action", null);

                // Only a starting value: every branch that reaches progress sets a detailed state,
                // and items with unknown actions are skipped.
                int state = State.NOTIFICATION;
                if ("upload".equals(act)) {
                    state = DetailedState.NOTIFICATION_REQUEST_UPLOAD;
                } else if ("download".equals(act)) {
                    state = DetailedState.NOTIFICATION_REQUESTD_DOWNLOAD;
                } else if ("peer_recv_completed".equals(act)) {
                    // Reported with its own payload, skipping the shared progress call below.
                    ReceivedPeerInfo info = new ReceivedPeerInfo();
                    info.key = key;
                    info.deviceId = item.optString("peer_device_id", null);
                    progress(State.NOTIFICATION, DetailedState.NOTIFICATION_PEER_RECEIVE_COMPLETEED, info);
                    continue;
                } else if ("recv_key".equals(act)) {
                    state = DetailedState.NOTIFICATION_RECEIVE_KEY;
                    // REALTIME marks the item whose key matches the push message that caused this
                    // fetch. A sub reply carrying key K and no handled action makes a recv_key
                    // item for K report RECEIVE_KEY_REALTIME, and an item for another key report
                    // RECEIVE_KEY. On the initial fetch json is null, so every such item reports
                    // RECEIVE_KEY.
                    if (json != null) {
                        if (key.equals(json.optString("key", null))) {
                            state = DetailedState.NOTIFICATION_RECEIVE_KEY_REALTIME;
                        }
                    }
                } else {
                    continue;
                }
                // For upload, download and recv_key items, the payload is the key string.
                progress(State.NOTIFICATION, state, key);
            }

        }
    }

    @Override
    public void cancel() {
        super.cancel();

        // The disconnect runs on its own thread, so cancel returns without waiting for it; runApi
        // checks the cancel flag after each poll and after each failure.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (pushClient != null) {
                    pushClient.disconnect();
                }
            }
        }).start();
    }

    @Override
    public String stateToString(int state) {
        // Names the NOTIFICATION state (110) and the seven detailed notification states 28161 to
        // 28167; any other code goes to the base class.
        switch (state) {
            case State.NOTIFICATION:
                return "NOTIFICATION";
            case DetailedState.NOTIFICATION_RECEIVE_KEY:
                return "NOTIFICATION_RECEIVE_KEY";
            case DetailedState.NOTIFICATION_RECEIVE_KEY_REALTIME:
                return "NOTIFICATION_RECEIVE_KEY_REALTIME";
            case DetailedState.NOTIFICATION_REQUEST_UPLOAD:
                return "NOTIFICATION_REQUEST_UPLOAD";
            case DetailedState.NOTIFICATION_REQUESTD_DOWNLOAD:
                return "NOTIFICATION_REQUESTD_DOWNLOAD";
            case DetailedState.NOTIFICATION_PEER_RECEIVE_COMPLETEED:
                return "NOTIFICATION_PEER_RECEIVE_COMPLETEED";
            case DetailedState.NOTIFICATION_MYDEVICE_STATE_CHANGED:
                return "NOTIFICATION_MYDEVICE_STATE_CHANGED";
            case DetailedState.NOTIFICATION_UPDATE_MYKEY:
                return "NOTIFICATION_UPDATE_MYKEY";
        }
        return super.stateToString(state);
    }

    @Override
    public String getAnalyticsCategory() {
        return "task_push_listener";
    }
}
