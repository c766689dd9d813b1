/*
 * Exercises EPGActivity through its own widgets and long-press menu: adding a guide URL, refusing
 * a duplicate, making a source default, setting its shift and deleting it. A second test turns on
 * the internal EPG switch, which should list countries from the panel's Rytec sources file and
 * register the chosen country's guides. That file's URL reaches the activity through the
 * rytec.sources.url system property, which the After method clears so it does not carry into later
 * tests.
 */
package com.melledor.iptvloaderfree.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Switch;

import com.melledor.iptvloaderfree.EPGActivity;
import com.melledor.iptvloaderfree.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import epg.EpgSource;

/** EPGActivity: sources added, refused, made default, shifted, deleted; the internal EPG from the Rytec list. */
public class EpgScreenTest extends ScreensTestBase {

    @After
    public void clearSetting() {
        System.clearProperty("rytec.sources.url");
    }

    @Test
    public void sourceAddRefuseDefaultShiftDelete() throws Exception {
        String xmltv = panel.baseUrl() + "/xmltv.php?username=demo&password=demo";
        EPGActivity activity = Robolectric.buildActivity(EPGActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listViewEpg);

        addUrl(activity, xmltv);
        assertEquals(1, db.getAllEpgs().size());
        // Adding the same URL again should set an error on the field and leave a single source;
        // the dialog stays open, so it is dismissed by hand.
        EditText again = addUrl(activity, xmltv);
        assertEquals(activity.getString(R.string.alertErrorUrlEPG), again.getError().toString());
        assertEquals(1, db.getAllEpgs().size());
        ((Dialog) latestDialog()).dismiss();

        menu(activity, list, R.string.Menu_PreferitoEPG);
        // Polled, since the default flag is not in the database at once.
        waitFor(() -> db.getAllEpgs().get(0).isPredefinito());
        assertEquals(xmltv, db.getIconPreferences().getEpgUrl());

        menu(activity, list, R.string.Menu_SlittamentoEPG);
        AlertDialog shift = latestDialog();
        ((NumberPicker) shift.findViewById(R.id.numberPicker1)).setValue(12 + 3);
        press(shift.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(3, db.getAllEpgs().get(0).getShift());

        menu(activity, list, R.string.Menu_EliminaEPG);
        press(((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        waitFor(() -> db.getAllEpgs().isEmpty());
    }

    private EditText addUrl(EPGActivity activity, String url) {
        activity.findViewById(R.id.add_epg).performClick();
        AlertDialog dialog = latestDialog();
        EditText field = dialog.findViewById(R.id.urlViewEPG);
        field.setText(url);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return field;
    }

    private static void menu(EPGActivity activity, ListView list, int title) {
        // Long-presses row 0, then passes the activity a menu item that carries only the title of
        // the chosen entry.
        longPress(list, 0);
        activity.onMenuItemClick(new RoboMenuItem().setTitle(activity.getString(title)));
    }

    @Test
    public void internalSwitchListsRytecCountriesAndRegistersTheChosenOne() throws Exception {
        System.setProperty("rytec.sources.url", panel.baseUrl() + "/rytec.sources.xml");
        EPGActivity activity = Robolectric.buildActivity(EPGActivity.class).setup().get();
        ((Switch) activity.findViewById(R.id.switchEpgIntegrato)).setChecked(true);
        // The switch should store its preference immediately, before the country list arrives.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("SwitchEpgInternalSelezionato", false));
        // Waits until an AlertDialog is showing and holds a ListView.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && find(ShadowDialog.getLatestDialog().getWindow().getDecorView()) != null);
        Dialog search = ShadowDialog.getLatestDialog();
        ListView countries = find(search.getWindow().getDecorView());
        // The served Rytec file is expected to give two countries; clicking the first closes the
        // dialog.
        assertEquals(2, countries.getAdapter().getCount());
        countries.performItemClick(countries, 0, 0);

        assertFalse(search.isShowing());
        // The saved country keeps its trailing space, and two internal guide URLs under the
        // panel's /epg/ are stored.
        assertEquals("Italia ", PreferenceManager.getDefaultSharedPreferences(app).getString("epgNazione", ""));
        ArrayList<EpgSource> internal = db.getInternalEpgs();
        assertEquals(2, internal.size());
        assertTrue(internal.get(0).getUrl().startsWith(panel.baseUrl() + "/epg/"));
    }

    /**
     * Depth-first search that returns the first ListView found, or null.
     */
    private static ListView find(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = find(((ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        return null;
    }
}
