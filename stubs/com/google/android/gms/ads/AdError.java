// Plain stand-in for Google Mobile Ads (com.google.android.gms.ads): an ad error.
package com.google.android.gms.ads;

public class AdError {

    public static final String MOBILE_ADS_DOMAIN = "com.google.android.gms.ads";

    public AdError(int code, String message, String domain) {
    }
}
