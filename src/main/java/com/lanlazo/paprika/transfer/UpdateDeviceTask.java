/*
 * Refreshes this device's registration with the server through the inherited updateDevice() call
 * and exposes the returned device name through getValue. When the server reports that an app
 * update is needed or recommended, the task ends with the ERROR_NEED_UPDATE state, whose name
 * stateToString supplies.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;

public class UpdateDeviceTask extends AuthBaseTask {

	public static class Value extends AuthBaseTask.Value {
		public static final int DEVICE_NAME = 0x0102;
	}

	public static class DetailedState extends AuthBaseTask.DetailedState {
		public static final int ERROR_NEED_UPDATE				= 0x20A;
	}

	public String deviceName;

	public UpdateDeviceTask(Context context) {
		super(context);
	}

	@Override
	public void runApi() throws TaskException, IOException, JSONException {
		updateDevice();
		// Read before the update check, so deviceName is still set when the task fails with
		// ERROR_NEED_UPDATE; a missing field leaves it null.
		deviceName = response.optString("device_name", null);

		if (needUpdate || recommendedUpdate) throw new TaskException(DetailedState.ERROR_NEED_UPDATE);
	}

	@Override
	public Object getValue(int key) {
		switch (key) {
			case Value.DEVICE_NAME:
				return deviceName;
			default:
				return super.getValue(key);
		}
	}

	@Override
	public String stateToString(int state) {
		switch (state) {
			case DetailedState.ERROR_NEED_UPDATE: 			return "ERROR_NEED_UPDATE";
			default: 										return super.stateToString(state);
		}
	}
	@Override
	public String getAnalyticsCategory() {
		return "task_update_device";
	}
}
