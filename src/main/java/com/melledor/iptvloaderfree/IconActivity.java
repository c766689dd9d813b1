/*
 * Lets the user pick where channel icons come from (none, the playlist's own images, a local
 * folder or zip, or an HTTP URL) and stores that choice. onCreate loads the stored EpgSettings
 * from IptvDatabase, fills the two text views and checks one of four mutually exclusive switches,
 * whose tags (-1, 3, 1, 2) are the mode values later written back. Text edits, switch taps and
 * folder or zip choices set settingsChanged to 1. Every exit path then runs SaveSettingsTask
 * instead of closing; it persists the mode and texts, updates AppState, flags a reload and returns
 * to MainActivity. On API 33 and above the folder button opens the system picker for a zip, which
 * IconZipImportTask copies into files/icon and extracts through unzipIcon.
 */
package com.melledor.iptvloaderfree;

import android.Manifest;
import android.app.ProgressDialog;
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
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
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
import com.obsez.android.lib.filechooser.ChooserDialog;

import app.evsavo.IptvDatabase;
import epg.EpgSettings;
import app.config.AppState;
import app.config.LocaleWrapper;
import app.config.PremiumChecker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The activity is also the checked-change listener for all four switches, so onCheckedChanged has
 * to dispatch on the view id.
 */
