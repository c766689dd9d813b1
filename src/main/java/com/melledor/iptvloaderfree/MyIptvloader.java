/*
 * Sets up the application process: it attaches a LocaleWrapper-wrapped base context, installs
 * MultiDex, and starts Mobile Ads initialization with an empty completion callback.
 */
package com.melledor.iptvloaderfree;

import android.app.Application;
import android.content.Context;

import androidx.multidex.MultiDex;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import app.config.LocaleWrapper;

public class MyIptvloader extends Application {



    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleWrapper.wrap(base));
        // MultiDex.install runs after super.attachBaseContext because it needs the attached base
        // context. Any exception from either call is swallowed, so startup continues.
        try {
            MultiDex.install(this);
            MobileAds.initialize(MyIptvloader.this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                        //no azioni
                }
            });
        } catch (Exception ignored) {
        }
    }

}
