/*
 * Manages the programme-guide (EPG) sources stored in IptvDatabase, showing them in a ListView
 * through EpgRowsAdapter and offering several ways to change them: typing a custom URL, picking a
 * country group parsed from a remote XML list of sources, clearing stored programmes, and
 * deleting, defaulting or time-shifting a row from a long-press popup menu. The switch stored
 * under "SwitchEpgInternalSelezionato" moves the screen between custom-list mode and integrated
 * mode, where the list and the two add buttons are disabled. Background work runs in AsyncTask
 * subclasses that write the shared static fields of AppState and set reloadFlag to 1. When the
 * user leaves with reloadFlag at 1, AppState.reload is set and MainActivity is started again so it
 * rebuilds from the changed sources. Progress dialogs are held in static fields that each task
 * replaces in onPreExecute and dismisses in onPostExecute.
 */
package com.melledor.iptvloaderfree;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import app.adapters.EpgRowsAdapter;
import app.adapters.InternalEpgAdapter;

import app.evsavo.IptvDatabase;

import epg.EpgSource;

import lock.LockManager;

import vpn.config.OptionGroup;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import app.config.AppState;
import app.config.LocaleWrapper;
import app.config.PremiumChecker;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import epg.EpgSettings;

/**
 * The activity is itself the PopupMenu click listener, so every popup opened by showPopupMenu
 * reports back to onMenuItemClick.
 */
@SuppressWarnings("deprecation")
public class EPGActivity extends AppCompatActivity implements PopupMenu.OnMenuItemClickListener {

    /**
     * Row index written by the long-click listener and read by onMenuItemClick to fetch the
     * EpgSource the menu acts on; it stays 0 until the first long press.
     */
    int selectedPosition = 0;
    /**
     * Assigned near the end of onCreate. Listeners and tasks run only after that, so they can read
     * it; the shift branch of onMenuItemClick assigns it again.
     */
    public IptvDatabase epgDatabase;
    /**
     * Holds 0 or 1. Any change to sources, shift or caches sets it to 1, and both back handlers
     * then restart MainActivity instead of simply going back.
     */
    private int reloadFlag = 0;
    /**
     * Holds the same view that the other code looks up by R.id.listViewEpg, so after any of them
     * replaces the adapter, onMenuItemClick reads rows from the newest adapter.
     */
    public ListView epgListView;
    private AdView adView;
    /**
     * Set when the instance is built. The tasks use it as the context for the database and for
     * their progress dialogs.
     */
    private Context appContext = this;
    /**
     * Created and shown by EpgSearchTask.onPostExecute; the item-click handler of that dialog's
     * list dismisses it after a country is chosen.
     */
    public Dialog searchDialog;
    /**
     * Kept as fields so onPause and onDestroy can dismiss them. The add button also checks
     * addUrlDialog to avoid stacking a second copy.
     */
    AlertDialog addUrlDialog;
    AlertDialog deleteDialog;
    AlertDialog shiftDialog;
    /**
     * Static and shared by ClearEpgTask, DeleteEpgTask and FavoriteEpgTask; it holds the dialog of
     * whichever of them started last.
     */
    public static ProgressDialog taskProgressDialog;
    /**
     * Shown by ShiftEpgTask.onPreExecute and dismissed in its onPostExecute.
     */
    public static ProgressDialog shiftProgressDialog;
    /**
     * Spinner shown while EpgSearchTask downloads and parses the source list; onPostExecute hides
     * it.
     */
    public ProgressDialog searchProgress;


    /**
     * Default SharedPreferences, loaded first in onCreate because the theme flag must be read
     * before the layout is inflated.
     */
    private SharedPreferences prefs;

    /**
     * Shows the chosen country; onCreate and the search dialog's item click update it, and it is
     * visible only in integrated mode.
     */
    private TextView nazioneView;


