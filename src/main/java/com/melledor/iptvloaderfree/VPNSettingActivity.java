/*
 * Edits one VPN user's OpenVPN setup: the imported .ovpn files, the login credentials and whether
 * the VPN is on. The user is named by the VPNUtente intent extra. State is kept as Gson JSON in
 * the private listaServer preferences, where listaUserVpn holds every user and serverVPN holds the
 * one active configuration. onCreate loads both, binds the user's servers to a list and wires the
 * switch, the buttons and the popup menu. AsyncTasks copy or delete files in the private ovpn
 * directory, change the shared serverFiles list, save users again and rebuild the adapter. Flags
 * set along the way decide in onBackPressed whether to restart the app, ask for confirmation or
 * just return.
 */
package com.melledor.iptvloaderfree;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.google.android.exoplayer2.util.Log;
import com.google.android.material.textfield.TextInputEditText;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.obsez.android.lib.filechooser.ChooserDialog;

import de.blinkt.openvpn.core.OpenVPNThread;
import de.blinkt.openvpn.core.VpnStatus;

import app.adapters.ServerVpnAdapter;

import vpn.config.VpnServer;
import vpn.config.OvpnServer;
import vpn.config.VpnUser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import app.config.LocaleWrapper;

/**
 * One user's state lives in fields shared by the UI listeners and the AsyncTasks. users is the
 * deserialized list and selectedUser points into it. serverFiles is normally that user's own
 * server list, so saving users also saves every change made to the servers.
 */
public class VPNSettingActivity extends AppCompatActivity implements PopupMenu.OnMenuItemClickListener {

    /**
     * Activity per la gestione della VPN di un utente: lista server OpenVPN,
     * credenziali utente e attivazione/disattivazione della VPN.
     *
     * Permette di importare/rimuovere file .ovpn e di selezionare il server attivo
     * tramite una lista con menu popup.
     */
    private Switch vpnSwitch;
    /**
     * Set when this user's selected file or the stored active configuration changes, or when the
     * switch is turned on. If the switch is still checked, onBackPressed then restarts the app
     * instead of just navigating back.
     */
    private boolean vpnConfigChanged = false;
    /**
     * Set once the switch is turned off, so that onBackPressed shows a confirmation dialog before
     * leaving.
     */
    private boolean vpnStopped = false;

    /**
     * Default preferences, read here only for the blacktheme flag; all VPN data lives in the
     * separate listaServer preferences.
     */
    private SharedPreferences prefs;
    /**
     * Every VPN user, deserialized from listaUserVpn. Each save serializes the whole list again,
     * so entries for other users are written back unchanged.
     */
    private ArrayList<VpnUser> users;
    /**
     * The element of users being edited; it is assigned by the search loop in onCreate.
     */
    private VpnUser selectedUser = null;

    /**
     * List bound through ServerVpnAdapter; the item behind each row is an OvpnServer.
     */
    ListView serverListView;
    /**
     * After onCreate this is normally the same ArrayList object as selectedUser.getServers().
     * Adding or removing entries here therefore changes the user that gets serialized.
     */
    ArrayList<OvpnServer> serverFiles = new ArrayList<>();
    /**
     * Row index of the last long-pressed server. The long-click listener writes it and
     * onMenuItemClick reads it later, because the popup callback only receives the menu item.
     */
    int selectedPosition = 0;

    private OpenVPNThread vpnThread = new OpenVPNThread();

    /**
     * Spinner of whichever file task ran last. Each task replaces it in onPreExecute, and onPause
     * and onDestroy dismiss it if it is still showing.
     */
    public ProgressDialog progressDialog;
    AlertDialog addServerDialog;
    private AlertDialog disconnectDialog;
    AlertDialog removeDialog;
    AlertDialog confirmDialog;


