/*
 * Robolectric tests for the title look-up screen TmdbSearchActivity, the trailer player
 * YouTubePlayerActivity and the series dialog SeriesDetailDialog with its SeasonAdapter and
 * EpisodesAdapter. setUp starts a TmdbServer on a free port and a loopback HttpServer for
 * player_api.php, which answers series 77 with SERIES_INFO and everything else with 404. Before
 * any screen starts, setUp also sets the package signature, network type names, connectivity-check
 * system properties and a consent status. Each test builds an activity or dialog, then polls with
 * await until an adapter, dialog or text is filled. Static AppState fields are set inside the
 * tests that need them, since they persist between tests.
 */
package com.melledor.iptvloaderfree.vod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.melledor.iptvloaderfree.R;
import com.melledor.iptvloaderfree.TmdbSearchActivity;
import com.melledor.iptvloaderfree.YouTubePlayerActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.adapters.EpisodesAdapter;
import app.adapters.MovieListAdapter;
import app.adapters.SeasonAdapter;
import app.config.AppState;
import app.movies.MovieEntry;
import app.series.SeriesDetailDialog;
import tmdbserver.TmdbServer;
import vpn.config.ServerParcel;

/** [series]: TMDB look-up (against the TMDB replacement), trailers, and the series page (against a loopback panel). */
@RunWith(RobolectricTestRunner.class)
public class SeriesTmdbTest {
    /**
     * Panel reply for series 77: two seasons, the second with an empty name and season_number "3";
     * an info block; and episodes keyed by season number, two under "1" and one under "3".
     */
    private static final String SERIES_INFO = "{\"seasons\":[{\"name\":\"Stagione 1\",\"cover\":\"\",\"season_number\":\"1\"},"
            + "{\"name\":\"\",\"cover\":\"\",\"season_number\":\"3\"}],"
            + "\"info\":{\"name\":\"La Serie\",\"cast\":\"Anna, Bruno\",\"cover\":\"\",\"director\":\"Carla\",\"genre\":\"Dramma\","
            + "\"plot\":\"Una trama.\",\"rating_5based\":\"4.5\",\"releaseDate\":\"2020-01-01\",\"youtube_trailer\":\"serieTrail1\",\"category_id\":\"3\"},"
            + "\"episodes\":{\"1\":[{\"id\":\"5001\",\"title\":\"Episodio 1\",\"season\":\"1\"},{\"id\":\"5002\",\"title\":\"Episodio 2\",\"season\":\"1\"}],"
            + "\"3\":[{\"id\":\"5003\",\"title\":\"Episodio 3\",\"season\":\"3\"}]}}";

