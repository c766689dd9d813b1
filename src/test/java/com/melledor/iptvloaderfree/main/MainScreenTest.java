/*
 * Drives MainActivity against the panel playlist: loading into tabs, switching playlists with the
 * spinner, reloading from the menu, coming back from EPG settings, search, the channel card
 * buttons, the category dialog and the Back prompt. The static helpers here are shared;
 * MainPlayerDispatchTest, for example, uses start, rows and next. AppState.objectCache holds
 * loaded playlists keyed by playlist id, so it is cleared around each test to stop one test from
 * seeing another's load.
 */
package com.melledor.iptvloaderfree.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.tabs.TabLayout;
import com.melledor.iptvloaderfree.EPGActivity;
import com.melledor.iptvloaderfree.MainActivity;
import com.melledor.iptvloaderfree.R;
import com.melledor.iptvloaderfree.TmdbSearchActivity;
import com.melledor.iptvloaderfree.VisualizzaVideo;
import com.melledor.iptvloaderfree.screens.ScreensTestBase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.category.CategoryDialogFragment;
import app.config.AppState;
import app.slider.ChannelOptionsDialog;
import epg.EpgSource;
import lock.LockManager;
import vpn.config.ConfigSettings;

/** [playlists] browse, search, channel card, categories, back on MainActivity with the panel's playlist. */
public class MainScreenTest extends ScreensTestBase {

    @Before
    public void clearLoaded() {
        AppState.objectCache.clear();
        AppState.categoriesPlaylistId = -1;
        AppState.adCounter = 0;
    }

    @After
    public void dropLoaded() {
        AppState.objectCache.clear();
    }

    /** MainActivity on the selected playlist, once its first channel rows are on screen. */
    static MainActivity start() throws Exception {
        // setup() takes the activity through create, start and resume; rows appearing is the sign
        // that the playlist has loaded.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> rows(main) != null);
        return main;
    }

    static ListView rows(MainActivity main) {
        ListView rows = main.findViewById(R.id.listView_tv);
        // Returns null until at least one row view exists, so it also serves directly as a waitFor
        // condition.
        return rows != null && rows.getChildCount() > 0 ? rows : null;
    }

    static String tabs(MainActivity main) {
        TabLayout tabs = main.findViewById(R.id.tabs);
        // Each title is wrapped in bars, e.g. tabs "A" and "B" give "|A|B|", so checking for "|A|"
        // matches whole titles, never a prefix.
        StringBuilder titles = new StringBuilder("|");
        for (int i = 0; i < tabs.getTabCount(); i++) titles.append(tabs.getTabAt(i).getText()).append('|');
        return titles.toString();
    }

    static Intent next(MainActivity main) {
        // Idling the main looper first runs work posted by a click, so a start that was posted is
        // recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void playlistLoadsIntoTabsAndTheSpinnerSwitchesAndSwitchesBack() throws Exception {
        File file = new File(app.getFilesDir(), "locale.m3u");
        // A one-channel local M3U in group "Locale", pointing at a panel live stream, gives the
        // second playlist a tab of its own.
        Files.write(file.toPath(), ("#EXTM3U\n#EXTINF:-1 tvg-name=\"Locale Uno\" group-title=\"Locale\",Locale Uno\n"
                + panel.baseUrl() + "/live/demo/demo/1.ts\n").getBytes(StandardCharsets.UTF_8));
        addPlaylist("panel", panel.playlistUrl(), true);
        // The label "SECONDA" shows as "Seconda" in the spinner, as the assertion below checks.
        ConfigSettings local = addPlaylist("SECONDA", file.getPath(), false);
        local.setColor(1);
        db.savePlaylist(local);
        MainActivity main = start();
        assertTrue(tabs(main), tabs(main).contains("|Generalisti|") && tabs(main).contains("|Notizie|"));
        assertTrue(((TextView) rows(main).getChildAt(0).findViewById(R.id.canaleTitolo)).getText().length() > 0);

        Spinner spinner = main.findViewById(R.id.spinner);
        assertEquals("Seconda", spinner.getItemAtPosition(1));
        spinner.setSelection(1);
        waitFor(() -> tabs(main).contains("|Locale|"));
        assertFalse(tabs(main).contains("|Generalisti|"));
        // epgVersion follows the selected playlist: 1 here and 0 once the panel is selected again.
        assertEquals(1, AppState.epgVersion);

        spinner.setSelection(0);   // already loaded: its tabs come back from the cache, label "panel" shown as "Panel"
        waitFor(() -> tabs(main).contains("|Generalisti|"));
        assertEquals(panel.playlistUrl(), AppState.selectedPlaylistUrl);
        assertEquals(0, AppState.epgVersion);
    }

