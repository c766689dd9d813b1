// Plain stand-in for Google Mobile Ads (com.google.android.gms.ads): an interstitial that never loads, as without network.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd {

    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /** The request cannot reach an ad server: the listener set by delivery time gets the failure. */
    public void loadAd(AdRequest adRequest) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AdListener.notifyFailure(adListener);
            }
        });
    }

    public boolean isLoaded() {
        return false;
    }

    /** No ad was loaded, so there is nothing to show. */
    public void show() {
    }
}
