/*
 * Checks that the icon source chosen on IconActivity reaches the logo of MainActivity's channel
 * rows, once for an HTTP base URL and once for an imported zip. Each test sets the source on
 * IconActivity and leaves it with Back so the choice is stored. It then opens MainActivity on the
 * panel playlist and inspects the logo of the "Rai 1" row. The before and after hooks reset static
 * AppState fields and Glide, because the activities in every test read that shared global state.
 */
package com.melledor.iptvloaderfree.icons;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.melledor.iptvloaderfree.IconActivity;
import com.melledor.iptvloaderfree.MainActivity;
import com.melledor.iptvloaderfree.R;
import com.melledor.iptvloaderfree.screens.ScreensTestBase;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.config.AppState;

/** The icon source chosen in IconActivity shows in MainActivity's channel rows (ChannelAdapter). */
public class IconRowsTest extends ScreensTestBase {

    @Before
    public void clearLoaded() {
        // Empties the playlist cache so MainActivity loads the panel playlist afresh, and marks
        // icon settings as pending (1) before IconActivity opens.
        AppState.objectCache.clear();
        AppState.categoriesPlaylistId = -1;
        AppState.adCounter = 0;
        AppState.iconSettingsPending = 1;
    }

    @After
    public void dropLoaded() {
        // Puts the icon fields back after each test, since the zip test leaves iconDirType at 1
        // and a directory behind. Glide is torn down so its loads and cache don't carry into the
        // next test.
        AppState.objectCache.clear();
        AppState.iconSettingsPending = 1;
        AppState.iconDirType = 3;
        AppState.iconDirectory = null;
        Glide.tearDown();
    }

    /** Leaves IconActivity by Back, as a user does: SaveSettingsTask stores the choice. */
    private static void leave(IconActivity icons) throws Exception {
        // Back is what triggers the save. Waiting until the activity is finishing keeps
        // MainActivity from being built before the choice has been handled.
        icons.onBackPressed();
        waitFor(icons::isFinishing);
    }

    /** MainActivity on the panel's playlist; the logo of its "Rai 1" row once Glide has settled. */
    private ImageView raiUnoLogo() throws Exception {
        addPlaylist("Panel", panel.playlistUrl(), true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A one-element array lets the lambda passed to waitFor hand back the view it finds, since
        // a lambda may only capture effectively final locals.
        ImageView[] logo = new ImageView[1];
        waitFor(() -> {
            ListView rows = main.findViewById(R.id.listView_tv);
            // While the playlist is still loading, the list may be missing or empty; the null
            // check keeps the condition false instead of throwing.
            for (int i = 0; rows != null && i < rows.getChildCount(); i++) {
                View row = rows.getChildAt(i);
                // The whole title must match, so a row titled "Rai 1 HD" would not be picked.
                if ("Rai 1".contentEquals(((TextView) row.findViewById(R.id.canaleTitolo)).getText()))
                    logo[0] = row.findViewById(R.id.thumbImage);
            }
            return logo[0] != null;
        });
        return logo[0];
    }

    @Test
    public void httpSourceRowsLoadBaseSlashChannelPng() throws Exception {
        // The handler runs on the server's threads while the test reads the list, hence a
        // copy-on-write list.
        List<String> asked = new CopyOnWriteArrayList<>();
        byte[] png = png();
        // Port 0 lets the system pick a free loopback port; the real port is read back when the
        // base URL is typed in.
        HttpServer logos = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        logos.createContext("/", ex -> {
            asked.add(ex.getRequestURI().getPath());
            ex.getResponseHeaders().set("Content-Type", "image/png");
            ex.sendResponseHeaders(200, png.length);
            ex.getResponseBody().write(png);
            ex.close();
        });
        logos.start();
        try {
            IconActivity icons = Robolectric.buildActivity(IconActivity.class).setup().get();
            ((Switch) icons.findViewById(R.id.radioButtonHttp)).setChecked(true);
            ((TextView) icons.findViewById(R.id.textViewHttp)).setText("http://127.0.0.1:" + logos.getAddress().getPort() + "/loghi");
            leave(icons);

            ImageView logo = raiUnoLogo();
            // Shows the naming rule: base path, a slash, the channel name, ".png". getPath returns
            // the decoded path, so the space in "Rai 1" appears as a space.
            waitFor(() -> asked.contains("/loghi/Rai 1.png"));
            // A BitmapDrawable means the served PNG was fetched and decoded into the row.
            waitFor(() -> logo.getDrawable() instanceof BitmapDrawable);
        } finally {
            // Stopping in finally frees the port even when a wait fails.
            logos.stop(0);
        }
    }

    @Test
    public void importedZipGivesRowsTheIconNamedAfterTheChannel() throws Exception {
        // Builds the zip in memory with a single PNG entry inside a "loghi" folder, named exactly
        // after the channel.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(zip)) {
            z.putNextEntry(new ZipEntry("loghi/Rai 1.png"));
            z.write(png());
            z.closeEntry();
        }
        Uri doc = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Aloghi.zip");
        // Registers the zip bytes under a content URI, so the picker result below can point at it.
        pickableDocument(doc, "loghi.zip", new ByteArrayInputStream(zip.toByteArray()));

        IconActivity icons = Robolectric.buildActivity(IconActivity.class).setup().get();
        ((Switch) icons.findViewById(R.id.radioButtonInternal)).setChecked(true);
        // The directory button starts a picker for a result; the test takes that intent and
        // answers RESULT_OK with the zip's URI, as if a user had chosen it.
        icons.findViewById(R.id.buttonSDDir).performClick();
        Intent picker = shadowOf(icons).getNextStartedActivityForResult().intent;
        shadowOf(icons).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(doc));
        TextView path = icons.findViewById(R.id.textViewInternal);
        // The shown path ending in "/icon/loghi" means the zip's folder is now in place under an
        // "icon" directory; the wait keeps Back from racing the import.
        waitFor(() -> path.getText().toString().endsWith("/icon/loghi"));
        leave(icons);
        // 1 is the iconDirType stored for the internal source once Back has saved the settings.
        assertEquals(1, AppState.iconDirType);

        ImageView logo = raiUnoLogo();
        waitFor(() -> logo.getDrawable() instanceof BitmapDrawable);   // a missing file would leave the letter icon
    }

    /** The panel's logo: a 1x1 PNG. */
    private byte[] png() throws Exception {
        // Reads the panel's logo over HTTP so both tests serve or pack the same real PNG bytes.
        try (InputStream in = new URL(panel.baseUrl() + "/logo/x.png").openStream()) {
            return in.readAllBytes();
        }
    }
}
