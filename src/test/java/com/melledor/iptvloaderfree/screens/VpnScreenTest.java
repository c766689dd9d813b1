/*
 * Tests the VPN screens against the "listaServer" shared preferences, which hold the user list as
 * JSON under listaUserVpn and the active server as JSON under serverVPN; both are read back with
 * Gson. Before each test, user mario is created with two empty .ovpn profiles in the app's ovpn
 * directory, with casa selected. The tests cover adding and deleting users in GestioneVpnActivity,
 * the back arrow of ServerActivityVPN, and the switch, profile choice and credentials in
 * VPNSettingActivity.
 */
package com.melledor.iptvloaderfree.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melledor.iptvloaderfree.GestioneVpnActivity;
import com.melledor.iptvloaderfree.R;
import com.melledor.iptvloaderfree.ServerActivityVPN;
import com.melledor.iptvloaderfree.VPNSettingActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import vpn.config.OvpnServer;
import vpn.config.VpnServer;
import vpn.config.VpnUser;

/** GestioneVpnActivity (users) and VPNSettingActivity (a user's profiles, credentials, the on/off switch). */
public class VpnScreenTest extends ScreensTestBase {
    /**
     * The same Gson instance writes the fixtures and parses what the screens save.
     */
    private final Gson gson = new Gson();
    private SharedPreferences lista;
    private File casa, ufficio;

    @Before
    public void user() throws Exception {
        lista = app.getSharedPreferences("listaServer", Context.MODE_PRIVATE);
        File dir = app.getDir("ovpn", Context.MODE_PRIVATE);
        casa = new File(dir, "casa.ovpn");
        ufficio = new File(dir, "ufficio.ovpn");
        // createNewFile returns false if a file already exists, so both profile files start out
        // new and empty.
        assertTrue(casa.createNewFile() && ufficio.createNewFile());
        VpnUser mario = new VpnUser();
        mario.setName("mario");
        mario.setServers(new ArrayList<>(Arrays.asList(profile(casa), profile(ufficio))));
        // The selected server is referred to by its file name, not by its path.
        mario.setSelectedServer("casa.ovpn");
        lista.edit().putString("listaUserVpn", gson.toJson(Arrays.asList(mario))).commit();
    }

    /**
     * Builds a profile record whose country is set to "mario" and whose path points at the given
     * file.
     */
    private static OvpnServer profile(File f) {
        OvpnServer s = new OvpnServer();
        s.setCountry("mario");
        s.setFileName(f.getName());
        s.setFileUrl(f.getAbsolutePath());
        return s;
    }

    private List<VpnUser> users() {
        // The "[]" default makes a missing key parse as an empty list.
        return gson.fromJson(lista.getString("listaUserVpn", "[]"), new TypeToken<ArrayList<VpnUser>>() {}.getType());
    }

    private VpnServer active() {
        return gson.fromJson(lista.getString("serverVPN", ""), VpnServer.class);
    }