public class IconActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {
    private AdView adView;
    private SharedPreferences preferences;
    /**
     * Requested together under request code 1 below API 33; onRequestPermissionsResult only looks
     * at the first grant result.
     */
    private static String[] storagePermissions = { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };
    IptvDatabase database;
    private Switch noSelectSwitch;
    private Switch playlistSwitch;
    private Switch internalSwitch;
    private Switch httpSwitch;
    private Button sdDirButton;
    private TextView httpUrlView;
    private TextView internalPathView;
    /**
     * 1 means there are unsaved edits. The back button, the toolbar home item and onBackPressed
     * all test it to decide between saving and closing, and SaveSettingsTask resets it to 0.
     */
    private int settingsChanged = 0;
    /**
     * Ties the document picker launched in openDocumentPicker to the branch in onActivityResult
     * that imports the zip.
     */
    private final int fileRequestCode = 2;
    /**
     * SaveSettingsTask creates and shows it, and onPause dismisses whatever is showing.
     */
    public ProgressDialog loadingDialog;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context before any resources are resolved, so strings and layouts follow
        // the locale LocaleWrapper applies.
        super.attachBaseContext(LocaleWrapper.wrap(newBase));
    }

    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        if (overrideConfiguration != null) {
            // Keeps only the override's uiMode and takes everything else from the wrapped base
            // configuration, so day/night mode is preserved without discarding the locale set in
            // attachBaseContext.
            int uiMode = overrideConfiguration.uiMode;
            overrideConfiguration.setTo(getBaseContext().getResources().getConfiguration());
            overrideConfiguration.uiMode = uiMode;
        }
        super.applyOverrideConfiguration(overrideConfiguration);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The theme must be set before super.onCreate and setContentView, or the inflated layout
        // would use the default theme.
        boolean darkMode = preferences.getBoolean("blacktheme", false);
        if (darkMode)
            setTheme(R.style.Theme_Black);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_icon);

        ImageButton back = findViewById(R.id.backHome);
        if (back != null)
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // Calls the superclass directly so that this class's own onBackPressed does
                    // not test settingsChanged a second time.
                    if (settingsChanged == 1)
                        saveSettings();
                    else
                        IconActivity.super.onBackPressed();
                }
            });

        try {
            // labelRes is 0 when the manifest gives no label resource; any failure here, including
            // a missing action bar, is swallowed and leaves the default title.
            int labelRes = getPackageManager().getActivityInfo(getComponentName(), 0).labelRes;
            if (labelRes > 0)
                getSupportActionBar().setTitle(labelRes);
        } catch (Exception ignored) {
        }

        PremiumChecker premiumChecker = new PremiumChecker(IconActivity.this);
        // Ads are set up only for users without points. UNKNOWN consent restarts at SplashActivity
        // and kills the process. The other two statuses differ only in the extras bundle, where
        // "npa" = "1" requests non-personalized ads.
        if (!premiumChecker.hasPoints()) {
            ConsentInformation consentInformation = ConsentInformation.getInstance(IconActivity.this);
            ConsentStatus retVal = consentInformation.getConsentStatus();
            if (retVal == ConsentStatus.UNKNOWN) {
                Intent intent = new Intent(this, SplashActivity.class);
                startActivity(intent);
                finishAffinity();
                android.os.Process.killProcess(android.os.Process.myPid());
            } else if (retVal == ConsentStatus.PERSONALIZED) {
                Bundle extras = new Bundle();
                MobileAds.initialize(this, new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {
                    }
                });
                adView = this.findViewById(R.id.adView);
                AdRequest adRequest = new AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                        .build();
                adView.loadAd(adRequest);
            } else if (retVal == ConsentStatus.NON_PERSONALIZED) {
                Bundle extras = new Bundle();
                extras.putString("npa", "1");
                MobileAds.initialize(this, new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {
                    }
                });
                adView = this.findViewById(R.id.adView);
                AdRequest adRequest = new AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                        .build();
                adView.loadAd(adRequest);
            }

            // adView stays null unless one of the two ad branches ran, so the listener is attached
            // only when a request was made.
            if (adView != null)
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

        // settings can be null here; the mode switch below falls back to 0 in that case.
        database = IptvDatabase.getInstance(this);
        EpgSettings settings = database.getIconPreferences();
        int radioMode;

        internalPathView = findViewById(R.id.textViewInternal);
        httpUrlView = findViewById(R.id.textViewHttp);
        httpUrlView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Compares against the value loaded at creation. Any difference marks the screen
                // dirty, and typing the original value back does not clear the flag.
                if (!settings.getHttpUrl().equals(httpUrlView.getText().toString()))
                    settingsChanged = 1;
            }
        });
        internalPathView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (!settings.getInternalPath().equals(internalPathView.getText().toString()))
                    settingsChanged = 1;
            }
        });

        // Each switch's tag is the mode number saveSettings stores: -1 none, 3 playlist, 1
        // internal, 2 HTTP.
        noSelectSwitch = findViewById(R.id.radioButtonNoSelect);
        noSelectSwitch.setOnCheckedChangeListener(this);
        noSelectSwitch.setTag(-1);

        playlistSwitch = findViewById(R.id.radioButtonImageFromPlaylist);
        playlistSwitch.setOnCheckedChangeListener(this);
        playlistSwitch.setTag(3);

        internalSwitch = findViewById(R.id.radioButtonInternal);
        internalSwitch.setOnCheckedChangeListener(this);
        internalSwitch.setTag(1);
        internalSwitch.setNextFocusDownId(R.id.buttonSDDir);

        httpSwitch = findViewById(R.id.radioButtonHttp);
        httpSwitch.setOnCheckedChangeListener(this);
        httpSwitch.setTag(2);

        sdDirButton = findViewById(R.id.buttonSDDir);
        if (Build.VERSION.SDK_INT >= 33)
            sdDirButton.setText(getResources().getString(R.string.buttonIconZip));
        sdDirButton.setNextFocusDownId(R.id.radioButtonHttp);
        // The folder or zip button is enabled only while the internal mode is selected.
        sdDirButton.setEnabled(false);

        // The stored texts are restored only when a mode has been saved; otherwise the views keep
        // their layout defaults.
        if (settings != null && settings.getMode() != null) {
            internalPathView.setText(settings.getInternalPath());
            httpUrlView.setText(settings.getHttpUrl());
        }
        // Listeners are already attached, so setChecked here runs onCheckedChanged, which sets
        // selectedMode and the related widget states. Stored modes 0 and 3, or null settings, all
        // land on the playlist default.
        switch (radioMode = settings != null && settings.getMode() != null ? settings.getMode() : 0) {
            case -1:
                noSelectSwitch.setChecked(true);
                sdDirButton.setEnabled(false);
                httpUrlView.setEnabled(false);
                break;
            case 1:
                internalSwitch.setChecked(true);
                sdDirButton.setEnabled(true);
                httpUrlView.setEnabled(false);
                break;
            case 2:
                httpSwitch.setChecked(true);
                sdDirButton.setEnabled(false);
                httpUrlView.setEnabled(true);
                httpUrlView.setNextFocusUpId(R.id.radioButtonHttp);
                break;
            default:
                playlistSwitch.setChecked(true);
                sdDirButton.setEnabled(false);
                httpUrlView.setEnabled(false);
                break;
        }

        sdDirButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // API 33 and above use the system document picker and need no storage permission.
                // Older versions ask for the storage permissions first and open the directory
                // chooser only once they are granted, either here or from
                // onRequestPermissionsResult.
                if (Build.VERSION.SDK_INT >= 33) {
                    Uri uri = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q
                            ? MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
                            : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    openDocumentPicker(uri);
                } else {
                    if (ContextCompat.checkSelfPermission(IconActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                        ActivityCompat.requestPermissions(IconActivity.this, storagePermissions, 1);
                    else
                        try {
                            // Any exception from building or showing the chooser is swallowed, so
                            // the tap simply does nothing.
                            showFileChooser();
                        } catch (Exception ignored) {
                        }
                }
            }
        });
    }

    /**
     * Limits the picker to zip files and suggests an initial location. The chosen document comes
     * back through onActivityResult with fileRequestCode.
     */
    private void openDocumentPicker(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/zip");
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);
        startActivityForResult(intent, fileRequestCode);
    }

    private void showFileChooser() {
        ChooserDialog chooserDialog = new ChooserDialog(IconActivity.this);
        // Navigation up and down is unrestricted because both callbacks always return true.
        chooserDialog.withStartFile(Environment.getExternalStorageDirectory() + "/")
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
                .disableTitle(false)
                .withFilter(true, false)
                .withNegativeButtonListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .withChosenListener(new ChooserDialog.Result() {
                    @Override
                    public void onChoosePath(String p, File dir) {
                        // A chosen path is only shown and mirrored into AppState.iconDirectory; it
                        // reaches the database when the user leaves and saveSettings runs.
                        if (p != null) {
                            internalPathView.setText(p);
                            AppState.iconDirectory = p;
                            settingsChanged = 1;
                        }
                    }
                })
                .withOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                })
                .build()
                .show();
    }

    @Override
    public void onBackPressed() {
        // Leaving with unsaved edits saves instead; SaveSettingsTask then finishes the activity
        // once the write is done.
        if (settingsChanged == 1)
            saveSettings();
        else
            super.onBackPressed();
    }

    // Unchecking a switch re-checks it when it belongs to the current mode, so one switch always stays on.
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // selectedMode is assigned before the other switches are unchecked. Their callbacks then
        // see a different selectedMode and stay off instead of re-checking themselves. Example:
        // with internal on (selectedMode 3), checking HTTP sets 4, then unchecks internal, whose
        // else branch sees 4 ≠ 3 and leaves it off.
        switch (compoundButton.getId()) {
            case R.id.radioButtonNoSelect:
                // Unlike the other cases, a checked event arriving while selectedMode is already 1
                // goes to the else branch, which marks the screen dirty and keeps this switch on.
                if (b && selectedMode != 1) {
                    selectedMode = 1;
                    playlistSwitch.setChecked(false);
                    internalSwitch.setChecked(false);
                    sdDirButton.setEnabled(false);
                    internalSwitch.setNextFocusDownId(R.id.radioButtonHttp);
                    httpSwitch.setChecked(false);
                    httpUrlView.setEnabled(false);
                    httpUrlView.clearFocus();
                } else {
                    settingsChanged = 1;
                    if (selectedMode == 1)
                        noSelectSwitch.setChecked(true);
                    else
                        noSelectSwitch.setChecked(false);
                }
                break;

            case R.id.radioButtonImageFromPlaylist:
                // A true event selects playlist mode and switches the other three off; the folder
                // button and URL field are disabled.
                if (b) {
                    selectedMode = 2;
                    noSelectSwitch.setChecked(false);
                    internalSwitch.setChecked(false);
                    sdDirButton.setEnabled(false);
                    internalSwitch.setNextFocusDownId(R.id.radioButtonHttp);
                    httpSwitch.setChecked(false);
                    httpUrlView.setEnabled(false);
                    httpUrlView.clearFocus();
                } else {
                    settingsChanged = 1;
                    if (selectedMode == 2)
                        playlistSwitch.setChecked(true);
                    else
                        playlistSwitch.setChecked(false);
                }
                break;

            case R.id.radioButtonInternal:
                // Only this mode enables the folder button and sends focus down from the switch to
                // it instead of to the HTTP switch.
                if (b) {
                    selectedMode = 3;
                    sdDirButton.setEnabled(true);
                    internalSwitch.setNextFocusDownId(R.id.buttonSDDir);
                    playlistSwitch.setChecked(false);
                    noSelectSwitch.setChecked(false);
                    httpSwitch.setChecked(false);
                    httpUrlView.setEnabled(false);
                    httpUrlView.clearFocus();
                } else {
                    settingsChanged = 1;
                    if (selectedMode == 3)
                        internalSwitch.setChecked(true);
                    else
                        internalSwitch.setChecked(false);
                }
                break;

            case R.id.radioButtonHttp:
                // Enables the URL field and sets its hint; the folder button goes back to
                // disabled.
                if (b) {
                    selectedMode = 4;
                    noSelectSwitch.setChecked(false);
                    playlistSwitch.setChecked(false);
                    internalSwitch.setChecked(false);
                    sdDirButton.setEnabled(false);
                    internalSwitch.setNextFocusDownId(R.id.radioButtonHttp);
                    httpUrlView.setEnabled(true);
                    httpUrlView.setHint(getResources().getString(R.string.insertUrlIconSetting));
                    httpUrlView.setNextFocusUpId(R.id.radioButtonHttp);
                } else {
                    settingsChanged = 1;
                    if (selectedMode == 4)
                        httpSwitch.setChecked(true);
                    else
                        httpSwitch.setChecked(false);
                }
                break;
        }
    }

    /**
     * Private to onCheckedChanged: 1 none, 2 playlist, 3 internal, 4 HTTP. It is a separate
     * numbering from the switch tags, and it stays 0 until the first switch is checked.
     */
    int selectedMode = 0;

    @Override
    public void onPause() {
        super.onPause();
        // Dismisses a save dialog left open when the activity is paused mid-save, so it is not
        // left attached to a hidden window.
        if (loadingDialog != null)
            loadingDialog.dismiss();
        try {
            if (adView != null)
                adView.pause();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null)
            adView.resume();
    }

    @Override
    protected void onDestroy() {
        if (adView != null)
            adView.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Returns true either way, so the home item never reaches the default handling.
                if (settingsChanged == 1)
                    saveSettings();
                else
                    super.onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void saveSettings() {
        // Falls back to -1 when no switch is checked. The first checked switch in this order wins,
        // and its Integer tag is unboxed by the cast.
        int radioMode = -1;
        if (noSelectSwitch.isChecked())
            radioMode = (int) noSelectSwitch.getTag();
        else if (playlistSwitch.isChecked())
            radioMode = (int) playlistSwitch.getTag();
        else if (internalSwitch.isChecked())
            radioMode = (int) internalSwitch.getTag();
        else if (httpSwitch.isChecked())
            radioMode = (int) httpSwitch.getTag();
        // The Editable objects are passed as they are and turned into strings on the background
        // thread by toString.
        new SaveSettingsTask().execute(radioMode, internalPathView.getText(), httpUrlView.getText());
    }

    private class SaveSettingsTask extends AsyncTask<Object, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is not cancelable, so the user cannot leave while the database write
            // runs.
            loadingDialog = new ProgressDialog(IconActivity.this);
            loadingDialog.setMessage(getResources().getString(R.string.messageSaveIconSetting));
            loadingDialog.setIndeterminate(false);
            loadingDialog.setCancelable(false);
            loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            loadingDialog.show();
        }

        @Override
        protected Void doInBackground(Object... params) {
            // Expects exactly three parameters: the mode as an Integer, then the two texts. It
            // loads the current preferences, overwrites the mode and both strings, and writes the
            // same object back.
            int category_id = (int) params[0];
            database = IptvDatabase.getInstance(IconActivity.this);
            EpgSettings settings = database.getIconPreferences();
            settings.setMode(category_id);
            settings.setInternalPath(String.valueOf(params[1].toString()));
            settings.setHttpUrl(String.valueOf(params[2].toString()));
            database.insertIconPreferences(settings);
            int mode = settings.getMode();
            // AppState mirrors the saved mode. iconDirectory gets the active path or URL, or is
            // emptied for -1, and mode 3 leaves it unchanged.
            AppState.iconDirType = mode;
            switch (mode) {
                case -1:
                    AppState.iconDirectory = "";
                    break;
                case 1:
                    AppState.iconDirectory = settings.getInternalPath();
                    break;
                case 2:
                    AppState.iconDirectory = settings.getHttpUrl();
                    break;
            }
            AppState.sortMode = 1;
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Checks isShowing because onPause may already have dismissed the dialog.
            if (loadingDialog.isShowing())
                loadingDialog.dismiss();
            settingsChanged = 0;
            Toast.makeText(IconActivity.this, getResources().getString(R.string.confermMessageSaveIconSetting), Toast.LENGTH_LONG).show();
            // The reload flag goes into the "prefs" file, not the default preferences read in
            // onCreate.
            SharedPreferences sharedpreferences = getSharedPreferences("prefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putBoolean("isShouldReload", true);
            editor.apply();
            Intent i = new Intent(IconActivity.this, MainActivity.class);
            // CLEAR_TOP brings an existing MainActivity forward and removes activities above it;
            // this one also finishes itself.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            setResult(RESULT_OK, i);
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {
            // An empty grantResults array, which happens when the request is interrupted, is
            // treated as a denial and shows the toast.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                showFileChooser();
            else
                Toast.makeText(this, getResources().getString(R.string.toastIconSetting), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == fileRequestCode && resultCode == RESULT_OK && data != null) {
            final Uri uri = data.getData();
            // The document's display name is reused as the file name of the temporary copy inside
            // the icon directory.
            final String fileName = DocumentFile.fromSingleUri(this, data.getData()).getName();
            ArrayList<Object> zipInfo = new ArrayList<>();
            zipInfo.add(uri);
            zipInfo.add(fileName);
            new IconZipImportTask().execute(zipInfo);
        }
    }

    /**
     * Deletes depth-first. If a directory still has children after its entries were processed, for
     * example because one file could not be deleted, it is left in place along with those
     * children.
     */
    public void deleteRecursively(File filedir) {
        if (filedir.isDirectory()) {
            if (filedir.list().length != 0)
                for (String file : filedir.list())
                    deleteRecursively(new File(filedir, file));
            if (filedir.list().length != 0)
                return;
        }
        filedir.delete();
    }

    private class IconZipImportTask extends AsyncTask<ArrayList<Object>, String, String> {
        ProgressDialog progressDialog;
        private String result;

        @Override
        protected void onPreExecute() {
            // Shown on the UI thread before the copy starts and dismissed only in onPostExecute,
            // whatever the outcome.
            progressDialog = ProgressDialog.show(IconActivity.this, "", getResources().getString(R.string.LoadingIconZip));
        }

        @Override
        protected String doInBackground(ArrayList<Object>... params) {
            // The progress value is never shown, because onProgressUpdate is empty.
            publishProgress("Sleeping...");
            try {
                InputStream iz;
                Uri uriZip = (Uri) params[0].get(0);
                String nameZip = (String) params[0].get(1);
                try {
                    iz = getContentResolver().openInputStream(uriZip);
                    File icDir = new File(getFilesDir(), "icon");
                    // Any earlier icon set is wiped first, so only the new zip's contents remain.
                    // mkdir runs only if the old directory was fully removed or never existed.
                    if (icDir.exists())
                        deleteRecursively(icDir);
                    if (!icDir.exists())
                        icDir.mkdir();
                    File file = new File(icDir, nameZip);
                    OutputStream os = null;
                    try {
                        os = new FileOutputStream(file);
                        final byte[] buf = new byte[1024];
                        int len;
                        // Copies in 1 KB chunks until read returns -1; a read of 0 bytes would
                        // also end the loop.
                        while ((len = iz.read(buf)) > 0)
                            os.write(buf, 0, len);
                    } catch (Exception e) {
                        e.printStackTrace();
                        file.delete();
                        throw new IOException(e);
                    } finally {
                        try {
                            if (os != null)
                                os.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        if (iz != null)
                            iz.close();
                    }

                    String result = "";
                    try {
                        // If extraction throws, the temporary copy is removed and nothing is
                        // stored.
                        result = unzipIcon(file.getPath(), icDir.getPath());
                    } catch (Exception e) {
                        e.printStackTrace();
                        file.delete();
                        throw e;
                    }

                    if (icDir.getPath() != null) {
                        // The path joins the icon directory with unzipIcon's return value. A zip
                        // whose top folder is "logos" gives files/icon/logos; a zip with no folder
                        // gives files/icon/. The view is set on the UI thread.
                        AppState.iconDirectory = icDir.getPath() + File.separator + result;
                        runOnUiThread(() -> internalPathView.setText(AppState.iconDirectory));
                        settingsChanged = 1;
                    }

                    try {
                        // The temporary zip copy is removed after extraction; unzipIcon has
                        // already checked for directories, and the zip is a plain file anyway.
                        file.delete();
                    } catch (Exception ignored) {
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
                // This status string is returned; onPostExecute only tells a null (failed import) apart.
                result = "Slept some seconds";
            } catch (Exception e) {
                e.printStackTrace();
                result = e.getMessage();
            }
            return result;
        }

        @Override
        protected void onProgressUpdate(String... values) {
        }

        @Override
        protected void onPostExecute(String result) {
            progressDialog.dismiss();
            if (result == null)
                Toast.makeText(IconActivity.this, getResources().getString(R.string.toastIconSetting), Toast.LENGTH_SHORT).show();
        }
    }

    // Returns the name of the first directory in the target location, or "" if there is none.
    public String unzipIcon(String _zipFile, String _targetLocation) throws IOException {
        File targetDirectory = new File(_targetLocation);
        if (!targetDirectory.exists())
            targetDirectory.mkdir();
        // The trailing separator makes the prefix check exact. With a target of /x/icon/, an entry
        // resolving to /x/icon2/a does not match.
        String targetPath = targetDirectory.getCanonicalPath() + File.separator;
        ZipFile zf = new ZipFile(_zipFile);
        try {
            for (Enumeration<? extends ZipEntry> entries = zf.entries(); entries.hasMoreElements(); ) {
                ZipEntry ze = entries.nextElement();
                String fileName = ze.getName();
                File file = new File(targetDirectory, fileName);
                // Skip entries that would be extracted outside the target directory
                if (!file.getCanonicalPath().startsWith(targetPath))
                    continue;
                // Names ending in "/" are directory entries in zip format and are only created, not
                // written.
                if (fileName.endsWith("/")) {
                    file.mkdirs();
                } else {
                    File parentDir = file.getParentFile();
                    // Parent folders are created on demand because a file entry can come before its
                    // directory entry, or the directory entry can be absent.
                    if (parentDir != null)
                        parentDir.mkdirs();
                    InputStream is = zf.getInputStream(ze);
                    try {
                        // An existing file with the same name is overwritten.
                        FileOutputStream fos = new FileOutputStream(file);
                        try {
                            byte[] buf = new byte[1024];
                            while (true) {
                                int nbBytes = is.read(buf);
                                if (nbBytes < 0)
                                    break;
                                fos.write(buf, 0, nbBytes);
                            }
                        } finally {
                            fos.close();
                        }
                    } finally {
                        is.close();
                    }
                }
            }
        } finally {
            zf.close();
        }
        // The File API guarantees no listing order, so when there are several top-level folders,
        // which one is returned depends on the file system.
        for (File f : targetDirectory.listFiles())
            if (f.isDirectory())
                return f.getName();
        return "";
    }
}
