/*
 * Holds the mutable credentials shared by authenticated tasks: device id and password, user login
 * data, the current access token and the lock that serializes building a token. Fields are public
 * and written directly by AuthBaseTask without synchronization. Outside ensureAuth, the tokenLock
 * is the only coordination.
 */
package com.lanlazo.paprika.transfer;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class AuthTokenValue {

    public enum Provider {
        NONE,
        GOOGLE,
        FACEBOOK
    }

    public interface SocialLoginCallback {
        String getSocialToken(String userId, Provider provider);
    }

    public String deviceId;
    public String devicePassword;

    public String userId;
    public String userPassword;
    public Provider userLoginProvider = Provider.NONE;
    public String userLoginToken;

    public boolean verified = false;
    public boolean subscriptionUser = false;

    /**
     * Locked by AuthBaseTask.ensureAuth around token creation, so one holder gets one device and
     * login sequence at a time.
     */
    public Lock tokenLock = new ReentrantLock();
    public String token;
    public SocialLoginCallback socialLoginCallback;

    public AuthTokenValue() {
    }

    public AuthTokenValue(String deviceId, String devicePassword) {
        this.deviceId = deviceId;
        this.devicePassword = devicePassword;
    }

    /**
     * Asks the social login callback for a fresh provider token for the current user. It returns
     * false when no callback is set or the callback returns null. Storing the new token uses the
     * four-argument addUserAuth, which also sets the user password to null.
     */
    public boolean refreshUserAuth() {
        SocialLoginCallback callback = this.socialLoginCallback;
        if (callback != null) {
            String newToken = callback.getSocialToken(userId, userLoginProvider);
            if (newToken != null) {
                addUserAuth(userId, userLoginProvider, newToken);
                return true;
            }
        }
        return false;
    }

    public void addUserAuth(String userId, Provider provider, String userLoginToken) {
        addUserAuth(userId, null, provider, userLoginToken);
    }

    /**
     * Leaves the provider and provider token unchanged, so they keep any earlier social login
     * values.
     */
    public void addUserAuth(String userId, String userPassword) {
        this.userId = userId;
        this.userPassword = userPassword;
    }

    public void addUserAuth(String userId, String userPassword, Provider provider, String userLoginToken) {
        this.userId = userId;
        this.userPassword = userPassword;
        this.userLoginProvider = provider;
        this.userLoginToken = userLoginToken;
    }

    /**
     * Clears only the user part; the device credentials and the access token stay.
     */
    public void clearUserAuth() {
        this.userId = null;
        this.userPassword = null;
        this.userLoginProvider = Provider.NONE;
        this.userLoginToken = null;
        this.subscriptionUser = false;
        this.verified = false;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDevicePassword() {
        return devicePassword;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public Provider getUserLoginProvider() {
        return userLoginProvider;
    }

    public String getUserLoginToken() {
        return userLoginToken;
    }

    public String getUserPassword() {
        return userPassword;
    }

    public boolean getVerified() {
        return verified;
    }

    public boolean isSubscriptionUser() {
        return subscriptionUser;
    }

    public void setDeviceAuth(String deviceId, String devicePassword) {
        this.deviceId = deviceId;
        this.devicePassword = devicePassword;
    }

    public void setSocialLoginCallback(SocialLoginCallback socialLoginCallback) {
        this.socialLoginCallback = socialLoginCallback;
    }

    public void setSubscriptionUser(boolean isSubscriptionUser) {
        this.subscriptionUser = isSubscriptionUser;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }
}
