/*
 * Runs a screen that starts and stops a VpnWebServer bound to the device's Wi-Fi or Ethernet IPv4
 * address, and shows that address followed by :8787. The user name arrives in the VPNUtente extra
 * and is read once in onCreate. It is reused for every server and for the way back. The server
 * field holds the instance that the stop button, onPause and onStop shut down. Back navigation,
 * from the system key or the home button, always reopens VPNSettingActivity with the user name.
 */
package com.melledor.iptvloaderfree;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Locale;

import app.config.LocaleWrapper;
import app.config.VpnWebServer;

public class ServerActivityVPN extends AppCompatActivity {

    /**
     * Reset to 0 in onCreate and not read anywhere in this class.
     */
    public static int navigationFlag;

    /**
     * Null until the first start; each start replaces it with a new instance.
     */
    private VpnWebServer server = null;

    private TextView ipAddressText;
    private Button startButton;
    private Button stopButton;
    private TextView usageText;
    private TextView usageDescText;
    private TextView titleText;
    /**
     * Overwritten in onCreate by the VPNUtente extra, which is null when the launching intent
     * lacks it; the same value goes to every VpnWebServer and back to VPNSettingActivity.
     */
    private String vpnUser="";

    private SharedPreferences preferences;

    private static String ipToString(int i) {
        return String.format(Locale.US, "%d.%d.%d.%d", (i & 255), ((i >> 8) & 255), ((i >> 16) & 255), ((i >> 24) & 255));
    }

    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        // Only uiMode survives from the override; every other field comes from the base context's
        // current configuration.
        if (overrideConfiguration != null) {
            int uiMode = overrideConfiguration.uiMode;
            overrideConfiguration.setTo(getBaseContext().getResources().getConfiguration());
            overrideConfiguration.uiMode = uiMode;
        }
        super.applyOverrideConfiguration(overrideConfiguration);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleWrapper.wrap(base));
    }

    @Override
    public void onBackPressed() {

        System.out.println("----* onBackPressed ServerActivity");

        Intent intent = getIntent();
        int caricaAdd = intent.getIntExtra("CARICA_ADD",0);

        // A CARICA_ADD of 2 is forwarded to VPNSettingActivity, while any other value, or none, is
        // dropped. Both branches finish this activity, so onPause and onStop then stop a running
        // server.
        if (caricaAdd == 2) {

            intent = new Intent(this, VPNSettingActivity.class);
            intent.putExtra("VPNUtente",vpnUser);
            intent.putExtra("CARICA_ADD",2);
            startActivity(intent);
            finish();
        }
        else {

            intent = new Intent(this, VPNSettingActivity.class);
            intent.putExtra("VPNUtente",vpnUser);
            startActivity(intent);
            finish();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        Boolean selectTheme = preferences.getBoolean("blacktheme",false);
        // Set before super.onCreate so the layout inflates with the chosen theme.
        if(selectTheme) {
            setTheme(R.style.Theme_Black);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server_vpn);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Intent intent = getIntent();
        vpnUser = intent.getStringExtra("VPNUtente");

        ServerActivityVPN.navigationFlag = 0;

        ImageButton imgHome = findViewById(R.id.backHome);
        if(imgHome != null)
            imgHome.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    System.out.println("----* onBackPressed ServerActivity");

                    Intent intent = getIntent();
                    int caricaAdd = intent.getIntExtra("CARICA_ADD",0);

                    // Same routing as onBackPressed.
                    if (caricaAdd == 2) {

                        intent = new Intent(ServerActivityVPN.this, VPNSettingActivity.class);
                        intent.putExtra("VPNUtente",vpnUser);
                        intent.putExtra("CARICA_ADD",2);
                        startActivity(intent);
                        finish();
                    }
                    else {

                        intent = new Intent(ServerActivityVPN.this, VPNSettingActivity.class);
                        intent.putExtra("VPNUtente",vpnUser);
                        startActivity(intent);
                        finish();
                    }

                }
            });

        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Play-Regular.ttf");
        ipAddressText = findViewById(R.id.txtIpAddress);

        startButton = findViewById(R.id.btnStart);
        // Gives the start button initial focus for key or remote navigation.
        startButton.requestFocus();
        stopButton = findViewById(R.id.btnStop);

        usageText = findViewById(R.id.utilizzo_server);
        usageDescText = findViewById(R.id.desc_utilizzo_server);
        titleText = findViewById(R.id.titleServer);

        ipAddressText.setTypeface(font);
        titleText.setTypeface(font);
        usageText.setTypeface(font);
        usageDescText.setTypeface(font);

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {

                    // While a live server exists the click does nothing; only a missing or stopped
                    // server is replaced.
                    if(server == null || !server.isAlive()) {

                        ConnectivityManager connMgr = (ConnectivityManager)
                                getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

                        // Only Wi-Fi and Ethernet are handled; any other active network, or none,
                        // leaves the server unstarted and the label unchanged.
                        if (connMgr != null && connMgr.getActiveNetworkInfo() != null &&
                                connMgr.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI) { // connesso alla rete di tipo wifi

                            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                            DhcpInfo wmAddress = wm.getDhcpInfo();

                            // The server receives the user name together with the dotted address
                            // taken from the DHCP info.
                            server = new VpnWebServer(ServerActivityVPN.this, ipToString(wmAddress.ipAddress), vpnUser);

                            server.start();

                            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

                            // The label text always ends in 8787; the listening port is set inside
                            // VpnWebServer.
                            ipAddressText.setText(getString(R.string.start_server) + ipToString(wmAddress.ipAddress) + ":8787");

                        } else if (connMgr != null && connMgr.getActiveNetworkInfo() != null &&
                                connMgr.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_ETHERNET) { // connesso alla rete di tipo ethernet

                            // Scans every interface for a non-loopback IPv4 address. Interfaces
                            // whose name contains "tun0" are skipped. Once a server reports itself
                            // alive, the inner isAlive check stops later addresses from replacing
                            // it.
                            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                            while (en.hasMoreElements()) {
                                NetworkInterface ntwrkInterface = en.nextElement();
                                Enumeration<InetAddress> enumIpAddr = ntwrkInterface.getInetAddresses();
                                while (enumIpAddr.hasMoreElements()) {
                                    InetAddress inetAddress = enumIpAddr.nextElement();
                                    if (!inetAddress.isLoopbackAddress() && (inetAddress instanceof Inet4Address)) {

                                        String ipAddress = inetAddress.getHostAddress().toString();

                                        if (server == null || !server.isAlive()) {

                                            if(!ntwrkInterface.getName().contains("tun0")) // server attivo solo per reti locali
                                            {
                                                server = new VpnWebServer(ServerActivityVPN.this, ipAddress, vpnUser);
                                                server.start();
                                                ipAddressText.setText(getString(R.string.start_server) + ipAddress + ":8787");
                                            }
                                        }
                                    }
                                }

                            }
                        }
                    }

                } catch (IOException e) {
                    // Failures to list interfaces or to start the server are only printed, and the
                    // label is not updated for them.
                    e.printStackTrace();
                }
            }
        });

        stopButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Calls stop without checking isAlive and resets the label even when no server was
                // ever created.
                if (server != null) server.stop();
                if (ipAddressText!=null) {
                    ipAddressText.setText(getString(R.string.not_start_server));
                }
            }
        });
    }

    @Override
    public void onPause() {

        super.onPause();
        // Leaving the screen stops the server, so it runs only while this activity is in the
        // foreground.
        if (server != null && server.isAlive()) {
            server.stop();
        }
    }

    @Override
    public void onStop() {

        super.onStop();
        // Repeats the check for a server still alive when onStop runs.
        if (server != null && server.isAlive()) {
            server.stop();
        }
    }

}
