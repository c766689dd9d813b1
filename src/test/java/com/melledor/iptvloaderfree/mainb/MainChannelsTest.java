/*
 * Robolectric tests drive MainActivity against the panel that ScreensTestBase serves, and check
 * what the user sees in its channel tabs, rows, dialogs and toasts. Each test first stores a
 * playlist with its panel EPG through storePlaylist, then calls open, which builds the activity
 * and polls until the rows are laid out. Rows are found through the ViewPager page tagged with the
 * group name, and popup actions go through the fragment that owns that page. The services
 * MainActivity starts are only recorded, so the tests pull them from the shadow and run their
 * onHandleIntent directly. AppState is static and shared by all tests, so clearCache resets it
 * before each one.
 */
package com.melledor.iptvloaderfree.mainb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.melledor.iptvloaderfree.MainActivity;
import com.melledor.iptvloaderfree.R;
import com.melledor.iptvloaderfree.VisualizzaVideo;
import com.melledor.iptvloaderfree.VisualizzaVideoRegistrato;
import com.melledor.iptvloaderfree.screens.ScreensTestBase;
import com.melledor.iptvloaderfree.utility.DownloadScannEPG;
import com.melledor.iptvloaderfree.utility.GestioneDownloadScanEPG;
import com.melledor.iptvloaderfree.utility.ScannEPG;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.config.AppState;
import epg.EpgSettings;
import epg.EpgSource;
import groups.ChannelListFragment;
import lock.LockManager;
import vpn.config.ConfigSettings;
import vpn.config.ServerParcel;

/** MainActivity's channel tabs and rows: locks and PIN, fixed tabs, EPG scan and now/next, the channel popup, the downloads folder. */
public class MainChannelsTest extends ScreensTestBase {

    /**
     * Rebuilt by open for each test; closeMain tears it down only when a test got as far as
     * opening.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    /**
     * The sort order of the stored playlist, used as the playlist key for protected channels and
     * sections, favourites, recents and the channel-to-guide match.
     */
    private int playlistId;
    private String epgUrl;

    @Before
    public void clearCache() {
        // Static caches outlive a test, so without clearing them a test would see programmes and
        // matches loaded by an earlier one.
        AppState.objectCache.clear();
        AppState.programmesByChannel.clear();
        AppState.displayToChannel.clear();
        AppState.downloadCount = 0; // scan counters as a fresh process has them
        AppState.epgProgress = 0;
        // With retryDelay at 1, the first onResume loads the EPG, and scanAndReload relies on
        // that.
        AppState.retryDelay = 1; // as SplashActivity leaves it: the first onResume runs EpgLoadTask
    }

    @After
    public void closeMain() {
        // Pausing and stopping before destroy follows the lifecycle order, so receivers and tasks
        // the activity started are released before the next test.
        if (controller != null) controller.pause().stop().destroy();
    }

    /** The playlist as PlaylistActivity stores a panel address (with its xmltv.php as selected EPG). */
    private void storePlaylist(String playlistUrl) throws Exception {
        ConfigSettings p = addPlaylist("Pannello", playlistUrl, true);
        playlistId = p.getSortOrder();
        // The same address is stored as the selected EPG in the icon preferences, in the default
        // EPG list and in AppState, so every reader finds the panel guide.
        epgUrl = panel.baseUrl() + "/xmltv.php?username=demo&password=demo";
        EpgSource source = new EpgSource();
        source.setName("Pannello");
        source.setUrl(epgUrl);
        source.setDescription("");
        EpgSettings settings = db.getIconPreferences();
        settings.setSelectedEpg(epgUrl);
        db.insertIconPreferences(settings);
        new LockManager(app).addDefaultEpg(source);
        AppState.selectedEpgUrl = epgUrl;
    }

