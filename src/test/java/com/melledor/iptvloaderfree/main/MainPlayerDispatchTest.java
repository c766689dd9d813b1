package com.melledor.iptvloaderfree.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ListView;
import android.widget.TextView;

import com.melledor.iptvloaderfree.MainActivity;
import com.melledor.iptvloaderfree.R;
import com.melledor.iptvloaderfree.VisualizzaVideo;
import com.melledor.iptvloaderfree.screens.ScreensTestBase;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowPackageManager;

import app.config.AppState;
import vpn.config.ConfigSettings;

/** [playback] a tap on a channel row of MainActivity plays it with the playlist's player (its lettore). */
public class MainPlayerDispatchTest extends ScreensTestBase {

    /**
     * Set inside the test before the first install call, since install uses it directly.
     */
    private ShadowPackageManager packages;

    @After
    public void dropLoaded() {
        AppState.objectCache.clear();
    }

    /** A player app on the device: an activity that views http links, typed video/* or untyped. */
    private void install(String pkg, String activity) throws Exception {
        ComponentName player = new ComponentName(pkg, activity);
        packages.addActivityIfNotPresent(player);
        for (String type : new String[]{"video/*", null}) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataScheme("http");
            if (type != null) filter.addDataType(type);
            packages.addIntentFilterForActivity(player, filter);
        }
    }

    private static Intent tapFirstRow(MainActivity main, String player) {
        // The player is set just before the click, so each tap goes to the package given by the
        // caller.
        AppState.selectedPlayerPackage = player;
        ListView rows = MainScreenTest.rows(main);
        // Clicks the first visible row view at position 0, with the adapter's id for that
        // position.
        rows.performItemClick(rows.getChildAt(0), 0, rows.getItemIdAtPosition(0));
        // Returns the intent that was started, or null when the tap started none.
        return MainScreenTest.next(main);
    }

    @Test
    public void eachPlaylistPlayerGetsTheChannelAndAMissingOneOffersTheStore() throws Exception {
        ConfigSettings playlist = addPlaylist("Panel", panel.playlistUrl(), true);
        // The hint stored on the playlist becomes the selected player package once MainActivity
        // loads it, as asserted below.
        playlist.setHint("com.melledor");
        db.savePlaylist(playlist);
        packages = shadowOf(app.getPackageManager());
        // With activity checks on, startActivity throws ActivityNotFoundException for intents that
        // nothing resolves, which is what makes the removed player below start nothing.
        shadowOf(app).checkActivities(true);
        install("org.videolan.vlc", "org.videolan.vlc.gui.video.VideoPlayerActivity");
        install("com.mxtech.videoplayer.pro", "com.mxtech.videoplayer.ActivityScreen");
        install("com.other.player", "com.other.player.Play");
        MainActivity main = MainScreenTest.start();
        assertEquals("com.melledor", AppState.selectedPlayerPackage);
        String title = ((TextView) MainScreenTest.rows(main).getChildAt(0).findViewById(R.id.canaleTitolo)).getText().toString();

        // The app's own package opens VisualizzaVideo, passing the link, the title, the group and
        // a channel number as extras.
        Intent internal = tapFirstRow(main, "com.melledor");
        assertEquals(VisualizzaVideo.class.getName(), internal.getComponent().getClassName());
        String url = internal.getStringExtra("linkVideo");
        assertTrue(url, url.startsWith(panel.baseUrl() + "/live/"));
        assertTrue(title, title.contains(internal.getStringExtra("videoTitle")));
        assertEquals(main.getString(R.string.allchannel), internal.getStringExtra("gruppo"));
        assertTrue(internal.hasExtra("numeroCanale"));

        // An external player gets the same URL as the intent data, with the title in a "title"
        // extra.
        Intent vlc = tapFirstRow(main, "org.videolan.vlc");
        assertEquals("org.videolan.vlc.gui.video.VideoPlayerActivity", vlc.getComponent().getClassName());
        assertEquals(url, vlc.getDataString());
        assertEquals(internal.getStringExtra("videoTitle"), vlc.getStringExtra("title"));

        Intent mxPro = tapFirstRow(main, "com.mxtech.videoplayer.ad");   // the free MX is missing: its Pro is tried
        assertEquals("com.mxtech.videoplayer.pro", mxPro.getPackage());
        assertTrue(mxPro.getBooleanExtra("from_start", false));
        install("com.mxtech.videoplayer.ad", "com.mxtech.videoplayer.ad.ActivityScreen");
        Intent mx = tapFirstRow(main, "com.mxtech.videoplayer.ad");
        assertEquals("com.mxtech.videoplayer.ad", mx.getPackage());
        assertEquals("video/*", mx.getType());

        // An empty package gives a VIEW intent with no package, so the system picks among the
        // installed players.
        Intent chooser = tapFirstRow(main, "");
        assertEquals(Intent.ACTION_VIEW, chooser.getAction());
        assertNull(chooser.getPackage());
        assertEquals("video/*", chooser.getType());

        assertEquals("com.other.player", tapFirstRow(main, "com.other.player").getPackage());

        // After removal, the tap starts no intent and shows the "player not available" dialog
        // instead.
        packages.removePackage("org.videolan.vlc");
        assertNull(tapFirstRow(main, "org.videolan.vlc"));
        AlertDialog store = latestDialog();
        assertEquals(main.getString(R.string.playerNonDisponibileMfragment), shadowOf(store).getTitle().toString());
        // With checks off, the store intent is recorded even though no installed activity resolves
        // it.
        shadowOf(app).checkActivities(false);
        press(store.getButton(AlertDialog.BUTTON_POSITIVE));
        // The positive button opens the store details page for the missing package's id.
        assertEquals("https://play.google.com/store/apps/details?id=org.videolan.vlc", MainScreenTest.next(main).getDataString());
    }
}