    // conserva solo uiMode dalla configurazione di override
    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        // Only the uiMode bits survive from the override. Everything else is replaced by the base
        // context's configuration, which attachBaseContext has already passed through
        // LocaleWrapper. So a locale carried by the override is discarded, while its night or day
        // mode is kept.
        if (overrideConfiguration != null) {
            int uiMode = overrideConfiguration.uiMode;
            overrideConfiguration.setTo(getBaseContext().getResources().getConfiguration());
            overrideConfiguration.uiMode = uiMode;
        }
        super.applyOverrideConfiguration(overrideConfiguration);
    }

    @Override
    protected void attachBaseContext(Context context) {
        // Wraps the context before the activity touches any resource, so strings and layouts
        // resolve through the configuration that LocaleWrapper returns.
        super.attachBaseContext(LocaleWrapper.wrap(context));
    }


    /**
     * Absolute paths picked in the file chooser that have not been imported yet. The chooser
     * toggles entries, the dialog's cancel button empties the list, and AddFilesTask consumes it
     * and then resets it.
     */
    private ArrayList<String> pendingFilePaths = new ArrayList<>();
    /**
     * Path field inside the add dialog. The chooser writes the last picked path here, and
     * AddFileClickListener uses it only to check that something was picked.
     */
    TextView fileNameView;
    Button selectFileButton;
    ChooserDialog fileChooser = null;

    // dialog per aggiunta del file di configurazione
    protected void showAddFileDialog() {
        // Builds the import dialog each time it is opened. The positive button gets its real
        // listener only after show(), because getButton returns a button only once the dialog is
        // shown. A listener set directly on that button replaces the default one that always
        // dismisses, so an empty selection keeps the dialog open with an error.
        LayoutInflater li = LayoutInflater.from(this);
        View dialogView = li.inflate(R.layout.prompt_edit_add_ovpn, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.CustomAlertDialog);
        alertDialogBuilder.setView(dialogView);
        fileNameView = dialogView.findViewById(R.id.urlFileOVPN);
        selectFileButton = dialogView.findViewById(R.id.buttonSelectOVPNFile);
        // abilita bottone per la scelta del file
        selectFileButton.setVisibility(View.VISIBLE);
        selectFileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Where READ_EXTERNAL_STORAGE is not yet granted, the chooser waits for the
                    // permission. Request code 105 is matched in onRequestPermissionsResult, which
                    // opens the chooser once the permission is granted.
                    if (ContextCompat.checkSelfPermission(VPNSettingActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(VPNSettingActivity.this,
                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                105); // Codice richiesta
                    } else {
                        showFileChooser(); // Permesso già concesso
                    }
                } catch (Exception ex) {
                    Log.e("VPN_Settings", "buttonSelectOVPNFile: " + ex.getMessage());
                }
            }
        });

        alertDialogBuilder.setCancelable(true)
                .setMessage(getResources().getString(R.string.Add_File_OVPN))
                .setNegativeButton(getResources().getString(R.string.alertDialogBuilderNegativePlaylist),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Cancelling discards the picks, so the next import starts from an
                                // empty list.
                                pendingFilePaths = new ArrayList<>();
                                dialog.cancel();
                            }
                        })
                .setPositiveButton(getResources().getString(R.string.alertDialogBuilderPositivePlaylist), new DialogInterface.OnClickListener() {
                    // Does nothing, because the listener attached to the button after show()
                    // handles the click instead.
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        addServerDialog = alertDialogBuilder.create();
        // Styles both buttons when the dialog appears, which is the earliest point at which
        // getButton returns them.
        addServerDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button button2 = addServerDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                button2.setBackgroundResource(R.drawable.info_button);
                Button button3 = addServerDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button3.setBackgroundResource(R.drawable.info_button);
            }
        });
        addServerDialog.show();
        // Replaces the default positive handler with the validating listener.
        addServerDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new AddFileClickListener(addServerDialog, fileNameView));
    }

    /**
     * Validates the add dialog. If the path field is empty, it flags an error and leaves the
     * dialog open. Otherwise it starts AddFilesTask on the thread pool and cancels the dialog. The
     * field's text is only checked; the task imports everything in pendingFilePaths.
     */
    class AddFileClickListener implements View.OnClickListener {
        private final Dialog dialog;
        private final TextView fileNameView;

        public AddFileClickListener(Dialog dialog, TextView fileNameView) {
            this.dialog = dialog;
            this.fileNameView = fileNameView;
        }

        @Override
        public void onClick(View v) {
            boolean closeDialog = false;
            // Trimmed, so a field holding only spaces counts as empty.
            String newTag = fileNameView.getText().toString().trim();
            if (newTag.length() > 0) {
                closeDialog = true;
            } else {
                fileNameView.setError(getResources().getString(R.string.ErrorSelectOVPN));
            }
            if (closeDialog) {
                new AddFilesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                dialog.cancel();
            }
        }
    }

    /**
     * Copies every pending .ovpn into private storage and appends one OvpnServer per file to
     * serverFiles. It makes the last copied file the user's selected server and saves users, plus
     * serverVPN when it belongs to this user. onPostExecute then redraws the list.
     */
    private class AddFilesTask extends AsyncTask<Object, Void, Void> {
        /**
         * Entry created for the most recent file; it stays null when pendingFilePaths was empty.
         */
        private OvpnServer lastAddedServer;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Not cancellable, so the back key cannot dismiss it while files are being copied.
            // The list shows a copy while the task changes serverFiles; onPostExecute binds serverFiles again.
            serverListView.setAdapter(new ServerVpnAdapter(VPNSettingActivity.this, new ArrayList<OvpnServer>(serverFiles), selectedUser.getSelectedServer()));
            progressDialog = new ProgressDialog(VPNSettingActivity.this);
            progressDialog.setMessage(getResources().getString(R.string.alertAddServerVPN));
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);
            // Guarded by isShowing, because onPause may already have dismissed it.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (serverFiles != null) {
                try {
                    // imposta come server attivo quello appena caricato
                    TextView serverScelto = findViewById(R.id.serverScelto);
                    // lastAddedServer is null when nothing was imported. The empty catch lets the list
                    // refresh below still run in that case.
                    try {
                        serverScelto.setText(lastAddedServer.getFileName());
                    }
                    catch(Exception ex){}
                    ListView listView = findViewById(R.id.listViewVPN);
                    // A new adapter is built rather than just notified, because the highlighted
                    // selected name reaches it only through the constructor.
                    ServerVpnAdapter adapter = new ServerVpnAdapter(VPNSettingActivity.this, serverFiles, selectedUser.getSelectedServer());
                    listView.setAdapter(adapter);
                    registerForContextMenu(listView);
                    adapter.notifyDataSetChanged();
                } catch (Exception exx) {
                    Log.e("VPN_Settings", "VPN ADD ERROR: " + exx.getMessage());
                }

            }

        }

        @Override
        protected Void doInBackground(Object... objects) {
            try {
                // The same listaServer preferences that onCreate reads and the other listeners
                // write.
                SharedPreferences settings = getSharedPreferences("listaServer", MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                Gson gson = new Gson();

                try {

                    // Each path is copied, not moved, so the source file stays where it was.
                    for (String filePath : pendingFilePaths) {
                        File sourceFile = new File(filePath);
                        // getDir creates the directory if it is missing and returns the same one
                        // on every call, so all imports share one folder.
                        File directory = getDir("ovpn", Context.MODE_PRIVATE); // Crea una directory privata per l'app
                        File destinationFile = new File(directory, sourceFile.getName());

                        // On a name clash the new name becomes the base name plus a counter plus
                        // .ovpn, counting up until the name is free. For example, if italy.ovpn
                        // and italy1.ovpn already exist, another italy.ovpn is stored as
                        // italy2.ovpn. A name with no dot, or only a leading dot, keeps the whole
                        // name as its base.
                        String originalName = destinationFile.getName();
                        int counter = 0;
                        while (destinationFile.exists()) {
                            counter++;
                            int lastDot = originalName.lastIndexOf(".");
                            String baseName = lastDot > 0 ? originalName.substring(0, lastDot) : originalName;
                            destinationFile = new File(directory, baseName + counter + ".ovpn");
                        }


                        try (InputStream in = new FileInputStream(sourceFile);
                             OutputStream out = new FileOutputStream(destinationFile)) {
                            byte[] buffer = new byte[1024];
                            int length;
                            // read returns -1 at end of file, which ends the loop. Each pass writes
                            // only the bytes actually read, so a short final chunk is not padded.
                            while ((length = in.read(buffer)) > 0) {
                                out.write(buffer, 0, length);
                            }
                        }

                        // Country is set to the user name. DeleteFileTask later matches entries on
                        // this field together with the file name.
                        lastAddedServer = new OvpnServer();
                        Intent intent = getIntent();
                        String VPNUtente = intent.getStringExtra("VPNUtente");
                        lastAddedServer.setCountry(VPNUtente);
                        lastAddedServer.setFileName(destinationFile.getName());
                        lastAddedServer.setFileUrl(destinationFile.getAbsolutePath());
                        // Overwritten on every iteration, so after a multi-file import the last
                        // file copied is the selected one.
                        selectedUser.setSelectedServer(destinationFile.getName());
                        serverFiles.add(lastAddedServer);
                        // Nothing has been put into the editor at this point. The writes below are
                        // stored by the apply at the end of the iteration.
                        editor.apply();
                        // Marks the configuration as changed for onBackPressed.
                        vpnConfigChanged=true;

                        // salva utente VPN
                        editor.putString("listaUserVpn", gson.toJson(users));

                        // aggiorna il server attivo se appartiene all'utente
                        String jsonServerVpn = settings.getString("serverVPN", "");
                        // Gson returns null for the empty default string, hence the fallback to a
                        // fresh VpnServer.
                        VpnServer vpnServer = gson.fromJson(jsonServerVpn, VpnServer.class);
                        if (vpnServer == null) {
                            vpnServer = new VpnServer();
                        }
                        // The active configuration is repointed only when it already belongs to
                        // this user, so importing for one user never changes the configuration
                        // enabled for another.
                        if (vpnServer.getName().equals(VPNUtente)) {
                            vpnServer.setOvpnServer(lastAddedServer.getFileName());
                            vpnServer.setOvpnPath(lastAddedServer.getFileUrl());
                            editor.putString("serverVPN", gson.toJson(vpnServer));
                        }
                        editor.apply();
                    }
                    // Cleared only after every file has been copied. An IOException jumps past
                    // this line and leaves the list as it was.
                    pendingFilePaths = new ArrayList<>();
                } catch (IOException exx) {
                    Log.e("VPN_Settings", "Add server: " + exx.getMessage());
                }
                Log.d("-- VPN Settings FINE",users.toString());


            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }


    }

    private void showFileChooser(){
        // Builds a multi-select chooser that shows only files ending in ovpn and may browse
        // anywhere. Each pick toggles the path in pendingFilePaths, and when the chooser closes
        // the add dialog is shown again.
        fileChooser = new ChooserDialog(this)
                .withResources(R.string.titileAddServerOVPN, R.string.title_choose, R.string.dialog_cancel)
                .withStartFile(Environment.getExternalStorageDirectory() + "/")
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
                .disableTitle(false) // mostra il titolo della cartella che sto visualizzando
                .enableMultiple(true)
                .withFilter(false, false, "ovpn")
                .withNegativeButtonListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .withChosenListener(new ChooserDialog.Result() {
                    @Override
                    public void onChoosePath(String path, File pathFile) {
                        // Null paths and directories are ignored. Picking a path that is already
                        // listed removes it, so a second tap deselects a file. The text field
                        // always shows the most recent pick.
                        if (path != null && !pathFile.isDirectory()) {
                            fileNameView.setText(path);
                            if (pendingFilePaths.contains(path)) {
                                int index = pendingFilePaths.lastIndexOf(path);
                                pendingFilePaths.remove(index);
                            } else {
                                pendingFilePaths.add(path);
                            }
                        }

                    }
                })
                .withOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                })
                .withOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Runs on every dismissal, whether files were chosen or not, so the user
                        // always lands back on the add dialog.
                        addServerDialog.show();
                    }
                })
                .build();
        fileChooser.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        /***
         * Init VPN layout
         */

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The theme has to be set before super.onCreate and setContentView for the inflated views
        // to use it.
        Boolean blackTheme = prefs.getBoolean("blacktheme", false);
        if (blackTheme) {
            setTheme(R.style.Theme_Black);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vpn_setting);
        // titolo della action bar dall'etichetta dell'activity
        try {
            int labelRes;
            // labelRes is 0 when the manifest gives no label resource, in which case the action
            // bar keeps its default title. Any failure here is ignored.
            labelRes = getPackageManager().getActivityInfo(this.getComponentName(), 0).labelRes;
            if (labelRes > 0) {
                getSupportActionBar().setTitle(labelRes);
            }
        } catch (Exception e) {
        }

        Intent intent = getIntent();
        // Name of the user being edited. It is used to find the user, to tag imported servers and
        // to tell whether the active configuration belongs to this screen.
        String VPNUtente = intent.getStringExtra("VPNUtente");


        TextView titolo = findViewById(R.id.titolo_activity);
        titolo.setText(VPNUtente);


        TextInputEditText user = findViewById(R.id.vpnUser);
        TextInputEditText pass = findViewById(R.id.vpnPass);
        vpnSwitch = findViewById(R.id.switchAbilitaVPN);

        Button applyButton = findViewById(R.id.apply_button);

        /***
         * Get lista utenti da preferences
         */

        Gson gson = new Gson();

        // serverVPN holds the single configuration currently enabled, whichever user owns it.
        SharedPreferences settings = getSharedPreferences("listaServer", MODE_PRIVATE);
        String jsonServerVpn = settings.getString("serverVPN", "");
        VpnServer vpnServer = gson.fromJson(jsonServerVpn, VpnServer.class);
        if (vpnServer == null) {
            vpnServer = new VpnServer();
        }
        // Owner of the active configuration, compared later with the edited user to set the switch
        // state.
        String serverUtenteAttivo = vpnServer.getName();
        // Recupera la lista degli utenti
        String jsonString = settings.getString("listaUserVpn", "[]");
        // The default "[]" makes a missing key give an empty list rather than null.
        users = gson.fromJson(jsonString, new TypeToken<ArrayList<VpnUser>>() {
        }.getType());

        // preseleziona l'utente (se nessuno corrisponde resta l'ultimo della lista)
        for (VpnUser user2 : users) {
            // selectedUser is assigned before the name test, so after the loop it holds the
            // matching user or, if none matches, the last one. When a matching user has no server
            // list, the fresh empty list is attached to that user, so later additions are saved
            // with it.
            selectedUser = user2;
            if ((user2.getName()).equals(VPNUtente)) {
                // carica la lista servers solo se esiste
                if (user2.getServers()!= null){
                    serverFiles = user2.getServers();
                }
                else{
                    serverFiles= new ArrayList<>();
                    selectedUser.setServers(serverFiles);
                }
                break;
            }
        }

        // carica il server attualmente selezionato
        TextView serverScelto = findViewById(R.id.serverScelto);
        // Shows the stored selected file name. The switch listener later reads this label as the
        // server to activate.
        serverScelto.setText(selectedUser.getSelectedServer());

        /***
         *  Carica lista server VPN
         */
        serverListView = findViewById(R.id.listViewVPN);
        ServerVpnAdapter adapter = new ServerVpnAdapter(VPNSettingActivity.this, serverFiles, selectedUser.getSelectedServer());
        serverListView.setAdapter(adapter);


        // rende cliccabili le righe della lista server
        serverListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Tapping a row makes that file the user's selected server and saves users. The
                // global active configuration follows only if it already belongs to this user.
                OvpnServer selected = (OvpnServer) serverListView.getItemAtPosition(i);
                // salva le informazioni nell'utente e salva
                selectedUser.setSelectedServer(selected.getFileName());
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("listaUserVpn", gson.toJson(users));

                // salva le informazioni nella lista server

                VpnServer vpnServer = gson.fromJson(settings.getString("serverVPN", ""), VpnServer.class);
                // The current serverVPN value; Gson gives null for an empty string.
                if (vpnServer == null) {
                    vpnServer = new VpnServer();
                }

                // cambia il server attivo SOLO se appartiene all'utente
                if (vpnServer.getName().equals(VPNUtente)) {
                    vpnServer.setOvpnPath(selected.getFileUrl());
                    vpnServer.setOvpnServer(selected.getFileName());
                    editor.putString("serverVPN", gson.toJson(vpnServer));
                    vpnConfigChanged = true;
                }
                editor.apply();
                serverScelto.setText(selectedUser.getSelectedServer());
                try {
                    // Rebuilt so that the adapter highlights the newly selected row.
                    ServerVpnAdapter adapter = new ServerVpnAdapter(view.getContext(), serverFiles, selectedUser.getSelectedServer());
                    serverListView.setAdapter(adapter);
                } catch (Exception ex) {
                }
            }
        });



        /***
         *   applica le modifiche relative agli utenti
         */

        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields must be non-empty; each click flags only the first empty field.
                if (user.length() < 1) {
                    user.setError(getResources().getString(R.string.ErrorUserPassVPN));
                } else if (pass.length() < 1) {
                    pass.setError(getResources().getString(R.string.ErrorUserPassVPN));
                } else {
                    // Credentials are stored on the user only. The active serverVPN configuration
                    // keeps the values it was saved with until the switch is turned on again.
                    SharedPreferences.Editor editor = settings.edit();
                    selectedUser.setUsername(user.getText().toString());
                    selectedUser.setPassword(pass.getText().toString());
                    // salva utente VPN
                    editor.putString("listaUserVpn", gson.toJson(users));
                    editor.apply();
                    Toast.makeText(VPNSettingActivity.this, getResources().getString(R.string.apply_confirm), Toast.LENGTH_LONG).show();
                }
            }
        });

        /***
         * Gestione click lungo sulla lista server
         */
        serverListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Saved for onMenuItemClick, which runs later from the popup.
                selectedPosition = position;
                showPopupMenu(view);
                return true; // Indica che l'evento è stato consumato
            }
        });

        // mostra i dati dell'utente VPN
        if (selectedUser != null) {
            // Fills the fields from the saved user; setText with null shows an empty field.
            user.setText(selectedUser.getUsername());
            pass.setText(selectedUser.getPassword());
        }

        // abilita o disabilita la vpn
        if (Boolean.valueOf(vpnServer.isSwitchVpn()) && serverUtenteAttivo.equals(selectedUser.getName())) {
            // The switch is checked only when the active configuration is switched on and owned by
            // this user. The state is set before the change listener is attached, so restoring it
            // saves nothing. While the switch is on, the credentials and the apply button are
            // locked, so they stay as saved in the active configuration.
            vpnSwitch.setChecked(true);
            vpnSwitch.setText(getResources().getString(R.string.disabilitaVPN));
            user.setEnabled(false);
            pass.setEnabled(false);
            applyButton.setEnabled(false);
        } else {
            vpnSwitch.setChecked(false);
            vpnSwitch.setText(getResources().getString(R.string.abilitaVPN));
            user.setEnabled(true);
            pass.setEnabled(true);
            applyButton.setEnabled(true);
        }

        /***
         * Gestisce click sullo switch
         */

        vpnSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                // Turning the switch on requires a user, a password and a selected server. Any
                // failure unchecks the switch, which calls this listener again with b false, so
                // the off branch below also runs.
                if (b) {
                    if (user.length() < 1) {
                        vpnConfigChanged = false;
                        vpnSwitch.setChecked(false);
                        user.setError(getResources().getString(R.string.ErrorUserPassVPN));
                    } else if (pass.length() < 1) {
                        vpnConfigChanged = false;
                        vpnSwitch.setChecked(false);
                        pass.setError(getResources().getString(R.string.ErrorUserPassVPN));
                    } else if (serverScelto.getText().equals("")) {
                        vpnConfigChanged = false;
                        vpnSwitch.setChecked(false);
                        Toast.makeText(VPNSettingActivity.this, getResources().getString(R.string.ErrorSelectVPN), Toast.LENGTH_SHORT).show();
                    } else {
                        vpnSwitch.setText(getResources().getString(R.string.disabilitaVPN));
                        SharedPreferences.Editor editor = settings.edit();
                        // salva le informazioni nella lista server
                        VpnServer vpnServer = new VpnServer();
                        // A new configuration replaces whatever was active, even if another user
                        // owned it, and takes its file name from the label.
                        vpnServer.setSwitchVpn(true);
                        vpnServer.setName(VPNUtente);
                        vpnServer.setOvpnUserPassword(pass.getText().toString());
                        vpnServer.setOvpnUserName(user.getText().toString());
                        vpnServer.setOvpnServer(serverScelto.getText().toString());
                        // ricerca il percorso del file
                        for (OvpnServer server : serverFiles) {
                            // The path is looked up by file name in this user's list; if nothing
                            // matches, setOvpnPath is never called.
                            if (server.getFileName().equals(vpnServer.getOvpnServer())) {
                                vpnServer.setOvpnPath(server.getFileUrl());
                                break;
                            }
                        }
                        editor.putString("serverVPN", gson.toJson(vpnServer));
                        // salva utente VPN
                        selectedUser.setUsername(user.getText().toString());
                        // The credentials are also written to the user, so turning the switch on
                        // saves them just as the apply button would.
                        selectedUser.setPassword(pass.getText().toString());
                        editor.putString("listaUserVpn", gson.toJson(users));
                        editor.apply();

                        user.setEnabled(false);
                        pass.setEnabled(false);
                        applyButton.setEnabled(false);
                        // Prepares the OpenVPN status log cache in the app's cache directory
                        // before the VPN permission is requested.
                        VpnStatus.initLogCache(getCacheDir());
                        // Asks for Android's VPN consent if it has not been given. Setting
                        // vpnConfigChanged then makes the back key restart the app.
                        requestVpnPermission();
                        vpnConfigChanged = true;
                    }

                } else {

                    try {
                        vpnSwitch.setText(getResources().getString(R.string.abilitaVPN));
                        SharedPreferences.Editor editor = settings.edit();

                        // salva le informazioni nella lista server
                        String jsonServerVpn = settings.getString("serverVPN", "");
                        // Turning the switch off keeps the stored object but blanks its owner,
                        // credentials and file, so no user matches it afterwards.
                        VpnServer vpnServer = gson.fromJson(jsonServerVpn, VpnServer.class);
                        // A configuration owned by another user is left as it is.
                        if (!VPNUtente.equals(vpnServer.getName())) {
                            return;
                        }
                        vpnServer.setSwitchVpn(false);
                        vpnServer.setName("");
                        vpnServer.setOvpnUserPassword("");
                        vpnServer.setOvpnUserName("");
                        vpnServer.setOvpnServer("");
                        vpnServer.setOvpnPath("");
                        editor.putString("serverVPN", gson.toJson(vpnServer));
                        editor.apply();

                        // commit writes synchronously after apply has queued the same change, so
                        // the cleared configuration is on disk before this handler returns.
                        editor.commit();
                        user.setEnabled(true);
                        pass.setEnabled(true);
                        applyButton.setEnabled(true);

                        // Makes the back key ask for confirmation before leaving.
                        vpnStopped = true;


                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });


