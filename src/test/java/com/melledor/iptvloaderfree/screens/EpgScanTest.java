/*
 * Runs the EPG IntentServices DownloadScannEPG, GestioneDownloadScanEPG and ScannEPG directly on
 * the test thread against the panel's XMLTV guides. Results are checked in the Programme and
 * Channel tables and in the txtepg text of the last broadcast. Each test registers a guide source
 * through LockManager and sets AppState.selectedEpgUrl to the guide to fetch before the service
 * runs. The Before method first adds a panel playlist, two channels and zeroed AppState counters,
 * so every case starts from the same state.
 */
package com.melledor.iptvloaderfree.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;

import com.melledor.iptvloaderfree.EPGActivity;
import com.melledor.iptvloaderfree.R;
import com.melledor.iptvloaderfree.utility.DeleteOldEventServices;
import com.melledor.iptvloaderfree.utility.DownloadScannEPG;
import com.melledor.iptvloaderfree.utility.GestioneDownloadScanEPG;
import com.melledor.iptvloaderfree.utility.ScannEPG;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import app.config.AppState;
import epg.EpgSource;
import iptvpanel.IptvPanel;
import lock.LockManager;
import vpn.config.ConfigSettings;
import vpn.config.ServerParcel;

/** The EPG services as MainActivity and the channel popup start them, on the panel's XMLTV. */
public class EpgScanTest extends ScreensTestBase {

    @Before
    public void channels() {
        // The playlist's sort order becomes the selected playlist id; the two channels added next
        // take priorities 0 and 1 from the list size and carry tvg-ids rai1.it and canale5.it.
        ConfigSettings p = addPlaylist("Pannello", panel.playlistUrl(), true);
        AppState.selectedPlaylistId = p.getSortOrder();
        // as MainActivity reads them from the M3U: name, tvg-id, stream, ..., group, ..., logo
        for (String[] c : new String[][]{{"Rai 1", "rai1.it"}, {"Canale 5", "canale5.it"}})
            AppState.channels.add(new ServerParcel(c[0], c[1], panel.baseUrl() + "/live/demo/demo/1.ts", "", "Generalisti", "", "",
                    false, false, false, false, AppState.channels.size(), false, panel.playlistUrl()));
        // The download and progress counters are zeroed here, and again before each run in the
        // loops below.
        AppState.downloadCount = 0;
        AppState.epgProgress = 0;
        AppState.scanCount = 0; // as in a new process, whichever case ran before
    }

    private void run(Class<? extends IntentService> service, Intent intent) throws Exception {
        // create() runs the service's setup, then onHandleIntent is called through reflection
        // because it is protected, so the work runs synchronously on the test thread and not on
        // the service's worker thread.
        IntentService s = Robolectric.buildService(service, intent).create().get();
        Method m = service.getDeclaredMethod("onHandleIntent", Intent.class);
        m.setAccessible(true);
        m.invoke(s, intent);
    }

    /** A guide source as EPGActivity adds one, through LockManager. */
    private void addSource(String name, String url) {
        EpgSource source = new EpgSource();
        source.setName(name);
        source.setUrl(url);
        source.setDescription("");
        new LockManager(app).addDefaultEpg(source);
    }

    /** Stored programmes of the guide whose description is like desc ("%" for all). */
    private int programmes(String epg, String desc) {
        // desc is quoted because DESC is an SQL keyword; both values are bound as parameters, and
        // desc is a LIKE pattern.
        try (Cursor c = db.getReadableDatabase().rawQuery("SELECT count(*) FROM Programme WHERE epg = ? AND \"desc\" LIKE ?", new String[]{epg, desc})) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /** Whether the channels stored for the guide epg have their logos from that panel's file. */
    private boolean iconFrom(String epg, IptvPanel source) {
        try (Cursor c = db.getReadableDatabase().rawQuery("SELECT icon FROM Channel WHERE epg = ?", new String[]{epg})) {
            // Only the first stored channel is checked; no rows gives false.
            return c.moveToFirst() && c.getString(0).startsWith(source.baseUrl() + "/logo/");
        }
    }

    private String lastMessage() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last broadcast sent; the test fails with an index error if none was sent.
        return sent.get(sent.size() - 1).getStringExtra("txtepg");
    }

