/*
 * Drives PlaylistActivity through adding a playlist by URL with input checks, keeping the add
 * dialog across a stop and restart, the long-press menu actions, and importing a file from the
 * document picker. Each test acts on views or dialogs and then reads the outcome from the database
 * and AppState. The loopback panel from ScreensTestBase supplies real playlist and XMLTV
 * addresses.
 */
package com.melledor.iptvloaderfree.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import com.melledor.iptvloaderfree.PlaylistActivity;
import com.melledor.iptvloaderfree.R;
import com.melledor.iptvloaderfree.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;

import app.config.AppState;
import epg.EpgSource;
import vpn.config.ConfigSettings;

/** PlaylistActivity: add by URL, the long-press menu, add from a file. */
public class PlaylistScreenTest extends ScreensTestBase {

    @Test
    public void addByUrlRefusesBadInputThenStoresSelectedPlaylistAndItsEpg() throws Exception {
        PlaylistActivity activity = Robolectric.buildActivity(PlaylistActivity.class).setup().get();
        activity.findViewById(R.id.add).performClick();
        AlertDialog dialog = latestDialog();
        EditText title = dialog.findViewById(R.id.titleView), url = dialog.findViewById(R.id.urlView);

        // A one-character title and a non-URL are both refused in the same click, each with its
        // own error, and nothing is stored.
        title.setText("A");
        url.setText("non un url");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(activity.getString(R.string.TitoloErrorNumCharCustomListenerPlaylist), title.getError().toString());
        assertEquals(activity.getString(R.string.urlErrorValidoCustomListenerPlaylist), url.getError().toString());
        assertTrue(db.getAllPlaylists().isEmpty());

        // The URL is typed with type=m3u, yet the stored text is expected to equal the panel's
        // type=m3u_plus address, so the screen saves the m3u_plus form.
        String m3u = panel.playlistUrl().replace("type=m3u_plus", "type=m3u");
        title.setText("Pannello");
        url.setText(m3u);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        ArrayList<ConfigSettings> stored = db.getAllPlaylists();
        assertEquals(1, stored.size());
        assertEquals(panel.playlistUrl(), stored.get(0).getText());
        // A max-items value of 1 marks the new playlist as the selected one, matching the
        // convention addPlaylist uses in the base class.
        assertEquals(1, stored.get(0).getMaxItems());
        // The XMLTV address is expected on the same panel with the same demo credentials. It must
        // end up registered as an EPG source, written to the icon preferences row and set as
        // AppState.selectedEpgUrl.
        String xmltv = panel.baseUrl() + "/xmltv.php?username=demo&password=demo";
        EpgSource epg = db.getEpgByUrl(xmltv);
        assertNotNull(epg);
        assertEquals(xmltv, db.getIconPreferences().getEpgUrl());
        assertEquals(xmltv, AppState.selectedEpgUrl);

        // the same title again is refused
        activity.findViewById(R.id.add).performClick();
        AlertDialog again = latestDialog();
        EditText title2 = again.findViewById(R.id.titleView);
        // "pannello" differs from the stored "Pannello" only in case and is still refused, so the
        // duplicate check ignores case.
        title2.setText("pannello");
        ((EditText) again.findViewById(R.id.urlView)).setText(m3u);
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(activity.getString(R.string.TitoloErrorEsistenteCustomListenerPlaylist), title2.getError().toString());
        assertEquals(1, db.getAllPlaylists().size());
    }

