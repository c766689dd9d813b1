/*
 * Starts the app as a launcher would, under Robolectric. startFromLauncher checks that the launch
 * intent names SplashActivity, runs the looper until the splash starts another activity, and
 * builds that activity. A fresh install must land on PresentationActivity. With a playlist stored
 * in the database and consent answered, MainActivity must show group tabs and numbered channel
 * rows served by the local IPTV panel. A playlist URL that answers 404 must raise the
 * playlist_problem alert. tearDown stops the panel and clears the database singleton and the
 * playlist cache so the next test starts empty.
 */
package com.melledor.iptvloaderfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import app.config.AppState;
import app.evsavo.IptvDatabase;
import iptvpanel.IptvPanel;
import vpn.config.ConfigSettings;

/** [app]: the start as the manifest declares it, Splash -> Presentation or Main with a loaded playlist. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    IptvPanel panel;

    @After
    public void tearDown() throws Exception {
        if (panel != null) panel.stop();
        // Resets the private static singleton through reflection, so the next getInstance builds a
        // new database.
        java.lang.reflect.Field instance = IptvDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        AppState.objectCache.clear(); // loaded playlists are kept by id for the process's life
    }

    /** Starts the launcher activity, on networks named as a device names them, and returns the activity it opens, set up. */
    static Activity startFromLauncher() throws Exception {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        // Named before the splash starts, so any check that goes by network type name sees
        // device-style values.
        Start.nameNetworks();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        Intent next = null;
        // Each settle(1) advances the looper clock 200 ms and sleeps 50 ms. At most 100 rounds
        // therefore cover 20 s of looper time and about 5 s of real time. Robolectric records the
        // started intent instead of launching it, so it is built by hand below.
        for (int i = 0; i < 100 && next == null; i++) {
            settle(1);
            next = shadowOf(splash).getNextStartedActivity();
        }
        assertNotNull("Splash opened nothing", next);
        // The class comes from the intent's component, so whatever the splash chose is what gets
        // built and returned.
        Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, next).setup().get();
    }

    static void settle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            // idleFor moves the looper clock forward, so delayed posts run; the real sleep gives
            // other threads time to post their results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(50);
        }
    }

    static void storePlaylist(String title, String url) {
        ConfigSettings p = new ConfigSettings();
        p.setLabel(title);
        p.setText(url);
        p.setMaxItems(1);
        p.setHint("com.melledor");
        IptvDatabase db = IptvDatabase.getInstance(org.robolectric.RuntimeEnvironment.getApplication());
        db.clearPlaylistSelection();
        db.insertPlaylist(p);
    }

    @Test
    public void freshInstallOpensPresentation() throws Exception {
        Activity next = startFromLauncher();
        assertTrue(next instanceof PresentationActivity);
    }

    /** A returning user: consent answered, no point (Splash resets them), so MainActivity asks for a banner. */
    @Test
    public void returningUserWithoutPointsSeesGroupTabsAndNumberedRows() throws Exception {
        // Port 0 lets the panel pick a free port; playlistUrl carries the port it chose.
        panel = IptvPanel.start(0);
        storePlaylist("Panel", panel.playlistUrl());
        ConsentInformation.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
        Activity main = startFromLauncher();
        assertTrue(main instanceof MainActivity);
        TabLayout tabs = main.findViewById(R.id.tabs);
        ListView rows = null;
        // At most 150 rounds, which is 30 s of looper time. A list with no children yet counts as
        // not loaded, so the loop waits for rows and not just for the view.
        for (int i = 0; i < 150 && rows == null; i++) {
            settle(1);
            rows = (ListView) main.findViewById(R.id.listView_tv);
            if (rows != null && rows.getChildCount() == 0) rows = null;
        }
        assertNotNull("no channel rows", rows);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < tabs.getTabCount(); i++) titles.append(tabs.getTabAt(i).getText()).append('|');
        // Tab titles are joined with | in tab order, and both group names must appear among them.
        assertTrue(titles.toString(), titles.toString().contains("Generalisti") && titles.toString().contains("Notizie"));
        View first = rows.getChildAt(0);
        // The first row's number field must hold only digits, and its title must not be empty.
        assertTrue(((TextView) first.findViewById(R.id.canaleNumero)).getText().toString().matches("\\d+"));
        assertTrue(((TextView) first.findViewById(R.id.canaleTitolo)).getText().length() > 0);
    }

    @Test
    public void playlistThatAnswers404ShowsTheProblemAlert() throws Exception {
        panel = IptvPanel.start(0);
        // A path the panel has no file for.
        storePlaylist("Broken", panel.baseUrl() + "/missing.m3u");
        Activity main = startFromLauncher();
        String problem = main.getString(R.string.playlist_problem);
        AlertDialog alert = null;
        for (int i = 0; i < 150 && alert == null; i++) {
            settle(1);
            android.app.Dialog d = ShadowDialog.getLatestDialog();
            // Only a showing alert whose message equals the playlist_problem string counts. Other
            // dialogs shown in the meantime are passed over.
            if (d instanceof AlertDialog && d.isShowing()
                    && problem.equals(shadowOf((AlertDialog) d).getMessage().toString())) alert = (AlertDialog) d;
        }
        assertNotNull("no playlist_problem alert", alert);
        // The alert must appear while the main screen stays open, not as it finishes.
        assertTrue(!main.isFinishing());
    }
}
