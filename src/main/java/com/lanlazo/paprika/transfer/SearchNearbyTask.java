/*
 * Asks the server for devices near this one, sending collected network information and an optional
 * list of preferred device ids. The reply's device array is turned into DeviceInfo objects, stored
 * in detectedDevices and read back through getValue.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;

import com.lanlazo.paprika.transfer.device.RequestCallback;

import java.io.IOException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchNearbyTask extends AuthBaseTask {
    // Input
    public String[] preferIds;
    /**
     * Passed unchanged to every DeviceInfo built from the reply.
     */
    public boolean withDetails;

    // Output
    public DeviceInfo[] detectedDevices;

    public static class Value extends AuthBaseTask.Value {
        public final static int DETECTED_DEVICES = 256;
    }

    public SearchNearbyTask(Context context, String[] preferIds, boolean withDetails) {
        super(context);
        this.preferIds = preferIds;
        this.withDetails = withDetails;
    }

    @Override
    public void runApi() throws IOException, JSONException {
        RequestCallback requestCallback = RequestCallback.collectNetworkInfo(context);
        JSONObject request = new JSONObject();
        // A null or empty array leaves prefer_ids out of the request rather than sending an empty
        // list.
        if (preferIds != null && preferIds.length > 0) {
            JSONArray array = new JSONArray();
            for (String id : preferIds) {
                array.put(id);
            }

            request.put("prefer_ids", array);
        }

        JSONObject obj = connection.requestWithOptions(new URL(serverUrl, "device/nearby/search"), request, null, requestCallback);

        // If device is absent or JSON null, detectedDevices is not assigned and keeps its earlier
        // value, which is null on a new task.
        if (obj.isNull("device") == false) {
            JSONArray array = obj.getJSONArray("device");
            detectedDevices = new DeviceInfo[array.length()];

            for (int i = 0; i < array.length(); i++) {
                // Every array element must be a JSON object; any other element makes this cast
                // throw.
                JSONObject deviceObj = (JSONObject) array.get(i);
                detectedDevices[i] = new DeviceInfo(deviceObj, withDetails);
            }
        }
    }

    @Override
    public Object getValue(int tag) {
        switch (tag) {
            case Value.DETECTED_DEVICES:
                return detectedDevices;
            default:
                return super.getValue(tag);
        }
    }

    @Override
    public String getAnalyticsCategory() {
        return "task_search_nearby";
    }
}
