/*
 * Robolectric tests play streams in VisualizzaVideo through ExoPlayer, serving a hand-built MP4
 * from a local HTTP server and decoding it with a fake pass-through AVC codec. setUp registers the
 * codec, starts the server and fills AppState with a live channel and a VOD film, with only the
 * film in recents. It also stores a playlist in a freshly reset IptvDatabase. start opens the
 * player with the channel's extras and a surface, and awaitReady runs the player's thread and the
 * main looper until the stream is READY. The tests then check the recents tab and table, and the
 * VOD position kept in the "Tempo" preferences.
 */
package com.melledor.iptvloaderfree.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.Surface;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.ui.PlayerView;
import com.melledor.iptvloaderfree.R;
import com.melledor.iptvloaderfree.VisualizzaVideo;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import app.config.AppState;
import app.evsavo.IptvDatabase;
import vpn.config.ConfigSettings;
import vpn.config.ServerParcel;

/** Recents and VOD resume need a stream that really reaches READY with a video format. */
@RunWith(RobolectricTestRunner.class)
public class RecentsResumeTest {

    private HttpServer server;
    private String recenti;
    private ServerParcel live, film;

    @Before
    public void setUp() throws Exception {
        // A decoder that passes samples through, as the fake MediaCodec of Robolectric offers.
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, "video/avc");
        CodecProfileLevel level = new CodecProfileLevel();
        level.profile = CodecProfileLevel.AVCProfileBaseline;
        level.level = CodecProfileLevel.AVCLevel51;
        // The codec list advertises a non-encoder AVC decoder with one profile and level, so
        // ExoPlayer's codec selection finds a decoder for the stream.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("fake.avc")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                        .setIsEncoder(false).setProfileLevels(new CodecProfileLevel[]{level})
                        .setColorFormats(new int[]{0x7f420888}).build()).build());
        // The decoder copies each input buffer to its output unchanged, with 1024-byte input and
        // output buffers.
        ShadowMediaCodec.addDecoder("fake.avc", new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(in)));
        // ExoPlayer caches decoder lookups, so the cache is cleared to make it query the list with
        // the new codec.
        MediaCodecUtil.clearDecoderInfoCache();

        byte[] mp4 = mp4();
        // Port 0 gives a free port, which channel reads back when building the stream addresses.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path gets the same MP4, so the live channel and the film both play it.
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "video/mp4");
            exchange.sendResponseHeaders(200, mp4.length);
            exchange.getResponseBody().write(mp4);
            exchange.close();
        });
        server.start();
        Context app = RuntimeEnvironment.getApplication();
        recenti = app.getString(R.string.recenti);
        live = channel("Uno", "live/1.mp4", 1, false);
        film = channel("Film", "movie/2.mp4", 2, true);
        // Live "Uno" is number 1 and film "Film" is number 2. Recents starts with only the film,
        // so the first test can see the live channel put in front of it.
        AppState.channels = new ArrayList<>(Arrays.asList(live, film));
        AppState.groupedChannels.clear();
        AppState.groupedChannels.put(app.getString(R.string.allchannel), AppState.channels);
        AppState.groupedChannels.put(recenti, new ArrayList<>(Arrays.asList(film)));
        // Clears the database singleton first, so this test's playlist goes into a new database
        // instance.
        resetDatabase();
        ConfigSettings playlist = new ConfigSettings();
        playlist.setLabel("Lista");
        // The playlist address is only stored. The streams come from the channels' own addresses.
        playlist.setText("http://127.0.0.1:1/get.php");
        playlist.setHint("com.melledor");
        // The new row's id becomes the selected playlist, which keys both the recents table and
        // the saved positions.
        AppState.selectedPlaylistId = (int) IptvDatabase.getInstance(app).insertPlaylist(playlist);
    }

    @After
    public void tearDown() throws Exception {
        server.stop(0);
        IptvDatabase.getInstance(RuntimeEnvironment.getApplication()).close();
        resetDatabase();
    }

    private static void resetDatabase() throws Exception {
        // The private static "instance" is cleared by reflection, so the next getInstance opens a
        // new database. tearDown closes the old one first.
        Field f = IptvDatabase.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    private ServerParcel channel(String name, String path, int number, boolean vod) {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
        // Every channel has group "Sport". The tenth argument marks VOD and the number is the
        // channel number passed on to the player.
        return new ServerParcel(name, "", url, "", "Sport", "", "", false, false, vod, false, number, false, "");
    }

    /** 60 one-second H.264 samples (320x240, baseline, every one a key frame) in a plain MP4. */
    private static byte[] mp4() throws IOException {
        // The ftyp box is 24 bytes: a 16-byte body plus the 8-byte header.
        byte[] ftyp = box("ftyp", "isom".getBytes(), ints(0), "isomavc1".getBytes());
        // The moov size does not depend on the chunk offset, so it is built once to learn it.
        int offset = ftyp.length + moov(0).length + 8;
        ByteArrayOutputStream samples = new ByteArrayOutputStream();
        // Each sample is 6 bytes, so the mdat body is 360 bytes, matching the fixed sample size of
        // 6 and count of 60 in stsz.
        for (int i = 0; i < 60; i++) samples.write(new byte[]{0, 0, 0, 2, 0x65, (byte) 0x88});
        return concat(ftyp, moov(offset), box("mdat", samples.toByteArray()));
    }

    private static byte[] moov(int offset) throws IOException {
        byte[] sps = {0x67, 0x42, (byte) 0xC0, 0x1E, (byte) 0xF4, 0x0A, 0x0F, (byte) 0xC8};
        byte[] pps = {0x68, (byte) 0xCE, 0x38, (byte) 0x80};
        byte[] avcC = concat(new byte[]{1, 0x42, (byte) 0xC0, 0x1E, (byte) 0xFF, (byte) 0xE1, 0, (byte) sps.length}, sps,
                new byte[]{1, 0, (byte) pps.length}, pps);
        // Width 320 and height 240 are packed into one int, the width in the high 16 bits.
        byte[] avc1 = concat(new byte[6], new byte[]{0, 1}, new byte[16], ints((320 << 16) | 240, 0x480000, 0x480000, 0),
                new byte[]{0, 1}, new byte[32], new byte[]{0, 0x18, -1, -1}, box("avcC", avcC));
        // stts gives 60 samples of 1000 ticks each. With the 1000-tick timescale of mdhd that is
        // 60 s, so a seek to 50 s lands inside the stream. stsc and stco put all 60 samples in one
        // chunk at offset.
        byte[] stbl = box("stbl", box("stsd", ints(0, 1), box("avc1", avc1)), box("stts", ints(0, 1, 60, 1000)),
                box("stsc", ints(0, 1, 1, 60, 1)), box("stsz", ints(0, 6, 60)), box("stco", ints(0, 1, offset)));
        byte[] minf = box("minf", box("vmhd", ints(1, 0, 0)), box("dinf", box("dref", ints(0, 1), box("url ", ints(1)))), stbl);
        byte[] mdia = box("mdia", box("mdhd", ints(0, 0, 0, 1000, 60000, 0x55c40000)),
                box("hdlr", ints(0, 0), "vide".getBytes(), new byte[13]), minf);
        byte[] matrix = ints(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000);
        byte[] trak = box("trak", box("tkhd", ints(7, 0, 0, 1, 0, 60000, 0, 0, 0, 0), matrix, ints(320 << 16, 240 << 16)), mdia);
        return box("moov", box("mvhd", ints(0, 0, 0, 1000, 60000, 0x10000, 0x1000000, 0, 0), matrix, new byte[24], ints(2)), trak);
    }

    /**
     * Box layout: a 4-byte big-endian size counting the 8-byte header, the 4-character type, then
     * the body.
     */
    private static byte[] box(String type, byte[]... parts) throws IOException {
        byte[] body = concat(parts);
        return concat(ints(body.length + 8), type.getBytes(), body);
    }

    /**
     * Writes each value as a 4-byte big-endian int.
     */
    private static byte[] ints(int... values) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int v : values) out.writeInt(v);
        return bytes.toByteArray();
    }

    private static byte[] concat(byte[]... parts) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p);
        return out.toByteArray();
    }

    private ActivityController<VisualizzaVideo> start(ServerParcel channel) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VisualizzaVideo.class)
                .putExtra("linkVideo", channel.getUrl()).putExtra("videoTitle", channel.getName())
                .putExtra("gruppo", RuntimeEnvironment.getApplication().getString(R.string.allchannel))
                .putExtra("numeroCanale", channel.getPriority());
        ActivityController<VisualizzaVideo> controller = Robolectric.buildActivity(VisualizzaVideo.class, intent).setup();
        // Gives the player a surface to render to, then idles the main looper so the player's
        // setup posted there runs.
        player(controller.get()).setVideoSurface(new Surface(new SurfaceTexture(1)));
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static ExoPlayer player(VisualizzaVideo activity) {
        return (ExoPlayer) ((PlayerView) activity.findViewById(R.id.video_view)).getPlayer();
    }

    /** Lets the player's thread and the main looper run until the stream is READY. */
    private static void awaitReady(ExoPlayer player) throws Exception {
        // Up to 200 rounds of a 20 ms sleep for the playback thread and 10 ms of main looper time.
        // A final idle then delivers the READY callbacks before the assertion.
        for (int i = 0; i < 200 && player.getPlaybackState() != Player.STATE_READY; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Player.STATE_READY, player.getPlaybackState());
    }

    @Test
    public void channelReachingReadyHeadsTheRecentTabAndTable() throws Exception {
        VisualizzaVideo activity = start(live).get();
        awaitReady(player(activity));
        // Reaching READY puts the playing channel at the head of the recents group, in front of
        // the film that was already there.
        assertEquals(Arrays.asList(live, film), AppState.groupedChannels.get(recenti));
        assertEquals("Uno", IptvDatabase.getInstance(activity).getRecents(AppState.selectedPlaylistId).get(0));
    }

    /**
     * Positions are stored per playlist id as a JSON object keyed by channel name, with the
     * position in "avanzamento". A missing entry makes getJSONObject throw, which fails the test.
     */
    private long saved() throws Exception {
        String json = RuntimeEnvironment.getApplication().getSharedPreferences("Tempo", Context.MODE_PRIVATE)
                .getString(String.valueOf(AppState.selectedPlaylistId), "{}");
        return new JSONObject(json).getJSONObject("Film").getLong("avanzamento");
    }

    @Test
    public void vodPositionPastFortyFiveSecondsIsSavedAndRestored() throws Exception {
        ActivityController<VisualizzaVideo> first = start(film);
        awaitReady(player(first.get()));
        player(first.get()).seekTo(50_000);
        // Pausing saves the 50 s position, which is past 45 s.
        first.pause();
        assertEquals(50_000, saved());
        first.stop().destroy();

        ActivityController<VisualizzaVideo> second = start(film);
        // The second start seeks to the saved position during setup, so the position is between 50
        // and 51 s.
        long restored = player(second.get()).getCurrentPosition();   // the seek, plus what has played since
        assertTrue(restored >= 50_000 && restored < 51_000);
        player(second.get()).seekTo(10_000);   // 45 s or less is not remembered
        second.pause();
        // Pausing at 10 s leaves the earlier 50 s entry in place.
        assertEquals(50_000, saved());
    }
}
