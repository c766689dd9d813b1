/*
 * Hosts the channel browser, where a PlaylistLoadTask loads a playlist in the background and then
 * fills the tabbed view pager. The task's onPreExecute shows a modal spinner dialog and cancels
 * any pending delayedRunnable. onPostExecute caches the result in AppState.objectCache, resets the
 * refresh flags and calls refreshPlaylist. It then either builds the pager and reports the channel
 * count in a toast, or shows an alert, installs an empty pager and may schedule delayedRunnable.
 * The activity and the task share epgProgressDialog, handler, delayedRunnable, delayedRunPosted
 * and viewPager.
 */
package com.melledor.iptvloaderfree;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.melledor.iptvloaderfree.adapter.CustomViewPager;
import app.adapters.ChannelPagerAdapter;

import vpn.config.ServerParcel;
import app.evsavo.IptvDatabase;
import app.config.AppState;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;

public class MainActivity extends AppCompatActivity implements PopupMenu.OnMenuItemClickListener {

    public CustomViewPager viewPager;
    public Spinner        groupSpinner;

    private Timer               refreshTimer;
    private AlertDialog         alertDialog;
    private ProgressDialog      epgProgressDialog;
    /**
     * SimpleDateFormat instances are not thread-safe, so this shared one should be used from one
     * thread only.
     */
    private SimpleDateFormat    dateFormat  = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private List<String>        items       = new LinkedList<>();
    private ArrayAdapter<String> spinnerAdapter;
    private boolean              autoStart = false;
    /**
     * Set to 1 by PlaylistLoadTask.onPostExecute once a load has completed.
     */
    private int                  loadState = 0;
    private static boolean       enabled   = true;
    IptvDatabase                 database;
    private Handler              handler;
    /**
     * Guards against posting delayedRunnable twice; onPreExecute and onCancelled clear it so a
     * later load can post it again.
     */
    private boolean              delayedRunPosted;
    private Runnable             delayedRunnable;
    private boolean              busy;

    /**
     * Sorts files oldest first by lastModified, e.g. 100 against 200 compares negative.
     * Long.compare avoids the overflow that subtracting longs could give.
     */
    Comparator<File> fileAgeComparator = new Comparator<File>() {
        @Override
        public int compare(File file, File file1) {
            return Long.compare(file.lastModified(), file1.lastModified());
        }
    };