    @Test
    public void reloadPlaylistMenuItemLoadsItAgain() throws Exception {
        addPlaylist("Panel", panel.playlistUrl(), true);
        MainActivity main = start();
        // Keeps the cached instance so the wait below can tell a fresh load (non-null and a
        // different object) from the old one.
        Object loaded = AppState.objectCache.get(AppState.selectedPlaylistId);
        assertTrue(main.onMenuItemClick(new RoboMenuItem(R.id.action_updatePlayist)));
        waitFor(() -> AppState.objectCache.get(AppState.selectedPlaylistId) != null
                && AppState.objectCache.get(AppState.selectedPlaylistId) != loaded);
        waitFor(() -> tabs(main).contains("|Notizie|"));
    }

    @Test
    public void afterEachEpgSettingsChangeTheMainScreenShowsItsTabsAndRows() throws Exception {
        addPlaylist("Panel", panel.playlistUrl(), true);
        EpgSource source = new EpgSource();
        source.setUrl(panel.baseUrl() + "/xmltv.php?username=demo&password=demo");
        source.setDescription("");
        // Adds the panel's XMLTV as the default EPG so the EPG screen has an entry at position 0
        // to long-press.
        new LockManager(app).addDefaultEpg(source);
        MainActivity main = start();
        // Each change starts from the MainActivity returned by the previous one, because Back from
        // EPG settings opens a new main screen.
        for (int change : new int[]{R.string.Menu_PreferitoEPG, R.string.Menu_SlittamentoEPG, R.id.clear_epg})
            main = changeEpgAndBack(main, change);
    }

    /** Main menu, EPG settings, one change there, back: the main screen that opens anew, once its rows and tabs show. */
    static MainActivity changeEpgAndBack(MainActivity main, int change) throws Exception {
        assertTrue(main.onMenuItemClick(new RoboMenuItem(R.id.action_epgsetting)));
        // Peeks so the intent is not consumed; next() then takes it and passes it to
        // buildActivity.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        EPGActivity epg = Robolectric.buildActivity(EPGActivity.class, next(main)).setup().get();
        // clear_epg is a view id that is clicked directly; the other two are string ids whose text
        // picks an item from the long-press menu on the first EPG entry.
        if (change == R.id.clear_epg) epg.findViewById(change).performClick();
        else {
            longPress(epg.findViewById(R.id.listViewEpg), 0);
            epg.onMenuItemClick(new RoboMenuItem().setTitle(epg.getString(change)));
        }
        // Every change except the preferred one asks for confirmation first.
        if (change != R.string.Menu_PreferitoEPG) press(((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        waitFor(() -> !latestDialog().isShowing()); // the task's progress dialog
        epg.onBackPressed();
        // The intent started by Back from the EPG screen builds the next MainActivity.
        MainActivity again = Robolectric.buildActivity(MainActivity.class, shadowOf(epg).getNextStartedActivity()).setup().get();
        waitFor(() -> rows(again) != null && tabs(again).contains("|Generalisti|"));
        return again;
    }

    /** Opens the search dialog and returns its field and list. */
    static View[] search(MainActivity main) throws Exception {
        main.findViewById(R.id.cerca).performClick();
        // ProgressDialog is a subclass of AlertDialog, so it is excluded to avoid grabbing a
        // loading dialog instead of the search dialog.
        waitFor(() -> latestDialog() instanceof AlertDialog && !(latestDialog() instanceof ProgressDialog) && latestDialog().isShowing());
        ViewGroup layout = (ViewGroup) shadowOf((AlertDialog) latestDialog()).getView();
        // Relies on layout order: child 0 is the text field and child 1 is the result list.
        return new View[]{layout.getChildAt(0), layout.getChildAt(1)};
    }

    static void type(View[] search, String text, String expectedFirst) throws Exception {
        ((EditText) search[0]).setText(text);
        ListView list = (ListView) search[1];
        // Waits for both a non-empty list and the expected first name, since the list may update
        // after the text is set.
        waitFor(() -> list.getAdapter().getCount() > 0 && name(list, 0).equals(expectedFirst));
    }

    static String name(ListView list, int position) {
        // The search adapter's items are vpn.config.Channel objects, so the cast is safe only for
        // that list.
        return ((vpn.config.Channel) list.getAdapter().getItem(position)).getName();
    }

    static DialogFragment openCard(MainActivity main, String vod) throws Exception {
        View[] search = search(main);
        type(search, vod, vod);
        ListView list = (ListView) search[1];
        // Only the position matters here; the view is null and the id is 0.
        list.performItemClick(null, 0, 0);
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("dialogoCercaCanle") != null);
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialogoCercaCanle");
    }

    @Test
    public void searchFiltersAndPlaysALiveChannelOrOpensTheCardOfAVodEntry() throws Exception {
        addPlaylist("Panel", panel.playlistUrl(), true);
        MainActivity main = start();
        View[] search = search(main);
        ListView list = (ListView) search[1];
        int all = list.getAdapter().getCount();
        type(search, "Sky", "Sky TG24");
        // A smaller count than the unfiltered list shows that the text filtered it.
        assertTrue(list.getAdapter().getCount() < all);
        list.performItemClick(null, 0, 0);
        Intent play = next(main);
        assertEquals(VisualizzaVideo.class.getName(), play.getComponent().getClassName());
        assertEquals("Sky TG24", play.getStringExtra("videoTitle"));

        // Typing into the same open dialog replaces the earlier query.
        type(search, "Matrix", "Matrix");
        list.performItemClick(null, 0, 0);
        // A VOD entry opens its card dialog instead of starting playback.
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("dialogoCercaCanle") instanceof ChannelOptionsDialog);
    }

    /** The card of the dialog's pager that shows the given title. */
    static View card(DialogFragment dialog, String title) {
        // Looks only at the pager's current child views and throws when none shows the title.
        ViewGroup pager = dialog.getDialog().findViewById(R.id.viewPagerSlider);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View card = pager.getChildAt(i);
            if (title.contentEquals(((TextView) card.findViewById(R.id.slideTitolo)).getText())) return card;
        }
        throw new AssertionError("no card " + title);
    }

