/*
 * This device's identity as sent with device/create and device/update: a unique id kept in the
 * app's private preferences, the model name, the Android release and the app version.
 */
package com.lanlazo.paprika.transfer.local;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.lanlazo.paprika.transfer.device.RequestParam;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo extends RequestParam {
    /**
     * Set by the first getInstance call and shared by every instance; toJSON reads them, so they
     * are null before that call.
     */
    public static String deviceUid;
    public static String version;
    public static DeviceInfo instance;

    /**
     * Manufacturer and model joined by one space.
     */
    public final String deviceName = Build.MANUFACTURER + " " + Build.MODEL;
    public final String osVersion = Build.VERSION.RELEASE;

    /**
     * Synchronized so concurrent first calls create one uid and one instance; the uid is generated
     * and stored only when "paprika_auth" lacks it, so it stays the same across restarts.
     */
    public static synchronized DeviceInfo getInstance(Context context) {
        if (instance == null) {
            SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("paprika_auth", Context.MODE_PRIVATE);
            deviceUid = prefs.getString("device_uid", null);
            if (deviceUid == null) {
                deviceUid = UUID.randomUUID().toString();
                prefs.edit().putString("device_uid", deviceUid).apply();
            }
            try {
                version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (Exception e) {
                // With version null, toJSON's put leaves app_version out of the object.
                version = null;
            }
            instance = new DeviceInfo();
        }
        return instance;
    }

    @Override
    public void toJSON(JSONObject json) throws JSONException {
        // The parent's keys go first; these four follow and overwrite any same-named key it wrote.
        super.toJSON(json);
        json.put("device_uid", deviceUid);
        json.put("device_name", deviceName);
        json.put("os_version", osVersion);
        json.put("app_version", version);
    }
}
