/*
 * Robolectric tests that run ServiceRecording and ServiceDownload against two loopback servers
 * built in setUp. One is an HttpServer serving fixed VOD paths. The other is a raw ServerSocket
 * thread, serveLive, that acts as a live stream which drops midway and then answers Range
 * requests. Each test starts a service, then polls with await until a file, a request count or the
 * stopped-by-self flag appears; await idles the main looper so posted work and notifications run.
 * Two latches are shared with the server threads: queued holds the missing-item reply until a
 * second item has been queued, and release holds the end-of-stream reply until tearDown. The last
 * test drives ChannelOptionsDialog through its size confirmation to the Intent it starts.
 */
package com.melledor.iptvloaderfree.vod;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;
import com.melledor.iptvloaderfree.R;
import com.melledor.iptvloaderfree.utility.ServiceDownload;
import com.melledor.iptvloaderfree.utility.ServiceRecording;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.config.AppState;
import app.slider.ChannelOptionsDialog;
import vpn.config.ConsentRecord;
import vpn.config.ServerParcel;

/** [record]: ServiceRecording and ServiceDownload against a loopback stream server. */
@RunWith(RobolectricTestRunner.class)
public class RecordDownloadTest {
    /**
     * Source bytes for both servers; setUp fills index i with (byte)(i * 7), for example 37 * 7 =
     * 259 wraps to 3, so a repeated or skipped chunk changes the file that assertArrayEquals
     * compares.
     */
    private final byte[] stream = new byte[6000];
    /**
     * Range header of each live connection in arrival order, stored as "null" when absent; the
     * server thread writes it and the test reads it, so both sides synchronize on the list itself.
     */
    private final List<String> ranges = new ArrayList<>();
    /**
     * Keeps serveLive's reply to a request past the end pending, so the recorder sits on an open
     * connection instead of retrying; tearDown counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Keeps the missing.mkv reply pending until the test has queued a second item behind it.
     */
    private final CountDownLatch queued = new CountDownLatch(1);
    private HttpServer server;
    private ServerSocket live;
    private Application app;
    private File dir;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < stream.length; i++)
            stream[i] = (byte) (i * 7);
        app = RuntimeEnvironment.getApplication();
        // Download folder under the app files dir built from two string resources; both services
        // receive it as "path" and the tests look for their files here.
        dir = new File(app.getFilesDir(), app.getString(R.string.path) + "/" + app.getString(R.string.path_iptvdownload));
        // Port 0 lets the system pick a free port; url() reads it back from getAddress().
        server = HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets the missing.mkv handler block on queued while film.mkv requests are
        // still served on other threads.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.createContext("/vod/film.mkv", ex -> {
            // Declares and sends exactly 5000 of the 6000 pattern bytes, so a complete download
            // equals the first 5000 bytes of stream.
            ex.sendResponseHeaders(200, 5000);
            ex.getResponseBody().write(stream, 0, 5000);
            ex.close();
        });
        server.createContext("/vod/missing.mkv", ex -> { // answers once the test has queued behind it
            try { queued.await(20, TimeUnit.SECONDS); } catch (InterruptedException ignored) { }
            ex.sendResponseHeaders(404, -1);
            ex.close();
        });
        // Any other /vod/ path, such as /vod/live.ts in the 404 test, gets 404 with no body (-1);
        // the two more specific contexts above take precedence for their own paths.
        server.createContext("/vod/", ex -> { ex.sendResponseHeaders(404, -1); ex.close(); });
        server.start();
        // Backlog of 5 on the loopback address; serveLive handles one connection at a time.
        live = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread liveThread = new Thread(this::serveLive);
        liveThread.setDaemon(true);
        liveThread.start();
    }

    /** A live stream that drops after half its bytes, then honours Range; at its end it has no new data yet. */
    private void serveLive() {
        while (!live.isClosed()) {
            try (Socket socket = live.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
                String range = null;
                // Reads header lines up to the blank line that ends the request, keeping only the
                // text after "range:", so "Range: bytes=3000-" yields "bytes=3000-".
                for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine())
                    if (line.toLowerCase().startsWith("range:"))
                        range = line.substring(6).trim();
                boolean first;
                synchronized (ranges) { ranges.add(String.valueOf(range)); first = ranges.size() == 1; }
                // Drops every non-digit to get the start offset: "bytes=3000-" gives 3000, and no
                // header gives 0.
                int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
                OutputStream out = socket.getOutputStream();
                // An offset of 6000 or more means the recorder already has every byte; the 416
                // reply waits on release, so there is no new data until tearDown.
                if (from >= stream.length) {
                    release.await(20, TimeUnit.SECONDS);
                    out.write("HTTP/1.1 416 Range Not Satisfiable\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                } else if (first) {
                    out.write(("HTTP/1.1 206 Partial Content\r\nContent-Type: video/mp2t\r\nContent-Length: " + stream.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                    out.write(stream, 0, 3000); // then the connection drops
                } else {
                    // Later connections get the rest as 206 with a matching Content-Range; from
                    // 3000 this is Content-Length 3000 and "bytes 3000-5999/6000".
                    out.write(("HTTP/1.1 206 Partial Content\r\nContent-Type: video/mp2t\r\nContent-Length: " + (stream.length - from)
                            + "\r\nContent-Range: bytes " + from + "-" + (stream.length - 1) + "/" + stream.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                    out.write(stream, from, stream.length - from);
                }
                out.flush();
            } catch (Exception ignored) {
            }
        }
    }

    @After
    public void tearDown() {
        // Counting down the latches frees any server thread still waiting, so no handler stays
        // blocked after the test.
        release.countDown();
        queued.countDown();
        server.stop(0);
        // Closing the socket makes accept throw in serveLive, and its isClosed check then ends the
        // loop.
        try { live.close(); } catch (java.io.IOException ignored) { }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Polls for up to 30 seconds; each round idles the main looper so Handler posts from the
     * services run on the test thread, then sleeps 20 ms so worker threads can progress.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * The "tag" extra is the file name the test later expects in dir.
     */
    private Intent download(String name) {
        return new Intent(app, ServiceDownload.class).setAction("VAI")
                .putExtra("url", url("/vod/" + name)).putExtra("path", dir.getPath()).putExtra("tag", name);
    }

    @Test
    public void recordingResumesAfterADropWithoutRepeatingBytesAndStopsOnStop() throws Exception {
        Intent vai = new Intent(app, ServiceRecording.class).setAction("VAI").putExtra("url", "http://127.0.0.1:" + live.getLocalPort() + "/live/1.ts")
                .putExtra("path", dir.getPath()).putExtra("tag", "Rai_1-2026_12_18_12_00_00.ts").putExtra("time", "1");
        // startCommand(0, 1) delivers the "VAI" intent to the created service, which begins
        // recording on its own thread.
        ServiceRecording service = Robolectric.buildService(ServiceRecording.class, vai).create().startCommand(0, 1).get();
        File file = new File(dir, "Rai_1-2026_12_18_12_00_00.ts");
        // Three range requests mean: the full request, the resume after the drop at 3000, and the
        // request at 6000 now waiting on release; by then the file must hold all 6000 bytes.
        await(() -> { synchronized (ranges) { return ranges.size() >= 3; } });
        assertArrayEquals(stream, Files.readAllBytes(file.toPath()));
        // The second offset equals the 3000 bytes written before the drop, which together with the
        // exact file match shows the resume neither repeated nor skipped bytes.
        assertEquals(Arrays.asList("bytes=0-", "bytes=3000-", "bytes=6000-"), ranges.subList(0, 3));

        // Advancing the looper clock by one second lets the periodic notification update run; its
        // big text must start with "00:00:5" and end with R.string.toend.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        String text = String.valueOf(shadowOf(manager).getAllNotifications().get(0).extras.getCharSequence(NotificationCompat.EXTRA_BIG_TEXT));
        assertTrue(text, text.startsWith("00:00:5") && text.endsWith(app.getString(R.string.toend)));

        // STOP is sent to the same instance, which must stop itself, show the
        // RegistrazioneInterrotta toast and remove its notification.
        service.onStartCommand(new Intent(app, ServiceRecording.class).setAction("STOP"), 0, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(app.getString(R.string.RegistrazioneInterrotta), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    @Test
    public void recordingOfAStreamThatAnswers404StopsWithTheErrorAndLeavesNoFile() throws Exception {
        Intent vai = new Intent(app, ServiceRecording.class).setAction("VAI").putExtra("url", url("/vod/live.ts"))
                .putExtra("path", dir.getPath()).putExtra("tag", "Rai_1-2026_12_18_13_00_00.ts").putExtra("time", "1");
        ServiceRecording service = Robolectric.buildService(ServiceRecording.class, vai).create().startCommand(0, 1).get();
        await(() -> shadowOf(service).isStoppedBySelf()); // out of the foreground, so the next recording is not refused
        assertTrue(shadowOf(service).isForegroundStopped());
        // A 404 must leave no file behind under the tag name.
        assertFalse(new File(dir, "Rai_1-2026_12_18_13_00_00.ts").exists());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The error notification is awaited separately because it may be posted after the service
        // has already stopped.
        await(() -> !shadowOf(manager).getAllNotifications().isEmpty());
        assertEquals(app.getString(R.string.erroreRecording),
                String.valueOf(shadowOf(manager).getAllNotifications().get(0).extras.getCharSequence(NotificationCompat.EXTRA_BIG_TEXT)));
    }

    @Test
    public void recordingPausesBeforeItReconnectsToAServerThatDropsEachConnection() throws Exception {
        // Backlog of 50; the accept thread closes every socket at once and counts it.
        ServerSocket dropping = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        java.util.concurrent.atomic.AtomicInteger connections = new java.util.concurrent.atomic.AtomicInteger();
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    dropping.accept().close();
                    connections.incrementAndGet();
                }
            } catch (java.io.IOException closed) { }
        });
        accept.setDaemon(true);
        accept.start();
        Intent vai = new Intent(app, ServiceRecording.class).setAction("VAI").putExtra("url", "http://127.0.0.1:" + dropping.getLocalPort() + "/live/2.ts")
                .putExtra("path", dir.getPath()).putExtra("tag", "Rai_1-2026_12_18_14_00_00.ts").putExtra("time", "1");
        ServiceRecording service = Robolectric.buildService(ServiceRecording.class, vai).create().startCommand(0, 1).get();
        // Over 2.5 seconds of real time, fewer than 20 connections shows the service pauses
        // between retries instead of reconnecting in a tight loop.
        Thread.sleep(2500);
        service.onStartCommand(new Intent(app, ServiceRecording.class).setAction("STOP"), 0, 2);
        // Closing the socket makes accept throw IOException, which ends the accept thread.
        dropping.close();
        assertTrue(connections.get() + " connections", connections.get() < 20); // a try may connect twice
    }

    @Test
    public void downloadQueueMovesOnAfterAFailedItem() throws Exception {
        // missing.mkv is started first, and its handler holds the reply on queued.
        ServiceDownload service = Robolectric.buildService(ServiceDownload.class, download("missing.mkv")).create().startCommand(0, 1).get();
        // film.mkv is added while the first item is still in flight, so it has to wait in the
        // queue behind it.
        service.onStartCommand(download("film.mkv"), 0, 2);
        // Only now does the 404 go out, after film.mkv is already queued.
        queued.countDown();
        await(() -> shadowOf(service).isStoppedBySelf() && new File(dir, "film.mkv").length() == 5000);
        assertArrayEquals(Arrays.copyOf(stream, 5000), Files.readAllBytes(new File(dir, "film.mkv").toPath()));
        assertTrue(ShadowToast.showedToast(app.getString(R.string.erroredownload) + " missing.mkv"));
        assertEquals(app.getString(R.string.DownloadCompletato), ShadowToast.getTextOfLatestToast());
        // The saved queue under "gestionecoda"/"coda" must no longer hold the failed item.
        assertFalse(app.getSharedPreferences("gestionecoda", Context.MODE_PRIVATE).getString("coda", "").contains("missing.mkv"));
    }

    @Test
    public void restartWithoutIntentResumesTheSavedQueue() throws Exception {
        // The queue is stored as Gson JSON of a ConsentRecord list under the same prefs file and
        // key the service uses, as if left over from an earlier run.
        String saved = new Gson().toJson(Arrays.asList(new ConsentRecord("film.mkv", url("/vod/film.mkv"), dir.getPath(), 0L)));
        app.getSharedPreferences("gestionecoda", Context.MODE_PRIVATE).edit().putString("coda", saved).commit();
        ServiceDownload service = Robolectric.buildService(ServiceDownload.class).create().get();
        // A null intent is what a restarted sticky service receives; the service must then take
        // its work from the saved queue.
        service.onStartCommand(null, 0, 1);
        await(() -> shadowOf(service).isStoppedBySelf());
        assertEquals(5000, new File(dir, "film.mkv").length());
    }

    @Test
    public void channelCardDownloadAsksWithTheProbedSizeAndQueuesTheFile() throws Exception {
        String group = app.getString(R.string.allchannel);
        ServerParcel film = new ServerParcel("Il film", "", url("/vod/film.mkv"), "", group, "", "", false, false, true, false, 1, false, "");
        // AppState.groupedChannels is static and shared across tests, so it is cleared before this
        // test's single entry is put under R.string.allchannel.
        AppState.groupedChannels.clear();
        AppState.groupedChannels.put(group, new ArrayList<>(Arrays.asList(film)));
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ChannelOptionsDialog dialog = new ChannelOptionsDialog();
        android.os.Bundle args = new android.os.Bundle();
        // "gruppo", "rowSelected" and "numeroPagina" select the film at row 0 of that group.
        args.putString("gruppo", group);
        args.putInt("rowSelected", 0);
        args.putInt("numeroPagina", 1);
        dialog.setArguments(args);
        dialog.show(activity.getSupportFragmentManager(), "slider");
        shadowOf(Looper.getMainLooper()).idle();

        View card = dialog.getDialog().findViewById(R.id.buttonDownload);
        assertEquals(View.VISIBLE, card.getVisibility());
        // The click probes film.mkv before asking, which is why the confirmation is awaited rather
        // than read at once.
        card.performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The probed 5000 bytes appear as "4.88 KB" (5000 / 1024 = 4.88), after the name "Il film"
        // shown as "Il_film.mkv".
        assertTrue(String.valueOf(shadowOf(confirm).getMessage()).startsWith("Il_film.mkv \n4.88 KB"));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The positive button starts ServiceDownload with the same "VAI" action and extras that
        // download() builds.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("VAI", started.getAction());
        assertEquals(url("/vod/film.mkv"), started.getStringExtra("url"));
        assertEquals(dir.getPath(), started.getStringExtra("path"));
        assertEquals("Il_film.mkv", started.getStringExtra("tag"));
    }
}
