package com.melledor.iptvloaderfree.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melledor.iptvloaderfree.R;
import com.melledor.iptvloaderfree.ServerActivity;
import com.melledor.iptvloaderfree.ServerActivityVPN;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import app.config.AppState;
import vpn.config.VpnUser;

/** The LAN configuration pages (NanoHTTPD on 8787) started from their screens and used as a browser does. */
public class WebServersTest extends ScreensTestBase {
    /**
     * Fixed host and port, matching the address the screen shows after starting.
     */
    private static final String HOST = "http://127.0.0.1:8787";

    @Before
    public void wifi() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007f; // 127.0.0.1, low byte first
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
    }

    /**
     * Redirects are not followed, so the 301 status and Location header stay visible. The body is
     * written and its stream closed before the caller reads the response.
     */
    private static HttpURLConnection post(String path, String type, byte[] body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(HOST + path).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", type);
        try (OutputStream os = c.getOutputStream()) {
            os.write(body);
        }
        return c;
    }

    /**
     * Takes alternating keys and values and URL-encodes only the values; for example, ("titolo",
     * "Dal web") gives "titolo=Dal+web".
     */
    private static String form(String... kv) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2)
            sb.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        return sb.toString();
    }

    /**
     * Fetches the root page, which carries the result message of the last post and the stored
     * entries.
     */
    private static String page() throws IOException {
        try (java.io.InputStream in = new URL(HOST + "/").openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void playlistAndEpgAddedFromTheBrowserPage() throws Exception {
        ServerActivity activity = Robolectric.buildActivity(ServerActivity.class).setup().get();
        activity.findViewById(R.id.btnStart).performClick();
        // The address label shows the start_server text followed directly by host and port.
        assertEquals(activity.getString(R.string.start_server) + "127.0.0.1:8787", ((TextView) activity.findViewById(R.id.txtIpAddress)).getText().toString());
        try {
            String urlencoded = "application/x-www-form-urlencoded";
            // A one-character title still returns 301, but the page shows ErrorWeb_1 and nothing
            // is stored.
            HttpURLConnection bad = post("/reg_playlist", urlencoded, form("titolo", "X", "linkPlaylist", panel.playlistUrl()).getBytes());
            assertEquals(301, bad.getResponseCode());
            assertTrue(page().contains(activity.getString(R.string.ErrorWeb_1)));
            assertTrue(db.getAllPlaylists().isEmpty());

            HttpURLConnection ok = post("/reg_playlist", urlencoded, form("titolo", "Dal web", "linkPlaylist", panel.playlistUrl()).getBytes());
            assertEquals(301, ok.getResponseCode());
            // Success redirects to the root without a trailing slash.
            assertEquals("http://127.0.0.1:8787", ok.getHeaderField("Location"));
            // The playlist gets the same "com.melledor" hint that addPlaylist uses, and it is
            // added to AppState as well as the database.
            assertEquals("com.melledor", db.getAllPlaylists().get(0).getHint());
            assertEquals("Dal web", AppState.playlists.get(0).getLabel());
            // As in the screen, adding a panel playlist also registers its XMLTV address with the
            // same credentials.
            assertNotNull(db.getEpgByUrl(panel.baseUrl() + "/xmltv.php?username=demo&password=demo"));

            String guide = panel.baseUrl() + "/epg/guide.xml.gz";
            assertEquals(301, post("/reg_epg", urlencoded, form("linkEpg", guide).getBytes()).getResponseCode());
            assertNotNull(db.getEpgByUrl(guide));
            String html = page();
            // The root page then lists both the playlist title and the separately posted guide
            // URL.
            assertTrue(html.contains("Dal web") && html.contains(guide));

            String noType = panel.baseUrl() + "/get.php?username=demo&password=demo"; // a panel address without &type=
            assertEquals(301, post("/reg_playlist", urlencoded, form("titolo", "Senza tipo", "linkPlaylist", noType).getBytes()).getResponseCode());
            assertTrue(page().contains(activity.getString(R.string.okWeb)));
            // Even for an address without type, the selected EPG is the panel's XMLTV address.
            assertEquals(panel.baseUrl() + "/xmltv.php?username=demo&password=demo", AppState.selectedEpgUrl);
        } finally {
            activity.findViewById(R.id.btnStop).performClick();
        }
        // After stopping, connecting must fail with ConnectException, and the label switches to
        // the not_start_server text.
        try {
            page();
            throw new AssertionError("server still answering");
        } catch (ConnectException stopped) {
            assertEquals(activity.getString(R.string.not_start_server), ((TextView) activity.findViewById(R.id.txtIpAddress)).getText().toString());
        }
    }

    @Test
    public void ovpnFilesUploadedForTheUser() throws Exception {
        VpnUser mario = new VpnUser();
        mario.setName("mario");
        app.getSharedPreferences("listaServer", Context.MODE_PRIVATE).edit().putString("listaUserVpn", new Gson().toJson(List.of(mario))).commit();
        ServerActivityVPN activity = Robolectric.buildActivity(ServerActivityVPN.class,
                new Intent(app, ServerActivityVPN.class).putExtra("VPNUtente", "mario")).setup().get();
        activity.findViewById(R.id.btnStart).performClick();
        try {
            String boundary = "----confine";
            // A multipart body with a single part named serverfile, file roma.ovpn, holding two
            // lines of profile text, with CRLF separators around the boundary.
            String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"serverfile\"; filename=\"roma.ovpn\"\r\n"
                    + "Content-Type: application/octet-stream\r\n\r\nclient\nremote 127.0.0.1 1194\r\n--" + boundary + "--\r\n";
            HttpURLConnection c = post("/reg_vpnserver", "multipart/form-data; boundary=" + boundary, body.getBytes(StandardCharsets.UTF_8));
            assertEquals(301, c.getResponseCode());
            assertTrue(page().contains("roma.ovpn"));
        } finally {
            activity.findViewById(R.id.btnStop).performClick();
        }
        List<VpnUser> users = new Gson().fromJson(app.getSharedPreferences("listaServer", Context.MODE_PRIVATE).getString("listaUserVpn", "[]"),
                new TypeToken<ArrayList<VpnUser>>() {}.getType());
        // The uploaded profile becomes mario's selected server.
        assertEquals("roma.ovpn", users.get(0).getSelectedServer());
        File stored = new File(app.getDir("ovpn", Context.MODE_PRIVATE), "roma.ovpn");
        // The file is saved in the app's ovpn directory under its upload name, with its content
        // intact.
        assertTrue(new String(java.nio.file.Files.readAllBytes(stored.toPath())).contains("remote 127.0.0.1 1194"));
    }
}
