/*
 * Shows the splash screen, optionally starts an OpenVPN connection from a server profile saved as
 * JSON in preferences, and then opens either MainActivity or PresentationActivity depending on
 * whether the playlist database has any playlists. The shared status field carries the outcome
 * between the dialog callbacks and the two background tasks: 5 means the VPN was skipped, 1 means
 * the VPN start ran without an exception, 0 means it threw, and 2 means the connection check gave
 * up. onCreate reads the profile and either asks the user or goes straight to ConnectionCheckTask.
 * If the user accepts, VpnInitTask runs first and ConnectionCheckTask then polls the VPN log.
 * ConnectionCheckTask's onPostExecute either navigates or offers retry, exit and continue.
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
import android.util.Log;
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
import java.util.concurrent.TimeUnit;

import app.config.AppState;
import app.config.LocaleWrapper;

public class SplashActivity extends AppCompatActivity {

    private OpenVPNThread vpnThread = new OpenVPNThread();
    private OpenVPNService vpnService = new OpenVPNService();

    /**
     * Starts at -1 and is set by the dialog callbacks and by ConnectionCheckTask; onPostExecute
     * navigates only for 1 or 5.
     */
    Integer status = -1;
    /**
     * Never null after onCreate; startVpn reads the profile path, name and credentials from it.
     */
    VpnServer serverConfig;

    /**
     * Counts log polls that show the client waiting on the server; more than 12 ends the check as
     * a failure. The field is never reset within one activity instance.
     */
    private int retryCount = 0;

    /**
     * Holds whichever dialog was shown last, so onDestroy can dismiss it.
     */
    private AlertDialog dialog;

    /**
     * Assigned in the onPreExecute of whichever task runs, so it is null until a task has started.
     */
    private ProgressBar progressBar;
    private SharedPreferences prefs;

    @Override
    public void applyOverrideConfiguration (Configuration overrideConfiguration) {
        if (overrideConfiguration != null) {
            int uiMode = overrideConfiguration.uiMode;
            overrideConfiguration.setTo (getBaseContext ().getResources ().getConfiguration ());
            overrideConfiguration.uiMode = uiMode;
        }
        super.applyOverrideConfiguration (overrideConfiguration);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping here, before any resources are loaded, makes every string and layout resolve
        // against the configuration LocaleWrapper.wrap returns.
        super.attachBaseContext (LocaleWrapper.wrap (newBase));
    }
    //Check servicee running
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices (Integer.MAX_VALUE)) {
            if (serviceClass.getName ().equals (service.service.getClassName ())) {
                return true;
            }
        }
        return false;
    }
    //OPENVPN CODE
    boolean vpnActive = false;

    /**
     * Always returns true, so prepareVpn's no-connection branch never runs.
     */
    public boolean hasInternet () {

        return true;
    }

    /**
     * VpnService.prepare returns null when VPN consent has already been granted, so the VPN starts
     * at once; otherwise the system consent screen is launched with request code 1.
     */
    private void prepareVpn () {
        if (!vpnActive) {
            if (hasInternet ()) {
                Intent intent = VpnService.prepare (this);
                if (intent != null) {
                    startActivityForResult (intent, 1);
                } else {
                    startVpn ();
                }
                Log.d ("-- Splash", "prepareVpn Connssione");
            }
            else {
                Log.d ("-- Splash", "prepareVpn you have no internet connection");
            }
        } else {
            if (stopVpn ()) {
                Log.d ("-- Splash", "prepareVpn Stop VPN");
            }
        }
    }

    /**
     * Rebuilds the profile text line by line with "\n" endings, so a file holding "client" and
     * "dev tun" becomes "client\ndev tun\n". The text and the stored credentials then go to
     * OpenVpnApi.startVpn. On an IOException or RemoteException the error is only printed and
     * vpnActive stays false.
     */
    private void startVpn () {
        try {
            FileInputStream fIn;
            InputStreamReader isr;
            fIn = new FileInputStream (serverConfig.getOvpnPath ());
            isr = new InputStreamReader (fIn);
            String conf = "", line;
            BufferedReader input = new BufferedReader (isr);
            while ((line = input.readLine ()) != null) {
                conf += line + "\n";
            }
            input.readLine ();
            input.close ();
            OpenVpnApi.startVpn (this, conf, serverConfig.getName (), serverConfig.getOvpnUserName (), serverConfig.getOvpnUserPassword ());
            vpnActive = true;
        }
        catch (IOException | RemoteException e) {
            e.printStackTrace ();
            System.out.println ("-- e: "+e.getMessage ());
        }
    }

    /**
     * Its result becomes status in onPostExecute, so 1 lets
     * ConnectionCheckTask start and 0 stops the flow there.
     */
    private class VpnInitTask extends AsyncTask <Object, Void, Integer> {
        public VpnInitTask () {
        }

        @Override
        protected Integer doInBackground (Object... objects) {
            try {
                // The VpnStatus log cache is set up before prepareVpn, so it exists before the
                // connection attempt writes status messages.
                VpnStatus.initLogCache (getCacheDir ());
                prepareVpn ();
            } catch (Exception e) {
                e.printStackTrace ();
                // Any exception, including one from prepareVpn, turns into 0, and no connection
                // check follows.
                return 0;
            }
            return 1;
        }

        @Override
        protected void onPostExecute (Integer s) {
            super.onPostExecute (s);
            progressBar.setVisibility (View.GONE);
            status = s;
            if (status == 1) {
                SplashActivity.ConnectionCheckTask connectionCheckTask = new SplashActivity.ConnectionCheckTask (SplashActivity.this);
                connectionCheckTask.executeOnExecutor (AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

        @Override
        protected void onPreExecute () {
            super.onPreExecute ();
            progressBar = (ProgressBar) findViewById (R.id.splashProgressBar);
            progressBar.setVisibility (View.VISIBLE);
        }

    }

    /**
     * Returns false only when OpenVPNThread.stop throws, and vpnActive then keeps its old value.
     */
    public boolean stopVpn () {
        try {
            OpenVPNThread.stop ();
            vpnActive = false;
            return true;
        } catch (Exception e) {
            e.printStackTrace ();
        }
        return false;
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        super.onActivityResult (requestCode, resultCode, data);
        if ((requestCode == 1) && (resultCode == RESULT_OK)) {
            startVpn ();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // prefs is read before super.onCreate and reused below for the points reset.
        prefs = PreferenceManager.getDefaultSharedPreferences (this);

        super.onCreate (savedInstanceState);

        //Load the activity_splash layout
        setContentView (R.layout.activity_splash);
        SharedPreferences.Editor prefEditor = prefs.edit ();
        // Resets the stored "points" value to 0 on every launch of this screen.
        prefEditor.putInt ("points", 0);
        prefEditor.apply ();
        java.util.Date now = Calendar.getInstance ().getTime ();
        // Elapsed time since the last recorded update, in whole seconds.
        long diffInMilliSec = now.getTime () - AppState.lastUpdate.getTime ();
        long diffInSec = TimeUnit.MILLISECONDS.toSeconds (diffInMilliSec);
        AppState.retryDelay = 1;
        // lastUpdate is refreshed only on the first launch or after more than 10 seconds. A
        // relaunch 4 s after the last update keeps the old timestamp, while one 15 s later
        // replaces it. retryDelay is reset either way.
        if ((diffInSec <= 10L) && (!AppState.isFirstLaunch)) {
        } else {
            AppState.lastUpdate = Calendar.getInstance ().getTime ();
            AppState.isFirstLaunch = false;
        }

        SharedPreferences sharedPreferences = getSharedPreferences ("listaServer", MODE_PRIVATE);
        String jsonServerVpn = sharedPreferences.getString ("serverVPN","");
        Gson gson = new Gson ();
        // When nothing usable is stored and the JSON parses to null, a default VpnServer is used
        // instead, so serverConfig is never null afterwards.
        serverConfig = gson.fromJson (jsonServerVpn, VpnServer.class);
        if (serverConfig == null) {
            serverConfig = new VpnServer ();
        }
        // The VPN prompt appears only when the stored profile has its switch enabled; otherwise
        // the else branch skips the VPN.
        if (serverConfig.isSwitchVpn ()) {
            AlertDialog.Builder builder = new AlertDialog.Builder (this);
            builder.setTitle ("")
                    .setCancelable (false)
                    .setMessage (getResources ().getString (R.string.spash_attiva_connessione_vpn))
                    .setNegativeButton (getResources ().getString (R.string.alertDialogBuilderNegativePlaylist),
                            new DialogInterface.OnClickListener () {
                                public void onClick (DialogInterface dialog, int id) {
                                    // Status 5 makes ConnectionCheckTask return before polling, so
                                    // it only picks the next screen.
                                    status = 5;
                                    SplashActivity.ConnectionCheckTask connectionCheckTask =new SplashActivity.ConnectionCheckTask (SplashActivity.this);
                                    connectionCheckTask.executeOnExecutor (AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            })
            .setPositiveButton (getResources ().getString (R.string.alertDialogBuilderPositivePlaylist),
                    new DialogInterface.OnClickListener () {
                        public void onClick (DialogInterface dialog, int id) {
                            SplashActivity.VpnInitTask vpnInitTask = new SplashActivity.VpnInitTask ();
                            // VpnInitTask sets status and starts ConnectionCheckTask when it finishes.
                            vpnInitTask.execute ();
                        }
            });
            dialog = builder.create ();
            dialog.setOnShowListener (new DialogInterface.OnShowListener () {
                @Override
                public void onShow (DialogInterface arg0) {
                    dialog.getButton (AlertDialog.BUTTON_NEGATIVE).setBackgroundResource(R.drawable.info_button);
                    dialog.getButton (AlertDialog.BUTTON_POSITIVE).setBackgroundResource(R.drawable.info_button);
                    // Focus starts on the positive button, so confirming the VPN is the default
                    // action.
                    dialog.getButton (AlertDialog.BUTTON_POSITIVE).requestFocus();

                }
            });
            dialog.show ();
            // Gravity is set after show(), once the dialog's window has been created.
            dialog.getWindow ().setGravity(Gravity.TOP);
        } else {
            status = 5;
            ConnectionCheckTask connectionCheckTask = new ConnectionCheckTask (this);
            connectionCheckTask.executeOnExecutor (AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onDestroy(){
        try {
            // Dismissing a dialog that is still showing before the activity is destroyed avoids a
            // leaked window.
            if ((dialog != null) && (dialog.isShowing ())) {
                dialog.dismiss ();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause(){
        super.onPause();
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    /**
     * Runs on the thread pool. It first picks the next screen, then, unless the VPN was skipped,
     * polls VpnStatus every 500 ms until a message contains "SUCCESS" or a failure rule sets the
     * outer status to 2.
     */
    private class ConnectionCheckTask extends AsyncTask <Object, Void, Void> {

        //Instance variable
        Activity activity;
        Intent nextIntent;

        public ConnectionCheckTask (Activity activity) {
            this.activity = activity;
        }

        @Override
        protected Void doInBackground (Object... objects) {
            try {
                // The playlist query runs here, off the main thread; having at least one playlist
                // leads to MainActivity, and none leads to PresentationActivity.
                if (IptvDatabase.getInstance(SplashActivity.this).getAllPlaylists().size()>0) {
                    nextIntent = new Intent(SplashActivity.this, MainActivity.class);
                } else {
                    nextIntent = new Intent(SplashActivity.this, PresentationActivity.class);
                }
                nextIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                // nextIntent is already set here, so the early return for a skipped VPN still
                // leaves onPostExecute something to start.
                if (status == 5) {
                    return null;
                }
                // This local String shadows the Integer field, which is why the failure paths
                // below write SplashActivity.this.status.
                String status = VpnStatus.getLastCleanLogMessage (SplashActivity.this);
                System.out.println ("--  booh"+status);
                int progressCount = 0;
                // Poll the VPN log until the connection succeeds or a failure is detected
                while ((status != null) && (!status.contains ("SUCCESS"))) {
                    if (status.contains ("failure")) {
                        SplashActivity.this.status = 2;
                        return null;
                    }
                    if (status.contains ("No process running")) {
                        SplashActivity.this.status = 2;
                        return null;
                    }
                    if (status.contains("Building configuration")) {
                        // The check runs before the increment. The first nine "Building
                        // configuration" polls raise progressCount to 9, and the tenth fails,
                        // which is roughly five seconds at 500 ms per poll.
                        if (progressCount > 8) {
                            SplashActivity.this.status = 2;
                            return null;
                        }
                        progressCount++;
                    }
                    try {
                        Thread.sleep (500);
                    } catch (InterruptedException e) {
                        e.printStackTrace ();
                    }
                    status = VpnStatus.getLastCleanLogMessage (SplashActivity.this);
                    // Polls that show a wait for a server reply or a reconnect delay add up in
                    // retryCount. The thirteenth one makes it 13, which is more than 12, and the
                    // check fails.
                    if(status.contains ("for server reply") || status.contains ("seconds between connection attempt")) {
                        retryCount++;
                    }
                    if ((status.equals ("")) || (retryCount > 12)) {
                        SplashActivity.this.status = 2;
                        return null;
                    }
                }

            } catch (Exception e) {
                e.printStackTrace ();
            }
            return null;
        }

        @Override
        protected void onPostExecute (Void obj) {
            super.onPostExecute (obj);
            progressBar.setVisibility(View.GONE);
            // Statuses other than 1, 5 and 2 hide the progress bar and leave the splash screen
            // showing with no dialog.
            if ((status == 1) || (status == 5)) {
                startActivity (nextIntent);
                SplashActivity.this.finish ();
            } else if (status == 2) {
                AlertDialog.Builder builder = new AlertDialog.Builder (SplashActivity.this);
                builder.setTitle ("")
                        .setCancelable (false)
                        .setMessage (getResources ().getString (R.string.spash_problema_connessione_vpn))
                        .setNeutralButton (getResources ().getString (R.string.spash_riprova_connessione_vpn),
                                new DialogInterface.OnClickListener () {
                                    public void onClick (DialogInterface dialog, int id) {
                                        // Relaunches this screen in a new task and then ends the
                                        // process, so the new splash does not start with this
                                        // process's in-memory state, such as retryCount or
                                        // AppState.
                                        Intent mStartActivity = new Intent (SplashActivity.this, SplashActivity.class);
                                        mStartActivity.addFlags (Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity (mStartActivity);
                                        Runtime.getRuntime ().exit (0);
                                    }
                                })
                        .setNegativeButton (getResources ().getString (R.string.spash_esci_connessione_vpn),
                                new DialogInterface.OnClickListener () {
                                    public void onClick (DialogInterface dialog, int id) {
                                        // finishAffinity closes this task's activities. The
                                        // process is killed only when neither ServiceDownload nor
                                        // ServiceRecording is running, so a running download or
                                        // recording is not cut off.
                                        SplashActivity.this.finishAffinity ();
                                        if (!isServiceRunning (ServiceDownload.class) && !isServiceRunning (ServiceRecording.class)) {
                                            android.os.Process.killProcess (android.os.Process.myPid ());
                                        }

                                    }
                                })
                        .setPositiveButton (getResources ().getString (R.string.spash_continua_connessione_vpn),
                                new DialogInterface.OnClickListener () {
                                    public void onClick (DialogInterface dialog, int id) {
                                        // Goes on to the chosen screen even though the VPN check
                                        // failed.
                                        outerActivity ().startActivity (nextIntent);
                                        SplashActivity.this.finish ();
                                    }
                                });
                dialog = builder.create ();
                dialog.setOnShowListener (new DialogInterface.OnShowListener () {
                    @Override
                    public void onShow (DialogInterface arg0) {
                        dialog.getButton (AlertDialog.BUTTON_NEGATIVE).setBackgroundResource(R.drawable.info_button);
                        dialog.getButton (AlertDialog.BUTTON_POSITIVE).setBackgroundResource(R.drawable.info_button);
                        dialog.getButton (AlertDialog.BUTTON_NEUTRAL).setBackgroundResource(R.drawable.info_button);
                        // Focus starts on the retry button.
                        dialog.getButton (AlertDialog.BUTTON_NEUTRAL).requestFocus();
                    }
                });
                dialog.show ();
                dialog.getWindow ().setGravity(Gravity.TOP);
            }
        }

        @Override
        protected void onPreExecute () {
            super.onPreExecute ();
            progressBar = (ProgressBar) findViewById (R.id.splashProgressBar);
            progressBar.setVisibility (View.VISIBLE);
        }

        /**
         * Returns the enclosing activity for use inside listeners, where this would refer to the
         * listener itself.
         */
        final SplashActivity outerActivity () {
            return SplashActivity.this;
        }

    }
}
