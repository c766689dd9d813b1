package app.config;

import android.content.Context;

/**
 * Gives the screens and services their base context in the app's language. The app has no
 * language setting of its own, so the device locale applies and the given context is used as is.
 */
public class LocaleWrapper {

    public static Context wrap(Context context) {
        return context;
    }
}
