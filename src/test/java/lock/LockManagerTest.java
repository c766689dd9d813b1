package lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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

import app.evsavo.IptvDatabase;
import epg.EpgSource;

/** The states an EPG source goes through, as EPGActivity and PlaylistActivity drive them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LockManagerTest {

    static final String OWN = "http://127.0.0.1:1/guida.xml";
    static final String RYTEC = "http://127.0.0.1:1/rytecIT_Basic.xz";

    Context context;
    IptvDatabase db;
    LockManager locks;

    @Before
    public void setUp() throws Exception {
        resetSingleton();
        context = RuntimeEnvironment.getApplication();
        db = IptvDatabase.getInstance(context);
        locks = new LockManager(context);
    }

    @After
    public void tearDown() throws Exception {
        db.close();
        resetSingleton();
    }

    static void resetSingleton() throws Exception {
        Field f = IptvDatabase.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    static EpgSource source(String url, boolean custom, String note) {
        EpgSource s = new EpgSource();
        s.setCustom(custom);
        s.setUrl(url);
        s.setDescription(note);
        s.setLabel(url);
        return s;
    }

    @Test
    public void ownGuideIsAddedAsDefaultOnceAndDeletedWhenLocked() {
        assertEquals(1, locks.addDefaultEpg(source(OWN, true, "")));
        EpgSource stored = db.getEpgByUrl(OWN);
        assertTrue(stored.isPredefined());
        assertFalse(stored.getInternal());
        assertEquals("", stored.getNote());

        // the same URL again changes nothing: only an internal ("***") default is switched
        assertEquals(0, locks.addDefaultEpg(source(OWN, true, "")));

        assertEquals(1, locks.removeEpg(source(OWN, true, "")));
        assertNull(db.getEpgByUrl(OWN));
        assertEquals(0, locks.removeEpg(source(OWN, true, "")));
    }

    @Test
    public void internalGuideIsUnlockedMadeDefaultAndLockedBackToItsList() {
        // picked from the country list: stored as "***", not default, internal, not yet listed
        locks.enableInternalEpg(source(RYTEC, false, "***"));
        EpgSource stored = db.getEpgByUrl(RYTEC);
        assertEquals("***", stored.getNote());
        assertFalse(stored.isPredefined());
        assertTrue(stored.getInternal());
        assertTrue(db.getAllEpgs().isEmpty());

        // made the favourite, then confirmed: the known default URL is switched to "*1*" and listed
        locks.setDefaultEpg(stored);
        assertTrue(db.getEpgByUrl(RYTEC).isPredefined());
        assertEquals(1, locks.addDefaultEpg(source(RYTEC, false, "")));
        assertEquals("*1*", db.getEpgByUrl(RYTEC).getNote());
        assertEquals(1, db.getAllEpgs().size());

        // locking a "*1*" guide keeps it, back to "***" and not default
        assertEquals(2, locks.removeEpg(source(RYTEC, false, "")));
        stored = db.getEpgByUrl(RYTEC);
        assertEquals("***", stored.getNote());
        assertFalse(stored.isPredefined());

        // turning the internal guide off drops the "***" ones
        assertEquals(1, locks.deleteInternalEpgs());
        assertNull(db.getEpgByUrl(RYTEC));
        assertEquals(0, locks.deleteInternalEpgs());
    }
}
