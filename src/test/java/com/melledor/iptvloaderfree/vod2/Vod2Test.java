/*
 * Drives the app's screens under Robolectric against local HTTP servers and checks five user
 * paths: a recording whose stream cannot be fetched ends in the error notification, the recordings
 * player plays a local file and opens the groups dialog, the series list filters and opens a
 * series, VOD details reach both the channel card's search and the player's info key, and the
 * channel card adds a channel to a new custom group. The base class supplies the app, the panel,
 * addPlaylist and waitFor. Shared AppState statics are reset in openMain before MainActivity is
 * built.
 */
package com.melledor.iptvloaderfree.vod2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;

import com.google.android.material.tabs.TabLayout;
import com.melledor.iptvloaderfree.GruppiPersonalizzatiActivity;
import com.melledor.iptvloaderfree.MainActivity;
import com.melledor.iptvloaderfree.R;
import com.melledor.iptvloaderfree.TmdbSearchActivity;
import com.melledor.iptvloaderfree.VisualizzaVideo;
import com.melledor.iptvloaderfree.VisualizzaVideoRegistrato;
import com.melledor.iptvloaderfree.screens.ScreensTestBase;
import com.melledor.iptvloaderfree.utility.ServiceRecording;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import app.adapters.SeriesSearchAdapter;
import app.config.AppState;
import app.groups.GroupsDialogFragment;
import app.series.SeriesDetailDialog;
import app.slider.ChannelOptionsDialog;
import tmdbserver.TmdbServer;
import tv.danmaku.ijk.media.example.widget.media.IjkVideoView;
import vpn.config.ServerParcel;

/** Recording errors, the recordings player, series search, VOD info, custom groups from the channel card. */
public class Vod2Test extends ScreensTestBase {

    /**
     * Depth-first search in pre-order that checks the view itself before its children. It returns
     * the first match, or null when no view of the type exists. The loop condition also tests
     * instanceof ViewGroup, so a leaf view ends the loop without a cast.
     */
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Registers the panel playlist, resets the shared AppState and builds MainActivity. It returns
     * only after the "Generalisti" group has been loaded, so every caller starts from a populated
     * channel map.
     */
    private MainActivity openMain() throws Exception {
        addPlaylist("Pannello", panel.playlistUrl(), true);
        AppState.retryDelay = 1; // as SplashActivity leaves it
        AppState.objectCache.clear(); // a fresh process: no playlist of an earlier test cached
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        until(() -> AppState.groupedChannels.containsKey("Generalisti"));
        return main;
    }

