/*
 * Drives the VisualizzaVideo player activity under Robolectric against a loopback HTTP server. The
 * tests check which stream it plays, which media source it builds from a URL, how next, digit
 * keys, the settings dialog and the menu key change channel or view, and how it reacts to stream
 * errors. setUp rebuilds the shared AppState channel lists before each test. Every test launches
 * the activity through start, which sends the four extras, runs the lifecycle and drains the main
 * looper. The error tests advance the looper clock in short real-time steps, because the player's
 * loaders answer from other threads.
 */
package com.melledor.iptvloaderfree.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.melledor.iptvloaderfree.R;
import com.melledor.iptvloaderfree.VisualizzaVideo;
import com.melledor.iptvloaderfree.VisualizzaVideoSingolo;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import app.config.AppState;
import app.groups.GroupsDialogFragment;
import vpn.config.ServerParcel;

/** The internal player as MainActivity starts it: extras linkVideo, videoTitle, gruppo, numeroCanale. */
@RunWith(RobolectricTestRunner.class)
public class VisualizzaVideoTest {

    /**
     * Created per test on a free port; channel builds every URL from this server's port, so the
     * server must exist before any channel is made.
     */
    private HttpServer server;
    private String all;
    /**
     * Priorities 1, 2 and 3; the Sport group lists three before two, so its order differs from
     * priority order.
     */
    private ServerParcel one, two, three;
    /**
     * Incremented on the server's handler thread and read on the test thread, hence atomic; only
     * the 404 retry test reads it.
     */
    private final AtomicInteger requestsForTwo = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        // Loopback stream server: /junk/ serves bytes no extractor reads, /fail/ answers 500, the rest 404.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/live/2.ts")) requestsForTwo.incrementAndGet();
            byte[] body = new byte[4096];
            Arrays.fill(body, (byte) 'x');
            // A length of -1 sends headers with no body; only /junk/ gets the 4096 bytes of 'x'.
            exchange.sendResponseHeaders(path.startsWith("/junk/") ? 200 : path.startsWith("/fail/") ? 500 : 404,
                    path.startsWith("/junk/") ? body.length : -1);
            if (path.startsWith("/junk/")) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The localized name of the all-channels group, used both as the gruppo extra and as a
        // groupedChannels key.
        all = RuntimeEnvironment.getApplication().getString(R.string.allchannel);
        one = channel("Uno", "live/1.m3u8", 1, false);
        two = channel("Due", "live/2.ts", 2, false);
        three = channel("Tre", "live/3.ts", 3, false);
        // AppState is static and outlives a test, so it is rebuilt here and groupedChannels is
        // cleared of groups left by earlier tests.
        AppState.channels = new ArrayList<>(Arrays.asList(one, two, three));
        AppState.groupedChannels.clear();
        AppState.groupedChannels.put(all, AppState.channels);
        AppState.groupedChannels.put("Sport", new ArrayList<>(Arrays.asList(three, two)));
        // The recent-channels group is registered, but empty.
        AppState.groupedChannels.put(RuntimeEnvironment.getApplication().getString(R.string.recenti), new ArrayList<>());
    }

    @After
    public void tearDown() {
        // A delay of 0 closes the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    private ServerParcel channel(String name, String path, int number, boolean vod) {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
        // Only name, URL, vod flag and number vary; the number is what start later sends as
        // numeroCanale through getPriority, e.g. 7 for the film test.
        return new ServerParcel(name, "", url, "", "Sport", "", "", false, false, vod, false, number, false, "");
    }

    private ActivityController<VisualizzaVideo> start(ServerParcel channel, String group) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VisualizzaVideo.class)
                .putExtra("linkVideo", channel.getUrl()).putExtra("videoTitle", channel.getName())
                .putExtra("gruppo", group).putExtra("numeroCanale", channel.getPriority());
        // setup() takes the activity through create, start and resume; the idle then runs the
        // tasks these posted, so the player has its media item before assertions.
        ActivityController<VisualizzaVideo> controller = Robolectric.buildActivity(VisualizzaVideo.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static ExoPlayer player(VisualizzaVideo activity) {
        // Returns null when the view holds no player, which awaitError checks for.
        return (ExoPlayer) ((PlayerView) activity.findViewById(R.id.video_view)).getPlayer();
    }

    private static String playing(VisualizzaVideo activity) {
        // Throws if the player has no current media item.
        return player(activity).getCurrentMediaItem().localConfiguration.uri.toString();
    }

    @Test
    public void playsTheChannelOfTheExtrasWithItsTrackSelector() {
        VisualizzaVideo activity = start(two, all).get();
        assertEquals(two.getUrl(), playing(activity));
        DefaultTrackSelector selector = (DefaultTrackSelector) player(activity).getTrackSelector();
        // The activity's track selector is expected to disable the renderer at index 2.
        assertTrue(selector.getParameters().getRendererDisabled(2));
    }

    @Test
    public void mediaSourceFollowsTheUrlType() throws Exception {
        VisualizzaVideo activity = start(one, all).get();
        // The method is not public, so it is found with getDeclaredMethod and opened with
        // setAccessible; host h is never contacted, since sources are only built.
        Method build = VisualizzaVideo.class.getDeclaredMethod("buildMediaSource", Uri.class);
        build.setAccessible(true);
        assertTrue(build.invoke(activity, Uri.parse("http://h/a.m3u8")) instanceof HlsMediaSource);
        assertTrue(build.invoke(activity, Uri.parse("http://h/a.mpd")) instanceof DashMediaSource);
        assertTrue(build.invoke(activity, Uri.parse("http://h/a.ism/Manifest")) instanceof SsMediaSource);
        assertTrue(build.invoke(activity, Uri.parse("http://h/a.ts")) instanceof ProgressiveMediaSource);
    }

    @Test
    public void nextStepsByPriorityInAllChannelsAndWrapsInsideAGroup() {
        VisualizzaVideo activity = start(one, all).get();
        activity.findViewById(R.id.exo_next_icon).performClick();
        assertEquals(two.getUrl(), playing(activity));

        // In Sport, ordered three, two, next from two, the last entry, wraps to three at index 0.
        activity = start(two, "Sport").get();
        activity.findViewById(R.id.exo_next_icon).performClick();
        assertEquals(three.getUrl(), playing(activity));
    }

    @Test
    public void typedNumberLoadsThatChannelAfterThreeSeconds() throws Exception {
        VisualizzaVideo activity = start(one, all).get();
        // This local hides the field three, hence this.three in the assertion.
        KeyEvent three = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_3);
        activity.onKeyUp(KeyEvent.KEYCODE_3, three);   // the first digit after resume only arms the gate
        activity.onKeyUp(KeyEvent.KEYCODE_3, three);
        // 3.5 s of real time passes the three-second delay, then idling the main looper runs the
        // posted load of channel 3.
        Thread.sleep(3500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(this.three.getUrl(), playing(activity));
    }

    @Test
    public void settingsDialogSavesIjkAndReloadsWithTheIjkView() {
        VisualizzaVideo activity = start(two, all).get();
        activity.findViewById(R.id.exo_impostazioni).performClick();
        Dialog settings = ShadowDialog.getLatestDialog();
        // Choosing IJK should save PlayerIJK true and player pref "2", and swap the ExoPlayer view
        // for the IJK view.
        settings.findViewById(R.id.radioPlayerIJK).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertTrue(prefs.getBoolean("PlayerIJK", false));
        assertEquals("2", prefs.getString(activity.getString(R.string.pref_key_player), null));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ijk_video_view).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.video_view).getVisibility());
    }

    @Test
    public void groupsKeyOpensTheGroupsDialog() throws Exception {
        VisualizzaVideo activity = start(two, "Sport").get();
        // The menu key is expected to open the groups dialog for the group in the extras.
        activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        Fragment dialog = null;
        // Polled up to 50 times every 50 ms, since the fragment is not yet registered right after
        // the key event.
        for (int i = 0; i < 50 && dialog == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            dialog = activity.getSupportFragmentManager().findFragmentByTag("dialog");
        }
        assertTrue(dialog instanceof GroupsDialogFragment);
        assertEquals("Sport", dialog.getArguments().getString("gruppo"));
    }

    /** Advances the clock of the player's loaders until the stream's error has reached the activity. */
    private static void awaitError(VisualizzaVideo activity) throws Exception {
        // At most 200 rounds of 20 ms real sleep plus 200 ms of looper clock; it stops as soon as
        // the player reports an error.
        for (int i = 0; i < 200 && (player(activity) == null || player(activity).getPlayerError() == null); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        // A last idle runs whatever the activity posted on seeing the error.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void vodStreamNoExtractorReadsHandsOnToVisualizzaVideoSingolo() throws Exception {
        // A VOD channel under /junk/ is answered 200 with bytes no extractor reads; it is appended
        // to AppState.channels so the activity can find it.
        ServerParcel film = channel("Film", "junk/7.mkv", 7, true);
        AppState.channels.add(film);
        VisualizzaVideo activity = start(film, all).get();
        awaitError(activity);
        // The activity is expected to pass URL and number to VisualizzaVideoSingolo and finish
        // itself.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(VisualizzaVideoSingolo.class.getName(), next.getComponent().getClassName());
        assertEquals(film.getUrl(), next.getStringExtra("linkVideo"));
        assertEquals(7, next.getIntExtra("numeroCanale", 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void streamAnswering404IsRetriedInPlace() throws Exception {
        VisualizzaVideo activity = start(two, all).get();
        // the loader's own retries stop after a few requests; each 404 then prepares the player again
        for (int i = 0; i < 200 && requestsForTwo.get() < 8; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        // After repeated 404s the same URL is still playing, with no dialog, no new activity and
        // no finish.
        assertTrue(requestsForTwo.get() >= 8);
        assertEquals(two.getUrl(), playing(activity));
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void liveStreamFailingOtherwiseOffersTheExternalPlayers() throws Exception {
        // A live channel under /fail/ gets 500s; a dialog with the VLC choice is expected while
        // the activity stays open.
        ServerParcel failing = channel("Guasto", "fail/8.ts", 8, false);
        AppState.channels.add(failing);
        VisualizzaVideo activity = start(failing, all).get();
        awaitError(activity);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.radioVLC));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void singoloPlaysThroughTheIjkViewAndANumberJumpRestartsVisualizzaVideo() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VisualizzaVideoSingolo.class)
                .putExtra("linkVideo", two.getUrl()).putExtra("videoTitle", two.getName())
                .putExtra("gruppo", all).putExtra("numeroCanale", 2);
        VisualizzaVideoSingolo activity = Robolectric.buildActivity(VisualizzaVideoSingolo.class, intent).setup().get();
        // VisualizzaVideoSingolo shows the IJK view and hides the ExoPlayer view from the start.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ijk_video_view).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.video_view).getVisibility());

        KeyEvent three = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_3);
        activity.onKeyUp(KeyEvent.KEYCODE_3, three);   // the first key-up after resume only re-enables the keys
        activity.onKeyUp(KeyEvent.KEYCODE_3, three);
        Thread.sleep(3500);
        shadowOf(Looper.getMainLooper()).idle();
        // After the delay, typing 3 should start VisualizzaVideo with channel 3's URL and number.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(VisualizzaVideo.class.getName(), next.getComponent().getClassName());
        assertEquals(3, next.getIntExtra("numeroCanale", 0));
        assertEquals(this.three.getUrl(), next.getStringExtra("linkVideo"));
    }
}