    @Test
    public void usersAreAddedWithValidNamesAndDeletedWithTheirFiles() throws Exception {
        GestioneVpnActivity activity = Robolectric.buildActivity(GestioneVpnActivity.class).setup().get();
        // The list adapter appears asynchronously, so the test waits for it before clicking.
        waitFor(() -> ((ListView) activity.findViewById(R.id.listViewUserVPN)).getAdapter() != null);
        // "1luigi" starts with a digit and gets the name error; "Mario" differs from mario only in
        // case and gets the duplicate error.
        for (String bad : new String[]{"1luigi", "Mario"}) {
            activity.findViewById(R.id.add_vpnUser).performClick();
            AlertDialog dialog = latestDialog();
            EditText name = dialog.findViewById(R.id.titleView);
            name.setText(bad);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertEquals(activity.getString(bad.equals("Mario") ? R.string.ErrorDuplicatoNomeUserVPN : R.string.ErrorNomeUserVPN), name.getError().toString());
            // Dismissing the dialog means the next latestDialog call returns the freshly opened
            // one.
            dialog.dismiss();
        }
        activity.findViewById(R.id.add_vpnUser).performClick();
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.titleView)).setText("luigi2");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A valid name is appended after the existing user.
        assertEquals(Arrays.asList("mario", "luigi2"), Arrays.asList(users().get(0).getName(), users().get(1).getName()));

        ListView list = activity.findViewById(R.id.listViewUserVPN);
        longPress(list, 0);
        // The delete action's title is the Menu_EliminaEPG string.
        activity.onMenuItemClick(new RoboMenuItem().setTitle(activity.getString(R.string.Menu_EliminaEPG)));
        press(((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        waitFor(() -> users().size() == 1);
        assertEquals("luigi2", users().get(0).getName());
        // Deleting mario also removes both of his profile files.
        assertFalse(casa.exists() || ufficio.exists());
    }

    @Test
    public void backArrowOfTheWebPageOpensTheUsersSettingsOnce() {
        ServerActivityVPN web = Robolectric.buildActivity(ServerActivityVPN.class,
                new Intent(app, ServerActivityVPN.class).putExtra("VPNUtente", "mario")).setup().get();
        web.findViewById(R.id.backHome).performClick();
        Intent back = shadowOf(web).getNextStartedActivity();
        assertEquals(VPNSettingActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("mario", back.getStringExtra("VPNUtente"));
        // A second getNextStartedActivity returning null shows that exactly one activity was
        // started.
        assertNull(shadowOf(web).getNextStartedActivity());
    }

    @Test
    public void switchOffThenProfileTapDoesNotTurnTheVpnBackOn() throws Exception {
        VpnServer on = new VpnServer();
        on.setSwitchVpn(true);
        on.setName("mario");
        on.setOvpnUserName("u");
        on.setOvpnUserPassword("p");
        on.setOvpnServer("casa.ovpn");
        on.setOvpnPath(casa.getAbsolutePath());
        // Stores an active server that is switched on and uses the casa profile, so the screen
        // opens with the switch checked.
        lista.edit().putString("serverVPN", gson.toJson(on)).commit();
        VPNSettingActivity activity = Robolectric.buildActivity(VPNSettingActivity.class,
                new Intent(app, VPNSettingActivity.class).putExtra("VPNUtente", "mario")).setup().get();
        Switch vpn = activity.findViewById(R.id.switchAbilitaVPN);
        assertTrue(vpn.isChecked());

        vpn.setChecked(false);
        // Switching off is written to serverVPN straight away.
        assertFalse(active().isSwitchVpn());
        ListView profiles = activity.findViewById(R.id.listViewVPN);
        // Tapping row 1 selects the ufficio profile, but the VPN stays off and the active server's
        // name is cleared to "".
        profiles.performItemClick(null, 1, 1);
        assertEquals("ufficio.ovpn", users().get(0).getSelectedServer());
        assertFalse(active().isSwitchVpn());
        assertEquals("", active().getName());

        ((TextView) activity.findViewById(R.id.vpnUser)).setText("utente");
        ((TextView) activity.findViewById(R.id.vpnPass)).setText("segreta");
        activity.findViewById(R.id.apply_button).performClick();
        // Apply stores the typed username in the user's record.
        assertEquals("utente", users().get(0).getUsername());

        vpn.setChecked(true);
        // Idles the looper so the work posted by the switch runs before serverVPN is read.
        shadowOf(Looper.getMainLooper()).idle();
        VpnServer now = active();
        // Turning the switch back on rebuilds the active server from the user: mario's name, the
        // newly selected ufficio profile and its path, and the typed password.
        assertTrue(now.isSwitchVpn());
        assertEquals("mario", now.getName());
        assertEquals("ufficio.ovpn", now.getOvpnServer());
        assertEquals(ufficio.getAbsolutePath(), now.getOvpnPath());
        assertEquals("segreta", now.getOvpnUserPassword());
    }
}
