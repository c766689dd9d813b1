/*
 * Lists the saved playlists and lets the user add, edit, delete, select, favourite and renumber
 * them, or pick the external player each one uses. A playlist can come from a typed or pasted URL,
 * from a local m3u file picked with a file chooser or the system document picker, or from the API
 * or server screens. Every change is written through IptvDatabase and mirrored into the static
 * lists and flags of AppState. For URLs in the get.php form it also registers a matching EPG
 * source. The static listChanged flag records whether anything changed; the back button and
 * FinishImportTask read it to choose between returning a result code and restarting MainActivity.
 * The CARICA_ADD intent extra picks the entry flow: 2 forces the add dialog, 3 starts a file
 * import, and for those flows leaving with no playlists goes to PresentationActivity.
 */
package com.melledor.iptvloaderfree;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.UiModeManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.gson.Gson;
import com.obsez.android.lib.filechooser.ChooserDialog;

import app.adapters.PlaylistAdapter;

import app.evsavo.IptvDatabase;

import epg.EpgSource;
import epg.EpgSettings;

import vpn.config.ConfigSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import app.config.AppState;
import app.config.LocaleWrapper;
import app.config.PremiumChecker;

import lock.LockManager;

/**
 * Also acts as the listener for the long-press popup menu, so onMenuItemClick below receives every
 * popup choice and works on the row saved in selectedIndex.
 */
public class PlaylistActivity extends AppCompatActivity implements PopupMenu.OnMenuItemClickListener {

    /**
     * Has two roles: the CARICA_ADD value that opens the required add dialog, and the request code
     * that launchDocumentPicker sends and onActivityResult checks. Both must stay 2 for the
     * document import to be recognised.
     */
    private final int addMode = 2;
    /**
     * Static, so it outlives this instance; reset to 0 in onCreate, set to 1 by each add, edit,
     * delete, selection or numbering change, and read by onBackPressed and FinishImportTask.
     */
    public static int listChanged;
    /**
     * Holds the file chooser built by openFileChooser; it is replaced each time the chooser opens.
     */
    ChooserDialog fileChooser = null;
    private SharedPreferences preferences;
    /**
     * Captures the activity itself, so the inner tasks and listeners can reach resources and the
     * database through it.
     */
    private Context context = this;
    AlertDialog addDialog;
    private AlertDialog deleteDialog;
    private AlertDialog editDialog;
    /**
     * Same ListView as R.id.listViewPlaylist, kept so the popup menu handler can reach its
     * adapter; the add path swaps in a new adapter on this view rather than replacing the field.
     */
    public ListView playlistView;
    /**
     * Position of the row last long-pressed; onMenuItemClick reads the playlist at this index, so
     * it must be set before the popup opens.
     */
    int selectedIndex = 0;

    /**
     * Static and shared by ApplyPlayerTask, SavePlaylistTask and FinishImportTask; each task
     * replaces it in onPreExecute and dismisses whatever it holds in onPostExecute, and onPause
     * dismisses it as well.
     */
    public static ProgressDialog progressDialog;

