/*
 * Splash screen that resets the "points" preference, refreshes the shared launch timestamp in
 * AppState, and loads a saved VPN server configuration from preferences as JSON. If that
 * configuration has its switch on, a dialog asks whether to start the VPN: VpnStartTask calls
 * toggleVpn, which may ask the system for VPN consent and continue in onActivityResult, and then
 * hands off to ConnectionCheckTask. Otherwise ConnectionCheckTask runs at once.
 * ConnectionCheckTask picks the next screen and may poll the OpenVPN status log, then either moves
 * on or shows a retry, exit or continue dialog. The tasks and dialogs share resultCode (-1 at the
 * start, 5 when the VPN is skipped, 1 when a start was attempted, 2 on failure, 0 when the start
 * threw), along with the dialog and progressBar fields.
 */
package com.melledor.iptvloaderfree;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.VpnService;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.melledor.iptvloaderfree.utility.ServiceDownload;
import com.melledor.iptvloaderfree.utility.ServiceRecording;

import de.blinkt.openvpn.OpenVpnApi;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.OpenVPNThread;
import de.blinkt.openvpn.core.VpnStatus;

import app.evsavo.IptvDatabase;

import vpn.config.VpnServer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;

import app.config.AppState;
import app.config.LocaleWrapper;

public class TV_SplashActivity extends AppCompatActivity {

    /**
     * Holds whichever dialog was built last, first the VPN prompt and later the failure dialog, so
     * onDestroy can dismiss the one that is showing.
     */
    private AlertDialog        dialog;
    private ProgressBar        progressBar;
    private SharedPreferences  preferences;
    private OpenVPNThread      vpnThread  = new OpenVPNThread();
    private OpenVPNService     vpnService = new OpenVPNService();
    /**
     * Filled in onCreate and never null afterwards, because a default VpnServer replaces a failed
     * parse. startVpnFromConfig reads the .ovpn path, name and credentials from it.
     */
    VpnServer vpnConfig;
    /**
     * Stays -1 until a path is chosen. ConnectionCheckTask.onPostExecute acts only on 1, 5 or 2.
     */
    Integer    resultCode = -1;
    /**
     * Decides whether toggleVpn starts or stops the tunnel. It is set only after
     * OpenVpnApi.startVpn returns without throwing.
     */
    boolean    vpnStarted = false;

    /**
     * Compares the fully qualified class name with each running service. Integer.MAX_VALUE puts no
     * cap on the list, so no entry is cut off. The exit button relies on this so it does not kill
     * the process while a download or recording service is active.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * VpnService.prepare returns null when consent was already given, so the tunnel starts
     * directly. Otherwise the system consent screen opens with request code 1, which
     * onActivityResult must match to continue.
     */
    private void toggleVpn() {
        if (!vpnStarted) {
            if (isVpnAllowed()) {
                Intent intent = VpnService.prepare(this);
                if (intent != null) {
                    this.startActivityForResult(intent, 1);
                } else {
                    startVpnFromConfig();
                }
            }
        } else {
            stopVpn();
        }
    }

    /**
     * Reads the whole .ovpn file into one string and passes it to OpenVpnApi with the server name,
     * user name and password. On an IOException or RemoteException the error is printed and
     * vpnStarted stays false.
     */
    private void startVpnFromConfig() {
        try {
            // read the data from openvpn file
            FileInputStream  in      = new FileInputStream(vpnConfig.getOvpnPath());
            InputStreamReader ins    = new InputStreamReader(in);
            BufferedReader   reader  = new BufferedReader(ins);
            String           config  = "";
            String           line    = null;
            // readLine strips line terminators, so each line gets "\n" added back to keep the
            // config's line structure.
            while ((line = reader.readLine()) != null) {
                config += line + "\n";
            }
            reader.readLine();
            reader.close();

            OpenVpnApi.startVpn(this, config, vpnConfig.getName(),
                    vpnConfig.getOvpnUserName(), vpnConfig.getOvpnUserPassword());
            vpnStarted = true;
        } catch (RemoteException | IOException e) {
            e.printStackTrace();
            System.out.println("-- e: " + e.getMessage());
        }
    }

    /**
     * Copies the base context's configuration into the override but keeps the override's uiMode,
     * so only that field differs from the base. A null override goes to super unchanged.
     */
    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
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

    /**
     * Always true, so toggleVpn's check never blocks a start.
     */
    public boolean isVpnAllowed() {
        return true;
    }

