/*
 * Covers a LAN transfer without the service, with a sender started in the background and a
 * receiver pulling from the loopback host, and checks the hotspot manager on a platform that lacks
 * its hidden API.
 */
package com.lanlazo.paprika.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.net.Uri;

import com.lanlazo.paprika.transfer.net.wifi.WifiApManager;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class LanAndHotspotTest extends TransferTestBase {

    @Test
    public void wifiSendAndReceiveWithoutTheService() throws Exception {
        Run sending = start(new UploadWifiTask(context, new File[]{file("lan.txt", "over the LAN")}));
        // Gives the sender half a second before the receiver connects.
        Thread.sleep(500);
        File in = tmp.newFolder("in");
        ok(new DownloadWifiTask(context, Uri.fromFile(in), "127.0.0.1"));
        assertEquals(BaseTask.DetailedState.FINISHED_SUCCESS, await(sending).finish);
        assertEquals("over the LAN", read(new File(in, "lan.txt")));
    }

    @Test
    public void hotspotWithoutTheHiddenApiReportsFailure() {
        WifiApManager ap = new WifiApManager(context);
        // Without the hidden API the hotspot is unsupported: create returns false and reports
        // onFailure(false), which is not a timeout.
        assertFalse(ap.isWifiApSupported());
        AtomicReference<Boolean> timedOut = new AtomicReference<>();
        assertFalse(ap.create("IPTV", "password1", new WifiApManager.ApStateCallback() {
            public void onSuccess() { timedOut.set(null); }
            public void onFailure(boolean isTimeout) { timedOut.set(isTimeout); }
        }));
        assertEquals(Boolean.FALSE, timedOut.get());
    }
}
