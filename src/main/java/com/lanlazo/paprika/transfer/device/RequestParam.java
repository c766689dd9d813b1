/*
 * Base request payload carrying the OS type; subclasses extend toJSON and call this first, so
 * os_type is always written.
 */
package com.lanlazo.paprika.transfer.device;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestParam {
	public static final String OS_ANDROID = "android";

	public String osType = OS_ANDROID;

	public RequestParam() {}

	public void toJSON(JSONObject json) throws JSONException {
		json.put("os_type", osType);
	}
}
