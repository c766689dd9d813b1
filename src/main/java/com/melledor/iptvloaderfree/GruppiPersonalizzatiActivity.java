/*
 * Lets the user place one channel into a custom group of the selected playlist, or create a new
 * custom group first. onCreate chooses the theme, handles ad consent and loads a banner, then
 * reads the channel name, source group and position from the launching intent. It looks the
 * channel up in AppState.groupedChannels and lists the playlist's groups from IptvDatabase.
 * Tapping a group stores the channel-group link and closes the screen, and the add button opens a
 * dialog whose GroupNameSaveListener inserts a group and reloads the list. The shared mode field
 * (10, 20 or 30) becomes the result code on every back path, and it is 30 once a group has been
 * created.
 */
package com.melledor.iptvloaderfree;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import app.adapters.GroupAdapter;

import app.evsavo.IptvDatabase;

import vpn.config.ServerParcel;

import java.util.ArrayList;

import app.config.AppState;

import app.config.LocaleWrapper;

public class GruppiPersonalizzatiActivity extends AppCompatActivity {

   // Admob
    private AdView adView;

    // Widgets
    private ListView groupsListView;
    private Button addGroupButton;
    private Dialog dialog;
    private AlertDialog inputDialog; // Dialog for entering a new group name

    // Variables

    private int mode = 20;
    /**
     * Index of the channel inside the list for groupName in AppState.groupedChannels, taken from
     * the "posizione" extra.
     */
    int position;
    GroupAdapter adapter;

    /**
     * Group names for the selected playlist, refilled from the database after each new group is
     * saved.
     */
    ArrayList<String> groups = new ArrayList<>();

    String channelName = "";
    String groupName = "";

    // Preferences
    private SharedPreferences preferences;

