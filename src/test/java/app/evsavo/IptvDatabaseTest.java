/*
 * Runs IptvDatabase on Robolectric's SQLite, with a fresh instance for each test. setUp clears the
 * singleton through reflection before getInstance and empties the static programmesByChannel map,
 * and tearDown closes the database and clears the singleton again. The helpers add rows the way
 * the screens do (a selected playlist, or the default guide with one channel) and build programmes
 * timed in minutes from now. The tests cover playlist selection and cascade deletion, protected
 * channels and sections, custom groups, ordering of favourites and recents, the now-and-next
 * window with a guide time shift, and how programmes of an unknown guide are refused.
 */
package app.evsavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import app.config.AppState;
import epg.Channel;
import epg.EpgEvent;
import epg.EpgSource;
import epg.Programme;
import lock.LockManager;
import vpn.config.ConfigSettings;

/** The database rules the screens and the EPG services rest on, on real SQLite. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class IptvDatabaseTest {

    /**
     * Serves as the guide's URL and label and as each programme's channel name, which ties those
     * rows to this guide.
     */
    static final String GUIDE = "http://127.0.0.1:1/xmltv.php?username=u&password=p";
    /**
     * One minute in milliseconds; prog takes its offsets in minutes.
     */
    static final long MIN = 60_000L;

    Context context;
    IptvDatabase db;

    @Before
    public void setUp() throws Exception {
        // Cleared before getInstance so the instance is built on this test's application context.
        resetSingleton();
        context = RuntimeEnvironment.getApplication();
        db = IptvDatabase.getInstance(context);
        // The map is static and would otherwise carry entries over from an earlier test.
        AppState.programmesByChannel.clear();
    }

    @After
    public void tearDown() throws Exception {
        db.close();
        resetSingleton();
    }

    /** The singleton outlives Robolectric's per-test application; each test opens its own file. */
    static void resetSingleton() throws Exception {
        // Writes null into the private static field named instance.
        Field f = IptvDatabase.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    /** As PlaylistActivity adds one: selected (maxItems 1), built-in player, selection cleared first. */
    int addPlaylist(String title) {
        ConfigSettings p = new ConfigSettings();
        p.setLabel(title);
        p.setText("http://127.0.0.1:1/get.php?username=" + title + "&type=m3u_plus");
        // maxItems 1 is the mark that selected() reads as the chosen playlist.
        p.setMaxItems(1);
        p.setColor(0);
        p.setHint("com.melledor");
        // Cleared before the insert so that only the new playlist carries the mark.
        db.clearPlaylistSelection();
        return (int) db.insertPlaylist(p);
    }

    List<String> selected() {
        List<String> out = new ArrayList<>();
        for (ConfigSettings p : db.getAllPlaylists()) if (p.getMaxItems() == 1) out.add(p.getLabel());
        return out;
    }

    @Test
    public void newPlaylistIsSelectedSelectingAnotherClearsItAndDeleteRemovesItWithItsRows() {
        int a = addPlaylist("Casa");
        int b = addPlaylist("Sport");
        assertEquals(Collections.singletonList("Sport"), selected());

        db.clearPlaylistSelection();
        db.selectPlaylist(a);
        assertEquals(Collections.singletonList("Casa"), selected());

        db.insertFavorite(b, "Rai 1");
        ConfigSettings gone = new ConfigSettings();
        // deletePlaylist is given the playlist id through sortOrder; no label is set.
        gone.setSortOrder(b);
        db.deletePlaylist(gone);
        assertEquals(1, db.getAllPlaylists().size());
        assertEquals("Casa", db.getAllPlaylists().get(0).getLabel());
        // the playlist's favourites go with it (foreign key cascade)
        assertTrue(db.getFavorites(b).isEmpty());
    }

    @Test
    public void protectedChannelsAndSections() {
        int a = addPlaylist("Casa");
        db.insertProtectedChannel(a, "Rai 1", true, false);
        db.insertProtectedChannel(a, "Rai 2", false, true);
        // Only Rai 1, stored with true as the third argument, is listed; Rai 2, stored with false
        // and true, is not.
        assertEquals(Collections.singletonList("Rai 1"), db.getProtectedChannels(a));
        db.deleteProtectedChannel(a, "Rai 1");
        assertTrue(db.getProtectedChannels(a).isEmpty());

        db.insertProtectedSection(a, "Adulti", true, false);
        assertEquals(Collections.singletonList("Adulti"), db.getProtectedSections(a));
        db.deleteProtectedSection(a, "Adulti");
        assertTrue(db.getProtectedSections(a).isEmpty());
    }

    @Test
    public void customGroupHoldsChannelsInOrderAndDeletingItDropsThem() {
        int a = addPlaylist("Casa");
        db.insertGroup(a, "Miei", 1);
        // The group name comes back lower-cased: "Miei" is returned as "miei".
        assertEquals(Collections.singletonList("miei"), db.getGroups(a));
        assertTrue(db.insertChannelGroup(a, "miei", "Rai 1") > 0);
        db.insertChannelGroup(a, "miei", "Rai 2");
        // A channel that is already in the group is refused with -1 instead of getting a second
        // row.
        assertEquals(-1, db.insertChannelGroup(a, "miei", "Rai 1"));
        assertEquals("miei", db.getGroupChannels(a).get("Rai 2"));

        db.deleteChannelGroup(a, "Rai 2", "miei");
        assertFalse(db.getGroupChannels(a).containsKey("Rai 2"));
        // Deleting by "Miei" still removes "miei" together with the channel rows left in it.
        db.deleteGroup(a, "Miei");
        assertTrue(db.getGroups(a).isEmpty());
        assertTrue(db.getGroupChannels(a).isEmpty());
    }

    @Test
    public void favouritesAndRecentsNewestFirstTrimmedToTheLimit() {
        int a = addPlaylist("Casa");
        db.insertFavorite(a, "Rai 1");
        db.insertFavorite(a, "Rai 2");
        db.deleteFavorite(a, "Rai 1");
        assertEquals(Collections.singletonList("Rai 2"), db.getFavorites(a));

        int limit = AppState.maxRecents;
        // maxRecents is static; the finally block restores it so that other tests see the usual
        // limit.
        AppState.maxRecents = 2;
        try {
            db.insertRecent(a, "A");
            db.insertRecent(a, "B");
            db.insertRecent(a, "C");
            // Newest first, cut to two entries: A, the oldest, is gone.
            assertEquals(Arrays.asList("C", "B"), db.getRecents(a));
            db.insertRecent(a, "B");
            // Adding B again moves it to the front instead of listing it twice.
            assertEquals(Arrays.asList("B", "C"), db.getRecents(a));
        } finally {
            AppState.maxRecents = limit;
        }
        db.clearRecent(a);
        assertTrue(db.getRecents(a).isEmpty());
    }

    /** The default guide as EPGActivity adds it: through LockManager, URL as its name. */
    EpgSource addDefaultGuide() {
        EpgSource s = new EpgSource();
        s.setCustom(true);
        s.setDescription("");
        s.setUrl(GUIDE);
        s.setLabel(GUIDE);
        // addDefaultEpg answers 1 for this guide.
        assertEquals(1, new LockManager(context).addDefaultEpg(s));
        Channel c = new Channel();
        c.setXmltvId("101");
        // The channel's source name is the guide URL, which links xmltv id 101 and the name Rai 1
        // to the guide.
        c.setSourceName(GUIDE);
        c.setDisplayName("Rai 1");
        db.insertChannels(new ArrayList<>(Collections.singletonList(c)));
        return s;
    }

    /**
     * Times are offsets from now in minutes: (-30, 30) runs from half an hour ago to half an hour
     * ahead.
     */
    static Programme prog(String epg, String title, long startMin, long stopMin) {
        long now = System.currentTimeMillis();
        Programme p = new Programme();
        p.setChannelName(epg);
        p.setChannelId("101");
        p.setTitle(title);
        p.setDescription("");
        p.setStart(new Date(now + startMin * MIN));
        p.setStop(new Date(now + stopMin * MIN));
        return p;
    }

    static List<String> titles(List<EpgEvent> events) {
        List<String> out = new ArrayList<>();
        // A null list gives an empty result, so a missing map key compares as [] instead of
        // failing with a NullPointerException.
        if (events != null) for (EpgEvent e : events) out.add(e.getTitle());
        return out;
    }

    @Test
    public void nowAndNextComeBackInsideTheWindowWithTheShiftApplied() {
        EpgSource guide = addDefaultGuide();
        LinkedList<Programme> list = new LinkedList<>(Arrays.asList(
                prog(GUIDE, "Ieri", -1500, -1440),
                prog(GUIDE, "Prima", -150, -90),
                prog(GUIDE, "Ora", -30, 30),
                prog(GUIDE, "Dopo", 30, 90),
                prog(GUIDE, "Stasera", 600, 660),
                prog(GUIDE, "Dopodomani", 1500, 1560)));
        db.insertProgrammes(list);

        db.loadDefaultProgrammes();
        // loadDefaultProgrammes keys the map by the lower-cased name and keeps only Ora and Dopo.
        // getCurrentPrograms also returns Stasera at +600 minutes but not Dopodomani at +1500, and
        // neither returns a programme that has already ended.
        assertEquals(Arrays.asList("Ora", "Dopo"), titles(AppState.programmesByChannel.get("rai 1")));
        assertEquals(Arrays.asList("Ora", "Dopo", "Stasera"), titles(db.getCurrentPrograms("Rai 1", "101")));

        // a guide two hours behind: what it lists 150..90 minutes ago is on now, shown at local time
        guide.setShift(2);
        // A shift of 2 hours moves Prima from -150..-90 to -30..+30 minutes, so it becomes the
        // programme on now.
        db.updateEpgShift(guide);
        AppState.programmesByChannel.clear();
        db.loadDefaultProgrammes();
        // After the shift, the map entry is read under the xmltv id 101 rather than the name.
        List<EpgEvent> shifted = AppState.programmesByChannel.get("101");
        assertEquals("Prima", shifted.get(0).getTitle());
        long startOffset = shifted.get(0).getStart().getTime() - System.currentTimeMillis();
        // The start should be about 30 minutes ago; the two minutes of slack cover the test's own
        // run time.
        assertTrue(Math.abs(startOffset + 30 * MIN) < 2 * MIN);
    }

    @Test
    public void theLastChannelOfTheWindowKeepsItsGuide() {
        addDefaultGuide();
        // One programme for the only channel, whose guide must still reach the map.
        db.insertProgrammes(new LinkedList<>(Collections.singletonList(prog(GUIDE, "Ora", -30, 30))));
        db.loadDefaultProgrammes();
        assertEquals(Collections.singletonList("Ora"), titles(AppState.programmesByChannel.get("rai 1")));
    }

    @Test
    public void aFavouriteOrRecentThatCannotBeStoredAnswersZero() {
        // no playlist 9999: the foreign key refuses the row
        assertEquals(0, db.insertFavorite(9999, "Rai 1"));
        // Both inserts answer 0 instead of throwing when the row is refused.
        assertEquals(0, db.insertRecent(9999, "Rai 1"));
    }

    @Test
    public void programmeOfAnUnknownGuideIsRefusedWithoutLosingTheRest() {
        addDefaultGuide();
        db.insertProgrammes(new LinkedList<>(Arrays.asList(
                prog(GUIDE, "Ora", -30, 30),
                prog("http://127.0.0.1:1/sconosciuta.xml", "Orfano", -30, 30),
                prog(GUIDE, "Dopo", 30, 90))));
        // ScannEPG's batch insert follows the same rule
        db.insertProgrammesIgnoringConflicts(new LinkedList<>(Arrays.asList(
                prog("http://127.0.0.1:1/sconosciuta.xml", "Orfano", 90, 120),
                prog(GUIDE, "Poi", 90, 120))));

        // The Orfano rows from both insert methods are dropped, while the guide's own rows around
        // them are kept in order.
        assertEquals(Arrays.asList("Ora", "Dopo", "Poi"), titles(db.getCurrentPrograms("Rai 1", "101")));
    }
}