    @Test
    public void channelCardPlaysOpensWithShowsInfoAndCloses() throws Exception {
        addPlaylist("Panel", panel.playlistUrl(), true);
        MainActivity main = start();
        DialogFragment dialog = openCard(main, "Matrix");
        View card = card(dialog, "Matrix");
        // The stream URL expected for the "Matrix" entry on the panel: movie id 103.
        String url = panel.baseUrl() + "/movie/demo/demo/103.mp4";

        card.findViewById(R.id.buttonPlay).performClick();
        Intent play = next(main);
        assertEquals(VisualizzaVideo.class.getName(), play.getComponent().getClassName());
        assertEquals(url, play.getStringExtra("linkVideo"));

        card.findViewById(R.id.buttonApricon).performClick();
        Intent openWith = next(main);
        assertEquals(Intent.ACTION_VIEW, openWith.getAction());
        assertEquals("video/*", openWith.getType());
        assertEquals(url, openWith.getDataString());

        card.findViewById(R.id.buttonMovie).performClick();
        Intent info = next(main);
        assertEquals(TmdbSearchActivity.class.getName(), info.getComponent().getClassName());
        assertEquals("Matrix", info.getStringExtra("titoloCanale"));

        card.findViewById(R.id.buttonClose).performClick();
        // Idling lets the dismissal finish before isAdded is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isAdded());
    }

    @Test
    public void categoryKeyAndMenuItemListThePanelCategories() throws Exception {
        addPlaylist("Panel", panel.playlistUrl(), true);
        MainActivity main = start();
        // The green program key opens the same category dialog as the menu item used below.
        main.onKeyDown(KeyEvent.KEYCODE_PROG_GREEN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PROG_GREEN));
        // A non-null getDialog() means the dialog has been created, so its list can be reached.
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") instanceof CategoryDialogFragment
                && ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog() != null);
        CategoryDialogFragment categories = (CategoryDialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");
        ListView list = categories.getDialog().findViewById(R.id.listaCategorie);
        StringBuilder rows = new StringBuilder("|");
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.append(list.getAdapter().getItem(i)).append('|');
        // Besides the panel's own categories, three headings appear: the localized live, VOD and
        // series labels.
        for (String name : new String[]{"Generalisti", "Notizie", "Sport", "Film Italiani", "Fantascienza", "Serie Italiane", "Serie Estere",
                main.getString(R.string.categorie_live), main.getString(R.string.categorie_vod), main.getString(R.string.categorie_serie)})
            assertTrue(rows.toString(), rows.toString().contains("|" + name + "|"));
        // Stays -1 if "Notizie" is missing, and the click at that position would then fail.
        int notizie = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if ("Notizie".equals(list.getAdapter().getItem(i))) notizie = i;
        list.performItemClick(null, notizie, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Choosing a category moves the pager to that name's index in AppState.categoryNames and
        // closes the dialog.
        assertEquals(AppState.categoryNames.indexOf("Notizie"), main.viewPager.getCurrentItem());
        assertFalse(categories.isAdded());

        assertTrue(main.onMenuItemClick(new RoboMenuItem(R.id.action_category)));
        // A second, different fragment instance shows that the menu item opens the dialog anew.
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") instanceof CategoryDialogFragment
                && main.getSupportFragmentManager().findFragmentByTag("dialog") != categories);
    }

    @Test
    public void backAsksBeforeLeaving() throws Exception {
        addPlaylist("Panel", panel.playlistUrl(), true);
        MainActivity main = start();
        main.onBackPressed();
        AlertDialog ask = latestDialog();
        assertTrue(ask.isShowing());
        assertEquals(main.getString(R.string.dialogChiudiEsciAppPresentation), shadowOf(ask).getMessage().toString());
        // The negative button dismisses the prompt and keeps the activity running.
        press(ask.getButton(AlertDialog.BUTTON_NEGATIVE));
        assertFalse(ask.isShowing());
        assertFalse(main.isFinishing());
    }
}