    /**
     * Replaces the incoming override with the base context's full configuration, but keeps the
     * override's uiMode. Only the day/night mode is overridden, while the locale and other
     * settings come from the base context that attachBaseContext wrapped.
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


    /**
     * Every resource lookup in this activity goes through the context returned by
     * LocaleWrapper.wrap.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleWrapper.wrap(newBase));
    }


    /**
     * Sets the theme, restores the switch and country label from preferences, wires every button,
     * loads ads for non-premium users, and fills the list from the database last.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {


        // setTheme only affects views inflated afterwards, so it must run before super.onCreate
        // and setContentView.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Boolean blackTheme = prefs.getBoolean("blacktheme", false);
        if (blackTheme) {
            setTheme(R.style.Theme_Black);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_epg);


        final ListView listView = findViewById(R.id.listViewEpg);
        final ImageButton addEpgButton = findViewById(R.id.add_epg);
        final ImageButton addEpgServerButton = findViewById(R.id.add_from_server_epg);
        final ImageButton addNazioneEpgButton = findViewById(R.id.add_epg_from_internal);

        // Uses the label resource declared for this activity as the action bar title, but only
        // when one is declared (labelRes greater than 0). Any exception, including one from a
        // missing action bar, leaves the title as it was.
        try {
            ActivityInfo activity = getPackageManager().getActivityInfo(getComponentName(), 0);
            int labelRes;
            labelRes = activity.labelRes;
            if (labelRes > 0) {
                getSupportActionBar().setTitle(labelRes);
            }

        } catch (Exception e) {
            //nothing to do
        }
        final Switch onoffButton = findViewById(R.id.switchEpgIntegrato);
        nazioneView = findViewById(R.id.nazione);


        // An empty string, which is also the default when the key is absent, means no country has
        // been chosen and shows the placeholder text.
        String nazionePrefs = prefs.getString("epgNazione", "");


        if (nazionePrefs != null && nazionePrefs.equals("")) {

            nazioneView.setText("Epg  non impostatato");

        } else {
            nazioneView.setText("Epg  " + nazionePrefs);
        }


        // Restores the mode saved by the switch listener. setChecked runs here, before
        // setOnCheckedChangeListener below, so restoring the state does not start a search or
        // clear any caches.
        Boolean abilitaInterno = prefs.getBoolean("SwitchEpgInternalSelezionato", false);


        if (abilitaInterno) {
            onoffButton.setChecked(true);
            listView.setEnabled(false);
            addEpgButton.setEnabled(false);
            addEpgServerButton.setEnabled(false);

            nazioneView.setVisibility(View.VISIBLE);
            addNazioneEpgButton.setVisibility(View.VISIBLE);


            onoffButton.setText("Disabilita EPG Integrato");

        } else {
            onoffButton.setChecked(false);
            listView.setEnabled(true);
            addEpgButton.setEnabled(true);
            addEpgServerButton.setEnabled(true);

            nazioneView.setVisibility(View.INVISIBLE);
            addNazioneEpgButton.setVisibility(View.INVISIBLE);

            onoffButton.setText(getResources().getString(R.string.abilita_epg_integrato));
        }


        // Turning the switch on locks the custom-list controls and either starts a country search
        // (no country saved yet) or reuses the saved country by clearing the default EPG and the
        // cached mappings. Turning it off unlocks the controls and clears the selected EPG URL and
        // the stored nation. Both branches persist the new switch state and set reloadFlag.
        onoffButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    listView.setEnabled(false);
                    addEpgButton.setEnabled(false);
                    addEpgServerButton.setEnabled(false);

                    nazioneView.setVisibility(View.VISIBLE);
                    addNazioneEpgButton.setVisibility(View.VISIBLE);


                    onoffButton.setText(getResources().getString(R.string.disabilita_epg_integrato));

                    // Read again instead of using the value from onCreate, because the search
                    // dialog's item click may have saved a country since then.
                    String nazionePrefs = prefs.getString("epgNazione", "");


                    if (nazionePrefs == null || nazionePrefs.equals("")) {

                        // no country chosen yet: let the user search one
                        new EpgSearchTask().execute();


                    } else {


                        // Removing the default custom EPG leaves the internal sources of the saved
                        // country in charge; the list is then rebuilt to show the change.
                        LockManager lockmanager = new LockManager(EPGActivity.this);
                        lockmanager.clearDefaultEpg();

                        EpgRowsAdapter adapter = null;

                        listView.setAdapter(adapter = new EpgRowsAdapter(EPGActivity.this, epgDatabase.getAllEpgs()));
                        registerForContextMenu(listView);
                        adapter.notifyDataSetChanged();

                        // Emptying both caches makes the next load rebuild the channel mapping and
                        // programmes from the database.
                        AppState.displayToChannel.clear();
                        AppState.programmesByChannel.clear();

                        reloadFlag = 1;

                    }

                    // Saved after either branch, so the switch is remembered as on even while the
                    // search dialog is still open.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("SwitchEpgInternalSelezionato", true);
                    editor.apply();

                } else {
                    // Steps that finish before an exception are kept: the controls may already be
                    // re-enabled even if the database update that follows fails.
                    try {
                        listView.setEnabled(true);
                        addEpgButton.setEnabled(true);
                        addEpgServerButton.setEnabled(true);

                        nazioneView.setVisibility(View.INVISIBLE);
                        addNazioneEpgButton.setVisibility(View.INVISIBLE);

                        onoffButton.setText(getResources().getString(R.string.abilita_epg_integrato));

                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("SwitchEpgInternalSelezionato", false);
                        editor.apply();
                        editor.commit();

                        // A blank selectedEpgUrl together with an empty nation marks that no
                        // single EPG is selected.
                        AppState.displayToChannel.clear();

                        AppState.selectedEpgUrl = "";

                        EpgSettings epgSet = epgDatabase.getIconPreferences();
                        epgSet.setNation("");
                        epgDatabase.updateIconPreferencesEpg(epgSet);


                        AppState.programmesByChannel.clear();
                        reloadFlag = 1;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        });


        // Mirrors onBackPressed for the on-screen back button. The else branch calls the base
        // class's onBackPressed directly, skipping this class's override.
        View indietroButton = findViewById(R.id.backHome);
        if (indietroButton != null) {
            indietroButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (reloadFlag == 1) {
                        AppState.reload = true;
                        AppState.pendingChannels.clear();
                        Intent intent = new Intent(EPGActivity.this, MainActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        EPGActivity.super.onBackPressed();
                    }
                }
            });
        }


        // Opens the API configuration screen with NEW_TASK and CLEAR_TOP and finishes this
        // activity. Any exception is swallowed and the user stays here.
        final ImageButton api_config = findViewById(R.id.add_from_server_api);
        api_config.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {

                    Intent scelta_category = new Intent(EPGActivity.this, SceltaApiConfigWebActivity.class);
                    scelta_category.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    scelta_category.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    EPGActivity.this.startActivity(scelta_category);
                    EPGActivity.this.finish();

                } catch (Exception e) {
                }
            }
        });


        // Starts the search with no parameters. doInBackground then fails to read arg0[0], catches
        // the error, and uses the generic hint.
        addNazioneEpgButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                new EpgSearchTask().execute();

            }

        });


        // Asks for confirmation before running ClearEpgTask; cancelling closes the dialog and
        // changes nothing.
        final ImageButton clearProgrammes = findViewById(R.id.clear_epg);
        if (clearProgrammes != null) {
            clearProgrammes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(EPGActivity.this, R.style.CustomAlertDialog);
                    builder.setTitle(getResources().getString(R.string.alertTitleEPG));
                    builder.setMessage(getResources()
                            .getString(R.string.puliziaEPG))
                            .setCancelable(true)
                            .setPositiveButton(getResources()
                                    .getString(R.string.alertDialogBuilderPositivePlaylist), new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog,
                                        int id) {
                                    try {

                                        // These flags are set on the UI thread before the task
                                        // starts, so readers of AppState see them even while the
                                        // clearing is still running.
                                        AppState.playlistReady = true;
                                        AppState.epgReady = true;
                                        AppState.epgProgress = 0;

                                        // Runs on the thread pool executor rather than the default
                                        // serial one, so it does not wait behind other tasks
                                        // queued with execute().
                                        new ClearEpgTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


                                    } catch (Exception e1) {
                                        e1.printStackTrace();
                                    }
                                }
                            }).setNegativeButton(getResources()
                                    .getString(R.string.alertDialogBuilderNegativePlaylist), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            }
                            );


                    // The same deleteDialog field also holds the delete confirmation from
                    // onMenuItemClick, so onPause and onDestroy dismiss whichever one is current.
                    // The buttons exist only once the dialog is shown, so they are styled in
                    // OnShowListener.
                    deleteDialog = builder.create();
                    deleteDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                            Button button = deleteDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                            button.setBackgroundResource(R.drawable.info_button);

                            button = deleteDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                            button.setBackgroundResource(R.drawable.info_button);
                        }
                    });

                    deleteDialog.show();
                }
            });
        }


        // Opens the dialog only when none has been created or the last one is closed. On a first
        // click addUrlDialog is null, so showAddEpgDialog creates and shows it; the second check
        // then sees it showing and skips. Each click therefore opens at most one dialog.
        addEpgButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if (addUrlDialog == null) {
                    showAddEpgDialog();
                }

                if (addUrlDialog != null && !addUrlDialog.isShowing()) {
                    showAddEpgDialog();
                }


            }

        });

        // Premium users get no ads. For other users, an UNKNOWN consent status sends them back to
        // SplashActivity and ends the whole process. PERSONALIZED loads ads with empty extras, and
        // NON_PERSONALIZED adds the AdMob "npa"=1 extra for non-personalized ads.
        final PremiumChecker premiumChecker = new PremiumChecker(EPGActivity.this);
        if (!premiumChecker.isPremium()) {


            ConsentStatus consentStatus = ConsentInformation.getInstance(this).getConsentStatus();

            if (consentStatus == ConsentStatus.UNKNOWN) {

                startActivity(new Intent(EPGActivity.this, SplashActivity.class));
                finishAffinity();
                // The process is killed right after SplashActivity is started, so nothing after
                // this point in onCreate matters for that run.
                android.os.Process.killProcess(android.os.Process.myPid());

            } else {


                if (consentStatus == ConsentStatus.PERSONALIZED) {

                    Bundle extras = new Bundle();

                    MobileAds.initialize(this, new OnInitializationCompleteListener() {
                        @Override
                        public void onInitializationComplete(InitializationStatus initializationStatus) {
                        }
                    });


                    adView = findViewById(R.id.adView);

                    AdRequest adRequest = new AdRequest.Builder()
                            .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                            .build();
                    adView.loadAd(adRequest);

                }

                if (consentStatus == ConsentStatus.NON_PERSONALIZED) {

                    Bundle extras = new Bundle();
                    extras.putString("npa", "1");

                    MobileAds.initialize(this, new OnInitializationCompleteListener() {
                        @Override
                        public void onInitializationComplete(InitializationStatus initializationStatus) {
                        }
                    });


                    adView = findViewById(R.id.adView);

                    AdRequest adRequest = new AdRequest.Builder()
                            .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                            .build();
                    adView.loadAd(adRequest);

                }

            }
            // adView is set only in the two consent branches that load an ad; with any other
            // status it stays null and no listener is attached.
            if (adView != null) {
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {

                    }

                    @Override
                    public void onAdOpened() {

                    }

                    @Override
                    public void onAdClosed() {

                    }
                });
            }
        }

        // Opens ServerActivity with extra CARICA_ADD set to 0 and finishes this activity, so
        // returning from there does not come back to this instance.
        addEpgServerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent downloadEpgServer = new Intent(EPGActivity.this, ServerActivity.class);
                downloadEpgServer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                downloadEpgServer.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                downloadEpgServer.putExtra("CARICA_ADD", 0);
                EPGActivity.this.startActivity(downloadEpgServer);
                EPGActivity.this.finish();
            }
        });

        // reloadFlag starts at 0 for every new instance; only later actions on this screen set it
        // to 1.
        reloadFlag = 0;
        epgDatabase = IptvDatabase.getInstance(this);
        listView.setAdapter(new EpgRowsAdapter(this, epgDatabase.getAllEpgs()));

        // Returning false leaves the long press unconsumed, so the context menu registered on the
        // list can still handle it after the popup opens.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View view, int position, long id) {


                selectedPosition = position;
                showPopupMenu(view);

                return false;
            }
        });
        registerForContextMenu(listView);
        // Stored last, after the adapter is set, because onMenuItemClick reads rows from this
        // field.
        epgListView = listView;

    }


    /**
     * Builds the custom-URL dialog with a paste button. The real handler for the positive button
     * is attached only after show().
     */
    protected void showAddEpgDialog() {
        LayoutInflater layoutInflater = LayoutInflater.from(EPGActivity.this);
        View promptView = layoutInflater.inflate(R.layout.prompt_edit_add_epg, null);
        android.app.AlertDialog.Builder addEpgDialogBuilder = new android.app.AlertDialog.Builder(EPGActivity.this, R.style.CustomAlertDialog);
        addEpgDialogBuilder.setView(promptView);
        final EditText epgUrl = promptView.findViewById(R.id.urlViewEPG);


        PremiumChecker premiumChecker = new PremiumChecker(EPGActivity.this);

        Button incolla = promptView.findViewById(R.id.buttonIncolla);
        incolla.setVisibility(View.VISIBLE);
        incolla.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // Pastes the text of the first clipboard item. If there is no clip, or the item
                // has no text, the exception is swallowed and the field keeps its contents.
                try {

                    ClipboardManager clipboard = (ClipboardManager) EPGActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData primaryClip = clipboard.getPrimaryClip();
                    ClipData.Item item = primaryClip.getItemAt(0);
                    epgUrl.setText(item.getText().toString());

                } catch (Exception e1) {
                    //nothing
                }
            }
        });


        addEpgDialogBuilder
                .setCancelable(true)
                .setMessage(getString(R.string.dialogInsertGuidaTv))
                .setNegativeButton(getResources()
                                .getString(R.string.alertDialogBuilderNegativePlaylist), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        }
                )
                .setPositiveButton(getResources()
                                .getString(R.string.alertDialogBuilderPositivePlaylist),
                        new DialogInterface.OnClickListener() {
                            // An empty listener still makes the builder create the positive
                            // button. The AlertDialog default would dismiss the dialog on any
                            // click, so the button's click listener is replaced after show().
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        }
                );


        // The new dialog replaces any earlier one in addUrlDialog, which is what the add button
        // checks.
        addUrlDialog = addEpgDialogBuilder.create();
        addUrlDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {

                Button button = addUrlDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                button.setBackgroundResource(R.drawable.info_button);

                button = addUrlDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                button.setBackgroundResource(R.drawable.info_button);

            }
        });


        addUrlDialog.show();
        // the positive button is wired after show() so a failed validation keeps the dialog open
        Button theButton = addUrlDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        theButton.setOnClickListener(new AddUrlClickListener(addUrlDialog, epgUrl));


    }

    /**
     * When any change was made (reloadFlag 1), sets AppState.reload, clears pendingChannels, and
     * starts MainActivity before finishing, so the main screen rebuilds with the new EPG state;
     * otherwise it goes back normally.
     */
    @Override
    public void onBackPressed() {
        if (reloadFlag == 1) {
            AppState.reload = true;
            AppState.pendingChannels.clear();
            Intent intent = new Intent(EPGActivity.this,
                    MainActivity.class);
            startActivity(intent);
            finish();
        } else {
            super.onBackPressed();
        }
    }


    private static String getElementText(String string, Element epgDocument) {
        Node node = epgDocument.getElementsByTagName(string).item(0).getChildNodes().item(0);
        return node.getNodeValue();
    }

    /**
     * onPreExecute shows a spinner and creates the dialog builder and search field. doInBackground
     * downloads the source XML, groups its gen_xmltv sources into OptionGroup entries, and wires
     * the list and filter. onPostExecute shows the finished dialog. Choosing a group turns its
     * URLs into internal EPG sources.
     */
    public class EpgSearchTask extends AsyncTask<Object, Void, Void> {
        /**
         * Created in onPreExecute and filled in doInBackground; onPostExecute turns it into
         * searchDialog.
         */
        AlertDialog.Builder builder;

        private EditText editText;
        /**
         * Stays null if the download or parse fails before it is created; the TextWatcher checks
         * for that before filtering.
         */
        ArrayList<OptionGroup> epgSources;


        @Override
        protected Void doInBackground(Object... arg0) {
            String nazioneUrlPath = "";

            try {

                // The first parameter is optional. With no arguments the index is out of range,
                // the exception is swallowed, and the path stays "" so the generic hint is used.
                nazioneUrlPath = (String) arg0[0];

            } catch (Exception e1) {
            }


            if (nazioneUrlPath == null || nazioneUrlPath.equals("")) {

                editText.setHint(getResources().getString(R.string.internalEpg_titolo));

            } else {

                editText.setHint("EPG " + nazioneUrlPath);
            }


            editText.setSingleLine();
            editText.setNextFocusRightId(-2);
            // The dialog content is the search field above a single-choice list, placed in a
            // vertical LinearLayout.
            final ListView listViewFiles = new ListView(EPGActivity.this);


            LinearLayout layout = new LinearLayout(EPGActivity.this);
            layout.setOrientation(LinearLayout.VERTICAL);
            listViewFiles.setSelector(R.drawable.listview_selection_color_variante);
            listViewFiles.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

            layout.addView(editText);
            layout.addView(listViewFiles);

            builder.setView(layout);
            builder.setTitle(getResources().getString(R.string.internalEpg_cerca));

            editText.setVisibility(View.VISIBLE);


            // The default custom EPG is cleared before the download, so an integrated search
            // replaces it even if the user cancels the dialog.
            LockManager lockmanager = new LockManager(EPGActivity.this);
            lockmanager.clearDefaultEpg();


            // The address comes from a system property and falls back to a built-in one when the
            // property is unset.
            try {
                URL epgXmlUrl = new URL(System.getProperty("rytec.sources.url", "https://raw.githubusercontent.com/oe-alliance/oe-alliance-core/4.0/meta-oe/recipes-oe-alliance/enigma2-plugins/epgimport-rytec/rytec.sources.xml"));


                HttpURLConnection urlConnection = null;

                urlConnection = (HttpURLConnection) epgXmlUrl.openConnection();
                // Read timeout 20 000 ms and connect timeout 25 000 ms. A timeout throws to the
                // empty catch below, so the dialog opens with no list and none of the state reset
                // below runs.
                urlConnection.setReadTimeout(20000);
                urlConnection.setConnectTimeout(25000);
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoInput(true);
                urlConnection.connect();
                InputStream sourceStream = urlConnection.getInputStream();

                epgSources = new ArrayList<OptionGroup>();
                DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
                Document epgDocument = documentBuilder.parse(sourceStream);
                // normalize merges adjacent text nodes, so the first child that getElementText
                // reads holds the whole text of an element.
                epgDocument.getDocumentElement().normalize();

                NodeList nodeList = epgDocument.getElementsByTagName("source");
                for (int i = 0; i < nodeList.getLength(); i++) {
                    Node node = nodeList.item(i);

                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                        Element element = (Element) node;

                        // Only sources whose type attribute is exactly "gen_xmltv" are used; all
                        // others are skipped.
                        if (((Element) node).getAttribute("type").equals("gen_xmltv")) {
                            // sources are grouped by the part of the description before the first "-"
                            String groupName = getElementText("description", element).split("-")[0];
                            // A source joins the first existing group whose title contains
                            // groupName, ignoring case. For example, the description "AB - extra"
                            // gives groupName "AB " with its trailing space, so it joins a group
                            // titled "AB " and is not merged into one titled "AB".
                            boolean groupExist = false;
                            for (OptionGroup opt : epgSources) {

                                if (opt.getTitle().toLowerCase().contains(groupName.toLowerCase())) {

                                    String epgUrl = getElementText("url", element);
                                    opt.getItems().add(epgUrl);

                                    if (opt.getDescription() == null) {
                                        if (epgUrl.contains("http")) {
                                            String[] parts = epgUrl.split("/");
                                            String lastWord = parts[parts.length - 1];

                                            if (lastWord != null) {
                                                lastWord = lastWord.split("_")[0];
                                                lastWord = lastWord.replace(".xz", "");
                                                opt.setDescription(lastWord);
                                            }
                                        }

                                    }

                                    groupExist = true;
                                    break;

                                }


                            }

                            // No group matched, so a new one is started with this title, its first
                            // URL and, when possible, a description taken from that URL.
                            if (!groupExist) {
                                OptionGroup o = new OptionGroup();
                                o.setTitle(groupName);
                                String epgUrl = getElementText("url", element);
                                o.getItems().add(epgUrl);

                                if (o.getDescription() == null) {

                                    if (epgUrl.contains("http")) {

                                        String[] parts = epgUrl.split("/");
                                        String lastWord = parts[parts.length - 1];

                                        if (lastWord != null) {
                                            lastWord = lastWord.split("_")[0];
                                            lastWord = lastWord.replace(".xz", "");
                                            o.setDescription(lastWord);
                                        }

                                    }

                                }

                                epgSources.add(o);
                            }
                        }
                    }
                }

                // String.compareTo is case-sensitive, so titles starting with an upper-case letter
                // come before those starting with a lower-case one.
                Comparator<OptionGroup> titleComparator = new Comparator<OptionGroup>() {
                    @Override
                    public int compare(OptionGroup s1, OptionGroup s2) {
                        return (s1.getTitle().compareTo(s2.getTitle()));
                    }
                };
                Collections.sort(epgSources, titleComparator);
                final InternalEpgAdapter listViewAdapter = new InternalEpgAdapter(EPGActivity.this, epgSources);
                listViewFiles.setAdapter(listViewAdapter);
                listViewFiles.requestFocus();

                listViewFiles.setSelection(0);


                // Reached only after the download and parse succeed. It stores an empty nation,
                // clears the selected URL and caches, sets viewMode to 1 and marks a reload,
                // leaving epgReady and playlistReady both false.
                AppState.playlistReady = true;
                AppState.epgProgress = 0;

                EpgSettings epgSet = epgDatabase.getIconPreferences();
                epgSet.setNation("");

                epgDatabase.insertIconPreferences(epgSet);

                AppState.selectedEpgUrl = "";
                AppState.programmesByChannel.clear();
                AppState.displayToChannel.clear();
                AppState.viewMode = 1;
                reloadFlag = 1;


                AppState.epgReady = false;
                AppState.playlistReady = false;


            } catch (Exception e) {
            }

            // Cancel just closes the dialog; the clearing of the default EPG and the reset above
            // are not undone.
            builder.setNegativeButton(getResources()
                            .getString(R.string.alertDialogBuilderNegativePlaylist), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();

                        }
                    }
            );


            // Choosing a group replaces all internal sources. deleteInternalEpgs removes the old
            // ones, then each line that is non-blank and a valid URL after trimming becomes an
            // active non-custom source labelled with its URL. A line that fails is logged and the
            // loop goes on with the rest.
            listViewFiles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @SuppressWarnings("unchecked")
                public void onItemClick(AdapterView<?> a, View v, int position, long id) {

                    // The TextWatcher may have swapped in a filtered adapter, so the row is read
                    // from the adapter in place now and not from the one created above.
                    final InternalEpgAdapter listViewAdapter = (InternalEpgAdapter) listViewFiles.getAdapter();

                    OptionGroup opt = (OptionGroup) listViewAdapter.getItem(position);

                    String titolo = opt.getTitle();
                    if (nazioneView != null) {
                        nazioneView.setText("Epg " + titolo);
                    }


                    LockManager lockmanager = new LockManager(EPGActivity.this);

                    lockmanager.deleteInternalEpgs();

                    for (String riga : opt.getItems()) {
                        if (riga.trim().length() > 0) {


                            if (URLUtil.isValidUrl(riga.trim())) {

                                try {
                                    EpgSource source = new EpgSource();
                                    source.setCustom(false);
                                    source.setUrl(riga.trim());
                                    source.setDescription("***");
                                    source.setLabel(riga.trim());
                                    source.setActive(true);
                                    lockmanager.enableInternalEpg(source);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                    }


                    AppState.playlistReady = true;
                    AppState.epgReady = true;
                    AppState.epgProgress = 0;

                    // A local instance that hides the field; it is the same singleton that
                    // getInstance returns to the rest of the activity.
                    IptvDatabase epgDatabase = IptvDatabase.getInstance(EPGActivity.this);
                    EpgSettings epgSet = epgDatabase.getIconPreferences();
                    epgSet.setNation("");

                    epgDatabase.insertIconPreferences(epgSet);

                    AppState.selectedEpgUrl = "";
                    AppState.programmesByChannel.clear();

                    final ListView listView = findViewById(R.id.listViewEpg);
                    EpgRowsAdapter adapter = null;

                    // The list is rebuilt from the database to show the internal sources just
                    // enabled.
                    listView.setAdapter(adapter = new EpgRowsAdapter(EPGActivity.this, epgDatabase.getAllEpgs()));
                    registerForContextMenu(listView);
                    adapter.notifyDataSetChanged();

                    AppState.displayToChannel.clear();
                    AppState.viewMode = 1;
                    reloadFlag = 1;


                    AppState.epgReady = false;
                    AppState.playlistReady = false;


                    // Saving the group title makes the next onCreate show it and lets the switch
                    // listener skip the search. commit then writes again synchronously, after
                    // apply has queued the write.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("epgNazione", titolo);
                    editor.apply();
                    editor.commit();
                    searchDialog.dismiss();


                }
            });


            // Every change builds a fresh adapter over the full epgSources and then filters it, so
            // each filter pass starts from all groups rather than from the previous result.
            editText.addTextChangedListener(new TextWatcher() {

                public void afterTextChanged(Editable s) {
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    if (epgSources != null && epgSources.size() > 0) {


                        listViewFiles.setAdapter(new InternalEpgAdapter(EPGActivity.this, epgSources));


                        InternalEpgAdapter opt = (InternalEpgAdapter) listViewFiles.getAdapter();

                        opt.getFilter().filter(s);

                    }

                }
            });


            return null;
        }


        /**
         * The builder was filled in doInBackground; the dialog is created and shown here, on the
         * UI thread, after the spinner is gone.
         */
        @Override
        protected void onPostExecute(final Void unused) {
            super.onPostExecute(unused);
            if (searchProgress.isShowing()) {
                searchProgress.dismiss();
            }

            searchDialog = builder.create();
            searchDialog.show();

            // Refreshes the main list because doInBackground already cleared the default EPG, even
            // when the download failed.
            final ListView listView = findViewById(R.id.listViewEpg);
            EpgRowsAdapter adapter = null;


            listView.setAdapter(adapter = new EpgRowsAdapter(EPGActivity.this, epgDatabase.getAllEpgs()));
            registerForContextMenu(listView);
            adapter.notifyDataSetChanged();


        }


        /**
         * The builder and the search field are created here, before doInBackground runs, because
         * that method only configures them.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();


            searchProgress = new ProgressDialog(EPGActivity.this);
            searchProgress.setMessage(getResources().getString(R.string.internalEpg_cerca));
            searchProgress.setIndeterminate(false);
            searchProgress.setCancelable(false);


            searchProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            searchProgress.show();

            builder = new android.app.AlertDialog.Builder(EPGActivity.this, R.style.CustomAlertDialog);
            editText = new EditText(EPGActivity.this);
            editText.setImeOptions(EditorInfo.IME_ACTION_DONE);

        }
    }

    /**
     * Validates the typed URL in three steps and gives each its own error: blank text, an invalid
     * URL, or a failed insert. Only a successful insert stores the source and closes the dialog.
     */
    private class AddUrlClickListener implements View.OnClickListener {

        private final Dialog dialog;
        private final EditText epgUrl;

        private AddUrlClickListener(Dialog dialog, EditText epgUrl) {
            this.dialog = dialog;
            this.epgUrl = epgUrl;
        }

        @Override
        public void onClick(View v) {

            // Text is trimmed first, so input of only spaces counts as empty and gets the "blank"
            // error.
            if (epgUrl.getText().toString().trim().length() > 0) {
                if (URLUtil.isValidUrl(epgUrl.getText().toString().trim())) {

                    try {
                        EpgSource source = new EpgSource();
                        // Custom sources are marked true here; sources added from the integrated
                        // country list are marked false.
                        source.setCustom(true);
                        source.setDescription("");
                        source.setUrl(epgUrl.getText().toString().trim());
                        source.setLabel(epgUrl.getText().toString().trim());

                        LockManager lockmanager = new LockManager(EPGActivity.this);
                        long i = lockmanager.addDefaultEpg(source);
                        // The result of addDefaultEpg is treated as success only when it is
                        // neither 0 nor -1; on either value an error is shown and the dialog stays
                        // open.
                        if ((i != 0) && (i != -1)) {


                            AppState.playlistReady = true;
                            AppState.epgReady = true;
                            AppState.epgProgress = 0;

                            IptvDatabase epgDatabase = IptvDatabase.getInstance(EPGActivity.this);
                            EpgSettings epgSet = epgDatabase.getIconPreferences();
                            // The new URL becomes both the stored nation and
                            // AppState.selectedEpgUrl, making it the active EPG.
                            epgSet.setNation(source.getUrl());

                            epgDatabase.insertIconPreferences(epgSet);

                            AppState.selectedEpgUrl = source.getUrl();
                            // Reset to 0, as FavoriteEpgTask also does, when a new default source
                            // is selected.
                            AppState.downloadCount = 0;
                            AppState.programmesByChannel.clear();

                            final ListView listView = findViewById(R.id.listViewEpg);
                            EpgRowsAdapter adapter = null;

                            listView.setAdapter(adapter = new EpgRowsAdapter(EPGActivity.this, epgDatabase.getAllEpgs()));
                            registerForContextMenu(listView);
                            adapter.notifyDataSetChanged();

                            AppState.displayToChannel.clear();
                            AppState.viewMode = 1;
                            reloadFlag = 1;


                            // Dismissed only on success; every error branch leaves the dialog open
                            // with the error on the field.
                            dialog.dismiss();

                        } else {
                            epgUrl.setError(EPGActivity.this.getResources().getString(R.string.alertErrorUrlEPG));
                        }
                    } catch (Exception e) {
                        // An exception is logged and the dialog stays open without any error on
                        // the field.
                        e.printStackTrace();
                    }
                } else {

                    epgUrl.setError(EPGActivity.this.getResources().getString(R.string.urlErrorValidoCustomListenerPlaylist));
                }
            } else {

                epgUrl.setError(EPGActivity.this.getResources().getString(R.string.urlErrorValidoBCustomListenerPlaylist));
            }
        }
    }

    /**
     * onPreExecute shows a spinner. doInBackground waits, deletes the stored programmes and clears
     * both caches. onPostExecute rebuilds the list, marks a reload, loads the default programmes
     * again, and then closes the spinner.
     */
    @SuppressLint("StaticFieldLeak")
    private class ClearEpgTask extends AsyncTask<Object, Void, Void> {

        @Override
        protected Void doInBackground(Object... params) {
            try {
                // Waits 2000 ms before clearing; an interrupt is logged and clearing goes ahead.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }


            IptvDatabase.getInstance(appContext).clearProgrammes();
            AppState.programmesByChannel.clear();

            AppState.displayToChannel.clear();


            return null;
        }

        @Override
        protected void onPostExecute(final Void unused) {
            super.onPostExecute(unused);
            final ListView listView = findViewById(R.id.listViewEpg);
            EpgRowsAdapter adapter = null;
            listView.setAdapter(adapter = new EpgRowsAdapter(EPGActivity.this, epgDatabase.getAllEpgs()));
            registerForContextMenu(listView);
            adapter.notifyDataSetChanged();

            AppState.viewMode = 1;
            reloadFlag = 1;


            // Runs on the UI thread, after the list is rebuilt and before the spinner is
            // dismissed.
            epgDatabase.loadDefaultProgrammes();


            if (EPGActivity.taskProgressDialog.isShowing()) {
                EPGActivity.taskProgressDialog.dismiss();
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            taskProgressDialog = new ProgressDialog(appContext);
            taskProgressDialog.setMessage(getResources().getString(R.string.alertPuliziaCorsoEPG));
            taskProgressDialog.setIndeterminate(false);
            taskProgressDialog.setCancelable(false);
            taskProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            taskProgressDialog.show();
        }
    }

    /**
     * Removes one source through LockManager and, when the result calls for it, resets the
     * selected EPG, the stored nation and the caches. onPostExecute rebuilds the list in every
     * case, including the early returns.
     */
    @SuppressLint("StaticFieldLeak")
    private class DeleteEpgTask extends AsyncTask<Object, Void, Void> {
        EpgSource el;

        @Override
        protected Void doInBackground(Object... params) {
            try {


                // The EpgSource passed by onMenuItemClick; a missing or wrong-typed argument ends
                // up in the catch and only the list refresh happens.
                el = (EpgSource) params[0];


                IptvDatabase epgDatabase = IptvDatabase.getInstance(EPGActivity.this);


                LockManager lockmanager = new LockManager(EPGActivity.this);
                long i = lockmanager.removeEpg(el);
                // A positive result from removeEpg resets the current EPG only when the removed
                // source is the one in use. A result of 0 always resets it, and a negative result
                // changes nothing.
                if (i > 0) {
                    // only reset the current EPG when the deleted one is in use
                    if (!AppState.selectedEpgUrl.equals(el.getUrl())) {
                        // Example: removeEpg returns 3 and another URL is selected, so nothing
                        // else changes, and epgProgress is not reset either.
                        return null;
                    } else {
                        // The flags go true during the reset and end false, the same sequence as
                        // the i == 0 branch below.
                        AppState.playlistReady = true;
                        AppState.epgReady = true;

                        AppState.selectedEpgUrl = "";

                        EpgSettings epgSet = epgDatabase.getIconPreferences();
                        epgSet.setNation("");
                        epgDatabase.updateIconPreferencesEpg(epgSet);


                        AppState.programmesByChannel.clear();
                        AppState.displayToChannel.clear();
                        reloadFlag = 1;


                        AppState.playlistReady = false;
                        AppState.epgReady = false;

                    }
                } else if (i == 0) {

                    AppState.playlistReady = true;
                    AppState.epgReady = true;

                    AppState.selectedEpgUrl = "";

                    EpgSettings epgSet = epgDatabase.getIconPreferences();
                    epgSet.setNation("");
                    epgDatabase.updateIconPreferencesEpg(epgSet);


                    AppState.programmesByChannel.clear();
                    AppState.displayToChannel.clear();
                    reloadFlag = 1;


                    AppState.playlistReady = false;
                    AppState.epgReady = false;

                } else {
                    return null;
                }


                // Reached only after one of the two reset branches runs.
                AppState.epgProgress = 0;


            } catch (Exception e1) {
                e1.printStackTrace();
            }
            return null;
        }

        /**
         * Dismisses whatever taskProgressDialog holds now, which is the dialog of the last task
         * started.
         */
        @Override
        protected void onPostExecute(final Void unused) {
            super.onPostExecute(unused);
            if (EPGActivity.taskProgressDialog.isShowing()) {
                EPGActivity.taskProgressDialog.dismiss();
            }
            final ListView listView = findViewById(R.id.listViewEpg);
            EpgRowsAdapter opt = null;

            listView.setAdapter(opt = new EpgRowsAdapter(EPGActivity.this, epgDatabase.getAllEpgs()));
            registerForContextMenu(listView);
            opt.notifyDataSetChanged();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            taskProgressDialog = new ProgressDialog(appContext);
            taskProgressDialog.setMessage(getResources().getString(R.string.alertRimozioneCorsoEPG));
            taskProgressDialog.setIndeterminate(false);
            taskProgressDialog.setCancelable(false);
            taskProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            taskProgressDialog.show();
        }
    }

    /**
     * Makes the chosen source the default one: stores it as the nation and selected URL, resets
     * counters and caches, and loads the default channel mapping and then the default programmes,
     * all before onPostExecute rebuilds the list.
     */
    @SuppressLint("StaticFieldLeak")
    private class FavoriteEpgTask extends AsyncTask<Object, Void, Void> {


        EpgSource el;

        @Override
        protected Void doInBackground(Object... params) {
            try {


                el = (EpgSource) params[0];


                // Set before any step that can throw, so back navigation still reloads even if a
                // later step fails.
                reloadFlag = 1;
                AppState.reload = true;


                LockManager lockmanager = new LockManager(EPGActivity.this);
                lockmanager.setDefaultEpg(el);

                IptvDatabase epgDatabase = IptvDatabase.getInstance(EPGActivity.this);
                EpgSettings epgSet = epgDatabase.getIconPreferences();
                epgSet.setNation(el.getUrl());
                epgDatabase.insertIconPreferences(epgSet);


                AppState.playlistReady = true;
                AppState.epgReady = true;
                AppState.epgProgress = 0;
                AppState.downloadCount = 0; // the next scan downloads the new default source

                AppState.selectedEpgUrl = el.getUrl();
                AppState.programmesByChannel.clear();
                AppState.displayToChannel.clear();

                // The mapping is reloaded before the programmes, after both caches were emptied
                // above.
                epgDatabase.loadDefaultChannelMapping();

                AppState.viewMode = 1;

                epgDatabase.loadDefaultProgrammes(); // carica epg

            } catch (Exception e1) {
                e1.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void unused) {
            super.onPostExecute(unused);
            if (EPGActivity.taskProgressDialog.isShowing()) {
                EPGActivity.taskProgressDialog.dismiss();
            }
            final ListView listView = findViewById(R.id.listViewEpg);
            EpgRowsAdapter opt = null;


            listView.setAdapter(opt = new EpgRowsAdapter(EPGActivity.this, epgDatabase.getAllEpgs()));
            registerForContextMenu(listView);
            opt.notifyDataSetChanged();

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            taskProgressDialog = new ProgressDialog(appContext);
            taskProgressDialog.setMessage(getResources().getString(R.string.alertElaborazioneCorsoEPG));
            taskProgressDialog.setIndeterminate(false);
            taskProgressDialog.setCancelable(false);
            taskProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            taskProgressDialog.show();
        }
    }

    /**
     * Reloads the channel mapping and programmes after a shift change, choosing the default
     * loaders or the internal ones from the mode saved under "SwitchEpgInternalSelezionato".
     */
    @SuppressLint("StaticFieldLeak")
    private class ShiftEpgTask extends AsyncTask<Object, Void, Void> {


        @Override
        protected Void doInBackground(Object... params) {
            IptvDatabase epgDatabase = IptvDatabase.getInstance(appContext);

            // Cleared first so the mapping is rebuilt by the loaders below.
            AppState.displayToChannel.clear();


            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
            // Read from preferences on the worker thread instead of from the switch view, so it
            // reflects the last saved mode.
            Boolean abilitaInterno = prefs.getBoolean("SwitchEpgInternalSelezionato", false);

            IptvDatabase epgDatabase2 = IptvDatabase.getInstance(appContext);

            if (!abilitaInterno) {


                epgDatabase2.loadDefaultChannelMapping();
                epgDatabase2.loadDefaultProgrammes();


            } else {
                epgDatabase2.loadInternalChannelMapping();
                epgDatabase2.loadInternalProgrammes();

            }


            return null;
        }

        @Override
        protected void onPostExecute(final Void unused) {
            super.onPostExecute(unused);
            // Dismisses the dialog held by the static field, which is the one from the last
            // ShiftEpgTask started.
            if (EPGActivity.shiftProgressDialog.isShowing()) {
                EPGActivity.shiftProgressDialog.dismiss();
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            shiftProgressDialog = new ProgressDialog(appContext);
            shiftProgressDialog.setMessage(getResources().getString(R.string.alertSlittCorsoEPG));
            shiftProgressDialog.setIndeterminate(false);
            shiftProgressDialog.setCancelable(false);
            shiftProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            shiftProgressDialog.show();
        }
    }

    /**
     * Dismisses the four dialogs it tracks after super.onDestroy; any exception while doing so is
     * ignored.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();


        try {

            if (addUrlDialog != null && addUrlDialog.isShowing()) {

                addUrlDialog.dismiss();
            }


            if (deleteDialog != null && deleteDialog.isShowing()) {

                deleteDialog.dismiss();
            }


            // taskProgressDialog is static, so this also closes a spinner still showing from a
            // task started by this screen.
            if (taskProgressDialog != null && taskProgressDialog.isShowing()) {
                taskProgressDialog.dismiss();
            }


            if (shiftDialog != null && shiftDialog.isShowing()) {
                shiftDialog.dismiss();
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onPause() {
        super.onPause();

        try {


            // Dialogs are dismissed on pause as well, so none is left showing when the activity
            // goes to the background. The add dialog keeps its input and is dismissed in
            // onDestroy.
            if (deleteDialog != null && deleteDialog.isShowing()) {

                deleteDialog.dismiss();
            }

            if (taskProgressDialog != null && taskProgressDialog.isShowing()) {
                taskProgressDialog.dismiss();
            }

            if (shiftDialog != null && shiftDialog.isShowing()) {
                shiftDialog.dismiss();
            }
        } catch (Exception e) {

        }

    }


    /**
     * The popup is themed with AppThemePopUp through a ContextThemeWrapper and anchored to the
     * long-pressed row.
     */
    public void showPopupMenu(View v) {
        ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.AppThemePopUp);
        PopupMenu popup = new PopupMenu(ctw, v);
        // This activity implements OnMenuItemClickListener
        popup.getMenuInflater().inflate(R.menu.popup_epg_menu, popup.getMenu());
        popup.setOnMenuItemClickListener(this);
        popup.show();
    }

    /**
     * Dispatches on the item's title text compared with string resources, so menu titles must
     * match Menu_EliminaEPG, Menu_PreferitoEPG or Menu_SlittamentoEPG exactly. The row is fetched
     * at selectedPosition. An unknown title returns false, and a null epgListView returns true
     * without doing anything.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {

        String titolo = (String) item.getTitle();

        if (epgListView != null) {

            // The list's adapter holds EpgSource rows, so getItem is cast to that type.
            EpgSource epgItem = (EpgSource) epgListView.getAdapter().getItem(selectedPosition);
            // Delete asks for confirmation (the dialog cannot be cancelled by tapping outside) and
            // runs DeleteEpgTask on the thread pool only after the positive button is pressed.
            if (titolo.equals(getResources().getString(R.string.Menu_EliminaEPG))) {

                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(EPGActivity.this, R.style.CustomAlertDialog);
                builder.setTitle(epgItem.getName());
                builder.setMessage(getResources()
                        .getString(R.string.alertConfermaEliminEPG))
                        .setCancelable(false)
                        .setPositiveButton(getResources()
                                .getString(R.string.alertDialogBuilderPositivePlaylist), new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog,
                                    int id) {
                                try {
                                    new DeleteEpgTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, epgItem);

                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            }
                        }).setNegativeButton(getResources()
                                .getString(R.string.alertDialogBuilderNegativePlaylist), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        }
                        );

                deleteDialog = builder.create();
                deleteDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        Button button = deleteDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                        button.setBackgroundResource(R.drawable.info_button);

                        button = deleteDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                        button.setBackgroundResource(R.drawable.info_button);
                    }
                });


                deleteDialog.show();

                // Set as soon as the dialog is shown, so leaving the screen restarts MainActivity
                // even if the delete is cancelled.
                reloadFlag = 1;


            } else if (titolo.equals(getResources().getString(R.string.Menu_PreferitoEPG))) {


                try {

                    // Marks the row as the default source without asking; errors starting the task
                    // are ignored.
                    new FavoriteEpgTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, epgItem);

                } catch (Exception e) {

                }
            } else if (titolo.equals(getResources().getString(R.string.Menu_SlittamentoEPG))) {


                // Shows a NumberPicker of hour offsets from -12 to +12, starting at the source's
                // stored shift.
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(EPGActivity.this, R.style.CustomAlertDialog);
                builder.setTitle(getResources().getString(R.string.alertSlittamentoEPG));

                LayoutInflater inflater = getLayoutInflater();
                View dialogLayout = inflater.inflate(R.layout.dialog_slittamento, null);
                builder.setView(dialogLayout);

                // Values 0 to 24 of the picker stand for shifts -12 to +12; the labels in items
                // are display only.
                final NumberPicker picker = dialogLayout.findViewById(R.id.numberPicker1);


                //visualizza setto corrente
                epgDatabase = IptvDatabase.getInstance(EPGActivity.this);

                //////slittamento arrays per scelta
                final String[] items = {"-12", "-11", "-10", "-9", "-8", "-7", "-6", "-5", "-4", "-3", "-2 ", "-1 ", "0", "+1 ", "+2 ", "+3", "+4", "+5 ", "+6", "+7", "+8", "+9", "+10", "+11", "+12"};
                //////

                picker.setMinValue(0);
                picker.setMaxValue(24);//abbiamo 25 elementi da 0 a 24 mappati come -12, -11 ecc , quindi con -12 corrisponde al valore numerico elemento 0 che andrà inserito in db e con fisso 12 sarà il numero da aggiungere
                // The picker shows index shift + 12: a stored shift of -3 selects index 9,
                // labelled "-3", and a shift of 0 selects index 12, labelled "0".
                int sett = epgDatabase.getShift();

                picker.setValue(sett + 12);

                // With wrapping off, the wheel stops at -12 and +12 instead of going around.
                picker.setWrapSelectorWheel(false);

                // Some labels carry a trailing space, such as "-2 "; they only affect display,
                // because the saved value comes from getValue.
                picker.setDisplayedValues(items);


                builder.setPositiveButton(getResources().getString(R.string.alertSetEPG),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Both reload flags are set before the update, so leaving the
                                // screen rebuilds MainActivity with the new shift.
                                reloadFlag = 1;
                                AppState.reload = true;
                                IptvDatabase epgDatabase = IptvDatabase.getInstance(EPGActivity.this);
                                // Index back to hours: index 15, labelled "+3", stores 3 in the
                                // row before updateEpgShift persists it.
                                epgItem.setShift(picker.getValue() - 12);

                                epgDatabase.updateEpgShift(epgItem);


                                AppState.programmesByChannel.clear();


                                final ListView listView2 = findViewById(R.id.listViewEpg);
                                EpgRowsAdapter adapter = null;
                                listView2.setAdapter(adapter = new EpgRowsAdapter(EPGActivity.this, epgDatabase.getAllEpgs()));
                                registerForContextMenu(listView2);
                                adapter.notifyDataSetChanged();


                                AppState.viewMode = 1;

                                // Rebuilds the mapping and programmes in the background after the
                                // new shift is stored and the list refreshed.
                                ShiftEpgTask shiftTask = new ShiftEpgTask();
                                shiftTask.execute();

                            }
                        });


                builder.setNegativeButton(getResources().getString(R.string.alertDialogBuilderNegativePlaylist),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                dialog.cancel();

                            }
                        });

                // Stored so onPause and onDestroy can dismiss it; buttons are styled once the
                // dialog is shown.
                shiftDialog = builder.create();
                shiftDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        Button button = shiftDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                        button.setBackgroundResource(R.drawable.info_button);

                        button = shiftDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                        button.setBackgroundResource(R.drawable.info_button);
                    }
                });
                shiftDialog.show();


            } else {


                // Any other item is left unhandled, so the popup framework may pass it on.
                return false;
            }

        }

        // The item was handled, or there was no list to act on.
        return true;

    }
}