    /**
     * Shows the "txtepg" extra of each received broadcast in a long Snackbar over the activity's
     * content view.
     */
    public class EpgReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intext) {
            String epgText = intext.getStringExtra("txtepg");
            Snackbar.make(findViewById(android.R.id.content), epgText, Snackbar.LENGTH_LONG).setAction("Action", null).show();
        }
    }

    private class PlaylistLoadTask extends AsyncTask<HashMap<String, Object>, HashMap<String, Object>, HashMap<String, Object>> implements DialogInterface.OnCancelListener {

        Context                         context;
        private ArrayList<ServerParcel> channels;
        IptvDatabase channelDb;
        private              LinkedHashMap<String, Integer> groupCounts;
        /**
         * Passed as the first argument to refreshPlaylist; nothing in this task assigns it after
         * initialisation.
         */
        private boolean                                     finished = false;

        PlaylistLoadTask() {
            channels = new ArrayList<>();
            groupCounts = new LinkedHashMap<>();
        }

        @Override
        public void onPostExecute(HashMap<String, Object> result) {
            // The base implementation gets a copy, while the original map is the one stored in the
            // cache below.
            super.onPostExecute(new HashMap<>(result));
            try {
                // Stores the raw result under the channelProgress key, replacing the previous
                // load's entry.
                AppState.objectCache.put(AppState.channelProgress, result);
                AppState.refreshCount = 0;
                AppState.autoRefresh = false;
                // Runs after the cache and refresh flags are updated and before AppState.groups is
                // inspected.
                MainActivity.this.refreshPlaylist(finished, false);
                loadState = 1;
                // A null group list and an empty one both take the failure branch.
                if (AppState.groups != null && AppState.groups.size() > 0) {
                    MainActivity.this.setupViewPager();
                    LayoutInflater inflater = getLayoutInflater();
                    View layout = inflater.inflate(R.layout.custom_toast,
                            (ViewGroup) findViewById(R.id.custom_toast_container));
                    ((TextView) layout.findViewById(R.id.text)).setText("   " + getResources().getString(R.string.caricatiA_Main) + " " + channels.size() + " " + getResources().getString(R.string.caricatiB_Main) + "   ");
                    Toast toast = new Toast(MainActivity.this);
                    toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 250);
                    toast.setDuration(Toast.LENGTH_LONG);
                    toast.setView(layout);
                    toast.show();
                } else {
                    // Replaces the group list with an empty one, so later readers see an empty
                    // list and not null.
                    AppState.groups = new ArrayList<>();
                    groupCounts = new LinkedHashMap<>();
                    showAlert(getBaseContext().getString(R.string.playlist_problem));
                    viewPager = findViewById(R.id.viewpager);
                    // A fresh adapter is still installed so the tabs are rebuilt against the empty
                    // state.
                    viewPager.setAdapter(new ChannelPagerAdapter(getSupportFragmentManager(), MainActivity.this));
                    TabLayout tabLayout = findViewById(R.id.tabs);
                    tabLayout.setupWithViewPager(viewPager);
                    // schedule the delayed runnable once when more than one cached entry exists
                    if (!delayedRunPosted && AppState.objectCache != null && AppState.objectCache.size() > 1) {
                        delayedRunPosted = true;
                        // onPostExecute runs on the UI thread, so this Handler uses the main
                        // looper and runs delayedRunnable after 5000 ms.
                        new android.os.Handler().postDelayed(delayedRunnable, 5000L);
                    }
                }
            } catch (Exception e) {
                // errors are ignored; the progress dialog is closed below
            } finally {
                // Closes the dialog on both branches and also when an exception was swallowed
                // above.
                if (epgProgressDialog != null && epgProgressDialog.isShowing()) epgProgressDialog.dismiss();
            }
        }

        public LinkedHashMap<String, Integer> getGroupCounts() {
            return groupCounts;
        }

        public void setGroupCounts(LinkedHashMap<String, Integer> channelGroups) {
            groupCounts = channelGroups;
        }

        public ArrayList<ServerParcel> getChannels() {
            return channels;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            if (epgProgressDialog != null && epgProgressDialog.isShowing()) {
                epgProgressDialog.dismiss();
            }
        }

        @Override
        protected void onCancelled() {
            handler.removeCallbacks(null);
            // Lets a later onPostExecute schedule delayedRunnable again.
            delayedRunPosted = false;
            AppState.categoryNames = new LinkedList<>();
            viewPager = (CustomViewPager) MainActivity.this.findViewById(R.id.viewpager);
            viewPager.setAdapter(new ChannelPagerAdapter(MainActivity.this.getSupportFragmentManager(), MainActivity.this));
            TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
            tabLayout.setupWithViewPager(viewPager);
            MainActivity.this.busy = true;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // A new dialog is created on every execution and stored in the shared field that
            // onPostExecute and onCancel dismiss.
            epgProgressDialog = new ProgressDialog(context);
            epgProgressDialog.setMessage(getResources().getString(R.string.caricamentoListaMain));
            epgProgressDialog.setIndeterminate(false);
            // The back button cannot dismiss the dialog; only onPostExecute's finally block or
            // onCancel closes it.
            epgProgressDialog.setCancelable(false);
            epgProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            epgProgressDialog.show();
            // Drops any delayedRunnable still pending from an earlier load before this one starts.
            handler.removeCallbacks(delayedRunnable);
            delayedRunPosted = false;
        }
    }
}