    private TmdbServer tmdb;
    private HttpServer panel;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // TmdbServer listens on port 0, a free port; the returned instance is kept so tearDown can
        // stop it.
        tmdb = new TmdbServer(0).start().applySettings();
        panel = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        panel.createContext("/player_api.php", ex -> {
            // Only a query holding exactly "action=get_series_info&series_id=77" gets 200 with
            // SERIES_INFO; every other query gets 404 with a "{}" body.
            boolean series = ex.getRequestURI().getQuery().contains("action=get_series_info&series_id=77");
            byte[] body = (series ? SERIES_INFO : "{}").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(series ? 200 : 404, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        panel.start();
        // as on a device, the app has a signing certificate (sent with the YouTube search)
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("308201a2")};
        // networks named as devices name them; the ad-failure reachability probe stays on loopback
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reflection sets the private mTypeName of each NetworkInfo: "WIFI" for TYPE_WIFI and
        // "MOBILE" for every other type.
        for (NetworkInfo network : connectivity.getAllNetworkInfo())
            ReflectionHelpers.setField(network, "mTypeName", network.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        System.setProperty("connectivity.check.host", "127.0.0.1");
        System.setProperty("connectivity.check.port", "1");
        // a user who answered the consent dialog
        ConsentInformation.getInstance(app).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
    }

    @After
    public void tearDown() {
        // Both servers are stopped after every test, so each test starts fresh ones on new ports.
        tmdb.stop();
        panel.stop(0);
    }

    private String panelUrl(String path) {
        return "http://127.0.0.1:" + panel.getAddress().getPort() + path;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Same polling as in the recording tests, with a 15-second limit: idle the main looper,
        // sleep 20 ms, fail on timeout.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * The query goes in the "com.melledor.iptvloaderfree" extra and again as "titoloCanale", and
     * "urlCanale" points at a movie path on the panel; setup() runs the lifecycle through resume,
     * so the search starts at once.
     */
    private TmdbSearchActivity search(String query) {
        Intent intent = new Intent(app, TmdbSearchActivity.class).putExtra("com.melledor.iptvloaderfree", query)
                .putExtra("titoloCanale", query).putExtra("urlCanale", panelUrl("/movie/u/p/9001.mkv"));
        return Robolectric.buildActivity(TmdbSearchActivity.class, intent).setup().get();
    }

    @Test
    public void tmdbLookupListsTheThreeNewestWithDetailsTrailerAndCast() throws Exception {
        // The query carries a dot-separated quality suffix that must not prevent a match.
        TmdbSearchActivity activity = search("Matrix.HD");
        ListView list = activity.findViewById(R.id.listViewTmdbSearch);
        await(() -> list.getAdapter() != null);
        MovieListAdapter adapter = (MovieListAdapter) list.getAdapter();
        // Exactly three entries; their titles are compared as a sorted set, so the order the
        // adapter keeps does not matter.
        assertEquals(3, adapter.getCount());
        Map<String, MovieEntry> byTitle = new HashMap<>();
        for (int i = 0; i < 3; i++)
            byTitle.put(((MovieEntry) adapter.getItem(i)).getTitle(), (MovieEntry) adapter.getItem(i));
        assertEquals("[Matrix Reloaded, Matrix Resurrections, Matrix Revolutions]", new java.util.TreeSet<>(byTitle.keySet()).toString());
        MovieEntry reloaded = byTitle.get("Matrix Reloaded");
        assertEquals("mtrxRelYT02", reloaded.getVideoKey()); // no TMDB video: the YouTube search fallback
        assertEquals("2003", reloaded.getYear());
        assertEquals("Azione, Fantascienza", reloaded.getGenre());
        assertEquals("United States of America", reloaded.getCountry());
        assertEquals(138, reloaded.getRuntime());
        assertEquals(Arrays.asList("Keanu Reeves", "Laurence Fishburne"), reloaded.getCast());

        // The row is looked up by identity because the result order is not fixed; getView then
        // renders that row for the text and button checks.
        int row = new ArrayList<>(Arrays.asList(adapter.getItem(0), adapter.getItem(1), adapter.getItem(2))).indexOf(reloaded);
        View view = adapter.getView(row, null, list);
        String details = ((TextView) view.findViewById(R.id.moviegenere)).getText().toString();
        // The details line has to combine the year, the runtime and the cast joined with ", ".
        assertTrue(details, details.contains("2003") && details.contains("138") && details.contains("Keanu Reeves, Laurence Fishburne"));
        // The trailer button must open YouTubePlayerActivity with the same key the entry holds in
        // VideoKey.
        view.findViewById(R.id.buttonMovieYoutube).performClick();
        Intent trailer = shadowOf(activity).getNextStartedActivity();
        assertEquals(YouTubePlayerActivity.class.getName(), trailer.getComponent().getClassName());
        assertEquals("mtrxRelYT02", trailer.getStringExtra("VideoKey"));
    }

    @Test
    public void qualityTagsLeaveTheTitleAndTheResultsAreKeptWhenTheScreenStops() throws Exception {
        // Each tagged variant must still find the same three results.
        for (String tagged : new String[]{"Matrix.FHD", "Matrix.DVDRip"}) {
            org.robolectric.android.controller.ActivityController<TmdbSearchActivity> screen = Robolectric.buildActivity(TmdbSearchActivity.class,
                    new Intent(app, TmdbSearchActivity.class).putExtra("com.melledor.iptvloaderfree", tagged)
                            .putExtra("titoloCanale", tagged).putExtra("urlCanale", panelUrl("/movie/u/p/9001.mkv"))).setup();
            ListView list = screen.get().findViewById(R.id.listViewTmdbSearch);
            await(() -> list.getAdapter() != null);
            assertEquals(tagged, 3, list.getAdapter().getCount());
            // After pause and stop, the default preferences must hold the results under
            // "movieResult".
            screen.pause().stop();
            String saved = PreferenceManager.getDefaultSharedPreferences(app).getString("movieResult", "");
            assertTrue(saved, saved.contains("Matrix Reloaded"));
        }
    }

    @Test
    public void noResultAsksForANewTitleAndSearchesIt() throws Exception {
        // AppState.playlists is static; it is replaced with an empty list before the activity
        // reads it.
        AppState.playlists = new ArrayList<>();
        TmdbSearchActivity activity = search("Titolo che non esiste");
        // A query with no results must open an androidx AlertDialog that is showing before the
        // test types into it.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) prompt.findViewById(R.id.editTextDialogUserInput)).setText("vita bella");
        // The positive button searches again with the typed text, which has to yield exactly one
        // entry.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ListView list = activity.findViewById(R.id.listViewTmdbSearch);
        await(() -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("La vita è bella", ((MovieEntry) list.getAdapter().getItem(0)).getTitle());
    }

    @Test
    public void emptyQueryTellsMainActivityAndCloses() {
        // With an empty query the activity finishes during setup, and the last broadcast sent must
        // carry the controlloTestoTMDB text in "txtepg".
        TmdbSearchActivity activity = search("");
        assertTrue(activity.isFinishing());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals("com.as400samplecode.intent.action.PROCESS_RESPONSE", last.getAction());
        assertEquals(app.getString(R.string.controlloTestoTMDB), last.getStringExtra("txtepg"));
    }

    @Test
    public void trailerPlayerShowsItsKeyAndAnUnplayableKeyGoesBackToTheSearch() {
        YouTubePlayerActivity player = Robolectric.buildActivity(YouTubePlayerActivity.class,
                new Intent(app, YouTubePlayerActivity.class).putExtra("VideoKey", "mtrxTrail01")).setup().get();
        // The key has to appear somewhere in the text under youtube_view, and nothing else may be
        // started.
        assertTrue(textsOf(player.findViewById(R.id.youtube_view)).contains("mtrxTrail01"));
        assertEquals(null, shadowOf(player).getNextStartedActivity());

        // The key "non valida", which contains a space, must send the user back to
        // TmdbSearchActivity.
        YouTubePlayerActivity bad = Robolectric.buildActivity(YouTubePlayerActivity.class,
                new Intent(app, YouTubePlayerActivity.class).putExtra("VideoKey", "non valida")).setup().get();
        assertEquals(TmdbSearchActivity.class.getName(), shadowOf(bad).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Concatenates the text of every TextView under view, depth first in child order; any other
     * leaf adds "".
     */
    private static String textsOf(View view) {
        if (view instanceof TextView)
            return ((TextView) view).getText().toString();
        StringBuilder out = new StringBuilder();
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
                out.append(textsOf(((android.view.ViewGroup) view).getChildAt(i)));
        return out.toString();
    }

    @Test
    public void seriesPageShowsInfoSeasonsAndEpisodesWithTheirResumeBar() throws Exception {
        String all = app.getString(R.string.allchannel);
        // Two episode channels in the all-channels group, at 5001.mkv and 5002.mkv with numbers 1
        // and 2.
        ServerParcel episode1 = new ServerParcel("La Serie S01E01", "", panelUrl("/series/u/p/5001.mkv"), "", all, "", "", false, false, true, false, 1, false, "");
        ServerParcel episode2 = new ServerParcel("La Serie S01E02", "", panelUrl("/series/u/p/5002.mkv"), "", all, "", "", false, false, true, false, 2, false, "");
        AppState.groupedChannels.clear();
        AppState.groupedChannels.put(all, new ArrayList<>(Arrays.asList(episode1, episode2)));
        // AppState.selectedPlaylistUrl is set to a get.php URL on the loopback panel with username
        // u and password p.
        AppState.selectedPlaylistUrl = panelUrl("/get.php?username=u&password=p&type=m3u_plus&output=ts");
        // The "Tempo" entry for the current playlist id gives the second episode "avanzamento"
        // 300000 and "fine" 1200000; this yields a 25 percent bar (300000 / 1200000) and 15 min
        // left (900000 ms).
        app.getSharedPreferences("Tempo", 0).edit().putString(String.valueOf(AppState.selectedPlaylistId),
                "{\"La Serie S01E02\":{\"avanzamento\":300000,\"fine\":1200000}}").commit();

        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        SeriesDetailDialog dialog = new SeriesDetailDialog();
        Bundle args = new Bundle();
        // 77 is the only series_id the panel answers with data.
        args.putInt("seasonID", 77);
        dialog.setArguments(args);
        dialog.show(host.getSupportFragmentManager(), "serie");
        shadowOf(Looper.getMainLooper()).idle();
        View root = dialog.getView();
        TextView title = root.findViewById(R.id.serieTitle);
        // Info loads off the main thread, so the title is polled until it reads "La Serie".
        await(() -> "La Serie".contentEquals(title.getText()));
        assertEquals("Cast: Anna, Bruno", ((TextView) root.findViewById(R.id.cast)).getText().toString());
        assertEquals(app.getString(R.string.trailerTMDB), ((Button) root.findViewById(R.id.youtube_trailer)).getText().toString());

        RecyclerView seasons = root.findViewById(R.id.recyclerView);
        await(() -> seasons.getChildCount() > 0);
        SeasonAdapter seasonAdapter = (SeasonAdapter) seasons.getAdapter();
        // the season with an empty name is not listed; its episodes come back under "Stagione 3"
        assertEquals(2, seasonAdapter.getItemCount());
        assertEquals("Stagione 1", ((TextView) seasons.getChildAt(0).findViewById(R.id.name)).getText().toString());
        // A fresh holder bound at position 1 reads the second season's label whether or not that
        // row is laid out; it shows R.string.season + " 3".
        SeasonAdapter.SeasonViewHolder third = seasonAdapter.onCreateViewHolder(seasons, 0);
        seasonAdapter.onBindViewHolder(third, 1);
        assertEquals(app.getString(R.string.season) + " 3", ((TextView) third.itemView.findViewById(R.id.name)).getText().toString());

        // Clicking the first season's image fills lista_episodi with that season's two episodes.
        seasons.getChildAt(0).findViewById(R.id.image_view).performClick();
        ListView episodes = root.findViewById(R.id.lista_episodi);
        EpisodesAdapter adapter = (EpisodesAdapter) episodes.getAdapter();
        assertEquals(2, adapter.getCount());
        View second = adapter.getView(1, null, episodes);
        assertEquals("Episodio 2", ((TextView) second.findViewById(R.id.episodiTitle)).getText().toString());
        assertEquals(25, ((ProgressBar) second.findViewById(R.id.timeAvanzamento)).getProgress());
        assertEquals(app.getString(R.string.episode_duration) + " 15 min", ((TextView) second.findViewById(R.id.episodiDuration)).getText().toString());
        // The first episode has no saved entry in "Tempo", so its duration view must not be
        // visible.
        assertFalse(adapter.getView(0, null, episodes).findViewById(R.id.episodiDuration).getVisibility() == View.VISIBLE);
        assertNotNull(seasonAdapter.getSeasonAdapter());
    }

    /** MainActivity as the series page's context, recording the playback it is asked for. */
    public static class PlayingMain extends com.melledor.iptvloaderfree.MainActivity {
        /**
         * One "uri|name|number" entry per playback request, in call order.
         */
        final List<String> played = new ArrayList<>();

        @Override
        public void playChannelWithSource(android.net.Uri uri, boolean pin, String name, int number, String group, boolean autoStart) {
            // The request is recorded instead of played, so the test can check which channel the
            // episode tap chose.
            played.add(uri + "|" + name + "|" + number);
        }
    }

    @Test
    public void episodeTapPlaysItsChannelThroughPlayChannelWithSource() {
        String all = app.getString(R.string.allchannel);
        // "Altro" comes first in the group, so the tap must find its channel by matching rather
        // than by taking the first row.
        ServerParcel other = new ServerParcel("Altro", "", panelUrl("/series/u/p/6001.mkv"), "", all, "", "", false, false, true, false, 1, false, "");
        ServerParcel episode = new ServerParcel("La Serie S01E02", "", panelUrl("/series/u/p/5002.mkv"), "", all, "", "", false, false, true, false, 2, false, "");
        AppState.groupedChannels.clear();
        AppState.groupedChannels.put(all, new ArrayList<>(Arrays.asList(other, episode)));
        vpn.config.ConsentItem item = new vpn.config.ConsentItem();
        // The item's title "5002" matches the id in the second channel's URL, and the url field
        // holds "Episodio 2"; both are set as they stand.
        item.setTitle("5002");
        item.setUrl("Episodio 2");
        vpn.config.ConsentGroup season = new vpn.config.ConsentGroup();
        season.setCategory("Stagione 1");
        season.setItems(new ArrayList<>(Arrays.asList(item)));

        // get() without setup() builds PlayingMain without running onCreate, so only the override
        // is exercised.
        PlayingMain main = Robolectric.buildActivity(PlayingMain.class).get();
        ListView episodes = new ListView(main);
        TextView label = new TextView(main);
        SeasonAdapter seasons = new SeasonAdapter(main, new ArrayList<>(Arrays.asList(season)), episodes, label);
        SeasonAdapter.SeasonViewHolder card = seasons.onCreateViewHolder(new android.widget.FrameLayout(main), 0);
        seasons.onBindViewHolder(card, 0);
        // Clicking selezionaStagione must put the season name into the label and fill the episode
        // list.
        card.itemView.findViewById(R.id.selezionaStagione).performClick();
        assertEquals(app.getString(R.string.episodes_season) + " Stagione 1", label.getText().toString());
        // A tap on row 0 with a null view must call playChannelWithSource once, with the 5002
        // channel's URL, name and number 2.
        episodes.performItemClick(null, 0, 0);
        assertEquals(Arrays.asList(episode.getUrl() + "|La Serie S01E02|2"), main.played);
    }
}
