/*
 * Runs the splash screens with a VPN profile switched on in preferences and follows the start-up
 * dialog through to the tunnel. SplashActivity and TV_SplashActivity ask whether to connect, may
 * request the system's VPN consent with request code 1, start the tunnel off the UI thread and
 * then report a failed connection. The tests read private fields by reflection to see whether the
 * tunnel was started and what result the TV check reached. After each test the static database
 * singleton is cleared.
 */
package com.melledor.iptvloaderfree.vpnstart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.Gson;
import com.melledor.iptvloaderfree.PresentationActivity;
import com.melledor.iptvloaderfree.R;
import com.melledor.iptvloaderfree.SplashActivity;
import com.melledor.iptvloaderfree.TV_SplashActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;

import app.evsavo.IptvDatabase;
import de.blinkt.openvpn.core.VpnStatus;
import vpn.config.VpnServer;

/** The VPN at start: Splash asks, prepares and starts the tunnel, polls it; a failed tunnel offers continue. */
@RunWith(RobolectricTestRunner.class)
public class SplashVpnTest {

    @Before
    public void enableVpn() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File ovpn = new File(app.getDir("ovpn", Context.MODE_PRIVATE), "casa.ovpn");
        try (FileWriter w = new FileWriter(ovpn)) { w.write("client\ndev tun\nremote 127.0.0.1 1194\n"); }
        VpnServer on = new VpnServer(); // as VPNSettingActivity writes it when its switch is turned on
        on.setSwitchVpn(true);
        on.setName("mario");
        on.setOvpnUserName("u");
        on.setOvpnUserPassword("p");
        on.setOvpnServer("casa.ovpn");
        on.setOvpnPath(ovpn.getAbsolutePath());
        app.getSharedPreferences("listaServer", Context.MODE_PRIVATE).edit().putString("serverVPN", new Gson().toJson(on)).commit();
    }

    @After
    public void resetDatabase() throws Exception {
        java.lang.reflect.Field f = IptvDatabase.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    /**
     * Polls up to 100 rounds of 200 ms looper time plus 50 ms sleep, then throws. The dialog's
     * context is unwrapped through ContextWrapper layers until it reaches the activity. This way a
     * dialog left by an earlier activity in the same test is never matched.
     */
    private static AlertDialog dialogSaying(Activity a, int message) throws InterruptedException {
        String text = a.getString(message);
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                Context c = d.getContext();
                while (c != a && c instanceof ContextWrapper) c = ((ContextWrapper) c).getBaseContext();
                if (c == a && d.isShowing() && text.equals(shadowOf((AlertDialog) d).getMessage().toString())) return (AlertDialog) d;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog: " + text);
    }

    private static void press(AlertDialog d, int button) {
        d.getButton(button).performClick();
        // Runs what the click posts, such as the next dialog or a started activity.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The VPN task runs off the UI thread and hands on from its onPostExecute; waits for what it leaves. */
    private static void await(java.util.concurrent.Callable<Boolean> done) throws Exception {
        await(done, 100);
    }

    /**
     * Gives up silently after the given number of polls, about 50 ms each, so callers assert the
     * condition themselves afterwards. Sleeping before idle lets a background result be posted
     * before the looper runs.
     */
    private static void await(java.util.concurrent.Callable<Boolean> done, int polls) throws Exception {
        for (int i = 0; i < polls && !done.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static boolean tunnelStarted(Activity a) throws Exception {
        // The two splash classes keep the flag under different names: vpnActive in SplashActivity
        // and vpnStarted otherwise. getDeclaredField looks only at the exact runtime class.
        java.lang.reflect.Field f = a.getClass().getDeclaredField(a instanceof SplashActivity ? "vpnActive" : "vpnStarted");
        f.setAccessible(true);
        return f.getBoolean(a);
    }

    @Test
    public void yesStartsTheTunnelAndContinueAfterItsFailureOpensTheApp() throws Exception {
        ShadowVpnService.setPrepareResult(null); // consent given before: prepare returns no intent
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        press(dialogSaying(splash, R.string.spash_attiva_connessione_vpn), AlertDialog.BUTTON_POSITIVE);
        await(() -> tunnelStarted(splash));
        assertTrue(tunnelStarted(splash));
        // After the tunnel starts, the connection is reported as failed. The failure dialog offers
        // retry as the neutral button and exit as the negative one.
        AlertDialog failed = dialogSaying(splash, R.string.spash_problema_connessione_vpn);
        assertEquals(splash.getString(R.string.spash_riprova_connessione_vpn), failed.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        assertEquals(splash.getString(R.string.spash_esci_connessione_vpn), failed.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // The positive button continues without the VPN. The splash opens PresentationActivity and
        // finishes itself.
        press(failed, AlertDialog.BUTTON_POSITIVE);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(PresentationActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void consentGrantedGoesOnWithTheStart() throws Exception {
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE")); // first start: the system asks
        // Both splash classes share this path, so the same checks run on each in turn.
        for (Class<? extends Activity> type : java.util.Arrays.asList(SplashActivity.class, TV_SplashActivity.class)) {
            Activity splash = Robolectric.buildActivity(type).setup().get();
            press(dialogSaying(splash, R.string.spash_attiva_connessione_vpn), AlertDialog.BUTTON_POSITIVE);
            await(() -> shadowOf(splash).peekNextStartedActivityForResult() != null);
            ShadowActivity.IntentForResult consent = shadowOf(splash).getNextStartedActivityForResult();
            assertEquals(1, consent.requestCode);
            // The tunnel must not start before the consent request is answered.
            assertFalse(tunnelStarted(splash));
            shadowOf(splash).receiveResult(consent.intent, Activity.RESULT_OK, null);
            // The class name is the assertion message, so a failure tells which splash broke.
            assertTrue(type.getSimpleName(), tunnelStarted(splash));
        }
    }

    @Test
    public void tvSplashGivesUpOnATunnelThatKeepsWaitingForTheServer() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        TV_SplashActivity splash = Robolectric.buildActivity(TV_SplashActivity.class).setup().get();
        press(dialogSaying(splash, R.string.spash_attiva_connessione_vpn), AlertDialog.BUTTON_POSITIVE);
        for (int i = 0; i < 100 && !tunnelStarted(splash); i++) Thread.sleep(50); // its check starts when the main looper runs again
        // Logs a waiting-for-server line into VpnStatus, as the tunnel would while the server
        // never replies.
        VpnStatus.logMessage("Waiting for server reply");
        java.lang.reflect.Field result = TV_SplashActivity.class.getDeclaredField("resultCode");
        result.setAccessible(true);
        // Waits up to 400 polls, about 20 seconds, for the private resultCode to reach 2. That is
        // the value after which the TV splash shows the connection-problem dialog checked next.
        await(() -> Integer.valueOf(2).equals(result.get(splash)), 400);
        dialogSaying(splash, R.string.spash_problema_connessione_vpn);
    }
}
