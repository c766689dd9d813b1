/*
 * Drives the key-sender configuration screen under Robolectric and checks what it sends. fill
 * opens an add dialog with a button, types into its fields, confirms and idles the main looper;
 * the test does this once for a playlist and once for an EPG entry. The send button is then
 * clicked, and the result label is polled until it shows the expiry text. Finally the key shown on
 * screen is downloaded with DownloadTask from the test server, and the received file must hold
 * both entries in the listed line format.
 */
package com.lanlazo.paprika.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.melledor.iptvloaderfree.R;
import com.melledor.iptvloaderfree.SenderApiConfigWebActivity;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The app's job: the configuration screen sends its playlist and EPG entries as a key. */
public class SenderAppTest extends TransferTestBase {

    /**
     * The i-th text goes into the field whose id is fields[i], so texts needs at least as many
     * entries as fields. The dialog is whichever alert was shown last, so the click on buttonId
     * must have opened it before the lookup.
     */
    private static void fill(int buttonId, SenderApiConfigWebActivity screen, int[] fields, String... texts) {
        screen.findViewById(buttonId).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < fields.length; i++) ((EditText) dialog.findViewById(fields[i])).setText(texts[i]);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what the OK click posted to the main looper before the next dialog is opened or the
        // send is clicked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sendsPlaylistAndEpgAndShowsTheKeyWithItsExpiry() throws Exception {
        server.apiKeys.clear(); // the screen takes its API key from the app's resources
        // Written before the activity is built, so the server URL is already in place whenever the
        // screen reads it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("transfer_api_server", server.apiUrl()).commit();
        SenderApiConfigWebActivity screen = Robolectric.buildActivity(SenderApiConfigWebActivity.class).setup().get();
        fill(R.id.buttonAddPlay, screen, new int[]{R.id.titleView, R.id.urlView}, "Sport", "http://127.0.0.1/lista.m3u");
        fill(R.id.buttonAddEPG, screen, new int[]{R.id.urlViewEPG}, "http://127.0.0.1/guida.xml");
        screen.findViewById(R.id.sender).performClick();

        TextView result = screen.findViewById(R.id.txtApiRisultato);
        // Idles the looper every 20 ms and exits as soon as the prefix appears, or after 30 s; on
        // timeout the assertion below fails with the text shown as its message.
        for (long end = System.currentTimeMillis() + 30000; !result.getText().toString().startsWith("Codice Valido fino al: ")
                && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Expects a four-digit year with two-digit month and day separated by dots, then " - " and
        // hours:minutes.
        assertTrue(result.getText().toString(), result.getText().toString().matches("Codice Valido fino al: \\d{4}\\.\\d\\d\\.\\d\\d - \\d\\d:\\d\\d"));

        String key = ((TextView) screen.findViewById(R.id.keySender)).getText().toString();
        File in = tmp.newFolder("in");
        ok(new DownloadTask(context, key, Uri.fromFile(in)));
        // Each entry becomes one line: a marker with P for the playlist or E for the EPG, the URL,
        // and for the playlist a comma and its title. listFiles()[0] relies on the download
        // writing a single file into the new folder.
        assertEquals("*|P|>http://127.0.0.1/lista.m3u,Sport\n*|E|>http://127.0.0.1/guida.xml\n", read(in.listFiles()[0]));
    }
}
