/*
 * Drives IconActivity under Robolectric to check two things: that the four source switches behave
 * as a single choice whose fields are saved to the icon preferences row, and that a zip picked
 * from the document picker is unpacked into the app's icon folder. Both tests act on the views,
 * close the screen with onBackPressed and poll with waitFor until the activity is finishing before
 * reading the database. The app, panel, db and helpers come from ScreensTestBase.
 */
package com.melledor.iptvloaderfree.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Switch;
import android.widget.TextView;

import com.melledor.iptvloaderfree.IconActivity;
import com.melledor.iptvloaderfree.MainActivity;
import com.melledor.iptvloaderfree.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import epg.EpgSettings;

/** IconActivity: the four switches as one choice, saved in the Preferenze row; the icon zip import. */
public class IconScreenTest extends ScreensTestBase {

    @Test
    public void httpChoiceSavesUrlAndFolderInTheirOwnFields() throws Exception {
        IconActivity activity = Robolectric.buildActivity(IconActivity.class).setup().get();
        Switch playlist = activity.findViewById(R.id.radioButtonImageFromPlaylist), http = activity.findViewById(R.id.radioButtonHttp);
        // On a fresh database the playlist switch is the one already checked.
        assertTrue(playlist.isChecked());

        ((TextView) activity.findViewById(R.id.textViewInternal)).setText("/sdcard/icone");
        // Built from the loopback panel so the saved value is a URL the test can compare exactly.
        String base = panel.baseUrl() + "/logo";
        http.setChecked(true);
        ((TextView) activity.findViewById(R.id.textViewHttp)).setText(base);
        // Checking the HTTP switch must clear the playlist and no-selection switches, which is
        // what makes the four act as one choice.
        assertTrue(!playlist.isChecked() && !((Switch) activity.findViewById(R.id.radioButtonNoSelect)).isChecked());

        activity.onBackPressed();
        waitFor(activity::isFinishing);
        EpgSettings saved = db.getIconPreferences();
        // The HTTP choice is stored as mode 2.
        assertEquals(2, (int) saved.getMode());
        assertEquals(base, saved.getHttpUrl());
        // The internal path typed earlier is kept in its own field even though HTTP is the active
        // choice.
        assertEquals("/sdcard/icone", saved.getInternalPath());
        // Closing the screen also writes isShouldReload into the "prefs" file, and MainActivity is
        // the next activity started.
        assertTrue(app.getSharedPreferences("prefs", Context.MODE_PRIVATE).getBoolean("isShouldReload", false));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void zipFromTheDocumentPickerIsUnpackedIntoTheIconFolder() throws Exception {
        // Builds an in-memory zip holding one entry, "Rai 1.png", whose bytes are the first four
        // of the PNG signature.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(zip)) {
            z.putNextEntry(new ZipEntry("Rai 1.png"));
            z.write(new byte[]{(byte) 0x89, 'P', 'N', 'G'});
            z.closeEntry();
        }
        Uri doc = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Aicone.zip");
        // Registers both a display-name cursor and a byte stream for this Uri, so the picker
        // result can be resolved and read.
        pickableDocument(doc, "icone.zip", new ByteArrayInputStream(zip.toByteArray()));

        IconActivity activity = Robolectric.buildActivity(IconActivity.class).setup().get();
        ((Switch) activity.findViewById(R.id.radioButtonInternal)).setChecked(true);
        List<Thread> setBy = new CopyOnWriteArrayList<>(); // a device throws when a view is touched off the UI thread
        ((TextView) activity.findViewById(R.id.textViewInternal)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            public void onTextChanged(CharSequence s, int a, int b, int c) { setBy.add(Thread.currentThread()); }
            public void afterTextChanged(Editable e) { }
        });
        // The button opens the system picker; receiveResult then hands back the document Uri as if
        // the user had chosen it.
        activity.findViewById(R.id.buttonSDDir).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(doc));

        File icon = new File(new File(app.getFilesDir(), "icon"), "Rai 1.png");
        // Unpacking finishes on another thread, so the test polls for the file instead of
        // asserting straight away.
        waitFor(icon::exists);
        String folder = icon.getParent() + File.separator; // PNGs at the zip's top level
        waitFor(() -> ((TextView) activity.findViewById(R.id.textViewInternal)).getText().toString().equals(folder));
        // The zip copied into the icon folder is removed once it has been unpacked.
        waitFor(() -> !new File(icon.getParentFile(), "icone.zip").exists());
        // A list equal to just the main looper's thread means the path field changed exactly once,
        // and on the UI thread.
        assertEquals(List.of(Looper.getMainLooper().getThread()), setBy);
        activity.onBackPressed(); // saved, so the rows find the icons after a restart
        waitFor(activity::isFinishing);
        // The folder written into the text field is the path that gets saved.
        assertEquals(folder, db.getIconPreferences().getInternalPath());
    }
}