    @Test
    public void addDialogKeepsItsInputWhileTheUserIsAwayToCopyAUrl() {
        ActivityController<PlaylistActivity> screen = Robolectric.buildActivity(PlaylistActivity.class).setup();
        screen.get().findViewById(R.id.add).performClick();
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.titleView)).setText("Pannello");
        // Steps through pause, stop, restart, start and resume, as happens when the user switches
        // apps to copy a URL; the dialog must stay open and keep its text.
        screen.pause().stop().restart().start().resume();
        assertTrue(dialog.isShowing());
        assertEquals("Pannello", ((EditText) dialog.findViewById(R.id.titleView)).getText().toString());
    }

    @Test
    public void longPressMenuSetsPlayerNumberingSelectionAndDeletes() throws Exception {
        // The second playlist points at an empty local file, which lets the test check that
        // deleting the playlist also removes the file.
        File local = new File(app.getFilesDir(), "locale.m3u");
        assertTrue(local.createNewFile());
        ConfigSettings first = addPlaylist("Prima", panel.playlistUrl(), false);
        ConfigSettings second = addPlaylist("Seconda", local.getAbsolutePath(), true);
        AppState.selectedPlaylistId = second.getSortOrder();
        PlaylistActivity activity = Robolectric.buildActivity(PlaylistActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listViewPlaylist);

        // Row 0 is "Prima"; choosing VLC stores the player's package name in the row's hint, which
        // is polled for.
        choose(activity, list, 0, "VLC");
        waitFor(() -> "org.videolan.vlc".equals(db.getAllPlaylists().get(0).getHint()));
        choose(activity, list, 0, activity.getString(R.string.MenuNumera1Playlist));
        waitFor(() -> db.getAllPlaylists().get(0).getSizeLimit() == 1);
        // Marking row 0 as favourite moves the selection to it: it gets 1, the other row gets 0,
        // and AppState.selectedPlaylistId follows.
        choose(activity, list, 0, activity.getString(R.string.MenuPreferitoPlaylist));
        assertEquals(1, db.getAllPlaylists().get(0).getMaxItems());
        assertEquals(0, db.getAllPlaylists().get(1).getMaxItems());
        assertEquals(first.getSortOrder(), AppState.selectedPlaylistId);

        // Deleting asks for confirmation; press clicks the positive button and idles the looper so
        // the click is delivered.
        choose(activity, list, 1, activity.getString(R.string.MenuEliminaPlaylist));
        press(((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(1, db.getAllPlaylists().size());
        assertEquals("Prima", db.getAllPlaylists().get(0).getLabel());
        assertFalse(local.exists());

        // Renaming reopens the add dialog for row 0 and updates its label in place.
        choose(activity, list, 0, activity.getString(R.string.MenuModificaPlaylist));
        AlertDialog edit = latestDialog();
        ((EditText) edit.findViewById(R.id.titleView)).setText("Rinominata");
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Rinominata", db.getAllPlaylists().get(0).getLabel());
    }

    /**
     * Long-pressing first lets the activity record the row; the menu item is then delivered
     * carrying only its title, so the activity tells the actions apart by title.
     */
    private static void choose(PlaylistActivity activity, ListView list, int row, String title) {
        longPress(list, row);
        activity.onMenuItemClick(new RoboMenuItem().setTitle(title));
    }

    @Test
    public void fileFromDocumentPickerIsCopiedStoredAndRestartsFromPresentation() throws Exception {
        Uri doc = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Alista.m3u");
        // The stream is opened from the panel's playlist URL, so the picked document holds real
        // playlist content.
        pickableDocument(doc, "lista.m3u", new URL(panel.playlistUrl()).openStream());

        // Passing CARICA_ADD as 3 makes the activity open the document picker as soon as it
        // starts.
        PlaylistActivity activity = Robolectric.buildActivity(PlaylistActivity.class,
                new Intent(app, PlaylistActivity.class).putExtra("CARICA_ADD", 3)).setup().get();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(doc));

        // The document is copied into the files directory under its display name.
        File copy = new File(app.getFilesDir(), "lista.m3u");
        assertTrue(copy.exists());
        ArrayList<ConfigSettings> stored = db.getAllPlaylists();
        assertEquals(1, stored.size());
        // The stored label is "1-" followed by the default playlist title, and SplashActivity is
        // the next activity started.
        assertEquals("1-" + activity.getString(R.string.TitoloPlaylist), stored.get(0).getLabel());
        assertEquals(copy.getAbsolutePath(), stored.get(0).getText());
        assertEquals(SplashActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
