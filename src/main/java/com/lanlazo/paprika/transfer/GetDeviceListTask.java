/*
 * Fetches the logged-in user's device list from the user/device/list endpoint, relative to
 * serverUrl. It stores the list as an array of DeviceInfo, built with the includeDetails flag and
 * returned by getValue under SHARE_DEVICE_INFO.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;

import java.io.IOException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.lanlazo.paprika.transfer.device.RequestParam;

public class GetDeviceListTask extends AuthBaseTask {

	public static class Value extends AuthBaseTask.Value {
		/**
		 * return argument: Device info list
		 */
		public final static int SHARE_DEVICE_INFO = 256;
	}

	public DeviceInfo[] devices;
	
	public boolean includeDetails;
	
	public GetDeviceListTask(Context context, boolean includeDetails) {
		super(context);
		this.includeDetails = includeDetails;
	}

	@Override
	public boolean isLoginRequired() {
		return true;
	}
	
	@Override
	public String getAnalyticsCategory() {
		return "task_get_device_list";
	}
	
	@Override
	public Object getValue(int id) {
		switch(id) {
		case Value.SHARE_DEVICE_INFO:
			return devices;
			
		default:
			return super.getValue(id);
		}
	}
	
	@Override
	public void runApi() throws IOException, JSONException {
		JSONObject result;

		result = connection.requestWithOptions(new URL(serverUrl, "user/device/list"), null, new RequestParam[0]);

		// devices is reset before parsing, so a missing or JSON-null "device" field yields null
		// rather than a stale array, and an empty array yields a zero-length one.
		devices = null;
		if(result.isNull("device") == false) {
			JSONArray arr = result.getJSONArray("device");
			JSONObject obj;
			devices = new DeviceInfo[arr.length()];
			for(int i=0; i<arr.length(); i++) {
				// Each element must be a JSON object, otherwise the cast throws
				// ClassCastException.
				obj = (JSONObject) arr.get(i);

				devices[i] = new DeviceInfo(obj, includeDetails);
			}
		}
	}
	


}
