package com.melledor.iptvloaderfree.screens;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Application;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import app.config.AppState;
import app.evsavo.IptvDatabase;
import iptvpanel.IptvPanel;
import vpn.config.ConfigSettings;

/** Common start for the screen tests: a user who answered the consent dialog and has points (no ad requests), the panel on loopback, a fresh database. */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreensTestBase {
    protected Application app;
    protected IptvPanel panel;
    protected IptvDatabase db;

    @Before
    public void startBase() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ConsentInformation.getInstance(app).setConsentStatus(ConsentStatus.PERSONALIZED);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("points", 1).commit();
        panel = IptvPanel.start(0);
        resetDatabase();
        db = IptvDatabase.getInstance(app);
        AppState.playlists.clear();
        AppState.channels = new java.util.ArrayList<>();
        AppState.groupedChannels.clear();
        AppState.categoryNames.clear();
        AppState.selectedEpgUrl = "";
    }

    @After
    public void stopBase() throws Exception {
        panel.stop();
        db.close();
        resetDatabase();
    }

    /** The database singleton outlives Robolectric's per-test application. */
    private static void resetDatabase() throws Exception {
        Field f = IptvDatabase.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    /** A playlist row and its AppState entry, as PlaylistActivity stores one. */
    protected ConfigSettings addPlaylist(String title, String url, boolean selected) {
        ConfigSettings p = new ConfigSettings();
        p.setLabel(title);
        p.setText(url);
        p.setMaxItems(selected ? 1 : 0);
        p.setColor(0);
        p.setHint("com.melledor");
        p.setSortOrder((int) db.insertPlaylist(p));
        AppState.playlists.add(p);
        return p;
    }

    /** Runs the main looper until the condition holds (AsyncTasks work on real threads). */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(25);
        }
        throw new AssertionError("condition not reached");
    }

    /** Taps a dialog button; the dialog delivers the click through the main looper. */
    protected static void press(android.widget.Button button) {
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long-press on a laid-out row, as a finger does: the list's own listener gets the row view. */
    protected static void longPress(ListView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 480, 1600);
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
    }

    /** A document the system picker returns: its display name and its bytes. */
    protected void pickableDocument(Uri uri, String name, InputStream content) {
        shadowOf(app.getContentResolver()).setCursor(uri, new BaseCursor() {
            @Override public boolean moveToFirst() { return true; }
            @Override public boolean isNull(int column) { return false; }
            @Override public String getString(int column) { return name; }
            @Override public void close() { }
        });
        shadowOf(app.getContentResolver()).registerInputStream(uri, content);
    }

    @SuppressWarnings("unchecked")
    protected static <T extends Dialog> T latestDialog() {
        return (T) ShadowDialog.getLatestDialog();
    }
}
