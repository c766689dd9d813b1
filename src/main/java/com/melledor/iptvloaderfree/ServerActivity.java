/*
 * Runs a screen that starts and stops a local WebServer bound to the device's current Wi-Fi or
 * Ethernet IPv4 address, and shows that address followed by :8787. The start button finds the
 * address from the DHCP info on Wi-Fi or by scanning network interfaces on Ethernet, and the
 * server field holds the instance that the stop button, onPause and onStop shut down. Back
 * navigation reads the CARICA_ADD extra and the static flags navigationFlag and
 * PlaylistActivity.listChanged. From these it either restarts SplashActivity or goes through
 * NavigateBackTask, which sets an AppState stop request before navigating.
 */
package com.melledor.iptvloaderfree;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Locale;

import app.config.AppState;
import app.config.LocaleWrapper;
import app.config.WebServer;

public class ServerActivity extends AppCompatActivity {

    /**
     * Static and shared across instances; this class never creates or shows it and only dismisses
     * it, in NavigateBackTask.onPostExecute, when it is showing.
     */
    public static ProgressDialog progressDialog;
    /**
     * This class only ever assigns 0, in onCreate; a value of 1 makes back navigation restart
     * SplashActivity, and NavigateBackTask resets it and opens MainActivity.
     */
    public static int navigationFlag;

    /**
     * Null until the first start; each start replaces it with a new instance, and stop, onPause
     * and onStop act on whichever instance it holds last.
     */
    private WebServer server = null;

    private TextView ipAddressText;
    private Button startButton;
    private Button stopButton;
    private TextView usageText;
    private TextView usageDescText;
    private TextView titleText;

    private SharedPreferences preferences;

    private static String ipToString(int i) {
        return String.format(Locale.US, "%d.%d.%d.%d", (i & 255), ((i >> 8) & 255), ((i >> 16) & 255), ((i >> 24) & 255));
    }

    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        // Keeps only the requested uiMode and takes every other field, such as the locale, from
        // the base context's current configuration.
        if (overrideConfiguration != null) {
            int uiMode = overrideConfiguration.uiMode;
            overrideConfiguration.setTo(getBaseContext().getResources().getConfiguration());
            overrideConfiguration.uiMode = uiMode;
        }
        super.applyOverrideConfiguration(overrideConfiguration);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the context before the activity uses it, so resources resolve through
        // LocaleWrapper.
        super.attachBaseContext(LocaleWrapper.wrap(base));
    }

    @Override
    public void onBackPressed() {

        Intent intent = getIntent();
        int caricaAdd = intent.getIntExtra("CARICA_ADD",0);

        // CARICA_ADD defaults to 0 when absent; if any of the three tests holds, SplashActivity
        // restarts with clear-top, otherwise NavigateBackTask runs on the thread pool and does the
        // navigation when it finishes.
        if (caricaAdd==4 || ServerActivity.navigationFlag == 1 || PlaylistActivity.listChanged == 1) {

            intent = new Intent(this, SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
        else {
            new NavigateBackTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, MainActivity.class);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The theme has to be set before super.onCreate and setContentView, or the inflated views
        // keep the default theme.
        Boolean selectTheme = preferences.getBoolean("blacktheme",false);
        if(selectTheme) {
            setTheme(R.style.Theme_Black);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server);
        // Keeps the screen awake while this activity is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        ServerActivity.navigationFlag = 0;

        ImageButton imgHome = findViewById(R.id.backHome);
        if(imgHome != null)
            imgHome.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Intent intent = getIntent();
                    int caricaAdd = intent.getIntExtra("CARICA_ADD",0);

                    // This is the same test as in onBackPressed, but super.onBackPressed() below
                    // runs in every case, so this button never runs NavigateBackTask or its
                    // AppState stop request.
                    if (caricaAdd == 4 || ServerActivity.navigationFlag == 1 || PlaylistActivity.listChanged == 1) {

                        intent = new Intent(ServerActivity.this, SplashActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    }
                    ServerActivity.super.onBackPressed();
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

                        // Only Wi-Fi and Ethernet are handled; with any other active network, or
                        // none, the click starts nothing and the label keeps its text.
                        if (connMgr != null && connMgr.getActiveNetworkInfo() != null &&
                                connMgr.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI) { // connesso alla rete di tipo wifi

                            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                            // The DHCP info holds the device's own address as an int, which
                            // ipToString turns into dotted form for both the server and the label.
                            DhcpInfo wmAddress = wm.getDhcpInfo();

                            server = new WebServer(ServerActivity.this, ipToString(wmAddress.ipAddress));

                            server.start();

                            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

                            // The label text always ends in 8787; the port the server listens on
                            // is set inside WebServer.
                            ipAddressText.setText(getString(R.string.start_server) + ipToString(wmAddress.ipAddress) + ":8787");

                        } else if (connMgr != null && connMgr.getActiveNetworkInfo() != null &&
                                connMgr.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_ETHERNET) { // connesso alla rete di tipo ethernet

                            // Walks every interface and each of its addresses, skipping loopback
                            // and IPv6. A server is started on an IPv4 address only when its
                            // interface name does not contain "tun0". Once a server reports itself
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
                                                server = new WebServer(ServerActivity.this, ipAddress);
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
                    // A failure to list interfaces or to start the server is only printed, and the
                    // label is not updated for the failed attempt.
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
        // Stopping here ties the server to the screen being in the foreground; after leaving and
        // returning, the user must press start again.
        if (server != null && server.isAlive()) {
            server.stop();
        }
    }

    @Override
    public void onStop() {

        super.onStop();
        // Repeats the check for a server that is still alive by the time onStop runs.
        if (server != null && server.isAlive()) {
            server.stop();
        }
    }

    /**
     * doInBackground runs on a pool thread and only sets the shared AppState stop request;
     * onPostExecute then chooses the destination on the main thread.
     */
    private class NavigateBackTask extends AsyncTask<Object, Void, Void> {

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
        }

        protected Void doInBackground(Object... objects) {

            try {
                // se pronto, richiede l'arresto
                if(AppState.mainStarted)
                    AppState.stopped = true;
            }
            catch (Exception eVlc){
                eVlc.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            super.onPostExecute(result);

            Intent intent = getIntent();

            int caricaAdd = intent.getIntExtra("CARICA_ADD",0);

            // CARICA_ADD 4 restarts SplashActivity at the top of the task, as onBackPressed does.
            if(caricaAdd == 4) {

                intent = new Intent(ServerActivity.this, SplashActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();

            }
            else
            {

                // With the flag at 1 it is reset, MainActivity is started and this activity is
                // finished; execution then still continues to the dismiss and the up navigation
                // below.
                if(ServerActivity.navigationFlag==1)
                {
                    ServerActivity.navigationFlag=0;

                    intent = new Intent(ServerActivity.this, MainActivity.class);

                    if (ServerActivity.progressDialog !=null && ServerActivity.progressDialog.isShowing()) {
                        ServerActivity.progressDialog.dismiss();
                    }

                    startActivity(intent);
                    finish();
                }

                if (ServerActivity.progressDialog !=null && ServerActivity.progressDialog.isShowing()) {
                    ServerActivity.progressDialog.dismiss();
                }

                // Navigates to this activity's declared parent within the same task.
                NavUtils.navigateUpFromSameTask(ServerActivity.this);
            }

        }
    }
}
