// Plain stand-in for Google Mobile Ads (com.google.android.gms.ads): banner and interstitial events.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }

    /** @deprecated use {@link #onAdFailedToLoad(LoadAdError)} */
    @Deprecated
    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdFailedToLoad(LoadAdError adError) {
    }

    public void onAdLeftApplication() {
    }

    public void onAdOpened() {
    }

    public void onAdLoaded() {
    }

    /** A failed load, the deprecated callback first, as the SDK does; callers post it to the main thread. */
    static void notifyFailure(AdListener listener) {
        if (listener != null) {
            listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
            listener.onAdFailedToLoad(LoadAdError.networkError());
        }
    }
}
