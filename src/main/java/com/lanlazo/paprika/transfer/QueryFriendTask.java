/*
 * Looks up friends' devices. runApi posts the given device ids and phone numbers to friend/search,
 * turns each returned device entry into a DeviceInfo built with the fullInfo flag, and getValue
 * hands the array out as DEVICE_LIST.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;

import com.lanlazo.paprika.transfer.device.HashUtils;

import java.io.IOException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QueryFriendTask extends AuthBaseTask {
    public class Value extends AuthBaseTask.Value {
        public static final int DEVICE_LIST = 256;
    }

    public String[] phoneNumbers;
    public String[] deviceIds;

    public DeviceInfo[] devices;
    public boolean fullInfo;

    public QueryFriendTask(Context context, String[] _deviceIds, String[] _phoneNumbers, boolean _fullInfo) {
        super(context);
        deviceIds = _deviceIds;
        phoneNumbers = _phoneNumbers;
        fullInfo = _fullInfo;
    }

    @Override
    public void runApi() throws IOException, JSONException {
        JSONObject body = new JSONObject();
        // A null or empty array leaves its name out of the body; when both are empty, the body is
        // an empty object.
        if (deviceIds != null && deviceIds.length > 0) {
            JSONArray devices = new JSONArray();
            for (String deviceId : deviceIds) {
                devices.put(deviceId);
            }
            body.put("device", devices);
        }

        if (phoneNumbers != null && phoneNumbers.length > 0) {
            JSONArray phones = new JSONArray();
            for (String phoneNumber : phoneNumbers) {
                // Each number is sent as its HashUtils.md5 result, not as written.
                phones.put(HashUtils.md5(phoneNumber));
            }
            body.put("phone", phones);
        }

        JSONObject res = connection.requestWithOptions(new URL(serverUrl, "friend/search"), body);

        // isNull is also true for an absent name, so when the reply lists no devices, devices
        // keeps its previous value (null on a first run); an empty array gives a zero-length
        // result.
        if (!res.isNull("device")) {
            JSONArray arr = res.getJSONArray("device");
            devices = new DeviceInfo[arr.length()];
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = (JSONObject) arr.get(i);
                devices[i] = new DeviceInfo(obj, fullInfo);
            }
        }

    }

    @Override
    public Object getValue(int key) {
        switch (key) {
            case Value.DEVICE_LIST:
                return devices;
        }
        return super.getValue(key);
    }

    @Override
    public String getAnalyticsCategory() {
        return "task_query_friend";
    }
}