// back navigation in action bar
        ImageButton backHome = findViewById(R.id.backHome);
        // The back button may be absent from the layout, hence the null check.
        if (backHome != null) {
            backHome.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
        }
        /***
         * Apertura dialog aggiunta file OVPN
         */
        ImageButton addServer = findViewById(R.id.add_vpnserver);
        addServer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A dialog is built on the first press and again whenever the previous one is not
                // showing, so repeated presses never stack two dialogs.
                if (addServerDialog == null) {
                    showAddFileDialog();
                }
                if (!addServerDialog.isShowing()) {
                    showAddFileDialog();
                }
            }
        });
        ImageButton addServerRemote = findViewById(R.id.add_vpnserver_remote);
        addServerRemote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the remote server screen for the same user and forwards CARICA_ADD only
                // when it is 2. It then finishes this screen.
                Intent intent = new Intent(VPNSettingActivity.this, ServerActivityVPN.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                if (getIntent().getIntExtra("CARICA_ADD", 0) == 2) {
                    intent.putExtra("CARICA_ADD", 2);
                }
                intent.putExtra("VPNUtente", VPNUtente);
                startActivity(intent);
                finish();
            }
        });
        /***
         * Menu popup con tasto prolungato
         */
        registerForContextMenu(serverListView);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The home arrow uses the same routing as the back key; every item still goes on to the
        // default handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    public void onDestroy() {
        super.onDestroy();
        try {
            // Dismisses any dialog still on screen so it does not outlive the activity's window;
            // errors here are ignored.
            if ((addServerDialog != null) && addServerDialog.isShowing()) {
                addServerDialog.dismiss();
            }
            if ((removeDialog != null) && removeDialog.isShowing()) {
                removeDialog.dismiss();
            }
            if ((progressDialog != null) && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if ((confirmDialog != null) && confirmDialog.isShowing()) {
                confirmDialog.dismiss();
            }
            if ((disconnectDialog != null) && disconnectDialog.isShowing()) {
                disconnectDialog.dismiss();
            }

        } catch (Exception ex) {
        }

    }

    public void onPause() {
        super.onPause();
        try {

            // Dismisses the same dialogs on pause, except disconnectDialog, which only onDestroy
            // handles.
            if ((addServerDialog != null) && addServerDialog.isShowing()) {
                addServerDialog.dismiss();
            }
            if ((removeDialog != null) && removeDialog.isShowing()) {
                removeDialog.dismiss();
            }
            if ((progressDialog != null) && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if ((confirmDialog != null) && confirmDialog.isShowing()) {
                confirmDialog.dismiss();
            }

        } catch (Exception ex) {
        }
    }

    @Override
    public void onBackPressed() {
        Intent intent;
        // There are four exits. From the add flow (CARICA_ADD 2) it returns to GestioneVpnActivity
        // with a cleared task. With the switch on and a changed setup it restarts the app. After
        // the VPN was turned off it asks first, and otherwise it opens GestioneVpnActivity. The
        // default back handling is never called.
        if (getIntent().getIntExtra("CARICA_ADD", 0) == 2) {
            intent = new Intent(this, GestioneVpnActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            intent.putExtra("CARICA_ADD", 2);
        }
        // VPN attiva con configurazione modificata: riavvia l'app
        else if (vpnSwitch != null && vpnSwitch.isChecked() && vpnConfigChanged) {
            // Restart path: the process is ended and relaunched from SplashActivity.
            restartApp(this, SplashActivity.class);
            return;


        } else // disattivazione VPN
        {
            // The negative button only closes the dialog and keeps the user on this screen; the
            // positive one opens GestioneVpnActivity.
            if (vpnStopped) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.CustomAlertDialog);
                alertDialogBuilder.setTitle("")
                        .setMessage(getResources().getString(R.string.avviso_messaggiotermina_connessione_vpn))
                        .setNegativeButton(getResources().getString(R.string.avviso_annulla_Termina_connessione_vpn), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        })
                        .setPositiveButton(getResources().getString(R.string.avviso_continua_connessione_vpn), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent intent = new Intent(VPNSettingActivity.this, GestioneVpnActivity.class);
                                startActivity(intent);

                            }
                        });
                disconnectDialog = alertDialogBuilder.create();
                disconnectDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        Button button2 = disconnectDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                        button2.setBackgroundResource(R.drawable.info_button);
                        Button button3 = disconnectDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        button3.setBackgroundResource(R.drawable.info_button);
                    }
                });
                disconnectDialog.show();
                // Gravity is set after show(), once the dialog's window exists.
                disconnectDialog.getWindow().setGravity(Gravity.TOP);
                return;

            } else {
                intent = new Intent(this, GestioneVpnActivity.class);
            }
        }
        startActivity(intent);
    }
    @Override
    // import config ovpn
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Verifica se è il permesso richiesto
        if (requestCode == 105) {
            // Opens the chooser only if the single requested permission was granted; a denial does
            // nothing.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showFileChooser(); // Permesso concesso: apre la scelta file
            }
        }
    }

    // richiede permesso utilizzo VPN se non già assegnati
    private void requestVpnPermission() {      //richiesta permesso utilizzo VPN
        // prepare returns null when the app already holds VPN consent. Otherwise the returned
        // intent shows the system prompt, and the answer comes back with request code 1.
        Intent vpnIntent = android.net.VpnService.prepare(VPNSettingActivity.this);
        if (vpnIntent != null) {
            startActivityForResult(vpnIntent, 1);
        }

    }

    // riavvia l'app terminando il processo corrente
    public void restartApp(Context context, Class<?> cls) {
        // NEW_TASK with CLEAR_TASK starts the target as the root of a new task. exit(0) then ends
        // the current process at once, so the launched screen runs in a new process.
        Intent intent = new Intent(context, cls);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
        Runtime.getRuntime().exit(0); // Chiude l'app corrente
    }
    /***
     * Gestione click per menu LISTA POPUP
     */
    public void showPopupMenu(View view) {
        // Crea il contesto per il PopupMenu
        Context wrapper = new ContextThemeWrapper(this, R.style.AppThemePopUp);

        // Crea un'istanza di PopupMenu e collega la vista corretta
        PopupMenu popup = new PopupMenu(wrapper, view);

        // Inflaziona il menu dalla risorsa XML
        MenuInflater inflater = popup.getMenuInflater();
        // The popup is styled through the ContextThemeWrapper and reports clicks to
        // onMenuItemClick on this activity.
        inflater.inflate(R.menu.popup_vpn_menu, popup.getMenu());

        // Imposta il listener per gli item del menu
        popup.setOnMenuItemClickListener(this);

        // Mostra il PopupMenu
        popup.show();

    }

    /***
     * Gestione click per menu LISTA POPUP
     */
    // Questo è il metodo che gestisce il clic sugli item del menu

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Actions are chosen by comparing the item's title with string resources, so the menu
        // titles must match those strings exactly. The row comes from selectedPosition, saved by
        // the long click.
        String itemTitle = (String) item.getTitle();
        if (serverListView != null) {
            OvpnServer selectedItem = (OvpnServer) serverListView.getItemAtPosition(selectedPosition);

            if (itemTitle.equals(getResources().getString(R.string.Menu_EliminaEPG))) {
                // Deleting is refused while the switch is on; returning false tells PopupMenu the
                // click was not handled.
                if (vpnSwitch.isChecked()) {
                    Toast.makeText(VPNSettingActivity.this, getResources().getString(R.string.avvisoVpnAttiva), Toast.LENGTH_LONG).show();
                    return false;
                }
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.CustomAlertDialog);
                alertDialogBuilder.setTitle(selectedItem.getCountry());
                alertDialogBuilder.setMessage(getResources().getString(R.string.alertRimozioneServerVPN))
                        .setCancelable(false)
                        .setPositiveButton(getResources().getString(R.string.alertDialogBuilderPositivePlaylist), new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, int id) {

                                try {
                                    DeleteFileTask fileTask = new DeleteFileTask();
                                    // The row's OvpnServer is passed as the task argument, so the
                                    // task acts on the item chosen here even if selectedPosition
                                    // changes later.
                                    fileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, selectedItem);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.alertDialogBuilderNegativePlaylist), new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                removeDialog = alertDialogBuilder.create();
                removeDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        Button button2 = removeDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                        button2.setBackgroundResource(R.drawable.info_button);
                        Button button3 = removeDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        button3.setBackgroundResource(R.drawable.info_button);
                    }
                });
                removeDialog.show();
                return true;
            } else if (itemTitle.equals(getResources().getString(R.string.Menu_EliminaTuTTiVPN))) {
                if (vpnSwitch.isChecked()) {
                    Toast.makeText(VPNSettingActivity.this, getResources().getString(R.string.avvisoVpnAttiva), Toast.LENGTH_LONG).show();
                    return false;
                }
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.CustomAlertDialog);
                // Delete-all reuses the long-pressed row's country as the dialog title, but the
                // task removes every server of this user.
                alertDialogBuilder.setTitle(selectedItem.getCountry());
                alertDialogBuilder.setMessage(getResources().getString(R.string.alertRimozioneServerVPN))
                        .setCancelable(false)
                        .setPositiveButton(getResources().getString(R.string.alertDialogBuilderPositivePlaylist), new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, int id) {
                                try {
                                    new DeleteAllFilesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.alertDialogBuilderNegativePlaylist), new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                removeDialog = alertDialogBuilder.create();
                removeDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        Button button2 = removeDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                        button2.setBackgroundResource(R.drawable.info_button);
                        Button button3 = removeDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        button3.setBackgroundResource(R.drawable.info_button);
                    }
                });
                removeDialog.show();
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Removes one server: it deletes the copied file, drops the entry from serverFiles, clears the
     * selection if it pointed there, and saves users. If the selection was cleared, onPostExecute
     * simulates a tap on the first row so another server gets selected.
     */
    private class DeleteFileTask extends AsyncTask<Object, Void, Void> {
        OvpnServer fileToDelete;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The list shows a copy while the task changes serverFiles; onPostExecute binds serverFiles again.
            serverListView.setAdapter(new ServerVpnAdapter(VPNSettingActivity.this, new ArrayList<OvpnServer>(serverFiles), selectedUser.getSelectedServer()));
            progressDialog = new ProgressDialog(VPNSettingActivity.this);
            progressDialog.setMessage(getResources().getString(R.string.alertRimozioneServerVPN));
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (serverFiles != null) {
                try {
                    ListView listView = findViewById(R.id.listViewVPN);
                    ServerVpnAdapter adapter = new ServerVpnAdapter(VPNSettingActivity.this, serverFiles, selectedUser.getSelectedServer());
                    listView.setAdapter(adapter);
                    registerForContextMenu(listView);
                    adapter.notifyDataSetChanged();
                    // After the selected server has been deleted, the label is cleared and a click
                    // on row 0 is simulated. That click runs the row listener, which selects and
                    // saves the first remaining server.
                    if (selectedUser.getSelectedServer().equals("")) {
                        TextView serverScelto = findViewById(R.id.serverScelto);
                        serverScelto.setText("");
                        listView.performItemClick(listView.getAdapter().getView(0, null, null), 0, 0L);
                    }
                } catch (Exception ex) {
                    Log.e("VPN_Settings", "VPN Elimina errore" + ex.getMessage());
                }


            }
        }

        @Override
        protected Void doInBackground(Object... objects) {
            try {
                fileToDelete = (OvpnServer) objects[0];
                Gson gson = new Gson();
                SharedPreferences settings = getSharedPreferences("listaServer", MODE_PRIVATE);
                if (serverFiles != null) {
                    int i = 0;
                    for (OvpnServer server : serverFiles) {
                        // Matches on file name and country together; only the first match is
                        // removed.
                        if (server.getFileName().equals(fileToDelete.getFileName()) && server.getCountry().equals(fileToDelete.getCountry())) {
                            try {
                                File directory = getDir("ovpn", Context.MODE_PRIVATE);
                                // The file is rebuilt from the private ovpn directory and the
                                // name, not from the stored absolute path.
                                File file = new File(directory, server.getFileName());
                                file.delete();
                            } catch (Exception ee) {
                            }
                            if (selectedUser.getSelectedServer().equals(server.getFileName())) {
                                selectedUser.setSelectedServer("");
                            }
                            // Removal uses the counted index and is followed at once by break.
                            // Continuing the for-each after a remove would throw
                            // ConcurrentModificationException.
                            serverFiles.remove(i);
                            break;
                        }
                        ++i;
                    }
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("listaUserVpn", gson.toJson(users));
                    editor.apply();

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Removes every server of this user. It deletes each copied file, empties serverFiles in
     * place, clears the selection and saves users. onPostExecute then clears the label and
     * simulates a click on row 0.
     */
    private class DeleteAllFilesTask extends AsyncTask<Object, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The list shows a copy while the task changes serverFiles; onPostExecute binds serverFiles again.
            serverListView.setAdapter(new ServerVpnAdapter(VPNSettingActivity.this, new ArrayList<OvpnServer>(serverFiles), selectedUser.getSelectedServer()));
            progressDialog = new ProgressDialog(VPNSettingActivity.this);
            progressDialog.setMessage(getResources().getString(R.string.alertRimozioneServerVPN));
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (serverFiles != null) {
                try {
                    ListView listView = findViewById(R.id.listViewVPN);
                    ServerVpnAdapter adapter = new ServerVpnAdapter(VPNSettingActivity.this, serverFiles, selectedUser.getSelectedServer());
                    listView.setAdapter(adapter);
                    registerForContextMenu(listView);
                    adapter.notifyDataSetChanged();
                    TextView serverScelto = findViewById(R.id.serverScelto);
                    serverScelto.setText("");

                    // Simulates a tap on the first row so that the row click listener runs.
                    listView.performItemClick(listView.getAdapter().getView(0, null, null), 0, 0L);


                } catch (Exception ex) {
                    Log.e("VPN_Settings", "VPN Elimina errore" + ex.getMessage());
                }
            }

        }

        @Override
        protected Void doInBackground(Object... objects) {
            try {
                Gson gson = new Gson();
                SharedPreferences settings = getSharedPreferences("listaServer", MODE_PRIVATE);
                if (serverFiles != null) {

                    for (OvpnServer server : serverFiles) {
                        try {
                            File directory = getDir("ovpn", Context.MODE_PRIVATE);
                            File file = new File(directory, server.getFileName());
                            file.delete();

                        } catch (Exception ee) {
                        }
                        // Clears the selection; it repeats once per server with the same result,
                        // so afterwards no server is selected.
                        selectedUser.setSelectedServer("");
                    }
                    // clear() empties the existing list instead of assigning a new one, so the
                    // object that selectedUser references is the one emptied and then serialized.
                    serverFiles.clear();
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("listaUserVpn", gson.toJson(users));
                    editor.apply();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }
}
