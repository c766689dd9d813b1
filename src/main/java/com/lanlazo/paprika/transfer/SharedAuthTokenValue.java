/*
 * The token holder shared by every task. Device and user credentials are kept in the app's private
 * preferences, so a device created once is reused after a restart; the access token lives in
 * memory only and is fetched again on the first request.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedAuthTokenValue extends AuthTokenValue {
    public final SharedPreferences prefs;

    public SharedAuthTokenValue(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("paprika_auth", Context.MODE_PRIVATE);
        deviceId = prefs.getString("device_id", null);
        devicePassword = prefs.getString("device_password", null);
        userId = prefs.getString("user_id", null);
        userPassword = prefs.getString("user_password", null);
        userLoginProvider = Provider.valueOf(prefs.getString("user_provider", Provider.NONE.name()));
        userLoginToken = prefs.getString("user_token", null);
    }

    public final void save() {
        prefs.edit()
                .putString("device_id", deviceId)
                .putString("device_password", devicePassword)
                .putString("user_id", userId)
                .putString("user_password", userPassword)
                .putString("user_provider", userLoginProvider.name())
                .putString("user_token", userLoginToken)
                .apply();
    }

    @Override
    public void setDeviceAuth(String deviceId, String devicePassword) {
        super.setDeviceAuth(deviceId, devicePassword);
        save();
    }

    @Override
    public void addUserAuth(String userId, String userPassword) {
        super.addUserAuth(userId, userPassword);
        save();
    }

    @Override
    public void addUserAuth(String userId, String userPassword, Provider provider, String userLoginToken) {
        super.addUserAuth(userId, userPassword, provider, userLoginToken);
        save();
    }

    @Override
    public void clearUserAuth() {
        super.clearUserAuth();
        save();
    }
}
