// Plain stand-in for Google Mobile Ads (com.google.android.gms.ads): the error of an ad that did not load.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {

    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }

    /** What every load reports here: no ad server can be reached, as without network. */
    static LoadAdError networkError() {
        return new LoadAdError(AdRequest.ERROR_CODE_NETWORK_ERROR, "Network Error.", MOBILE_ADS_DOMAIN);
    }
}