    /**
     * Requested with code 1 only below TIRAMISU, before the legacy file chooser may browse
     * external storage; onRequestPermissionsResult reacts to that code.
     */
    private static String[] storagePermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Takes the base context's full configuration and puts back only the uiMode of the requested
     * override, so the override differs from the base only in uiMode and keeps settings such as
     * the locale applied in attachBaseContext. A null override is passed through unchanged.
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
     * Wraps the base context with LocaleWrapper before anything else is attached, so resources
     * resolved by this activity use the wrapped context.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleWrapper.wrap(base));
    }

    /**
     * Point at the views of the add dialog opened most recently; each call to
     * showAddPlaylistDialog or showRequiredAddDialog overwrites them, and the paste button reads
     * urlEdit at click time.
     */
    EditText titleEdit;
    EditText urlEdit;
    Button pasteButton;

    /**
     * Dismissed in onPause if showing; this class never assigns it, so whatever code sets it also
     * owns it.
     */
    public Dialog pendingDialog;
    private AdView adView;

    /**
     * Asks the input method to hide its keyboard for the window holding v; with HIDE_IMPLICIT_ONLY
     * a keyboard the user opened explicitly stays up.
     */
    public void hideSoftKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(),
                InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /**
     * Shows the keyboard only if v actually takes focus, because the input method attaches to the
     * focused view.
     */
    public void showSoftKeyboard(View v) {
        if (v.requestFocus()) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Saves the player package chosen in the popup menu off the UI thread, with a modal spinner in
     * front while the write runs. The caller passes a copy of the row, so this task only writes to
     * the database while the caller updates the row the list shows.
     */
    private class ApplyPlayerTask extends AsyncTask<Object, Void, Void> {

        private String playerPackage;
        private ConfigSettings playlist;


        public ApplyPlayerTask(String playerPackage, ConfigSettings playlist) {
            this.playerPackage = playerPackage;
            this.playlist = playlist;
        }

        /**
         * Sets the package as the playlist's hint and saves it; any exception is printed and
         * dropped, so a failed write leaves the on-screen change without a stored one.
         */
        @Override
        protected Void doInBackground(Object... params) {
            try {
                String s = playerPackage;
                ConfigSettings cs = playlist;
                // Apri il database
                IptvDatabase db = IptvDatabase.getInstance(context);
                cs.setHint(s);
                db.savePlaylist(cs);
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }

            return null;
        }

        /**
         * Runs on the UI thread after the save and closes whichever dialog the shared
         * progressDialog field holds at that moment.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        }

        /**
         * Non-cancelable spinner, so the user cannot act on the list while the save is in
         * progress.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(getResources().getString(R.string.textProgressBar));
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }
    }

    /**
     * Handles the positive button of both the add and the edit dialog. It validates the title and
     * URL, writes them into the given ConfigSettings, and on success persists the playlist,
     * refreshes the list and registers an EPG source. In edit mode the passed object is the row
     * shown in the list, so its fields are restored when validation fails.
     */
    class PlaylistFormClickListener implements View.OnClickListener {
        private final Dialog dialog;
        private final EditText titleEdit;
        private final EditText urlEdit;
        private final ConfigSettings playlist;
        private final boolean isAdd;

        public PlaylistFormClickListener(Dialog dialog, EditText titleEdit, EditText urlEdit, ConfigSettings playlist, boolean isAdd) {
            this.dialog = dialog;
            this.titleEdit = titleEdit;
            this.urlEdit = urlEdit;
            this.playlist = playlist;
            this.isAdd = isAdd;
        }

        /**
         * Validation runs in full before anything is saved, so every field can show its own error
         * at once; nothing is persisted unless all three checks pass.
         */
        @Override
        public void onClick(View v) {
            // Snapshot for rollback: in edit mode the label and text are set on the live object
            // during validation and must be undone if any check fails.
            String oldLabel = playlist.getLabel();
            String oldText = isAdd ? null : playlist.getText();
            boolean error1 = false;
            boolean error2 = false;
            boolean error3 = false;

            // Validate title
            String titleS = titleEdit.getText().toString().trim();
            // The trimmed title must be 2 to 14 characters: "A" (1) fails, "Sports" (6) passes, a
            // 15-character title fails. A failing title is not copied into the playlist.
            if (titleS.length() <= 1 || titleS.length() >= 15) {
                String n = getResources().getString(R.string.TitoloErrorNumCharCustomListenerPlaylist);
                error1 = true;
                titleEdit.setError(n);
            } else {
                playlist.setLabel(titleEdit.getText().toString().trim());
            }

            // Check if title is unique
            boolean alreadyUsed = false;
            // Add mode rejects the first case-insensitive match among AppState.playlists; edit
            // mode lets one match through by bumping occurrenceCount to 2 and rejects only a
            // second. Example: editing to "news" when two entries are labelled "News" errors, when
            // only one is it passes. The check runs even if the length test already failed.
            int occurrenceCount = 1;
            for (ConfigSettings item : AppState.playlists) {
                if (titleEdit.getText().toString().trim().toLowerCase().equalsIgnoreCase(item.getLabel().toLowerCase()) && occurrenceCount > 1) {
                    alreadyUsed = true;
                    break;
                } else if (titleEdit.getText().toString().trim().toLowerCase().equalsIgnoreCase(item.getLabel().toLowerCase()) && occurrenceCount <= 1) {
                    if (isAdd) {
                        alreadyUsed = true;
                        break;
                    } else {
                        occurrenceCount++;
                    }
                }
            }
            if (alreadyUsed) {
                String n = getResources().getString(R.string.TitoloErrorEsistenteCustomListenerPlaylist);
                error2 = true;
                titleEdit.setError(n);
            }

            // Validate URL
            String s = urlEdit.getText().toString().trim();
            // An empty URL gets its own message; a non-empty one must be a valid URL per URLUtil
            // or begin with "/" to be accepted as a local file path. Only a passing value is
            // copied into the playlist.
            if (s.length() > 0) {
                // The "/" test reads the untrimmed text, so a path typed with a leading space
                // fails here even though trimming is applied when storing.
                if (URLUtil.isValidUrl(urlEdit.getText().toString().trim()) || urlEdit.getText().toString().startsWith("/")) {
                    playlist.setText(urlEdit.getText().toString().trim());
                } else {
                    String n = getResources().getString(R.string.urlErrorValidoCustomListenerPlaylist);
                    error3 = true;
                    urlEdit.setError(n);
                }
            } else {
                String n = getResources().getString(R.string.urlErrorValidoBCustomListenerPlaylist);
                error3 = true;
                urlEdit.setError(n);
            }

            // Rolls the edited row back to its old label and URL so the list never shows
            // half-validated values; a new playlist needs no rollback since it is not yet in the
            // list.
            if (!isAdd && (error1 || error2 || error3)) {
                playlist.setLabel(oldLabel);
                playlist.setText(oldText);
            }

            // If no errors, proceed
            if (!error1 && !error2 && !error3) {
                // Any exception during saving is printed and swallowed, and the dialog then stays
                // open because dismiss is only reached on success.
                try {
                    if (isAdd) {
                        String uu = playlist.getText();
                        // Upgrades the requested playlist format to m3u_plus before saving.
                        // Example: "get.php?username=u&password=p&type=m3u" becomes
                        // "...&type=m3u_plus"; a "/playlist/.../m3u" path gets "/m3u_plus". URLs
                        // that already contain m3u_plus are left alone, which also stops a second
                        // replacement.
                        if (uu.contains("get.php") && uu.contains("m3u") && !uu.contains("m3u_plus")) {
                            playlist.setText(playlist.getText().replace("type=m3u", "type=m3u_plus"));
                        } else if (uu.contains("/playlist/") && uu.contains("m3u") && !uu.contains("m3u_plus")) {
                            playlist.setText(playlist.getText().replace("/m3u", "/m3u_plus"));
                        }
                        // A new playlist becomes the selected one: maxItems 1 marks selection
                        // throughout this class, colour starts at 0, and the hint is set to the
                        // built-in player string.
                        playlist.setMaxItems(1);
                        playlist.setColor(0);
                        playlist.setHint("com.melledor");
                        IptvDatabase db = IptvDatabase.getInstance(PlaylistActivity.this);
                        // Clears the stored selection first so that, after the insert, only the
                        // new row is marked selected in the database.
                        db.clearPlaylistSelection();
                        // The row id returned by the insert becomes the sortOrder, which the rest
                        // of this class uses as the playlist's id for selection, cache keys and
                        // deletion.
                        int id = (int) db.insertPlaylist(playlist);
                        playlist.setSortOrder(id);
                        //Set Sel to 0
                        for (ConfigSettings ptIt : AppState.playlists) {
                            // Clears the in-memory selection flag of every existing entry before
                            // the new, already flagged, playlist is appended, keeping at most one
                            // selected entry.
                            ptIt.setMaxItems(0);
                        }
                        AppState.playlists.add(playlist);
                        // A fresh adapter over AppState.playlists is set so the appended entry
                        // appears, and the view is registered again for context menus.
                        ListView lv = findViewById(R.id.listViewPlaylist);
                        PlaylistAdapter adapter = new PlaylistAdapter(context, AppState.playlists);
                        lv.setAdapter(adapter);
                        registerForContextMenu(lv);
                        listChanged = 1;

                        // Builds the label list saved under "spinnerPlaylist": the new playlist
                        // first, then every entry whose flag is not 1, each with the first letter
                        // upper-cased and the rest lower-cased. Example: new "my TV" with "news"
                        // and "SPORT" gives ["My tv","News","Sport"]. The new entry is not
                        // repeated because its flag is 1; an empty label is stored as "".
                        List<String> fileList = new ArrayList<>();
                        String s0 = "";
                        if (playlist.getLabel().length() > 0) {
                            s0 = playlist.getLabel().substring(0, 1).toUpperCase() + playlist.getLabel().substring(1).toLowerCase();
                        }
                        fileList.add(s0);
                        for (ConfigSettings ptIt : AppState.playlists) {
                            if (ptIt.getMaxItems() != 1) {
                                String s1 = "";
                                if (ptIt.getLabel().length() > 0) {
                                    s1 = ptIt.getLabel().substring(0, 1).toUpperCase() + ptIt.getLabel().substring(1).toLowerCase();
                                }
                                fileList.add(s1);
                            }
                        }
                        // Serialised as a JSON array with Gson and written with apply, so the
                        // write finishes asynchronously.
                        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(PlaylistActivity.this);
                        SharedPreferences.Editor editor = sharedPrefs.edit();

                        String json = new Gson().toJson(fileList);
                        editor.putString("spinnerPlaylist", json);
                        editor.apply();

                        // Calls expireInternalEpgs before any new source is registered, for URL
                        // playlists of both kinds.
                        LockManager lm = new LockManager(getApplicationContext());
                        lm.expireInternalEpgs();
                        // Only URLs in the get.php form yield an EPG address directly; any other
                        // URL goes to ResolveRedirectTask, which follows redirects in the
                        // background and registers an EPG only if it lands on that form.
                        if (playlist.getText().contains("/get.php?username=")) {
                            // Derives the guide URL: "/get.php?" becomes "/xmltv.php?", then
                            // everything from "&type=" on is removed. Example:
                            // "/get.php?username=u&password=p&type=m3u_plus" gives
                            // "/xmltv.php?username=u&password=p".
                            String urlEpg = playlist.getText().replace("/get.php?", "/xmltv.php?");
                            boolean errorPlaylistEPG = false;
                            String finalUrl;
                            try {
                                String finalSer = "&type=";
                                finalUrl = urlEpg.substring(urlEpg.indexOf(finalSer));
                                finalUrl = urlEpg.replace(finalUrl, "");
                            } catch (Exception ignored) {
                                finalUrl = "";
                                errorPlaylistEPG = true;
                            }
                            //Update Epg Urls
                            EpgSource epgSource = new EpgSource();
                            epgSource.setName(playlist.getLabel());
                            if (errorPlaylistEPG) {
                                epgSource.setUrl(urlEpg);
                            } else {
                                epgSource.setUrl(finalUrl);
                            }
                            epgSource.setName(playlist.getLabel());
                            epgSource.setDescription("");
                            lm.addDefaultEpg(epgSource);
                            // With the "SwitchEpgInternalSelezionato" preference on, the new
                            // source is only added and the current EPG selection is left as it is;
                            // with it off the new source also becomes the selected EPG.
                            Boolean switchEpg = preferences.getBoolean("SwitchEpgInternalSelezionato", false);

                            if (!switchEpg) {
                                //Imposto la nuova epg come selezionata
                                IptvDatabase db1 = IptvDatabase.getInstance(context);
                                // The icon preferences record also holds the selected EPG, so it
                                // is read, changed and written back as a whole; downloadCount is
                                // reset to 0 along with the new URL.
                                EpgSettings epgIconSettings = db1.getIconPreferences();

                                epgIconSettings.setSelectedEpg(epgSource.getUrl());
                                db1.insertIconPreferences(epgIconSettings);
                                AppState.selectedEpgUrl = epgSource.getUrl();
                                AppState.downloadCount = 0;
                            }

                            // Marks playlist and EPG as ready, resets progress and clears the
                            // cached programme and channel maps so nothing from the previous
                            // source remains.
                            AppState.playlistReady = true;
                            AppState.epgReady = true;
                            AppState.epgProgress = 0;

                            AppState.programmesByChannel.clear();
                            AppState.displayToChannel.clear();
                            AppState.viewMode = 1;
                            listChanged = 1;
                        } else {
                            // host url
                            new ResolveRedirectTask().execute(playlist.getText());
                        }

                        // Add mode only: sets the static navigation flag of ServerActivity to 1.
                        ServerActivity.navigationFlag = 1;
                    } else {
                        // Edit path: the same m3u_plus upgrade and EPG handling as when adding,
                        // but the existing row is updated and the selection is left untouched.
                        IptvDatabase db = IptvDatabase.getInstance(PlaylistActivity.this);

                        String uu = playlist.getText();
                        if (uu.contains("get.php") && uu.contains("m3u") && !uu.contains("m3u_plus")) {
                            playlist.setText(playlist.getText().replace("type=m3u", "type=m3u_plus"));
                        } else if (uu.contains("/playlist/") && uu.contains("m3u") && !uu.contains("m3u_plus")) {
                            playlist.setText(playlist.getText().replace("/m3u", "/m3u_plus"));
                        }

                        // Persists the edited row, then drops its cached entry keyed by its id so
                        // that cache no longer holds data from the old URL.
                        db.updatePlaylistDetails(playlist);
                        AppState.objectCache.remove(Integer.valueOf(playlist.getSortOrder()));

                        LockManager lm = new LockManager(getApplicationContext());
                        lm.expireInternalEpgs();
                        // Unlike the add path, a missing "&type=" is tolerated silently and the
                        // untrimmed xmltv URL is kept.
                        if (playlist.getText().contains("/get.php?username=")) {
                            String urlEpg1 = playlist.getText().replace("/get.php?", "/xmltv.php?");
                            try {
                                String finalSer = "&type=";
                                String finalUrl = urlEpg1.substring(urlEpg1.indexOf(finalSer));
                                finalUrl = urlEpg1.replace(finalUrl, "");
                                urlEpg1 = finalUrl;
                            } catch (Exception ignored) {
                            }
                            //Update Epg Urls
                            EpgSource epgSource = new EpgSource();
                            epgSource.setName(playlist.getLabel());
                            epgSource.setUrl(urlEpg1);
                            epgSource.setDescription("");

                            // Here the EPG selection may be changed before the source is
                            // registered with addDefaultEpg; the add path registers it first.
                            Boolean switchEpg = preferences.getBoolean("SwitchEpgInternalSelezionato", false);

                            if (!switchEpg) {
                                //Imposto la nuova epg come selezionata
                                IptvDatabase db1 = IptvDatabase.getInstance(PlaylistActivity.this);
                                EpgSettings epgIconSettings = db1.getIconPreferences();

                                epgIconSettings.setSelectedEpg(epgSource.getUrl());
                                db1.insertIconPreferences(epgIconSettings);
                                AppState.selectedEpgUrl = epgSource.getUrl();
                                AppState.downloadCount = 0;
                            }

                            lm.addDefaultEpg(epgSource);
                            AppState.playlistReady = true;
                            AppState.epgReady = true;
                            AppState.epgProgress = 0;
                            AppState.programmesByChannel.clear();
                            AppState.displayToChannel.clear();
                            AppState.viewMode = 1;
                        } else {
                            // host url
                            new ResolveRedirectTask().execute(playlist.getText());
                        }
                        ((PlaylistAdapter) playlistView.getAdapter()).notifyDataSetInvalidated();
                        // The list was refreshed through notifyDataSetInvalidated on the existing
                        // adapter, since the edited entry is already in it.
                        listChanged = 1;
                    }
                    // Reached only when saving did not throw; closing the dialog here instead of
                    // through the default button handler is what keeps it open on invalid input.
                    dialog.dismiss();
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }
            }
        }
    }

    /**
     * Opens a cancelable add dialog; cancel simply closes it, while confirm goes through
     * PlaylistFormClickListener in add mode with a fresh ConfigSettings.
     */
    protected void showAddPlaylistDialog() {
        LayoutInflater layoutInflaterAndroid = LayoutInflater.from(this);
        View addPlaylistView = layoutInflaterAndroid.inflate(R.layout.prompt_edit_add_playlist, null);
        AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(PlaylistActivity.this, R.style.CustomAlertDialog);

        alertDialogBuilderUserInput.setView(addPlaylistView);
        titleEdit = addPlaylistView.findViewById(R.id.titleView);
        urlEdit = addPlaylistView.findViewById(R.id.urlView);

        PremiumChecker pc = new PremiumChecker(PlaylistActivity.this);

        // The paste button is always visible; the PremiumChecker created above does not gate it.
        pasteButton = addPlaylistView.findViewById(R.id.buttonIncolla);
        pasteButton.setVisibility(View.VISIBLE);
        // Copies the first clipboard item into the URL field. An empty clipboard makes
        // getPrimaryClip or getText return null, and the resulting exception is swallowed, so
        // nothing is pasted.
        pasteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

                    ClipData clip = clipboard.getPrimaryClip();
                    ClipData.Item item = clip.getItemAt(0);
                    urlEdit.setText(item.getText().toString());
                } catch (Exception ignored) {

                }
            }
        });
        ConfigSettings playlist = new ConfigSettings();

        alertDialogBuilderUserInput
                .setCancelable(true)
                .setMessage(getResources().getString(R.string.alertDialogBuilderMessaggioPlaylist))
                .setNegativeButton(getResources().getString(R.string.alertDialogBuilderNegativePlaylist),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                .setPositiveButton(getResources().getString(R.string.alertDialogBuilderPositivePlaylist),
                        new DialogInterface.OnClickListener() {
                            // Empty on purpose at build time; the real handler is set after show
                            // so the default auto-dismiss never runs.
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });

        addDialog = alertDialogBuilderUserInput.create();
        // Buttons exist only once the dialog is shown, so their backgrounds are styled in the show
        // listener.
        addDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                addDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setBackgroundResource(R.drawable.info_button);
                addDialog.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundResource(R.drawable.info_button);
            }
        });
        addDialog.show();
        // getButton returns a button only after show(); replacing its click listener here keeps
        // the dialog open while validation fails, because dismissal now happens only inside
        // PlaylistFormClickListener.
        addDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(new PlaylistFormClickListener(addDialog, titleEdit, urlEdit, playlist, true));
    }

    /**
     * Variant used when CARICA_ADD is 2: the dialog cannot be cancelled by tapping outside or
     * pressing back, and the keyboard is forced visible. Declining leaves this screen for
     * PresentationActivity.
     */
    protected void showRequiredAddDialog() {
        LayoutInflater layoutInflaterAndroid = LayoutInflater.from(this);
        View addPlaylistView = layoutInflaterAndroid.inflate(R.layout.prompt_edit_add_playlist, null);
        AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(PlaylistActivity.this, R.style.CustomAlertDialog);

        alertDialogBuilderUserInput.setView(addPlaylistView);
        titleEdit = addPlaylistView.findViewById(R.id.titleView);
        urlEdit = addPlaylistView.findViewById(R.id.urlView);
        pasteButton = addPlaylistView.findViewById(R.id.buttonIncolla);
        PremiumChecker pc = new PremiumChecker(PlaylistActivity.this);
        pasteButton.setVisibility(View.VISIBLE);
        pasteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

                    ClipData clip = clipboard.getPrimaryClip();
                    ClipData.Item item = clip.getItemAt(0);
                    urlEdit.setText(item.getText().toString());
                } catch (Exception ignored) {

                }
            }
        });
        ConfigSettings playlist = new ConfigSettings();

        alertDialogBuilderUserInput
                .setCancelable(false)
                .setMessage(getResources().getString(R.string.alertDialogBuilderMessaggioPlaylist))
                .setNegativeButton(getResources().getString(R.string.alertDialogBuilderNegativePlaylist),
                        new DialogInterface.OnClickListener() {
                            // Cancelling this required dialog clears the task up to
                            // PresentationActivity and finishes this activity, so the user cannot
                            // stay on an empty list.
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                Intent i = new Intent(PlaylistActivity.this, PresentationActivity.class);
                                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(i);
                                finish();
                            }
                        })
                .setPositiveButton(getResources().getString(R.string.alertDialogBuilderPositivePlaylist),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });

        addDialog = alertDialogBuilderUserInput.create();
        // The window exists after create(), so the soft input mode can be set before show.
        addDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        addDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                addDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setBackgroundResource(R.drawable.info_button);
                addDialog.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundResource(R.drawable.info_button);
            }
        });
        addDialog.show();
        // Same deferred listener as in showAddPlaylistDialog, again in add mode.
        addDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(new PlaylistFormClickListener(addDialog, titleEdit, urlEdit, playlist, true));
    }

    /**
     * Sets up the theme, the toolbar buttons, ads and the playlist list, then acts on the
     * CARICA_ADD extra to open a dialog or start a file import at once.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean blackTheme = preferences.getBoolean("blacktheme", false);
        // setTheme must run before super.onCreate and setContentView, or the views would be
        // inflated with the default theme.
        if (blackTheme) {
            setTheme(R.style.Theme_Black);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playlist);
        // Each new instance starts with no pending changes, because the static flag may still hold
        // 1 from an earlier screen.
        listChanged = 0;
        final ImageButton addI = findViewById(R.id.backHome);
        if (addI != null) {
            addI.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
        final ImageButton add = findViewById(R.id.add);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores the tap while an add dialog is already showing, so repeated taps do not
                // stack dialogs.
                if (addDialog != null && addDialog.isShowing()) {
                } else {
                    showAddPlaylistDialog();
                }
            }
        });
        final ImageButton addFromFile = findViewById(R.id.add_from_file);
        addFromFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // From TIRAMISU on, import goes through the system document picker, which needs no
                // storage permission; older versions use the storage file chooser. On these
                // versions the inner Q check always picks getContentUri(VOLUME_EXTERNAL) as the
                // initial location.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

                    Uri picker;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        picker = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
                    } else {
                        picker = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    }
                    launchDocumentPicker(picker);
                } else {
                    openFileChooser();
                }

            }
        });
        // Both server buttons open another activity on a cleared task and finish this one, so
        // returning does not come back here.
        final ImageButton addFromServerApi = findViewById(R.id.add_from_server_api);
        addFromServerApi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent i = new Intent(PlaylistActivity.this, SceltaApiConfigWebActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                    finish();
                } catch (Exception ignored) {
                }
            }
        });
        final ImageButton addFromServer = findViewById(R.id.add_from_server);
        addFromServer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(PlaylistActivity.this, ServerActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                // CARICA_ADD 0 is the default value, which is also what the extra reads as when
                // absent.
                i.putExtra("CARICA_ADD", 0);
                startActivity(i);
                finish();
            }
        });
        /* ADMOB */
        PremiumChecker pc = new PremiumChecker(PlaylistActivity.this);
        // UNKNOWN consent relaunches SplashActivity, finishes every activity in the task and kills
        // the process; the rest of onCreate still runs but the process ends right after.
        ConsentInformation consentInformation = ConsentInformation.getInstance(PlaylistActivity.this);
        ConsentStatus consentStatus = consentInformation.getConsentStatus();
        if (consentStatus == ConsentStatus.UNKNOWN) {
            startActivity(new Intent(this, SplashActivity.class));
            finishAffinity();
            Process.killProcess(Process.myPid());
        } else {
            // Personalised and non-personalised ads differ only in the extras bundle: the latter
            // adds "npa"="1". Ads are loaded only when the device is not a TV and the user is not
            // premium, though adView is bound either way.
            if (consentStatus == ConsentStatus.PERSONALIZED) {
                Bundle extras = new Bundle();
                MobileAds.initialize(this, new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(@NonNull InitializationStatus initializationStatus) {
                    }
                });
                adView = findViewById(R.id.adView);
                AdRequest adRequest = new AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                        .build();
                if (!isTvDevice() && !pc.isPremium()) {
                    adView.loadAd(adRequest);
                }
            } else if (consentStatus == ConsentStatus.NON_PERSONALIZED) {
                Bundle extras = new Bundle();
                extras.putString("npa", "1");
                MobileAds.initialize(this, new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(@NonNull InitializationStatus initializationStatus) {
                    }
                });
                adView = findViewById(R.id.adView);
                AdRequest adRequest = new AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                        .build();
                if (!isTvDevice() && !pc.isPremium()) {
                    adView.loadAd(adRequest);
                }
            }
        }
        // adView stays null only if consent was UNKNOWN, so the listener is set whenever the view
        // was bound; its callbacks do nothing.
        if (adView != null) {
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                }

                @Override
                public void onAdClosed() {
                }

                @Override
                public void onAdOpened() {
                }
            });
        }
        // The adapter is built over the shared AppState.playlists, so changes made to that list
        // elsewhere in this class appear after a notify.
        final ListView lv = findViewById(R.id.listViewPlaylist);
        PlaylistAdapter adapter = new PlaylistAdapter(this, AppState.playlists);
        lv.setAdapter(adapter);
        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position is stored before showing the popup, because the menu handler
                // has no other way to know which row was pressed.
                selectedIndex = position;
                showPopupMenu(view);
                return true;
            }
        });
        registerForContextMenu(lv);
        playlistView = lv;
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping a row makes it the selected playlist in the database, in the flags and
                // in AppState, then opens MainActivity and finishes this screen.
                ConfigSettings pl = (ConfigSettings) adapter.getItem(position);
                IptvDatabase db = IptvDatabase.getInstance(context);
                //Set Sel to 0
                db.clearPlaylistSelection();
                // The database selection is cleared first so only this row stays selected after
                // selectPlaylist.
                db.selectPlaylist(pl.getSortOrder());
                // Exactly one entry keeps flag 1 afterwards: all are cleared, then the tapped one
                // is set.
                for (ConfigSettings ptIt : AppState.playlists) {
                    ptIt.setMaxItems(0);
                }
                pl.setMaxItems(1);
                adapter.notifyDataSetChanged();
                AppState.selectedPlaylistUrl = (pl.getText());
                AppState.selectedPlaylistId = (pl.getSortOrder());
                AppState.selectedPlaylistLabel = (pl.getLabel());
                Intent i = new Intent(PlaylistActivity.this.context, MainActivity.class);
                startActivity(i);
                finish();
            }
        });

        // Cosa fare in base al tipo di variabile intent ?
        int caricaAdd = getIntent().getIntExtra("CARICA_ADD", 0);
        // 2 opens the add dialog that cannot be dismissed; 3 starts a file import right away.
        // Below TIRAMISU a missing write permission is requested first, and the import continues
        // in onRequestPermissionsResult when granted.
        if (caricaAdd == addMode) {
            showRequiredAddDialog();
        } else if (caricaAdd == 3) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pickPlaylistFile();
            } else {
                if (ContextCompat.checkSelfPermission(PlaylistActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(PlaylistActivity.this, storagePermissions, 1);
                } else {
                    try {
                        pickPlaylistFile();
                    } catch (Exception ignored) {
                    }
                }
            }
        }
    }

    /**
     * Legacy import for versions below TIRAMISU: a file browser rooted at external storage, free
     * to go up or into any folder, with the listing filtered to the m3u extension. The chosen file
     * is registered in place, not copied.
     */
    private void openFileChooser() {
        String dirChoose = Environment.getExternalStorageDirectory() + "/";
        fileChooser = new ChooserDialog(PlaylistActivity.this)
                .withStartFile(dirChoose)
                .withNavigateUpTo(new ChooserDialog.CanNavigateUp() {
                    @Override
                    public boolean canUpTo(File dir) {
                        return true;
                    }
                })
                .withNavigateTo(new ChooserDialog.CanNavigateTo() {
                    @Override
                    public boolean canNavigate(File dir) {
                        return true;
                    }
                })
                .titleFollowsDir(true)
                .displayPath(true)
                .withFilter(false, false, "m3u")
                 .withNegativeButtonListener(new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                         // In import flow 3 with no playlists yet, backing out of the chooser
                         // leads to PresentationActivity; otherwise the chooser just closes and
                         // this screen stays.
                         int caricaAdd = getIntent().getIntExtra("CARICA_ADD", 0);
                         if (caricaAdd == 3) {
                             if (AppState.playlists != null && AppState.playlists.size() == 0) {
                                 Intent i = new Intent(PlaylistActivity.this, PresentationActivity.class);
                                 i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                 startActivity(i);
                                 finish();
                             }
                         }
                     }
                 })
                 .withChosenListener(new ChooserDialog.Result() {
                    @Override
                    public void onChoosePath(String path, File pathFile) {
                        // Receives the absolute path of the picked file and stores it as the
                        // playlist text.
                        addPlaylistFile(path, pathFile);
                    }
                 })
                 .withOnCancelListener(new DialogInterface.OnCancelListener() {
                     /**
                      * This method will be invoked when the dialog is canceled.
                      *
                      * @param dialog The dialog that was canceled will be passed into the
                      *               method.
                      */
                     @Override
                     public void onCancel(DialogInterface dialog) {
                         // Same fallback as the negative button, for cancels that do not go
                         // through it.
                         int caricaAdd = getIntent().getIntExtra("CARICA_ADD", 0);
                         if (caricaAdd == 3) {
                             if (AppState.playlists != null && AppState.playlists.size() == 0) {
                                 Intent i = new Intent(PlaylistActivity.this, PresentationActivity.class);
                                 i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                 startActivity(i);
                                 finish();
                             }
                         }
                     }
                 })
                 .build()
                 .show();
    }

    /**
     * Turns a local m3u file into a new selected playlist: gives it a unique numbered default
     * label, inserts it, refreshes the list and label JSON, and registers an EPG if the path has
     * the get.php form. It ends by restarting through SplashActivity in flow 3 or by running
     * FinishImportTask. A null path does nothing.
     */
    private void addPlaylistFile(String path, File pathFile) {
        if (path != null) {
            ConfigSettings playlistFile = new ConfigSettings();
            playlistFile.setText(path);
            playlistFile.setLabel(getResources().getString(R.string.TitoloPlaylist));
            // New file playlists start selected (flag 1) with colour 0 and the built-in player
            // hint, as typed URLs do.
            playlistFile.setMaxItems(1);
            playlistFile.setColor(0);
            playlistFile.setHint("com.melledor");
            IptvDatabase db = IptvDatabase.getInstance(PlaylistActivity.this);
            db.clearPlaylistSelection();
            boolean ctr;
            // Searches for the first free "N-<label>" name from 1 to 99, comparing
            // case-insensitively. Example: with "1-Playlist" and "2-Playlist" present, passes 1
            // and 2 match and the third finds nothing, so count is 3. If 1 through 99 are all
            // taken, count falls back to 99 and that label is reused.
            int count = 1;
            int nP = 1;
            do {
                ctr = false;
                // Each pass also clears flags while scanning; a pass that matches stops early, but
                // the final pass without a match walks the whole list.
                if (count < 100) {
                    for (ConfigSettings ptIt : AppState.playlists) {
                        ptIt.setMaxItems(0);
                        if (ptIt.getLabel().toLowerCase().equalsIgnoreCase(count + "-" + playlistFile.getLabel().toLowerCase())) {
                            ctr = true;
                            break;
                        }
                    }
                    if (ctr) {
                        nP = count;
                        count++;
                    }
                } else {
                    count = nP;
                    break;
                }
            } while (ctr);
            // The prefix is added to the default label only after the search has settled on count.
            playlistFile.setLabel(count + "-" + playlistFile.getLabel());
            // As for URL playlists, the returned row id becomes the sortOrder used as the
            // playlist's id.
            int id = (int) db.insertPlaylist(playlistFile);
            playlistFile.setSortOrder(id);
            AppState.playlists.add(playlistFile);
            ListView lv = findViewById(R.id.listViewPlaylist);
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(context, AppState.playlists);
            lv.setAdapter(playlistAdapter);
            registerForContextMenu(lv);
            listChanged = 1;
            // Same label JSON as in the add dialog: the new label first, then the others whose
            // flag is not 1, with capitalised first letters.
            List<String> fileList = new ArrayList<>();
            String s0 = "";
            if (playlistFile.getLabel().length() > 0) {
                s0 = playlistFile.getLabel().substring(0, 1).toUpperCase() + playlistFile.getLabel().substring(1).toLowerCase();
            }
            fileList.add(s0);
            for (ConfigSettings fe : AppState.playlists) {
                if (fe.getMaxItems() != 1) {
                    String s1 = "";
                    if (fe.getLabel().length() > 0) {
                        s1 = fe.getLabel().substring(0, 1).toUpperCase() + fe.getLabel().substring(1).toLowerCase();
                    }
                    fileList.add(s1);
                }
            }
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(PlaylistActivity.this);
            SharedPreferences.Editor editor = sharedPrefs.edit();

            String json = new Gson().toJson(fileList);
            editor.putString("spinnerPlaylist", json);
            editor.apply();

            LockManager lm = new LockManager(getApplicationContext());
            lm.expireInternalEpgs();
            // A local path rarely contains this pattern, but when it does the EPG URL is derived
            // as in the add dialog and selected regardless of the internal-EPG preference; this
            // branch does not catch a missing "&type=".
            if (playlistFile.getText().contains("/get.php?username=")) {
                String getEpgUrlFile = playlistFile.getText();
                String getUrlFile = getEpgUrlFile.replace("/get.php?", "/xmltv.php?");
                String finalSer = "&type=";
                String finalUrl = getUrlFile.substring(getUrlFile.indexOf(finalSer));
                finalUrl = getUrlFile.replace(finalUrl, "");
                //Update Epg Urls
                EpgSource epgSource = new EpgSource();
                epgSource.setName(playlistFile.getLabel());
                epgSource.setUrl(finalUrl);
                // Marks this EPG source active, which the URL paths in this class do not do.
                epgSource.setActive(true);
                lm.addDefaultEpg(epgSource);
                AppState.playlistReady = true;
                AppState.epgReady = true;
                AppState.epgProgress = 0;
                //Imposto la nuova epg come selezionata
                EpgSettings epgIconSettings = db.getIconPreferences();
                // Unconditionally makes the new source the selected EPG in the stored preferences
                // and in AppState.
                epgIconSettings.setSelectedEpg(epgSource.getUrl());
                db.insertIconPreferences(epgIconSettings);
                AppState.selectedEpgUrl = epgSource.getUrl();
                AppState.downloadCount = 0;
                AppState.programmesByChannel.clear();
                AppState.displayToChannel.clear();
                AppState.viewMode = 1;
                listChanged = 1;
            }
            // final System Update View
            int caricaAdd = getIntent().getIntExtra("CARICA_ADD", 0);
            // In flow 3 the app restarts from SplashActivity on a cleared task; otherwise
            // FinishImportTask sets the reload flag and, since listChanged is 1, reopens
            // MainActivity.
            if (caricaAdd == 3) {
                Intent i = new Intent(PlaylistActivity.this, SplashActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                finish();
                return;
            }
            new FinishImportTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, MainActivity.class);
        }
    }

    /**
     * Asks the system picker for an openable document, starting at the given URI; the result comes
     * back to onActivityResult with request code 2, which equals addMode.
     */
    private void launchDocumentPicker(Uri pickerInitialUri) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // The picker is limited to documents with an audio MIME type.
        intent.setType("audio/*");
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, pickerInitialUri);
        startActivityForResult(intent, 2);
    }

    /**
     * Handles only request code 1, the storage request made from onCreate in import flow 3.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 1:
                // Granted: continue the import. An empty result array, which the system may
                // deliver when the request is interrupted, counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickPlaylistFile();
                } else {
                    // On denial with no playlists yet in flow 3 the user goes to
                    // PresentationActivity; otherwise FinishImportTask moves on as after any
                    // import.
                    Toast.makeText(PlaylistActivity.this, "Permission is Required for getting list of directory", Toast.LENGTH_SHORT).show();
                    int caricaAdd = getIntent().getIntExtra("CARICA_ADD", 0);
                    if (caricaAdd == 3) {
                        if (AppState.playlists != null && AppState.playlists.size() == 0) {
                            Intent i = new Intent(PlaylistActivity.this, PresentationActivity.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(i);
                            finish();
                            return;
                        }
                    }
                    // final System Update View
                    new FinishImportTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, MainActivity.class);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Chooses the import route by SDK version, the same way as the add-from-file button: document
     * picker from TIRAMISU on, file chooser below.
     */
    protected void pickPlaylistFile() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

            Uri picker;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                picker = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
            } else {
                picker = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            }
            launchDocumentPicker(picker);
        } else {
            openFileChooser();
        }
    }

    /**
     * Completes a document picker import and handles cancels: the picked document is copied into
     * the app's private files folder under its display name, and that copy is registered through
     * addPlaylistFile.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Check which request we're responding to and make sure the request was successful
        if (requestCode == addMode && resultCode == Activity.RESULT_OK) {
            // A null result intent is ignored, so nothing is imported and no navigation happens.
            if (data != null) {
                Uri uri = data.getData();

                // The display name becomes the local file name; DocumentFile may report null for
                // it, and then the file checks below fail inside their try blocks.
                DocumentFile df = DocumentFile.fromSingleUri(this, data.getData());
                String fileName = df.getName();

                try {
                    File file = new File(context.getFilesDir(), fileName);
                    // A file with the same name already in the files folder means it was imported
                    // before, so the import stops with a message and nothing is overwritten.
                    if (file.exists()) {
                        Toast.makeText(PlaylistActivity.this, getResources().getString(R.string.ErrorWeb_5), Toast.LENGTH_SHORT).show();
                        return;
                    }
                } catch (Exception ignored) {
                }
                try {
                    // Reads the whole document as text with the platform default charset; readLine
                    // drops line endings and each line gets '\n' back, so CRLF files are stored
                    // with LF only.
                    InputStream is = getContentResolver().openInputStream(uri);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                    StringBuilder contents = new StringBuilder();
                    String receiveString = "";
                    try {
                        while ((receiveString = reader.readLine()) != null) {
                            contents.append(receiveString);
                            contents.append('\n');
                        }
                    } finally {
                        reader.close();
                    }
                    try {
                        // Writes the copy in MODE_PRIVATE, which replaces any file of that name;
                        // the close in finally runs even when write throws.
                        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE));
                        try {
                            outputStreamWriter.write(contents.toString());
                        } finally {
                            outputStreamWriter.close();
                        }
                    } catch (IOException e) {
                        // On a failed write the partial file is deleted, so no half-written copy
                        // blocks a later import through the exists check.
                        Log.e("Exception", "File write failed: " + e.toString());
                        context.deleteFile(fileName);
                        return;
                    }
                    try {
                        // The absolute path of the private copy is stored as the playlist text, so
                        // later loads and a delete act on that copy and not on the original
                        // document.
                        File mFile = new File(context.getFilesDir(), fileName);
                        String path = mFile.getAbsolutePath();
                        addPlaylistFile(path, mFile);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // Any cancelled result lands here, not only the picker's: with no playlists yet in
            // flow 3 the user goes to PresentationActivity, otherwise FinishImportTask runs.
            int caricaAdd = getIntent().getIntExtra("CARICA_ADD", 0);
            if (caricaAdd == 3) {
                if (AppState.playlists != null && AppState.playlists.size() == 0) {
                    Intent i = new Intent(PlaylistActivity.this, PresentationActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                    finish();
                    return;
                }
            }
            // final System Update View
            new FinishImportTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, MainActivity.class);
        }
    }

    /**
     * Three exits: flow 3 with no playlists opens PresentationActivity; flow 2 restarts from
     * SplashActivity and ends the process; any other flow returns a result code to the caller and
     * finishes normally.
     */
    @Override
    public void onBackPressed() {
        int caricaAdd = getIntent().getIntExtra("CARICA_ADD", 0);
        if (caricaAdd == 3) {
            if (AppState.playlists != null && AppState.playlists.size() == 0) {
                Intent i = new Intent(PlaylistActivity.this, PresentationActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                finish();
                return;
            }
        }
        // Flow 2 launches SplashActivity on a new, cleared task and then exits the process, so no
        // old activity state remains.
        if (caricaAdd == 2) {
            Intent i = new Intent(context, SplashActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(i);
            Runtime.getRuntime().exit(0);
        } else {
            Intent returnIntent = new Intent();
            // Result code 500 when listChanged is 1 and 501 otherwise; the caller receives an
            // empty intent along with it.
            setResult(listChanged == 1 ? 500 : 501, returnIntent);

            super.onBackPressed();
        }
    }

    /**
     * Uses a themed context so the popup is drawn with the AppThemePopUp style rather than the
     * activity theme.
     */
    public void showPopupMenu(View anchor) {
        ContextThemeWrapper context = new ContextThemeWrapper(PlaylistActivity.this, R.style.AppThemePopUp);
        PopupMenu popup = new PopupMenu(context, anchor);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.popup_playlist_menu, popup.getMenu());
        popup.setOnMenuItemClickListener(this);
        popup.show();
    }

    /**
     * Dispatches on the item's title text: two player titles are compared with fixed strings and
     * the rest with localised resource strings. Each action works on the playlist at
     * selectedIndex. Unknown titles return false so the event is not treated as handled.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        String title = (String) item.getTitle();
        if (playlistView != null) {
            // Reads the row at selectedIndex from the current adapter; the long-press listener
            // sets that index just before opening this menu.
            ConfigSettings ptf = (ConfigSettings) playlistView.getAdapter().getItem(selectedIndex);
            LayoutInflater layoutInflaterAndroid = LayoutInflater.from(context);
            switch (title) {
                case "MX Player":
                    try {
                        // The hint is set on the shown row for an instant list refresh, while a
                        // copy is saved in the background so the task's own change to it does not
                        // touch the list.
                        ptf.setHint("com.mxtech.videoplayer.ad");
                        new ApplyPlayerTask("com.mxtech.videoplayer.ad", new ConfigSettings(ptf)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        // The package in AppState changes only when the edited row is the current
                        // playlist, so playback of the selected list uses the new player right
                        // away.
                        if (AppState.selectedPlaylistId == (ptf.getSortOrder())) {
                            AppState.selectedPlayerPackage = "com.mxtech.videoplayer.ad";
                        }
                        ((PlaylistAdapter) playlistView.getAdapter()).notifyDataSetChanged();
                    } catch (Exception ignored) {
                        ignored.printStackTrace();
                    }
                    break;
                case "VLC":
                    try {
                        ptf.setHint("org.videolan.vlc");
                        new ApplyPlayerTask("org.videolan.vlc", new ConfigSettings(ptf)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        if (AppState.selectedPlaylistId == (ptf.getSortOrder())) {
                            AppState.selectedPlayerPackage = "org.videolan.vlc";
                        }
                        ((PlaylistAdapter) playlistView.getAdapter()).notifyDataSetChanged();
                    } catch (Exception ignored) {
                        ignored.printStackTrace();
                    }
                    break;
                default:
                    // The "other player" title clears the hint to an empty string, both stored and
                    // in AppState for the current playlist.
                    if (title.equals(getResources().getString(R.string.MenuAltroPlayerPlaylist))) {
                        try {
                            ptf.setHint("");
                            new ApplyPlayerTask("", new ConfigSettings(ptf)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            if (AppState.selectedPlaylistId == (ptf.getSortOrder())) {
                                AppState.selectedPlayerPackage = "";
                            }
                            ((PlaylistAdapter) playlistView.getAdapter()).notifyDataSetChanged();
                        } catch (Exception ignored) {
                            ignored.printStackTrace();
                        }
                    } else if (title.equals(getResources().getString(R.string.MenuPlayerIntegratoPlaylist))) {
                        try {
                            ptf.setHint("com.melledor");
                            // The built-in player choice goes through SavePlaylistTask, which runs
                            // on AsyncTask's serial executor instead of the thread pool used for
                            // the other player choices.
                            new SavePlaylistTask().execute("com.melledor", new ConfigSettings(ptf));
                            if (AppState.selectedPlaylistId == (ptf.getSortOrder())) {
                                AppState.selectedPlayerPackage = "com.melledor";
                            }
                            ((PlaylistAdapter) playlistView.getAdapter()).notifyDataSetChanged();
                        } catch (Exception ignored) {
                            ignored.printStackTrace();
                        }
                    }
                    else if (title.equals(getResources().getString(R.string.MenuModificaPlaylist))) {
                        // Builds the edit dialog with the same layout as the add dialog,
                        // pre-filled from the row; confirming goes through
                        // PlaylistFormClickListener in edit mode on that same row.
                        View addPlaylistView = layoutInflaterAndroid.inflate(R.layout.prompt_edit_add_playlist, null);
                        AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(context, R.style.CustomAlertDialog);

                        alertDialogBuilderUserInput.setView(addPlaylistView);
                        alertDialogBuilderUserInput.setCancelable(true);
                        EditText editTitle = addPlaylistView.findViewById(R.id.titleView);
                        // Title and URL are filled in from the row so the user edits its current
                        // values; the paste button replaces the URL field.
                        editTitle.setText(ptf.getLabel());

                        EditText editUrl = addPlaylistView.findViewById(R.id.urlView);
                        PremiumChecker pc = new PremiumChecker(PlaylistActivity.this);
                        Button editPaste = addPlaylistView.findViewById(R.id.buttonIncolla);
                        editPaste.setVisibility(View.VISIBLE);
                        editPaste.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

                                    ClipData clip = clipboard.getPrimaryClip();
                                    ClipData.Item item = clip.getItemAt(0);
                                    editUrl.setText(item.getText().toString());
                                } catch (Exception ignored) {

                                }
                            }
                        });
                        editUrl.setText(ptf.getText());
                        alertDialogBuilderUserInput
                                .setMessage(getResources().getString(R.string.alertModificaPlaylist))
                                .setNegativeButton(getResources().getString(R.string.alertDialogBuilderNegativePlaylist),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        })
                                .setPositiveButton(getResources().getString(R.string.alertDialogBuilderPositivePlaylist),
                                        new DialogInterface.OnClickListener() {
                                            // Left empty at build time; the handler attached after
                                            // show keeps the dialog open while validation fails.
                                            public void onClick(DialogInterface dialog, int id) {

                                            }
                                        });

                        editDialog = alertDialogBuilderUserInput.create();
                        editDialog.setOnShowListener(new DialogInterface.OnShowListener() {

                            @Override
                            public void onShow(DialogInterface dialog) {
                                editDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setBackgroundResource(R.drawable.info_button);
                                editDialog.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundResource(R.drawable.info_button);
                            }
                        });
                        editDialog.show();
                        // Assigned after show() for the same reason as in the add dialogs:
                        // getButton returns the button only then, and this listener dismisses the
                        // dialog only after a save.
                        editDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                                .setOnClickListener(new PlaylistFormClickListener(editDialog, editTitle, editUrl, ptf, false));
                    } else if (title.equals(getResources().getString(R.string.MenuEliminaPlaylist))) {
                        // Deleting asks first; the dialog cannot be cancelled by tapping outside,
                        // so it closes only through a button.
                        AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(PlaylistActivity.this, R.style.CustomAlertDialog);
                        alertDialogBuilderUserInput.setTitle(ptf.getLabel().toUpperCase());
                        alertDialogBuilderUserInput
                                .setMessage(getResources().getString(R.string.alertConfermaEliminazionePlaylist))
                                .setCancelable(false)
                                .setPositiveButton(getResources().getString(R.string.alertDialogBuilderPositivePlaylist),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                try {
                                                    SharedPreferences tempo;
                                                    // The "Tempo" preferences hold an entry keyed by the
                                                    // playlist's id; it is removed with commit, which
                                                    // writes synchronously before the row itself is
                                                    // deleted.
                                                    tempo = getApplicationContext().getSharedPreferences("Tempo", MODE_PRIVATE);
                                                    final SharedPreferences.Editor editor = tempo.edit();
                                                    // Removes the saved key of the playlist being deleted.
                                                    editor.remove(String.valueOf(ptf.getSortOrder()));
                                                    editor.commit();
                                                    IptvDatabase db = IptvDatabase.getInstance(context);
                                                    // The row is deleted in the database and its cache
                                                    // entry dropped; if it was the current playlist, the
                                                    // URL is cleared and the id set to 0 until a
                                                    // replacement is picked below.
                                                    db.deletePlaylist(ptf);
                                                    AppState.objectCache.remove(Integer.valueOf(ptf.getSortOrder()));
                                                    if (ptf.getSortOrder() == AppState.selectedPlaylistId) {
                                                        AppState.selectedPlaylistUrl = "";
                                                        AppState.selectedPlaylistId = 0;
                                                    }
                                                    PlaylistAdapter ptfData = ((PlaylistAdapter) playlistView.getAdapter());
                                                    // Removed from the adapter's data before the local
                                                    // file is deleted; for a URL playlist the path names
                                                    // no file and delete just fails.
                                                    ptfData.removeItem(ptf);
                                                    try {
                                                        File f1 = new File(ptf.getText());
                                                        f1.delete();
                                                    } catch (Exception ignored) {
                                                    }
                                                    //Cerco se c'è una con Mth Items
                                                    boolean mitI = false;
                                                    // Prefers a remaining entry that is already flagged
                                                    // 1 as the new current playlist.
                                                    for (ConfigSettings eop : (ArrayList<ConfigSettings>) ptfData.getItems()) {
                                                        if (eop.getMaxItems() == 1) {
                                                            mitI = true;
                                                            AppState.selectedPlaylistUrl = (eop.getText());
                                                            AppState.selectedPlaylistId = (eop.getSortOrder());
                                                            break;
                                                        }
                                                    }
                                                    //Se non c'è nulla, nella lista del db prendo la prima
                                                    if (!mitI) {
                                                        // With none flagged, the first remaining entry is
                                                        // flagged, saved and made current. If the list is
                                                        // now empty both loops do nothing, so the earlier
                                                        // reset stays.
                                                        for (ConfigSettings eop : (ArrayList<ConfigSettings>) ptfData.getItems()) {
                                                            eop.setMaxItems(1);
                                                            db.updatePlaylistDetails(eop);
                                                            AppState.selectedPlaylistUrl = (eop.getText());
                                                            AppState.selectedPlaylistId = (eop.getSortOrder());
                                                            break;
                                                        }
                                                    }
                                                    // Rinotifichiamo
                                                    ptfData.notifyDataSetChanged();
                                                    // Marked as changed, so returning from this screen
                                                    // reports 500 or reloads MainActivity.
                                                    listChanged = 1;
                                                    dialog.cancel();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        })
                                .setNegativeButton(getResources().getString(R.string.alertDialogBuilderNegativePlaylist),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });

                        deleteDialog = alertDialogBuilderUserInput.create();
                        deleteDialog.setOnShowListener(new DialogInterface.OnShowListener() {

                            @Override
                            public void onShow(DialogInterface dialog) {
                                deleteDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setBackgroundResource(R.drawable.info_button);
                                deleteDialog.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundResource(R.drawable.info_button);
                            }
                        });
                        deleteDialog.show();
                    } else if (title.equals(getResources().getString(R.string.MenuPreferitoPlaylist))) {
                        // Favourite stores this row as the only selected one in the database; a
                        // failure there is printed and the in-memory selection below still
                        // changes.
                        try {
                            IptvDatabase db = IptvDatabase.getInstance(context);
                            //Set Sel to 0
                            db.clearPlaylistSelection();
                            db.selectPlaylist(ptf.getSortOrder());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        //Set Sel to 0
                        for (ConfigSettings ptIt : AppState.playlists) {
                            // Clears every flag, then flags this row and copies its URL, id and
                            // label into AppState as the current playlist.
                            ptIt.setMaxItems(0);
                        }
                        //Setto Sel
                        ptf.setMaxItems(1);
                        AppState.selectedPlaylistUrl = (ptf.getText());
                        AppState.selectedPlaylistId = (ptf.getSortOrder());
                        AppState.selectedPlaylistLabel = (ptf.getLabel());

                        ((PlaylistAdapter) playlistView.getAdapter()).notifyDataSetChanged();

                        listChanged = 1;
                    } else if (title.equals(getResources().getString(R.string.MenuNumera1Playlist))) {
                        try {
                            IptvDatabase db = IptvDatabase.getInstance(context);
                            // Sets the stored channel numbering to start at one; sizeLimit 1
                            // mirrors that on the row, and the cache entry is dropped so the next
                            // load renumbers.
                            db.setStartNumberToOne(ptf.getSortOrder());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        //Setto size limit
                        ptf.setSizeLimit(1);
                        // The cache is keyed by the playlist id; removing the entry is what makes
                        // the new numbering appear without restarting.
                        AppState.objectCache.remove(Integer.valueOf(ptf.getSortOrder()));
                        listChanged = 1;
                        ((PlaylistAdapter) playlistView.getAdapter()).notifyDataSetChanged();

                    } else if (title.equals(getResources().getString(R.string.MenuNumera0Playlist))) {
                        try {
                            IptvDatabase db = IptvDatabase.getInstance(context);
                            db.setStartNumberToZero(ptf.getSortOrder());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        //Setto size limit
                        ptf.setSizeLimit(0);
                        AppState.objectCache.remove(Integer.valueOf(ptf.getSortOrder()));
                        listChanged = 1;
                        ((PlaylistAdapter) playlistView.getAdapter()).notifyDataSetChanged();

                    } else {
                        // No title matched, so the event is left to other handlers.
                        return false;
                    }
                    break;
            }
        }
        return true;
    }

    /**
     * Saves a playlist with a given player hint in the background, behind the shared spinner.
     * params[0] is the package string and params[1] the ConfigSettings copy; any other argument
     * order fails the cast.
     */
    private class SavePlaylistTask extends AsyncTask<Object, Void, Void> {

        @Override
        protected Void doInBackground(Object... params) {
            // Unlike ApplyPlayerTask, exceptions here are not caught, so a failed save ends the
            // task with an error instead of being printed.
            String s = params[0].toString();
            ConfigSettings cs = (ConfigSettings) params[1];
            // Apri il database
            IptvDatabase db = IptvDatabase.getInstance(context);
            cs.setHint(s);
            db.savePlaylist(cs);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(getResources().getString(R.string.textProgressBar));
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();

        }
    }

    /**
     * Resolves a playlist URL that is not in the get.php form by following its redirects by hand,
     * then registers an EPG through loadEpgFromUrl if the final URL has that form.
     */
    private class ResolveRedirectTask extends AsyncTask<Object, Void, Void> {

        @Override
        protected Void doInBackground(Object... params) {
            // params[0] must be a String; a null URL makes the task do nothing.
            String urlString = (String)params[0];
            if (urlString != null) {
                int count = 0;
                // Each 301 or 302 restarts the loop with the Location header; any other response,
                // or any exception, ends it at the break. Example: a link that redirects once to
                // ".../get.php?username=u&type=m3u_plus" connects twice, then registers the guide
                // for the second URL.
                while (true) {
                    count++;
                    try {
                        // At most ten requests are made; on the eleventh pass no connection is
                        // opened and the URL reached so far is checked as it is.
                        if (count <= 10) {
                            URL url = new URL(urlString);
                            HttpURLConnection huc = (HttpURLConnection) url.openConnection();
                            try {
                                huc.setConnectTimeout(15000);//15 seconds
                                huc.setReadTimeout(15000);//15 seconds
                                // Automatic following is turned off so every Location can be read
                                // and checked here, and each hop is limited to 15-second connect
                                // and read timeouts.
                                huc.setInstanceFollowRedirects(false);
                                huc.setRequestProperty ( "Accept-Encoding", "identity" );
                                huc.setRequestProperty ( "User-Agent", "Mozilla/5.0" );
                                huc.setRequestProperty ( "Accept", "*/*" );
                                int responseCode1 = huc.getResponseCode();
                                // Only 301 and 302 are followed; 303, 307 and 308 are treated as
                                // final responses.
                                if (responseCode1 == HttpURLConnection.HTTP_MOVED_PERM || responseCode1 == HttpURLConnection.HTTP_MOVED_TEMP) {
                                    String location = huc.getHeaderField("Location");
                                    URL next = new URL(urlString);
                                    // Resolving Location against the current URL turns relative
                                    // values such as "/get.php?..." into absolute ones.
                                    urlString = new URL(next, location).toExternalForm();  // Deal with relative URLs
                                    // the url becomes the location
                                    continue;
                                }
                            } finally {
                                huc.disconnect();
                            }

                        }
                        // Runs on the background thread, so loadEpgFromUrl and its database and
                        // AppState writes happen off the UI thread in this path.
                        if (urlString.contains("/get.php?username=")) {
                            String urlEpg = urlString;
                            loadEpgFromUrl(urlEpg);
                        }
                    } catch (Exception ignored) {
                    }
                    // Exceptions, including timeouts and malformed URLs, fall through to this
                    // break, so the task ends quietly without adding an EPG.
                    break;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Registers the EPG source for a resolved get.php URL: the guide URL is derived as in the add
     * dialog, may become the selected EPG, is added through LockManager, and the AppState guide
     * data is reset.
     */
    public void loadEpgFromUrl(String urlEpg) {
        String getEpgUrl = urlEpg;
        // Example: "/get.php?username=u&password=p&type=m3u_plus" gives
        // "/xmltv.php?username=u&password=p"; with no "&type=" substring throws and the whole
        // xmltv form is kept.
        getEpgUrl = getEpgUrl.replace("/get.php?", "/xmltv.php?");
        boolean errorPlaylistEPG = false;
        try {
            String getUrlFile = getEpgUrl;
            String finalSer = "&type=";
            String finalUrl = getUrlFile.substring(getUrlFile.indexOf(finalSer));
            finalUrl = getUrlFile.replace(finalUrl, "");
            getEpgUrl = finalUrl;
        } catch (Exception ignored) {
            errorPlaylistEPG = true;
        }
        EpgSource epgSource = new EpgSource();
        // The source's name is the full playlist URL it came from, not a label, since no
        // ConfigSettings is available here.
        epgSource.setName(urlEpg);
        if (errorPlaylistEPG) {
            epgSource.setUrl(getEpgUrl);
        } else {
            epgSource.setUrl(getEpgUrl);
        }
        epgSource.setName(urlEpg);
        epgSource.setDescription("");
        // The selection changes only when the internal-EPG preference is off, read fresh from the
        // default preferences on each call.
        boolean isInternal = Boolean.valueOf(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("SwitchEpgInternalSelezionato", false));

        if (!isInternal) {
            //Imposto la nuova epg come selezionata
            IptvDatabase db = IptvDatabase.getInstance(context);
            EpgSettings epgIconSettings = db.getIconPreferences();

            epgIconSettings.setSelectedEpg(epgSource.getUrl());
            db.insertIconPreferences(epgIconSettings);
            AppState.selectedEpgUrl = epgSource.getUrl();
            AppState.downloadCount = 0;
        }
        LockManager lm = new LockManager(context);
        // Registered after any selection change, then the ready flags are set and the cached
        // channel maps cleared, as in the dialog paths.
        lm.addDefaultEpg(epgSource);
        AppState.playlistReady = true;
        AppState.epgReady = true;
        AppState.epgProgress = 0;
        AppState.programmesByChannel.clear();
        AppState.displayToChannel.clear();
        AppState.viewMode = 1;
        listChanged = 1;
    }

    /**
     * Closes an import or cancel: flags MainActivity for reload if it is running, then either
     * opens MainActivity when something changed or navigates up to the parent activity.
     */
    private class FinishImportTask extends AsyncTask<Object, Void, Void> {

        public FinishImportTask() {
        }

        @Override
        protected Void doInBackground(Object... params) {
            try {
                // Only sets a flag, which MainActivity reads; nothing is reloaded from this task.
                if (AppState.mainStarted) {
                    AppState.reload = true;
                }
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // listChanged is reset before leaving so the next instance does not see a change that
            // has already been handled.
            if (listChanged == 1) {
                listChanged = 0;
                Intent i = new Intent(PlaylistActivity.this.context, MainActivity.class);
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                // The spinner shown in onPreExecute is closed before starting MainActivity, then
                // this activity finishes.
                startActivity(i);
                finish();
                return;
            }
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            // Reached only when nothing changed, since the branch above returns after finish.
            NavUtils.navigateUpFromSameTask(PlaylistActivity.this);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Replaces the shared progressDialog, so a spinner from another task still running
            // would no longer be tracked by this field.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(getResources().getString(R.string.textProgressBar));
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();

        }
    }

    /**
     * Dismisses the dialogs so that none leaks a window once the activity is paused. The add and
     * edit dialogs keep their input while paused and are dismissed in onDestroy.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (progressDialog != null)
            progressDialog.dismiss();
        if (deleteDialog != null)
            deleteDialog.dismiss();
        try {
            if (adView != null)
                adView.pause();
        } catch (Exception ignored) {
        }
        // pendingDialog is closed only if it is currently showing.
        if (pendingDialog != null && pendingDialog.isShowing()) {
            pendingDialog.dismiss();
        }
    }

    /**
     * Only calls super; the view hierarchy state saved by the framework is all that is kept.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Resumes ad refresh paused in onPause; adView is null when no ad view was bound.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (adView != null)
            adView.resume();
    }

    /**
     * Closes the add and edit dialogs before super so their windows are gone before the activity's
     * window, and releases the ad view.
     */
    @Override
    protected void onDestroy() {
        if (addDialog != null)
            addDialog.dismiss();
        if (editDialog != null)
            editDialog.dismiss();
        if (adView != null)
            adView.destroy();
        super.onDestroy();
    }

    /**
     * Treats the device as a TV when the UI mode is television or when Build.MANUFACTURER equals a
     * fixed name, compared ignoring case; onCreate uses this to skip loading ads.
     */
    boolean isTvDevice() {
        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            return true;
        } else if (android.os.Build.MANUFACTURER.equalsIgnoreCase("amazon")) {
            return true;
        }
        return false;
    }
}