    @Test
    public void defaultEpgInEveryCompressionThenClearedFromTheScreen() throws Exception {
        LockManager lock = new LockManager(app);
        // The same two-channel guide served as the panel's xmltv.php, as gzip, as xz and as zip;
        // each round stores it under its own URL.
        for (String path : new String[]{"/xmltv.php?username=demo&password=demo", "/epg/guide.xml.gz", "/epg/it_panel.xml.xz", "/epg/guide.zip"}) {
            String url = panel.baseUrl() + path;
            EpgSource source = new EpgSource();
            // path.length() gives each source a distinct name.
            source.setName("Pannello " + path.length());
            source.setUrl(url);
            source.setDescription("");
            lock.addDefaultEpg(source);
            AppState.selectedEpgUrl = url;
            AppState.downloadCount = 0;
            run(DownloadScannEPG.class, new Intent(app, DownloadScannEPG.class));
            // The path is the assertion message, so a failure names the format; the expected text
            // ends with a space.
            assertEquals(path, app.getString(R.string.ok_aggiornamentoDownload) + " ", lastMessage());
            assertEquals(path, 12, programmes(url, "%")); // 6 programmes for each of the 2 channels
            assertEquals(path, 6, programmes(url, "% su Rai 1")); // none with the text of Rai 2, which follows in the guide
        }
        boolean cleanup = false;
        // Drains every started service and records whether any was DeleteOldEventServices.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            cleanup |= i.getComponent().getClassName().equals(DeleteOldEventServices.class.getName());
        assertTrue(cleanup);

        EPGActivity screen = Robolectric.buildActivity(EPGActivity.class).setup().get();
        screen.findViewById(R.id.clear_epg).performClick();
        // Confirming the clear dialog should empty the selected guide; the count is polled with
        // waitFor rather than asserted at once.
        press(((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        waitFor(() -> programmes(AppState.selectedEpgUrl, "%") == 0);
    }

    @Test
    public void nextScanDownloadsTheSourceMadeDefaultOrAddedAndFilesItsOwnGuide() throws Exception {
        // A second panel on a free port, so the two sources differ in base URL and logo prefix.
        IptvPanel other = IptvPanel.start(0);
        try {
            String first = panel.baseUrl() + "/epg/guide.xml", second = other.baseUrl() + "/epg/guide.xml";
            for (String url : new String[]{first, second})
                addSource(url, url);
            AppState.selectedEpgUrl = first;
            run(DownloadScannEPG.class, new Intent(app, DownloadScannEPG.class));
            assertEquals(12, programmes(first, "%"));

            EPGActivity screen = Robolectric.buildActivity(EPGActivity.class).setup().get();
            // Long-presses the row that holds second, index 0 or 1 depending on the order
            // getAllEpgs returns.
            longPress(screen.findViewById(R.id.listViewEpg), db.getAllEpgs().get(0).getUrl().equals(second) ? 0 : 1);
            screen.onMenuItemClick(new RoboMenuItem().setTitle(screen.getString(R.string.Menu_PreferitoEPG)));
            // The scan runs only once the default has switched to second and the dialog has
            // closed.
            waitFor(() -> second.equals(AppState.selectedEpgUrl) && !latestDialog().isShowing());
            run(DownloadScannEPG.class, new Intent(app, DownloadScannEPG.class));
            assertEquals(12, programmes(second, "%"));
            // Logos under the other panel's /logo/ show the Channel rows came from the new
            // default's file.
            assertTrue(iconFrom(second, other)); // from the new source's file

            String third = panel.baseUrl() + "/epg/guide.xml.gz"; // added from the screen, it becomes the selected one
            screen.findViewById(R.id.add_epg).performClick();
            AlertDialog add = latestDialog();
            ((EditText) add.findViewById(R.id.urlViewEPG)).setText(third);
            add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Adding a source from the screen is expected to make it selected right away.
            assertEquals(third, AppState.selectedEpgUrl);
            run(DownloadScannEPG.class, new Intent(app, DownloadScannEPG.class));
            assertTrue(iconFrom(third, panel));
        } finally {
            other.stop();
        }
    }

    @Test
    public void guideWithAProgrammeWithoutStopOrTagsOverSeveralLinesKeepsTheRest() throws Exception {
        String xml = new String(panel.xmltv(), StandardCharsets.UTF_8);
        // Removes the stop attribute of the first rai1.it programme only; $1 puts back the channel
        // attribute that followed it.
        byte[] noStop = xml.replaceFirst(" stop=\"[^\"]*\"( channel=\"rai1.it\")", "$1").getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
            // The gzip copy keeps every stop but breaks each programme tag across two lines.
            out.write(xml.replace("<programme start=", "<programme\nstart=").getBytes(StandardCharsets.UTF_8));
        }
        HttpServer guides = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        guides.createContext("/", exchange -> {
            // The response is chosen by suffix: gzip for .gz, otherwise the copy without the stop.
            boolean zipped = exchange.getRequestURI().getPath().endsWith(".gz");
            byte[] body = zipped ? gz.toByteArray() : noStop;
            exchange.getResponseHeaders().add("Content-Type", zipped ? "application/gzip" : "text/xml");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        guides.start();
        try {
            String base = "http://127.0.0.1:" + guides.getAddress().getPort();
            for (String url : new String[]{base + "/guida.xml", base + "/guida.xml.gz"}) {
                addSource(url, url);
                AppState.selectedEpgUrl = url;
                AppState.downloadCount = 0;
                run(DownloadScannEPG.class, new Intent(app, DownloadScannEPG.class));
                // Rai 1 keeps 5 of 6 programmes in the plain guide, where one lacks stop, and all
                // 6 in the gzip guide; Canale 5 keeps 6 in both.
                assertEquals(url.endsWith(".gz") ? 6 : 5, programmes(url, "% su Rai 1"));
                assertEquals(6, programmes(url, "% su Canale 5"));
            }
        } finally {
            guides.stop(0);
        }
    }

    @Test
    public void missingGuideEndsInTheErrorMessage() throws Exception {
        AppState.selectedEpgUrl = panel.baseUrl() + "/epg/assente.xml";
        run(DownloadScannEPG.class, new Intent(app, DownloadScannEPG.class));
        // A guide missing on the panel should end in the write error text, again with a trailing
        // space.
        assertEquals(app.getString(R.string.error_write_file_from_server) + " ", lastMessage());
    }

    @Test
    public void internalEpgOfTheChosenCountryIsDownloaded() throws Exception {
        String url = panel.baseUrl() + "/epg/it_panel.xml.xz";
        EpgSource source = new EpgSource();
        source.setUrl(url);
        // Registered through enableInternalEpg as an active source, labelled with its own URL.
        source.setDescription("***");
        source.setLabel(url);
        source.setActive(true);
        new LockManager(app).enableInternalEpg(source);
        // soloScann false and aggiornaEPG true; the run should end with the integrated-EPG finish
        // message.
        run(GestioneDownloadScanEPG.class, new Intent(app, GestioneDownloadScanEPG.class).putExtra("soloScann", false).putExtra("aggiornaEPG", true));
        assertEquals(app.getString(R.string.mex_fine_epg_integrato), lastMessage());
        assertEquals(6, programmes(url, "% su Rai 1"));
    }

    @Test
    public void aliasScanFinishesAndStoresTheWantedChannel() throws Exception {
        String url = panel.baseUrl() + "/xmltv.php?username=demo&password=demo";
        addSource("Pannello", url);
        AppState.selectedEpgUrl = url;
        // Only rai1.it is wanted, mapped to Rai 1; after the alias scan AppState.ready should be 1
        // and Rai 1's six programmes stored.
        AppState.wantedChannels.clear();
        AppState.wantedChannels.put("rai1.it", "Rai 1");
        run(ScannEPG.class, new Intent(app, ScannEPG.class).putExtra("soloScann", false).putExtra("isAlias", true));
        assertEquals(1, AppState.ready);
        assertEquals(6, programmes(url, "% su Rai 1"));
    }
}
