/*
 * Receives straight from a host on the local network without a server lookup: doTransfer only
 * points sessionKey at the host's API on port 4174 in direct mode, and network waiting and
 * authorization do nothing.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;
import android.net.Uri;


import java.util.Locale;

public class DownloadWifiTask extends DownloadTask {
    public String host;

    public DownloadWifiTask(Context context, String host) {
        this(context, null, host);
    }

    /**
     * No key is passed because no lookup runs.
     */
    public DownloadWifiTask(Context context, Uri uri, String host) {
        super(context, null, uri);
        this.host = host;
    }

    @Override
    public String getAnalyticsCategory() {
        return "recv_wifi";
    }

    @Override
    public com.lanlazo.paprika.transfer.net.TransferTask createSession(String state) {
        return new com.lanlazo.paprika.transfer.net.TransferTask(context, state, false);
    }

    @Override
    public void waitForNetwork() {
    }

    @Override
    public void ensureAuth() {
    }

    @Override
    public void doTransfer() {
        sessionKey = String.format(Locale.ENGLISH, "http://%s:%d/api/", host, 4174);
        mode = Mode.DIRECT;
    }
}
