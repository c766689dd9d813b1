// Stand-in for Google's consent SDK (com.google.ads.consent): keeps the consent status in the app's default preferences.
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class ConsentInformation {

    /** Preference key holding the name of the stored ConsentStatus. */
    public static final String PREF_CONSENT_STATUS = "consent_status";

    private static ConsentInformation instance;

    private final Context context;

    private ConsentInformation(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null || instance.context != (context.getApplicationContext() != null ? context.getApplicationContext() : context)) {
            instance = new ConsentInformation(context);
        }
        return instance;
    }

    private SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** UNKNOWN until an answer is stored (or after reset). */
    public ConsentStatus getConsentStatus() {
        String stored = preferences().getString(PREF_CONSENT_STATUS, null);
        if (stored == null) {
            return ConsentStatus.UNKNOWN;
        }
        try {
            return ConsentStatus.valueOf(stored);
        } catch (IllegalArgumentException e) {
            return ConsentStatus.UNKNOWN;
        }
    }

    public void setConsentStatus(ConsentStatus consentStatus) {
        preferences().edit().putString(PREF_CONSENT_STATUS, consentStatus.name()).apply();
    }

    /** Forgets the stored answer, so the status reads UNKNOWN again. */
    public void reset() {
        preferences().edit().remove(PREF_CONSENT_STATUS).apply();
    }
}