    /**
     * Polls up to 150 rounds. Each round advances the main looper by 100 ms of shadow time and
     * sleeps 40 ms of real time so background threads can post their results. The closing assert
     * fails the test with a message instead of returning silently on timeout.
     */
    private static void until(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(40);
        }
        assertTrue("condition not reached", done.getAsBoolean());
    }

    @Test
    public void recordingOfAStreamAnswering404EndsInTheErrorNotification() throws Exception {
        File dir = new File(app.getFilesDir(), "rec");
        // The URL path is one the panel is expected to answer with 404. The tag gives the name of
        // the file written inside the path folder.
        Intent vai = new Intent(app, ServiceRecording.class).setAction("VAI").putExtra("url", panel.baseUrl() + "/nessuno.ts")
                .putExtra("path", dir.getPath()).putExtra("tag", "Rai_1-2026_12_18_12_00_00.ts").putExtra("time", "1");
        // Creates the service and delivers the VAI intent with flags 0 and start id 1, as the
        // system would for a first start.
        Robolectric.buildService(ServiceRecording.class, vai).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        String error = app.getString(R.string.erroreRecording);
        // Reads only the first posted notification. The recording error is expected to replace its
        // big text in place rather than post a second one.
        waitFor(() -> error.equals(String.valueOf(shadowOf(manager).getAllNotifications().get(0).extras.getCharSequence(NotificationCompat.EXTRA_BIG_TEXT))));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the countdown no longer overwrites it
        assertEquals(error, String.valueOf(shadowOf(manager).getAllNotifications().get(0).extras.getCharSequence(NotificationCompat.EXTRA_BIG_TEXT)));
        // File.length gives 0 both for an empty file and for one never created, so either outcome
        // passes.
        assertEquals(0, new File(dir, "Rai_1-2026_12_18_12_00_00.ts").length());
    }

    @Test
    public void recordingsPlayerPlaysTheLocalFileAndOpensTheGroupsDialog() throws Exception {
        File file = new File(app.getFilesDir(), "Rai_1-2026_12_18_12_00_00.ts");
        // The content is 1880 zero bytes. Only the file's existence and path matter to the player
        // here.
        try (FileOutputStream out = new FileOutputStream(file)) { out.write(new byte[1880]); }
        // The shadow media player needs media info registered for this exact data source. Duration
        // 60000 ms and preparation delay 0 are what the later getDuration assertion reads back.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(file.getPath())), new ShadowMediaPlayer.MediaInfo(60000, 0));
        Intent intent = new Intent(app, VisualizzaVideoRegistrato.class).putExtra("pathVideoRegistrato", file.getPath()).putExtra("videoTitle", file.getName());
        VisualizzaVideoRegistrato player = Robolectric.buildActivity(VisualizzaVideoRegistrato.class, intent).setup().get();
        IjkVideoView video = player.findViewById(R.id.ijk_video_view);
        waitFor(video::isPlaying);
        assertEquals(60000, video.getDuration());
        // The player shows the local file through the Ijk view and hides the other video view.
        assertEquals(View.GONE, player.findViewById(R.id.video_view).getVisibility());

        // The raw key code 184 is passed both as onKeyUp's argument and inside the event. The
        // player answers by adding a GroupsDialogFragment under the tag "dialog".
        player.onKeyUp(184, new KeyEvent(KeyEvent.ACTION_UP, 184));
        waitFor(() -> player.getSupportFragmentManager().findFragmentByTag("dialog") instanceof GroupsDialogFragment);
    }

    @Test
    public void seriesButtonListsThePanelsSeriesFiltersAsOneTypesAndOpensTheTappedOne() throws Exception {
        MainActivity main = openMain();
        main.findViewById(R.id.series).performClick();
        // ProgressDialog is a subclass of AlertDialog, so it is excluded explicitly. The check on
        // the adapter type waits for the series list itself rather than any earlier alert.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog)
                && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).getAdapter() instanceof SeriesSearchAdapter);
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ListView list = find(root, ListView.class);
        assertEquals(2, list.getAdapter().getCount());
        // Typing into the dialog's search field filters the adapter. The wait below passes once
        // the two series shrink to the one matching "spazio".
        find(root, EditText.class).setText("spazio");
        waitFor(() -> list.getAdapter().getCount() == 1);
        // Taps position 0, the only entry left after filtering. The null view is accepted by
        // performItemClick.
        list.performItemClick(null, 0, 0);
        // Runs the posted fragment transaction so the SeriesDetailDialog can be found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        SeriesDetailDialog series = (SeriesDetailDialog) main.getSupportFragmentManager().findFragmentByTag("dialogoSliderSeries");
        assertEquals(202, series.getArguments().getInt("seasonID"));
        TextView title = series.getView().findViewById(R.id.serieTitle);
        waitFor(() -> "Spazio profondo".contentEquals(title.getText()));
    }

    @Test
    public void vodInfoFromTheChannelCardAndThePlayersInfoKeyShowsThePanelsPlotCastGenreAndDate() throws Exception {
        HttpServer vodPanel = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        vodPanel.createContext("/", ex -> {
            // String.valueOf turns a missing query into "null" rather than throwing. The handler
            // sends the JSON only when vod_id is 9001.mkv, the last path segment of the film's
            // URL, so the plot can only appear if the app built its request from that URL.
            boolean info = String.valueOf(ex.getRequestURI().getQuery()).endsWith("&action=get_vod_info&vod_id=9001.mkv");
            byte[] body = (info ? "{\"info\":{\"plot\":\"Una storia.\",\"cast\":\"Anna, Bruno\",\"genre\":\"Dramma\",\"releasedate\":\"2001-05-04\"}}" : "#EXTM3U")
                    .getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        vodPanel.start();
        // Started on port 0 so a free port is chosen.
        TmdbServer tmdb = new TmdbServer(0).start().applySettings();
        try {
            String base = "http://127.0.0.1:" + vodPanel.getAddress().getPort();
            // The playlist URL uses the Xtream-style get.php form with credentials u and p,
            // matching the /movie/u/p/ path of the film below.
            addPlaylist("Pannello", base + "/get.php?username=u&password=p&type=m3u_plus", true);
            String all = app.getString(R.string.allchannel);
            ServerParcel film = new ServerParcel("Film Nascosto", "", base + "/movie/u/p/9001.mkv", "", all, "", "", false, false, true, false, 1, false, "");
            // Replaces the all-channels group with this single film, so the card opened from that
            // group shows it.
            AppState.groupedChannels.put(all, new ArrayList<>(Arrays.asList(film)));
            // Each label is followed by a space and its value, and the blocks are joined by blank
            // lines in the order plot, cast, release date, genre. For example, the description
            // label, then " Una storia.", then "\n\n" and the cast label.
            String expected = app.getString(R.string.info_descrizione) + " Una storia.\n\n" + app.getString(R.string.info_cast) + " Anna, Bruno\n\n"
                    + app.getString(R.string.info_uscita) + " 2001-05-04\n\n" + app.getString(R.string.info_genere) + " Dramma";

            // A bare AppCompatActivity hosts the card, so any activity it starts is recorded on
            // this host's shadow.
            AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
            ChannelOptionsDialog card = new ChannelOptionsDialog();
            Bundle args = new Bundle();
            args.putString("gruppo", all);
            card.setArguments(args);
            card.show(host.getSupportFragmentManager(), "slider");
            shadowOf(Looper.getMainLooper()).idle();
            card.getDialog().findViewById(R.id.buttonMovie).performClick();
            // The movie button does not show the details itself. It starts TmdbSearchActivity,
            // which is then built from the recorded intent.
            Intent search = shadowOf(host).getNextStartedActivity();
            assertEquals(TmdbSearchActivity.class.getName(), search.getComponent().getClassName());
            Robolectric.buildActivity(TmdbSearchActivity.class, search).setup();
            // Waits for the info alert, skipping any ProgressDialog shown while the panel is
            // queried.
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
            AlertDialog tmdbInfo = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(expected, shadowOf(tmdbInfo).getMessage().toString());
            tmdbInfo.dismiss();

            Intent play = new Intent(app, VisualizzaVideo.class).putExtra("linkVideo", film.getUrl()).putExtra("videoTitle", film.getName())
                    .putExtra("gruppo", all).putExtra("numeroCanale", 1);
            VisualizzaVideo player = Robolectric.buildActivity(VisualizzaVideo.class, play).setup().get();
            player.onKeyUp(KeyEvent.KEYCODE_INFO, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_INFO));
            // The earlier alert was dismissed but is still the latest one until a new dialog
            // appears. Comparing references waits for a different, showing, non-progress dialog.
            waitFor(() -> ShadowDialog.getLatestDialog() != tmdbInfo && ShadowDialog.getLatestDialog().isShowing() && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
            // The title is the film's name in upper case.
            assertEquals("FILM NASCOSTO", String.valueOf(shadowOf(ShadowDialog.getLatestDialog()).getTitle()));
            assertEquals(expected, ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        } finally {
            // Runs even when an assertion fails, so neither server outlives the test. stop(0)
            // closes the HTTP server without waiting for open exchanges.
            tmdb.stop();
            vodPanel.stop(0);
        }
    }

    @Test
    public void channelCardGroupsButtonAddsTheChannelToANewGroupShownAsATab() throws Exception {
        MainActivity main = openMain();
        int row = 0;
        while (!AppState.groupedChannels.get("Generalisti").get(row).getName().equals("Rai 2")) row++;
        ChannelOptionsDialog card = new ChannelOptionsDialog();
        Bundle args = new Bundle();
        args.putString("gruppo", "Generalisti");
        args.putInt("rowSelected", row);
        card.setArguments(args);
        card.show(main.getSupportFragmentManager(), "dialogoCercaCanle");
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup pager = card.getDialog().findViewById(R.id.viewPagerSlider);
        View shown = null;
        // The pager also holds neighbouring pages. The child whose title reads "Rai 2" is the one
        // for the selected row.
        for (int i = 0; i < pager.getChildCount(); i++)
            if ("Rai 2".contentEquals(((TextView) pager.getChildAt(i).findViewById(R.id.slideTitolo)).getText())) shown = pager.getChildAt(i);
        shown.findViewById(R.id.buttonGruppi).performClick();

        // The card starts the groups screen for a result with request code 5. The extras carry the
        // channel name, its group and its row.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(5, started.requestCode);
        assertEquals(GruppiPersonalizzatiActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("Rai 2", started.intent.getStringExtra("canaleDaInserire"));
        assertEquals("Generalisti", started.intent.getStringExtra("gruppoSelezzionato"));
        assertEquals(row, started.intent.getIntExtra("posizione", -1));

        GruppiPersonalizzatiActivity groups = Robolectric.buildActivity(GruppiPersonalizzatiActivity.class, started.intent).setup().get();
        // Opens the naming dialog, enters "Miei canali" and confirms, which creates the group as
        // the list's first entry.
        groups.findViewById(R.id.addGruppoPersonalizzato).performClick();
        androidx.appcompat.app.AlertDialog name = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.editGruppoPersonalizzato)).setText("Miei canali");
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ((ListView) groups.findViewById(R.id.listViewGruppiPersonalizzati)).performItemClick(null, 0, 0);
        assertEquals(30, shadowOf(groups).getResultCode());

        shadowOf(main).receiveResult(started.intent, shadowOf(groups).getResultCode(), shadowOf(groups).getResultIntent());
        // Main is expected to rebuild its tabs when it receives the result. The check waits until
        // the new group appears among them.
        until(() -> tabs(main).toLowerCase().contains("|miei canali|"));
    }

    /**
     * Joins the tab texts as "|a|b|". A contains on "|name|" therefore matches a whole tab title
     * and never a part of a longer one.
     */
    private static String tabs(MainActivity main) {
        TabLayout tabs = main.findViewById(R.id.tabs);
        StringBuilder s = new StringBuilder("|");
        for (int i = 0; i < tabs.getTabCount(); i++) s.append(tabs.getTabAt(i).getText()).append('|');
        return s.toString();
    }
}
