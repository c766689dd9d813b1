package com.melledor.iptvloaderfree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): runs the app under Robolectric from the launcher activity the manifest
 * declares, follows each activity it starts (pausing and stopping the one it leaves, as Android does),
 * prints each screen's activity and visible texts and writes a PNG of each screen under target/screens/.
 * The host's networks get the type names a device reports. Not part of the test suite (run with -Dtest=Start).
 * -Dstart.playlist=URL adds that playlist as a new user does (PresentationActivity, consent answered, its
 * add-playlist button, PlaylistActivity's add dialog, OK), then starts the app again from its launcher;
 * -Dstart.playlist=panel starts the replacement IPTV panel (stubs/iptvpanel) on a free loopback port and adds its M3U.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        nameNetworks();
        String playlist = System.getProperty("start.playlist", "");
        if (playlist.equals("panel")) playlist = iptvpanel.IptvPanel.start(0).playlistUrl();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), next = launch;
        File dir = new File(System.getProperty("start.screens", "target/screens"));
        dir.mkdirs();
        ActivityController<? extends Activity> left = null;
        for (int screen = 1; next != null && screen <= 8; screen++) {
            if (left != null) left.pause().stop();
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            left = Robolectric.buildActivity(type, next).setup();
            Activity activity = left.get();
            settle();
            boolean added = !playlist.isEmpty() && addPlaylist(activity, playlist);
            View root = activity.getWindow().getDecorView();
            StringBuilder texts = new StringBuilder();
            collectTexts(root, texts);
            System.out.println("== screen " + screen + ": " + type.getName() + "\n" + texts);
            writePng(root, new File(dir, screen + "-" + type.getSimpleName() + ".png"));
            next = shadowOf(activity).getNextStartedActivity();
            if (added) { // the playlist added, the user starts the app again from its launcher
                playlist = "";
                if (next == null) next = launch;
            }
        }
    }

    /** Robolectric's networks have no type name; a device's have the one the framework gives their type. */
    public static void nameNetworks() {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        for (NetworkInfo info : connectivity.getAllNetworkInfo()) {
            ReflectionHelpers.setField(info, "mTypeName", ConnectivityManager.getNetworkTypeName(info.getType()));
        }
    }

    /**
     * As a new user adds a playlist: on PresentationActivity the consent dialog answered and the
     * add-playlist button; on PlaylistActivity (CARICA_ADD 2) title and URL typed in its add dialog, OK.
     * Returns true once the playlist is added.
     */
    static boolean addPlaylist(Activity activity, String url) throws InterruptedException {
        if (activity instanceof PresentationActivity) {
            ShadowDialog.getLatestDialog().findViewById(R.id.consent_personalised).performClick();
            activity.findViewById(R.id.addPlaylist).performClick();
        }
        if (!(activity instanceof PlaylistActivity)) return false;
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.titleView)).setText("Playlist");
        ((TextView) dialog.findViewById(R.id.urlView)).setText(url);
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        System.out.println("== playlist added: " + url);
        return true;
    }

    /** Runs the main looper and lets background tasks post their results, for a few seconds at most. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
            Thread.sleep(100);
        }
    }

    static void collectTexts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectTexts(group.getChildAt(i), out);
        }
    }

    static void writePng(View root, File file) throws Exception {
        int w = root.getWidth() > 0 ? root.getWidth() : 480, h = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