    /** MainActivity until its rows show. */
    private void open() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // The "all channels" tab showing "Rai 1" is used as the sign that the playlist has loaded
        // and its first page is drawn.
        until(() -> row(app.getString(R.string.allchannel), "Rai 1") != null);
    }

    /**
     * Polls for up to 150 rounds, each moving the main looper 100 ms ahead and then sleeping 40 ms
     * so background threads such as downloads and AsyncTask workers can finish. That is up to 15 s
     * of looper time and about 6 s of real time before the assertion fails.
     */
    private static void until(BooleanSupplier done) {
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try { Thread.sleep(40); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        assertTrue("condition not reached", done.getAsBoolean());
    }

    private ListView rows(String group) {
        // Each group page carries its group name as a view tag. The method returns null while the
        // ViewPager has not created that page yet, so callers can poll for it.
        View page = main.findViewById(R.id.viewpager).findViewWithTag(group);
        if (page == null) return null;
        ListView list = page.findViewById(R.id.listView_tv);
        // A ListView creates child rows only during layout, so it is measured and laid out at
        // 480x1600 before its children are read. Tall enough that every channel of the test
        // playlist gets a child view.
        list.measure(0, 0);
        list.layout(0, 0, 480, 1600);
        return list;
    }

    /**
     * Matches on the title text of the row views currently laid out, and returns null when the
     * page or the row is missing. That lets until poll for it.
     */
    private View row(String group, String channel) {
        ListView list = rows(group);
        for (int i = 0; list != null && i < list.getChildCount(); i++)
            if (channel.equals(((TextView) list.getChildAt(i).findViewById(R.id.canaleTitolo)).getText().toString()))
                return list.getChildAt(i);
        return null;
    }

    /**
     * Unlike row, this searches the adapter's items by channel name, so it finds positions with or
     * without a laid-out child. An unknown channel fails the test with the name as message.
     */
    private int position(String group, String channel) {
        ListView list = rows(group);
        for (int i = 0; i < list.getCount(); i++)
            if (((ServerParcel) list.getItemAtPosition(i)).getName().equals(channel)) return i;
        throw new AssertionError(channel);
    }

    private ChannelListFragment fragment(String group) {
        // The fragment is picked by the tag on its view, the same tag rows uses, so the popup goes
        // to the fragment that shows that page.
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof ChannelListFragment && f.getView() != null && group.equals(f.getView().getTag())) return (ChannelListFragment) f;
        throw new AssertionError(group);
    }

    /** Long-press on the channel's row, then the popup item with that title. */
    private void popup(String group, String channel, int title) {
        longPress(rows(group), position(group, channel));
        // The item is built only with its title, so the fragment's handler has to choose the
        // action from the localized title string.
        fragment(group).onMenuItemClick(new RoboMenuItem().setTitle(app.getString(title)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextActivity() {
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * Empties the queues of started activities and services, so the next nextActivity or
     * startedService sees only what the step under test starts.
     */
    private void drainStarted() {
        while (nextActivity() != null) ;
        while (shadowOf(app).getNextStartedService() != null) ;
    }

    /** Runs the service the activity started, as the system would. */
    private void runService(Intent started) throws Exception {
        Class<?> type = Class.forName(started.getComponent().getClassName());
        Object s = Robolectric.buildService(type.asSubclass(android.app.IntentService.class), started).create().get();
        Method m = type.getDeclaredMethod("onHandleIntent", Intent.class);
        m.setAccessible(true);
        m.invoke(s, started);
    }

    /**
     * Consumes the queue until the first intent for the given class. Intents for other services
     * before it are dropped, and null means none was started.
     */
    private Intent startedService(Class<?> type) {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            if (i.getComponent().getClassName().equals(type.getName())) return i;
        return null;
    }

    /** The panel's EPG scanned by the service MainActivity starts, then EpgLoadTask from a fresh onResume. */
    private void scanAndReload() throws Exception {
        // The update menu item starts the EPG scan service, which the helper then runs
        // synchronously.
        main.onMenuItemClick(new RoboMenuItem(R.id.action_update));
        Intent scan = startedService(DownloadScannEPG.class);
        assertNotNull(scan);
        runService(scan);
        // Cleared so the wait below ends only when the reload that follows has filled it again.
        AppState.programmesByChannel.clear();
        // Pausing and resuming triggers onResume, which loads the scanned programmes.
        controller.pause().resume();
        until(() -> !AppState.programmesByChannel.isEmpty());
        // The adapter is refreshed several times so the rows pick up the programmes that have just
        // loaded.
        for (int i = 0; i < 3; i++) fragment(app.getString(R.string.allchannel)).refreshAdapter();
    }

    /**
     * Tab titles joined with a trailing '|', e.g. "All|Fav|Rec|Sport|". Tests search for a whole
     * title or split on the bar to get a tab's index.
     */
    private String tabs() {
        TabLayout tabs = main.findViewById(R.id.tabs);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < tabs.getTabCount(); i++) s.append(tabs.getTabAt(i).getText()).append('|');
        return s.toString();
    }

    @Test
    public void lockedChannelShowsItsLockAndPlaysOnlyWithTheRightPin() throws Exception {
        storePlaylist(panel.playlistUrl());
        db.insertProtectedChannel(playlistId, "Rai 1", true, false);
        app.getSharedPreferences("my_pin_Parental", 0).edit().putString("pin", "1234").commit();
        open();
        String all = app.getString(R.string.allchannel);
        // Index 0 of getCompoundDrawables is the left drawable: the lock icon is present on the
        // protected row and absent on the free one.
        assertNotNull(((TextView) row(all, "Rai 1").findViewById(R.id.canaleTitolo)).getCompoundDrawables()[0]);
        assertNull(((TextView) row(all, "Rai 2").findViewById(R.id.canaleTitolo)).getCompoundDrawables()[0]);

        // Queues are emptied so the first nextActivity below is the one the click starts.
        drainStarted();
        ListView list = rows(all);
        int p = position(all, "Rai 2"); // a free channel plays at once
        // The adapter position p is also used as the child index, which holds because layout at
        // 1600 px height keeps every row as a child starting at position 0.
        list.performItemClick(list.getChildAt(p), p, p);
        assertEquals(panel.baseUrl() + "/live/demo/demo/2.ts", nextActivity().getStringExtra("linkVideo"));
        p = position(all, "Rai 1");
        list.performItemClick(list.getChildAt(p), p, p);
        shadowOf(Looper.getMainLooper()).idle();
        // Clicking a locked row opens the PIN dialog instead of playing.
        assertNotNull(latestDialog().findViewById(R.id.passwordRead));
        Dialog pin = latestDialog();
        EditText field = pin.findViewById(R.id.passwordRead);
        // The PIN is checked as the text changes, with no button press. A wrong code sets the
        // field's error, starts nothing and leaves the dialog open.
        field.setText("0000");
        assertEquals(app.getString(R.string.errorCodiceMfragmento), String.valueOf(field.getError()));
        assertNull(nextActivity());
        assertTrue(pin.isShowing());
        // The right code starts VisualizzaVideo with the channel's stream address and closes the
        // dialog.
        field.setText("1234");
        Intent play = nextActivity();
        assertEquals(VisualizzaVideo.class.getName(), play.getComponent().getClassName());
        assertEquals(panel.baseUrl() + "/live/demo/demo/1.ts", play.getStringExtra("linkVideo"));
        assertFalse(pin.isShowing());
    }

    @Test
    public void numberTypedAfterARowOfAGroupTabPlaysTheChannelOfAnotherGroup() throws Exception {
        storePlaylist(panel.playlistUrl());
        open();
        ((androidx.viewpager.widget.ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(Arrays.asList(tabs().split("\\|")).indexOf("Sport"));
        until(() -> row("Sport", "Rai Sport") != null);
        rows("Sport").performItemClick(row("Sport", "Rai Sport"), 0, 0);
        assertEquals("Sport", nextActivity().getStringExtra("gruppo"));
        // The channel number of "Rai 1" is its priority in the loaded channel list.
        int rai1 = AppState.channels.stream().filter(c -> c.getName().equals("Rai 1")).findFirst().get().getPriority();
        // Digit keycodes are consecutive, so KEYCODE_0 plus the number is the key for that digit,
        // e.g. number 1 gives KEYCODE_1.
        main.onKeyUp(KeyEvent.KEYCODE_0 + rai1, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_0 + rai1));
        until(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent play = nextActivity();
        assertEquals(rai1, play.getIntExtra("numeroCanale", -1));
        // Although the last row played was in "Sport", the number is sent with the "all channels"
        // group.
        assertEquals(app.getString(R.string.allchannel), play.getStringExtra("gruppo")); // where VisualizzaVideo looks the number up
    }

    @Test
    public void protectedSectionTabIsHiddenWhileProtectionIsOn() throws Exception {
        storePlaylist(panel.playlistUrl());
        // The last two flags mark the section as protected with protection on, so "Notizie"
        // disappears while the other groups stay.
        db.insertProtectedSection(playlistId, "Notizie", true, false);
        open();
        assertFalse(tabs(), tabs().contains("Notizie"));
        assertTrue(tabs(), tabs().contains("Sport"));
    }

    @Test
    public void fixedTabsLeadAndShowTheFavouritesAndRecentsOfThePlaylist() throws Exception {
        storePlaylist(panel.playlistUrl());
        db.insertFavorite(playlistId, "Canale 5");
        db.insertRecent(playlistId, "Sky TG24");
        open();
        String fav = app.getString(R.string.preferiti), rec = app.getString(R.string.recenti);
        // The first three tabs are all channels, favourites and recents, in that order, before any
        // playlist group.
        assertTrue(tabs(), tabs().startsWith(app.getString(R.string.allchannel) + "|" + fav + "|" + rec + "|"));
        ((androidx.viewpager.widget.ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(2);
        until(() -> row(rec, "Sky TG24") != null);
        // Each fixed tab lists only the single channel stored for this playlist.
        assertEquals(1, rows(rec).getCount());
        assertEquals(1, rows(fav).getCount());
        assertNotNull(row(fav, "Canale 5"));
    }

    @Test
    public void updateStartsTheEpgServiceOfTheSwitchAndTheReceiverShowsItsText() throws Exception {
        storePlaylist(panel.playlistUrl());
        open();
        drainStarted();
        main.onMenuItemClick(new RoboMenuItem(R.id.action_update));
        Intent scan = startedService(DownloadScannEPG.class);
        assertNotNull(scan);
        // With the internal EPG switch off, update starts DownloadScannEPG with "soloScann" false.
        // The default of true in the call makes a missing extra fail.
        assertFalse(scan.getBooleanExtra("soloScann", true));
        // Once the switch is on, the same menu item starts GestioneDownloadScanEPG with
        // "aggiornaEPG" set.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("SwitchEpgInternalSelezionato", true).commit();
        main.onMenuItemClick(new RoboMenuItem(R.id.action_update));
        Intent internal = startedService(GestioneDownloadScanEPG.class);
        assertNotNull(internal);
        assertTrue(internal.getBooleanExtra("aggiornaEPG", false));

        // The progress receiver shows the "txtepg" extra in a TextView somewhere in the activity's
        // window.
        main.sendBroadcast(new Intent("com.as400samplecode.intent.action.PROCESS_RESPONSE").putExtra("txtepg", "EPG aggiornata"));
        until(() -> findText(main.getWindow().getDecorView(), "EPG aggiornata"));
    }

    /**
     * Depth-first search of the view tree for a TextView with exactly the given text.
     */
    private static boolean findText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (findText(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    @Test
    public void rowsShowTheProgrammeOnAirWithItsProgressAfterScanAndLoad() throws Exception {
        storePlaylist(panel.playlistUrl());
        open();
        scanAndReload();
        String all = app.getString(R.string.allchannel);
        // The programme line stays hidden until the loaded EPG has an entry for the channel, so
        // the test waits for it to become visible.
        until(() -> row(all, "Rai 1").findViewById(R.id.canaleUrl).getVisibility() == View.VISIBLE);
        View r = row(all, "Rai 1");
        assertTrue(((TextView) r.findViewById(R.id.canaleUrl)).getText().toString().trim().length() > 0);
        assertTrue(((ProgressBar) r.findViewById(R.id.progressBar)).getMax() > 0);
        // The left label holds a time followed by whitespace, e.g. "21:30 ".
        assertTrue(((TextView) r.findViewById(R.id.sxProgressBar)).getText().toString().matches("\\d+:\\d\\d\\s+"));
    }

    @Test
    public void popupGuideAndEventDetailsShowTheChannelsProgrammes() throws Exception {
        storePlaylist(panel.playlistUrl());
        open();
        scanAndReload();
        String all = app.getString(R.string.allchannel);
        popup(all, "Rai 2", R.string.array_Guida_TV);
        // The popup's own item dialog has a built-in list view. The guide dialog is told apart by
        // having none, while holding a ListView inside its custom content.
        until(() -> latestDialog() instanceof AlertDialog && ((AlertDialog) latestDialog()).getListView() == null
                && findList(latestDialog().getWindow().getDecorView()) != null);
        ListView guide = findList(latestDialog().getWindow().getDecorView());
        assertTrue(guide.getAdapter() instanceof app.adapters.TvGuideAdapter);
        // More than one entry shows that the guide holds several programmes of the channel.
        assertTrue(guide.getAdapter().getCount() > 1);

        popup(all, "Rai 2", R.string.array_Dettagli_Evento);
        AlertDialog details = latestDialog();
        String message = shadowOf(details).getMessage().toString();
        // The details message starts with the channel name, e.g. ">> Rai 2 \n\n", and contains no
        // "not available" text, so a programme was found.
        assertTrue(message, message.startsWith(">> Rai 2 \n\n") && !message.contains(app.getString(R.string.nonDisp_Mfragment)));
    }

    @Test
    public void guideReadWhileTheScreenIsRotatedShowsNothingOnTheOldScreen() throws Exception {
        storePlaylist(panel.playlistUrl());
        open();
        String all = app.getString(R.string.allchannel);
        List<Runnable> loads = new ArrayList<>();
        // While the override is active, AsyncTasks hand their background work to this list instead
        // of running it.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        longPress(rows(all), position(all, "Rai 2"));
        fragment(all).onMenuItemClick(new RoboMenuItem().setTitle(app.getString(R.string.array_Guida_TV)));
        ShadowPausedAsyncTask.reset();
        // Running the background part here posts the result to the main looper. Recreating before
        // idling delivers it after the old screen is gone.
        for (Runnable load : loads) load.run(); // the guide is read; the result waits for the main looper
        controller.recreate();
        main = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        // The test passes if delivering the stale guide result throws nothing and the new screen
        // shows its rows.
        until(() -> row(all, "Rai 1") != null);
    }

    /**
     * Depth-first search returning the first ListView in the view tree, or null.
     */
    private static ListView findList(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        return null;
    }

    @Test
    public void associateEpgStoresTheMatchScansAndRemoves() throws Exception {
        // the panel's channels plus one whose name and id are in no guide
        File m3u = new File(app.getFilesDir(), "locale.m3u");
        // The panel playlist is copied to a local file and an extra entry is appended, so the
        // playlist is stored by file path.
        try (InputStream in = new URL(panel.playlistUrl()).openStream(); FileOutputStream out = new FileOutputStream(m3u)) {
            out.write(in.readAllBytes());
            // "Tele Uno" has an empty tvg-id and a name no guide channel has, so the scan finds no
            // programmes for it.
            out.write(("#EXTINF:-1 tvg-id=\"\" tvg-name=\"Tele Uno\" group-title=\"Notizie\",Tele Uno\n"
                    + panel.baseUrl() + "/live/demo/demo/1.ts\n").getBytes(StandardCharsets.UTF_8));
        }
        storePlaylist(m3u.getPath());
        open();
        scanAndReload();
        drainStarted();
        String all = app.getString(R.string.allchannel);
        ListView list = rows(all);
        // The row view is asked for through the adapter, so its state is read whether or not it is
        // laid out. Before association its programme line is GONE.
        assertEquals(View.GONE, list.getAdapter().getView(position(all, "Tele Uno"), null, list).findViewById(R.id.canaleUrl).getVisibility());
        popup(all, "Tele Uno", R.string.array_Associa_EPG);
        ListView guideNames = findList(latestDialog().getWindow().getDecorView());
        // Position 0 of the guide-name list is the "remove association" entry, and the guide
        // channels follow it.
        assertEquals(app.getString(R.string.rimuovi_ass_Mfragment), guideNames.getItemAtPosition(0));
        int delta = -1; // a guide channel that no playlist entry names, so the first scan kept none of its programmes
        for (int i = 0; i < guideNames.getCount(); i++) if ("Delta Quattro".equals(guideNames.getItemAtPosition(i))) delta = i;
        // With no child view, the click goes to the list's item-click handler with the position of
        // "Delta Quattro", which stores the match.
        guideNames.performItemClick(null, delta, delta);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("delta.drv", match("Tele Uno"));
        // Storing a match starts ScannEPG with "isAlias" set. Running it scans the guide again so
        // the matched channel's programmes are kept.
        Intent alias = startedService(ScannEPG.class);
        assertTrue(alias.getBooleanExtra("isAlias", false));
        runService(alias);
        // Cleared and resumed, as in scanAndReload, so the next load reads the alias's programmes.
        AppState.programmesByChannel.clear();
        controller.pause().resume();
        // the row now shows the guide channel's programme
        until(() -> list.getAdapter().getView(position(all, "Tele Uno"), null, list).findViewById(R.id.canaleUrl).getVisibility() == View.VISIBLE);

        popup(all, "Tele Uno", R.string.array_Associa_EPG);
        guideNames = findList(latestDialog().getWindow().getDecorView());
        // Position 0 removes the match: the table row is deleted and a toast confirms it.
        guideNames.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(match("Tele Uno"));
        assertEquals(app.getString(R.string.Ass_Eliminata_Mfragment), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Reads the guide channel id stored for a playlist name in the Corrispondenze table. Returns
     * null when there is no row.
     */
    private String match(String channel) {
        try (Cursor c = db.getReadableDatabase().rawQuery("SELECT idChannel FROM Corrispondenze WHERE displayChannel = ?", new String[]{channel})) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Test
    public void openWithStartsNothingInMainActivityAndAProtectedChannelSaysSo() throws Exception {
        storePlaylist(panel.playlistUrl());
        db.insertProtectedChannel(playlistId, "Rai 1", true, false);
        open();
        drainStarted();
        String all = app.getString(R.string.allchannel);
        // "Open with" starts no activity through MainActivity for either channel. For the
        // protected one it also shows the "protected channel" toast.
        popup(all, "Rai 2", R.string.array_Apri_con);
        assertNull(nextActivity());
        popup(all, "Rai 1", R.string.array_Apri_con);
        assertNull(nextActivity());
        assertEquals(app.getString(R.string.canaleProtetto), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadsFolderListsFilesWithSizePlaysAndDeletes() throws Exception {
        storePlaylist(panel.playlistUrl());
        open();
        // The downloads folder is the path_iptvdownload folder inside the path folder under the
        // app's files directory.
        File dir = new File(new File(app.getFilesDir(), app.getString(R.string.path)), app.getString(R.string.path_iptvdownload));
        dir.mkdirs();
        File rec = new File(dir, "Rai 1-20261218.ts");
        try (FileOutputStream out = new FileOutputStream(rec)) { out.write(new byte[2048]); }
        File vod = new File(dir, "Matrix.mp4");
        try (FileOutputStream out = new FileOutputStream(vod)) { out.write(new byte[10]); }
        // The video file is set 60 s older than the recording, and the list shows the recording
        // first.
        vod.setLastModified(rec.lastModified() - 60000);
        main.onMenuItemClick(new RoboMenuItem(R.id.action_downloadpath));
        until(() -> latestDialog() != null && latestDialog().findViewById(R.id.listViewFiles) != null);
        ListView files = latestDialog().findViewById(R.id.listViewFiles);
        files.measure(0, 0);
        // Laid out so the dialog's list creates its row views.
        files.layout(0, 0, 480, 800);
        View first = files.getChildAt(0);
        assertEquals(rec.getName(), ((TextView) first.findViewById(R.id.dirFileName)).getText().toString());
        // The details start with the size as MainActivity formats 2048 bytes with two decimals.
        assertTrue(((TextView) first.findViewById(R.id.datiFile)).getText().toString().startsWith(main.formatBytes(2048, 2)));
        assertEquals(vod.getName(), ((TextView) files.getChildAt(1).findViewById(R.id.dirFileName)).getText().toString());

        files.performItemClick(first, 0, 0);
        AlertDialog choose = latestDialog();
        // In the file dialog, the neutral button plays the file in VisualizzaVideoRegistrato with
        // its path and name.
        choose.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent play = nextActivity();
        assertEquals(VisualizzaVideoRegistrato.class.getName(), play.getComponent().getClassName());
        assertEquals(rec.getAbsolutePath(), play.getStringExtra("pathVideoRegistrato"));
        assertEquals(rec.getName(), play.getStringExtra("videoTitle"));

        files.performItemClick(first, 0, 0);
        choose = latestDialog();
        // The negative button deletes the file and removes its row from the adapter, leaving only
        // the video.
        choose.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(rec.exists());
        assertEquals(1, files.getAdapter().getCount());
    }
}
