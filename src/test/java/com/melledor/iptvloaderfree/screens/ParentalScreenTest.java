/*
 * Exercises ParentalControlActivity with a playlist and three channels in two groups, all placed
 * in AppState before each test. The first test starts with no stored PIN: it sets one through the
 * dialog, checking the length and mismatch errors. It then locks a channel by tapping it, locks a
 * group through its lock icon, and turns protection off. The second test stores a PIN first and
 * checks that the channel list gets its adapter only after the right PIN is typed.
 */
package com.melledor.iptvloaderfree.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Switch;

import com.melledor.iptvloaderfree.ParentalControlActivity;
import com.melledor.iptvloaderfree.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;

import app.config.AppState;
import vpn.config.ServerParcel;

/** ParentalControlActivity: the PIN set and asked, the protection switch, channel and group locks. */
public class ParentalScreenTest extends ScreensTestBase {
    /**
     * Kept as fields so the tests can read each channel's locked state through isSwitchVpn after a
     * tap.
     */
    private ServerParcel rai1, rai2, news;

    @Before
    public void channels() {
        // The static playlistId has to be set before the activity is built; the protected-channel
        // and protected-section lookups are keyed by it.
        ParentalControlActivity.playlistId = addPlaylist("Pannello", panel.playlistUrl(), true).getSortOrder();
        rai1 = channel("Rai 1", "Generalisti");
        rai2 = channel("Rai 2", "Generalisti");
        news = channel("Rai News 24", "Notizie");
        // categoryNames fixes the group order (Generalisti is group 0, Notizie is group 1), while
        // groupedChannels gives each group's children.
        AppState.categoryNames.addAll(Arrays.asList("Generalisti", "Notizie"));
        AppState.groupedChannels.put("Generalisti", new ArrayList<>(Arrays.asList(rai1, rai2)));
        AppState.groupedChannels.put("Notizie", new ArrayList<>(Arrays.asList(news)));
    }

    private ServerParcel channel(String name, String group) {
        // The channel's position in AppState.channels is passed as its index, so the three
        // channels get 0, 1 and 2.
        ServerParcel c = new ServerParcel(name, "", panel.baseUrl() + "/live/demo/demo/1.ts", "", group, "", "",
                false, false, false, false, AppState.channels.size(), false, "");
        AppState.channels.add(c);
        return c;
    }

    @Test
    public void firstVisitSetsThePinThenLocksChannelAndGroup() throws Exception {
        ParentalControlActivity activity = Robolectric.buildActivity(ParentalControlActivity.class).setup().get();
        AlertDialog dialog = latestDialog();
        EditText pin = dialog.findViewById(R.id.password), confirm = dialog.findViewById(R.id.password_confirm);
        // A two-digit PIN is refused with the length error; the next attempt, a mismatched pair,
        // is refused with the equality error.
        pin.setText("12");
        confirm.setText("12");
        dialog.findViewById(R.id.confermaSettingPin).performClick();
        assertEquals(activity.getString(R.string.insPinErrorParental), pin.getError().toString());
        pin.setText("1234");
        confirm.setText("4321");
        dialog.findViewById(R.id.confermaSettingPin).performClick();
        assertEquals(activity.getString(R.string.insPinErrorugualiParental), pin.getError().toString());
        // Neither refused attempt may write the pin key.
        assertFalse(app.getSharedPreferences("my_pin_Parental", 0).contains("pin"));

        pin.setText("1234");
        confirm.setText("1234");
        dialog.findViewById(R.id.confermaSettingPin).performClick();
        // A valid matching pair is stored as plain text under "pin", and the list adapter is
        // attached straight away.
        assertEquals("1234", app.getSharedPreferences("my_pin_Parental", 0).getString("pin", ""));
        ExpandableListView list = activity.findViewById(R.id.laptop_list);
        assertNotNull(list.getExpandableListAdapter());

        list.expandGroup(0);
        shadowOf(Looper.getMainLooper()).idle();
        // After group 0 is expanded and the looper has run, flat position 0 is the Generalisti
        // header and position 1 is Rai 1.
        list.performItemClick(null, 1, list.getItemIdAtPosition(1)); // first child of "Generalisti"
        assertTrue(rai1.isSwitchVpn());
        // Tapping the channel both marks it and stores its name as protected for this playlist.
        assertEquals(Arrays.asList("Rai 1"), db.getProtectedChannels(ParentalControlActivity.playlistId));

        // the lock icon of "Notizie" (group row after the two children)
        list.measure(0, 0);
        // A layout pass is needed before getChildAt returns rows: 0 Generalisti, 1 Rai 1, 2 Rai 2,
        // 3 Notizie.
        list.layout(0, 0, 480, 800);
        list.getChildAt(3).findViewById(R.id.imgprotected).performClick();
        // Polled with waitFor rather than asserted right after the click.
        waitFor(() -> news.isSwitchVpn());
        assertEquals(Arrays.asList("Notizie"), db.getProtectedSections(ParentalControlActivity.playlistId));
        // Locking a group also adds that group's channel to the protected channels.
        assertTrue(db.getProtectedChannels(ParentalControlActivity.playlistId).contains("Rai News 24"));

        ((Switch) activity.findViewById(R.id.toggleservice)).setChecked(false);
        // The default of true means this assertion passes only if the switch actually wrote false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("protezioneAbilitata", true));
    }

    @Test
    public void laterVisitOpensTheListOnlyWithTheRightPin() {
        // commit writes synchronously, so the activity sees the stored PIN when it starts and asks
        // for it instead of setting a new one.
        app.getSharedPreferences("my_pin_Parental", 0).edit().putString("pin", "2468").commit();
        ParentalControlActivity activity = Robolectric.buildActivity(ParentalControlActivity.class).setup().get();
        AlertDialog dialog = latestDialog();
        EditText read = dialog.findViewById(R.id.passwordRead);
        read.setText("1357");
        // A wrong PIN raises the error as the text changes, with no button pressed, and the list
        // stays without an adapter.
        assertEquals(activity.getString(R.string.errorCodiceMfragmento), read.getError().toString());
        assertNull(((ExpandableListView) activity.findViewById(R.id.laptop_list)).getExpandableListAdapter());
        read.setText("2468");
        // Typing the right PIN alone closes the dialog and attaches the adapter.
        assertFalse(dialog.isShowing());
        assertNotNull(((ExpandableListView) activity.findViewById(R.id.laptop_list)).getExpandableListAdapter());
    }
}
