/*
 * Walks a custom group through its life. GruppiPersonalizzatiActivity creates it for a channel,
 * first refusing a name that is too long, and stores the membership under the lowercase name.
 * GestioneGruppiPersonalizzatiActivity then deletes the channel and the group. Both screens read
 * one channel that the test seeds in AppState under a panel playlist, and the database is queried
 * by the playlist's sort order.
 */
package com.melledor.iptvloaderfree.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.melledor.iptvloaderfree.GestioneGruppiPersonalizzatiActivity;
import com.melledor.iptvloaderfree.GruppiPersonalizzatiActivity;
import com.melledor.iptvloaderfree.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;

import app.config.AppState;
import vpn.config.ServerParcel;

/** Custom groups: created with a channel in GruppiPersonalizzatiActivity, emptied and deleted in GestioneGruppiPersonalizzatiActivity. */
public class GroupsScreenTest extends ScreensTestBase {

    @Test
    public void createGroupAddChannelThenRemoveChannelAndGroup() throws Exception {
        // The playlist's sort order is the id that the group queries below use.
        int id = addPlaylist("Pannello", panel.playlistUrl(), true).getSortOrder();
        AppState.selectedPlaylistId = id;
        ServerParcel rai1 = new ServerParcel("Rai 1", "rai1.it", panel.baseUrl() + "/live/demo/demo/1.ts", "", "Generalisti", "", "",
                false, false, false, false, 0, false, "");
        AppState.channels.add(rai1);
        AppState.groupedChannels.put("Generalisti", new ArrayList<>(Arrays.asList(rai1)));

        // The channel to insert, its current group and its position in that group.
        Intent options = new Intent(app, GruppiPersonalizzatiActivity.class).putExtra("canaleDaInserire", "Rai 1")
                .putExtra("gruppoSelezzionato", "Generalisti").putExtra("posizione", 0);
        GruppiPersonalizzatiActivity add = Robolectric.buildActivity(GruppiPersonalizzatiActivity.class, options).setup().get();
        add.findViewById(R.id.addGruppoPersonalizzato).performClick();
        AlertDialog name = latestDialog();
        EditText field = name.findViewById(R.id.editGruppoPersonalizzato);
        // This 27-character name should be refused with the second group-name error.
        field.setText("Nome di gruppo troppo lungo");
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(add.getString(R.string.Error_2_GruppoPersonalizzato), field.getError().toString());
        field.setText("Sport");
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ListView groups = add.findViewById(R.id.listViewGruppiPersonalizzati);
        assertEquals(1, groups.getAdapter().getCount());
        // Tapping the new group should end with result code 30 and store Rai 1 under sport, in
        // lowercase.
        groups.performItemClick(null, 0, 0);
        assertEquals(30, shadowOf(add).getResultCode());
        assertEquals("sport", db.getGroupChannels(id).get("Rai 1"));

        // the management screen: the group's channel list as MainActivity holds it
        AppState.groupedChannels.put("sport", new ArrayList<>(Arrays.asList(rai1)));
        GestioneGruppiPersonalizzatiActivity manage = Robolectric.buildActivity(GestioneGruppiPersonalizzatiActivity.class).setup().get();
        ExpandableListView list = manage.findViewById(R.id.laptop_list);
        list.expandGroup(0);
        shadowOf(Looper.getMainLooper()).idle();
        // The ExpandableListView creates no child rows until measured and laid out; row 0 is the
        // group header, row 1 its channel.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.getChildAt(1).findViewById(R.id.delete).performClick();
        press(((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(db.getGroupChannels(id).isEmpty());

        // Laid out again so the rows reflect the list after the channel's deletion.
        list.layout(0, 0, 480, 800);
        // The header's imgprotected icon asks to delete the group; the deletion is polled with
        // waitFor.
        list.getChildAt(0).findViewById(R.id.imgprotected).performClick();
        press(((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        waitFor(() -> db.getGroups(id).isEmpty());
        manage.onBackPressed();
        // Going back from the management screen should set result code 120.
        assertEquals(120, shadowOf(manage).getResultCode());
    }
}
