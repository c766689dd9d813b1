// Plain stand-in for OpenVPN for Android's status log (de.blinkt.openvpn.core): reports what a tunnel that could not start reports.
package de.blinkt.openvpn.core;

import android.content.Context;

import java.io.File;

public class VpnStatus {

    public static final String NO_PROCESS = "No process running";

    private static String lastMessage = NO_PROCESS;

    public static synchronized void initLogCache(File cacheDir) {
        if (cacheDir != null) {
            cacheDir.mkdirs();
        }
        lastMessage = NO_PROCESS;
    }

    public static synchronized void logMessage(String message) {
        lastMessage = message;
    }

    public static synchronized String getLastCleanLogMessage(Context context) {
        return lastMessage;
    }
}