    /**
     * Returns true and clears vpnStarted only if the static OpenVPNThread.stop call does not
     * throw. On an exception the flag stays set and false is returned.
     */
    public boolean stopVpn() {
        try {
            OpenVPNThread.stop();
            vpnStarted = false;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Request code 1 comes from toggleVpn. If the user declines consent, the result is not
     * RESULT_OK and nothing is started here.
     */
    @Override
    protected void onActivityResult(int requestCode, int result, Intent data) {
        super.onActivityResult(requestCode, result, data);
        if (requestCode == 1 && result == RESULT_OK) {
            startVpnFromConfig();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        SharedPreferences.Editor editor = preferences.edit();

        // Every launch of this screen resets "points" to 0. apply writes asynchronously.
        editor.putInt    ("points", 0);
        editor.apply();

        // Seconds since the last recorded visit; AppState.lastUpdate is refreshed only when more
        // than 10 seconds have passed or a refresh is forced, so quick relaunches keep the older
        // time.
        long diff = (Calendar.getInstance().getTime()).getTime() - AppState.lastUpdate.getTime();
        // toSeconds truncates, so 10,999 ms becomes 10, which is not above 10 and does not refresh
        // the timestamp. 12,000 ms becomes 12 and does.
        long diffInSeconds = java.util.concurrent.TimeUnit.MILLISECONDS.toSeconds(diff);
        // retryDelay is reset to 1 on every launch, whether or not the timestamp is refreshed.
        AppState.retryDelay = 1;
        if (diffInSeconds > 10 || AppState.isFirstLaunch){
            AppState.lastUpdate     = Calendar.getInstance().getTime();
            AppState.isFirstLaunch = false;
        }

        SharedPreferences  preferencesVPN = getSharedPreferences("listaServer", Context.MODE_PRIVATE);
        // The stored value is the JSON of a VpnServer. When Gson yields null, for example for a
        // missing entry, the fallback below gives a default server.
        String             spDataVPN      = preferencesVPN.getString("serverVPN", "");
        vpnConfig = new Gson().fromJson(spDataVPN, VpnServer.class);
        if (vpnConfig == null)
            vpnConfig = new VpnServer();

        if (vpnConfig.isSwitchVpn()) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            // Not cancelable, so the user must pick a button. Both buttons lead on to the next
            // step, and dismissing the dialog any other way would leave the splash waiting.
            alertDialogBuilder.setTitle("").setCancelable(false)
                    .setMessage(getResources().getString(R.string.spash_attiva_connessione_vpn))
                    .setNegativeButton(getResources().getString(R.string.alertDialogBuilderNegativePlaylist),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // Code 5 makes ConnectionCheckTask choose the next screen and
                                    // return without polling the VPN log.
                                    resultCode = 5;
                                    new ConnectionCheckTask(TV_SplashActivity.this).
                                            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            })
                    .setPositiveButton(getResources().getString(R.string.alertDialogBuilderPositivePlaylist),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // VpnStartTask sets resultCode and starts ConnectionCheckTask
                                    // when it finishes.
                                    new VpnStartTask().execute();
                                }
                            });
            dialog = alertDialogBuilder.create();

            // The buttons exist only once the dialog is shown, so their styling and the initial
            // focus on the positive button are applied in this listener.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface shownDialog) {
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setBackgroundResource(R.drawable.info_button);
                    View btnPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    btnPositive.setBackgroundResource(R.drawable.info_button);

                    btnPositive.requestFocus();
                }
            });

            dialog.show();
            // getWindow is called after show, and the window is moved to the top of the screen.
            dialog.getWindow().setGravity(Gravity.TOP);
        }
        else {
            // When the saved server has its switch off, the VPN step is skipped just as with the
            // negative button.
            resultCode = 5;
            new ConnectionCheckTask(TV_SplashActivity.this).
                    executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Dismissing here keeps a showing dialog from outliving its activity window. Any exception is
     * printed and super.onDestroy still runs.
     */
    @Override
    public void onDestroy() {
        try {
            if ((dialog != null) && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Takes the activity but uses the outer instance's fields and methods directly. It reads
     * resultCode in the background and acts on it on the UI thread.
     */
    private class ConnectionCheckTask extends AsyncTask<Object, Void, Void> {

        Activity activity;
        Intent   nextIntent;

        public ConnectionCheckTask(Activity activity) {
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The progress bar is looked up on the UI thread before background work starts, and
            // hidden again in onPostExecute.
            progressBar = findViewById(R.id.splashProgressBar);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Object... arg0) {
            // nextIntent is assigned before any early return, so onPostExecute has a destination
            // on the 5, 2 and success paths.
            try {
                // Any saved playlist sends the user to MainActivity. An empty list sends them to
                // PresentationActivity.
                if (IptvDatabase.getInstance(TV_SplashActivity.this).getAllPlaylists().size() > 0)
                    nextIntent = new Intent(TV_SplashActivity.this, MainActivity.class);
                else
                    nextIntent = new Intent(TV_SplashActivity.this, PresentationActivity.class);
                nextIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                if (resultCode == 5)
                    return null;

                // If the first read is null, the loop below is skipped and resultCode keeps its
                // value of 1, so onPostExecute moves on.
                String possibleMessage = VpnStatus.getLastCleanLogMessage(TV_SplashActivity.this);

                // poll the VPN log until it reports success, giving up on failure or timeout
                int iterationcount = 0;
                int retryCount = 0;
                // A message containing "SUCCESS" ends the loop with resultCode still 1.
                while ((possibleMessage != null) && !possibleMessage.contains("SUCCESS")) {
                    if (possibleMessage.contains("failure")) {
                        resultCode = 2;
                        return null;
                    } else if (possibleMessage.contains("No process running")) {
                        resultCode = 2;
                        return null;
                    } else if (possibleMessage.contains("Building configuration")) {
                        // "Building configuration" messages count toward this limit; at 500 ms
                        // per poll, giving up once the count passes 12 allows roughly 6.5 seconds
                        // in that state. Waits for a server reply count toward retryCount below.
                        if (iterationcount > 12) {
                            resultCode = 2;
                            return null;
                        }
                        iterationcount++;
                    }

                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    possibleMessage = VpnStatus.getLastCleanLogMessage(TV_SplashActivity.this);
                    // A null message after the first read throws here and is caught below, leaving
                    // resultCode unchanged rather than set to 2. As in SplashActivity, the
                    // thirteenth poll that waits for a server reply or a reconnect gives up.
                    if (possibleMessage.contains("for server reply") || possibleMessage.contains("seconds between connection attempt")) {
                        retryCount++;
                    }
                    // An empty log message is treated as a failure, the same as too many retries.
                    if (possibleMessage.equals("") || retryCount > 12) {
                        resultCode = 2;
                        return null;
                    }
                }
            } catch (Exception ex) {
                // Any exception ends the check with resultCode unchanged.
                ex.printStackTrace();
            }

            return null;
        }

        /**
         * Codes 1 and 5 open nextIntent and close the splash. Code 2 shows a dialog offering
         * retry, exit or continue without the VPN.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            progressBar.setVisibility(View.GONE);

            if ((resultCode == 1) || (resultCode == 5)) {
                startActivity(nextIntent);
                finish();
            }
            else if (resultCode == 2) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(TV_SplashActivity.this);
                alertDialogBuilder.setTitle("")
                        .setMessage(getResources().getString(R.string.spash_problema_connessione_vpn))
                        .setNeutralButton(getResources().getString(R.string.spash_riprova_connessione_vpn), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                // Starts a fresh splash in a new, cleared task. Runtime.exit(0)
                                // then ends the process, so static state such as AppState is
                                // rebuilt when it starts again.
                                Intent main = new Intent(TV_SplashActivity.this, TV_SplashActivity.class);
                                main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(main);
                                Runtime.getRuntime().exit(0);
                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.spash_esci_connessione_vpn), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // finishAffinity closes this task's activities. The process is
                                // killed only when neither the download nor the recording service
                                // is running, so those can keep working.
                                finishAffinity();
                                if (!isServiceRunning(ServiceDownload.class) &&
                                        !isServiceRunning(ServiceRecording.class)) {
                                    android.os.Process.killProcess(android.os.Process.myPid());
                                }
                            }
                        })
                        .setPositiveButton(getResources().getString(R.string.spash_continua_connessione_vpn), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                // Continues to the chosen screen even though the VPN check failed.
                                startActivity(nextIntent);
                                finish();
                            }
                        });
                // Reassigning the field lets onDestroy dismiss this dialog too.
                dialog = alertDialogBuilder.create();
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface shownDialog) {
                        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setBackgroundResource(R.drawable.info_button);
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundResource(R.drawable.info_button);
                        dialog.getButton(AlertDialog.BUTTON_NEUTRAL ).setBackgroundResource(R.drawable.info_button);
                    }
                });
                dialog.show();
                dialog.getWindow().setGravity(Gravity.TOP);
            }
        }
    }

    /**
     * Runs the VPN start off the UI thread, then starts ConnectionCheckTask to watch the outcome.
     */
    private class VpnStartTask extends AsyncTask<Object, Void, Integer> {
        public VpnStartTask() {
            super();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressBar = findViewById(R.id.splashProgressBar);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Integer doInBackground(Object... arg0) {
            try {
                System.out.println("-- A");
                // Sets up VpnStatus's log cache in the app cache directory before the VPN is
                // toggled.
                VpnStatus.initLogCache(getCacheDir());
                // Runs on a worker thread. It may open the consent screen instead of starting the
                // tunnel, in which case the start happens later in onActivityResult.
                toggleVpn();
                return 1;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            progressBar.setVisibility(View.GONE);
            // A result of 1 only means toggleVpn did not throw, not that the tunnel is up;
            // ConnectionCheckTask decides that by polling the log.
            resultCode = result;
            // A result of 0 hides the progress bar and starts no further task, so the splash stays
            // as it is.
            if (resultCode == 1) {
                new ConnectionCheckTask(TV_SplashActivity.this).
                        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }
}