    /**
     * Keeps only the incoming uiMode and takes everything else from the base context's
     * configuration, so the night mode passed in is applied on top of the resources set up in
     * attachBaseContext.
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
    protected void attachBaseContext(Context newBase) {
        // The base context is replaced by the LocaleWrapper result before attaching, so every
        // resource string this activity loads is resolved through that wrapped context.
        super.attachBaseContext(LocaleWrapper.wrap(newBase));
    }

    @Override
    public void onBackPressed() {
        // The result code mirrors mode: 10 by default after onCreate, 30 after a group was
        // created, and 20 only if back runs before onCreate reaches its mode assignment.
        if (mode == 10) {
            Intent returnIntent = new Intent();
            setResult(10, returnIntent);
        } else if (mode == 20) {
            Intent returnIntent = new Intent();
            setResult(20, returnIntent);
        } else if (mode == 30) {
            Intent returnIntent = new Intent();
            setResult(30, returnIntent);
        }
        super.onBackPressed();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is read and set before super.onCreate and setContentView, because a theme set
        // after the layout is inflated is not applied to it.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        Boolean blacktheme = preferences.getBoolean("blacktheme", false);

        if (blacktheme){
            setTheme(R.style.Theme_Black);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gruppi_personalizzati);

        // Google AdMob ads for EEA
        ConsentInformation consentInformation = ConsentInformation.getInstance(this);
        ConsentStatus consentStatus = consentInformation.getConsentStatus();
        // With unknown consent the app restarts at SplashActivity, closes all its activities and
        // kills its own process, so the rest of onCreate has no lasting effect.
        if (consentStatus == ConsentStatus.UNKNOWN){
            startActivity(new Intent(GruppiPersonalizzatiActivity.this, SplashActivity.class));
            finishAffinity();
            int pid = android.os.Process.myPid();
            android.os.Process.killProcess(pid);
        } else if (consentStatus == ConsentStatus.PERSONALIZED){
            Bundle extras = new Bundle();
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                }
            });
            adView = findViewById(R.id.adView);
            AdRequest request = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
            adView.loadAd(request);
        } else if (consentStatus == ConsentStatus.NON_PERSONALIZED){
            Bundle extras = new Bundle();
            // The "npa" extra set to "1" asks AdMob for non-personalised ads; the personalised
            // branch sends the same request with an empty bundle.
            extras.putString("npa", "1");
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                }
            });
            adView = findViewById(R.id.adView);
            AdRequest request = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
            adView.loadAd(request);
        }


        // The ad listener callbacks are all empty, so ad load failures change nothing on screen.
        if(adView != null) {
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                }

                @Override
                public void onAdOpened() {
                }

                @Override
                public void onAdLeftApplication() {
                }

                @Override
                public void onAdClosed() {
                }
            });

            ImageButton backHome = findViewById(R.id.backHome);
            if (backHome != null) {
                backHome.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mode == 10) {
                            Intent returnIntent = new Intent();
                            setResult(10, returnIntent);
                        } else if (mode == 20) {
                            Intent returnIntent = new Intent();
                            setResult(20, returnIntent);
                        } else if (mode == 30) {
                            Intent returnIntent = new Intent();
                            setResult(30, returnIntent);
                        }
                        // Calls the superclass back handling directly, after setting the result
                        // here, so the overridden onBackPressed does not run a second time.
                        GruppiPersonalizzatiActivity.super.onBackPressed();
                    }
                });
            }

        }


        addGroupButton = findViewById(R.id.addGruppoPersonalizzato);
        groupsListView = findViewById(R.id.listViewGruppiPersonalizzati);

        // Here we create a listener for the save and cancel buttons (positive and negative) for the layout
        addGroupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(GruppiPersonalizzatiActivity.this, R.style.CustomAlertDialog);
                // Apply the specific style to customize the dialog.
                LayoutInflater inflater = getLayoutInflater();
                @SuppressLint("InflateParams") View dialogLayout = inflater.inflate(R.layout.dialog_gruppi_personalizzati, null);
                alertDialogBuilder.setView(dialogLayout);
                EditText dialogEditText = dialogLayout.findViewById(R.id.editGruppoPersonalizzato);
                alertDialogBuilder.setTitle(getResources().getString(R.string.TitoloGruppoPersonalizzato));
                alertDialogBuilder.setMessage(getResources().getString(R.string.AggiuntiGruppoPersonalizzato));
                alertDialogBuilder.setCancelable(true).setNegativeButton(getResources().getString(R.string.alertDialogBuilderNegativePlaylist), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).setPositiveButton(getResources().getString(R.string.alertDialogBuilderPositivePlaylist), (dialog, id) -> {
                });
                inputDialog = alertDialogBuilder.create();
                inputDialog.setOnShowListener(dialog -> {
                    final Button cancel = inputDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                    cancel.setBackgroundResource(R.drawable.info_button);
                    final Button ok = inputDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    ok.setBackgroundResource(R.drawable.info_button);
                });
                inputDialog.show();
                // The positive button's click handler is replaced after show(), because the dialog
                // buttons exist only once the dialog is shown, and this handler does not close the
                // dialog on its own, so a rejected name keeps it open.
                inputDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new GruppiPersonalizzatiActivity.GroupNameSaveListener(inputDialog, dialogEditText));
            }
        });

        // From here on, mode is 10 unless a group is created, so a normal exit returns result 10.
        mode = 10;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // getString returns null if a key is missing; the equals call below then throws, and
            // the catch block shows the error toast and finishes.
            channelName = extras.getString("canaleDaInserire"); // Get channel name
            groupName = extras.getString("gruppoSelezzionato"); // Get group with channel to save
            position = extras.getInt("posizione"); // Get position
        }
        try {
            // If there were no extras at all, both names stay "" and only the toast is shown; the
            // activity stays open with an empty list.
            if (!channelName.equals("") && !groupName.equals("")) {
                String groupName2;
                groupName2 = groupName;

                // A missing group key gives a null list and a bad position throws an index error;
                // both are caught below and end the activity.
                ServerParcel channelInfo = AppState.groupedChannels.get(groupName2).get(position);
                IptvDatabase databaseInstance = IptvDatabase.getInstance(this);
                databaseInstance.getGroups(AppState.selectedPlaylistId);
                groups = databaseInstance.getGroups(AppState.selectedPlaylistId);
                adapter = new GroupAdapter(GruppiPersonalizzatiActivity.this, groups);
                groupsListView.setAdapter(adapter);

                groupsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                        String clickedItem = (String) parent.getItemAtPosition(position);
                        IptvDatabase iptvDatabase = IptvDatabase.getInstance(GruppiPersonalizzatiActivity.this);
                        // The group name is stored in lower case. A result of -1 is treated as a
                        // failed insert and reported with the CanalePresenteGruppoPersonalizzato
                        // message, and the screen stays open.
                        long dbmessage = iptvDatabase.insertChannelGroup(AppState.selectedPlaylistId, clickedItem.toLowerCase(), (channelName));
                        if (dbmessage == -1) {
                            Toast.makeText(GruppiPersonalizzatiActivity.this, getResources().getString(R.string.CanaleGruppoPersonalizzato) + " " + channelName + " " + getResources().getString(R.string.CanalePresenteGruppoPersonalizzato), Toast.LENGTH_LONG).show();
                        } else {
                            // The in-memory map is updated only if it already has a key that
                            // exactly matches the displayed group name, using the channel object
                            // captured in onCreate.
                            if (AppState.groupedChannels.containsKey(clickedItem)) AppState.groupedChannels.get(clickedItem).add(channelInfo);
                            Toast.makeText(GruppiPersonalizzatiActivity.this, getResources().getString(R.string.CanaleGruppoPersonalizzato) + " " + channelName + " " + getResources().getString(R.string.InseritoGruppoPersonalizzato) + " " + clickedItem.toUpperCase(), Toast.LENGTH_LONG).show();

                            // A value of 30 is kept so the caller still learns that a group was
                            // created in this session, even though a channel was added afterwards.
                            if (mode != 30) {
                                mode = 10;
                            }
                            onBackPressed();
                        }
                    }
                });
            } else {
                Toast.makeText(this, getResources().getString(R.string.ProblemaCanaleGruppoPersonalizzato), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Toast.makeText(this, getResources().getString(R.string.ProblemaCanaleGruppoPersonalizzato), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) { // Close activity on back menu button
        // The toolbar home button goes through onBackPressed so that the same result code is set.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Close any open dialogs so their windows are not leaked
        if (inputDialog != null && inputDialog.isShowing()) {
            inputDialog.dismiss();
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        // An error from pausing the ad view is swallowed so the pause does not crash.
        try {
            if(adView != null) {
                adView.pause();
            }
        }catch (Exception e){
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    protected void onDestroy() {
        // The ad view is destroyed before the activity's own teardown.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    // The button listener for the input dialogs
    private class GroupNameSaveListener implements View.OnClickListener {

        private final EditText editText;

        private GroupNameSaveListener(Dialog dialog, EditText editText) {
            // Writes the dialog into the activity's dialog field, so both onPause and a successful
            // save can dismiss it.
            GruppiPersonalizzatiActivity.this.dialog = dialog;
            this.editText = editText;
        }

        @Override
        public void onClick(View v) {
            // The trimmed name must have 1 to 15 characters. For example "  Sport  " trims to 5
            // and is accepted, but the untrimmed text, spaces included, is what gets passed to
            // insertGroup.
            if ((editText.getText().toString().trim().length() > 0) && (editText.getText().toString().trim().length() < 16)) {
                try {
                    IptvDatabase iptvDatabase1 = IptvDatabase.getInstance(GruppiPersonalizzatiActivity.this);
                    long message = iptvDatabase1.insertGroup(AppState.selectedPlaylistId, String.valueOf(editText.getText()), 1);
                    // A result of -1 is shown as an error on the input field and keeps the dialog
                    // open for another try.
                    if (message == -1) {
                        editText.setError(getResources().getString(R.string.ErrorGruppoPersonalizzato));
                    } else {
                        // A new adapter is built from the reloaded list. The item click listener
                        // set in onCreate stays on the ListView, so a new group can be tapped
                        // right away.
                        groups = iptvDatabase1.getGroups(AppState.selectedPlaylistId);
                        ListView listview = findViewById(R.id.listViewGruppiPersonalizzati);
                        GroupAdapter adapter = new GroupAdapter(GruppiPersonalizzatiActivity.this, groups); // Set adapter to group list
                        listview.setAdapter(adapter);
                        registerForContextMenu(listview);
                        adapter.notifyDataSetChanged();

                        // Setting mode to 30 makes the next back action report that a group was
                        // created.
                        mode = 30;
                        dialog.dismiss();
                    }
                } catch (Exception e) {
                    // Database errors are only printed, so the dialog stays open with no message.
                    e.printStackTrace();
                }
            } else {
                // Empty or too long names get the Error_2_GruppoPersonalizzato message, and
                // nothing is written.
                editText.setError(getResources().getString(R.string.Error_2_GruppoPersonalizzato));
            }
        }

    }
}
