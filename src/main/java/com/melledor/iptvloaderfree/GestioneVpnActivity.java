/*
 * Keeps a list of VPN users as a JSON array under "listaUserVpn" in the "listaServer" preferences
 * file, and lets the user add, open and delete entries. On creation, LoadUsersTask reads that list
 * and the stored "serverVPN" entry off the main thread. Its onPostExecute then builds the list
 * adapter, opens VPNSettingActivity on a tap, and records selectedPosition and shows the popup
 * menu on a long press. Adding goes through showAddUserDialog and AddUserClickListener; deleting
 * goes through onMenuItemClick, a confirmation dialog and DeleteUserTask. Each of these paths
 * re-reads the stored JSON into the shared userList field, replacing it before any adapter is
 * rebuilt.
 */
package com.melledor.iptvloaderfree;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;
import androidx.preference.PreferenceManager;

import com.google.android.exoplayer2.util.Log;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;

import de.blinkt.openvpn.core.OpenVPNThread;

import app.adapters.UserVpnAdapter;
import app.config.LocaleWrapper;
import vpn.config.OvpnServer;
import vpn.config.VpnServer;
import vpn.config.VpnUser;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class GestioneVpnActivity extends AppCompatActivity implements PopupMenu.OnMenuItemClickListener {
    /**
     * Kept as fields so that onPause and onDestroy can dismiss whichever of them is currently
     * showing.
     */
    AlertDialog deleteDialog, pendingDialog,addUserDialog;
    EditText userNameInput;
    ListView listView;
    /**
     * Starts empty and is replaced, not merged, each time stored JSON is parsed; the
     * duplicate-name check and every adapter use whatever list it holds at that moment.
     */
    private ArrayList<VpnUser> userList = new ArrayList<>();
    /**
     * Created in each task's onPreExecute and dismissed in the same task's onPostExecute, so it
     * always refers to the most recently started task's dialog.
     */
    public ProgressDialog progressDialog;
    /**
     * Written by the long-press listener just before the popup opens, then read by onMenuItemClick
     * to find which user the menu acts on.
     */
    int selectedPosition = 0;

    private SharedPreferences prefs;

    /**
     * Only null-checked before the static OpenVPNThread.stop() call in the delete confirmations.
     */
    private OpenVPNThread vpnThread = new OpenVPNThread();

    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        // The base context's resource configuration overwrites every field of the override except
        // uiMode, which is saved first and then put back.
        if (overrideConfiguration != null) {
            int uiMode = overrideConfiguration.uiMode;
            overrideConfiguration.setTo(getBaseContext().getResources().getConfiguration());
            overrideConfiguration.uiMode = uiMode;
        }
        super.applyOverrideConfiguration(overrideConfiguration);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Every resource lookup of this activity goes through the context returned by
        // LocaleWrapper.wrap rather than the raw one.
        super.attachBaseContext(LocaleWrapper.wrap(newBase));
    }

    /**
     * Builds and shows the add-user prompt. The positive button gets an empty listener here; the
     * real handler is attached after show(), when the button exists. That handler is a View
     * listener, so a rejected name leaves the dialog open instead of dismissing it.
     */
    protected void showAddUserDialog() {
        LayoutInflater li = LayoutInflater.from(this);
        View promptsView = li.inflate(R.layout.prompt_add_user_vpn, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.CustomAlertDialog);
        alertDialogBuilder.setView(promptsView);

        // Replaced by each call, so the field always points at the input of the latest prompt.
        userNameInput = promptsView.findViewById(R.id.titleView);

        alertDialogBuilder
                .setCancelable(true)
                .setMessage(getResources().getString(R.string.addVpnUser))
                .setNegativeButton(getResources().getString(R.string.alertDialogBuilderNegativePlaylist),
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        }).setPositiveButton(getResources().getString(R.string.alertDialogBuilderPositivePlaylist),
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int id) {

                    }
                });

        addUserDialog = alertDialogBuilder.create();
        // Both buttons are restyled once the dialog is on screen, because getButton returns them
        // only after the dialog has been shown.
        addUserDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button btn1 = addUserDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                btn1.setBackgroundResource(R.drawable.info_button);
                Button btn2 = addUserDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                btn2.setBackgroundResource(R.drawable.info_button);

            }
        });
        addUserDialog.show();

        // Setting the button's own click listener replaces the dialog's default behaviour, which
        // would close the dialog on every click; here it only closes once AddUserClickListener
        // accepts the name.
        Button saveUserButton = addUserDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        saveUserButton.setOnClickListener(new AddUserClickListener(addUserDialog, userNameInput));
    }

    /**
     * Validates the typed name, appends it to the stored user list, saves it and redraws the list,
     * then closes its dialog only if the name was accepted.
     */
    class AddUserClickListener implements View.OnClickListener {
        private final Dialog dialog;
        private final EditText input;

        public AddUserClickListener(Dialog dialog, EditText input) {
            this.dialog = dialog;
            this.input = input;
        }

        @Override
        public void onClick(View v) {
            boolean okName = true;

            // The trimmed length must be 2 to 15, and the whole text must be letters optionally
            // followed by digits; Pattern.matches needs a full match, so any space fails. For
            // example, "mario12" passes, "12mario" fails the pattern, "a" is too short and a
            // 16-letter name is too long.
            if ((input.getText().toString().trim().length() <= 1) || (input.getText().toString().trim().length() >= 16) || (!Pattern.matches("[a-zA-Z]+[a-zA-Z]*+[0-9]*", input.getText()) )) {
                input.setError(getResources().getString(R.string.ErrorNomeUserVPN));
                okName = false;
            }

            // Case-insensitive comparison against the in-memory list, so "Mario" is rejected when
            // "mario" already exists.
            for (VpnUser userV :
                    userList) {
                if (userV.getName().toLowerCase().equals(input.getText().toString().toLowerCase())) {
                    input.setError(getResources().getString(R.string.ErrorDuplicatoNomeUserVPN));
                    okName = false;
                }
            }

            // On success, the list is re-read from storage rather than taken from memory. The new
            // user is appended, and apply() writes the result to disk asynchronously.
            if (okName) {
                SharedPreferences serverVpnPref = getSharedPreferences("listaServer", MODE_PRIVATE);
                SharedPreferences.Editor editor = serverVpnPref.edit();
                Gson gson = new Gson();
                try {
                    // This local prefs shadows the activity's prefs field, which holds the default
                    // preferences; here it is the same "listaServer" file as serverVpnPref.
                    SharedPreferences prefs = getSharedPreferences("listaServer", MODE_PRIVATE);
                    String lista = prefs.getString("listaUserVpn", "[]");
                    Type collectionType = new TypeToken<ArrayList<VpnUser>>() {}.getType();
                    userList = gson.fromJson(lista, collectionType);

                    VpnUser vpnUser = new VpnUser();
                    // The name is stored as typed; since the pattern rejects any whitespace, this
                    // equals the trimmed text.
                    vpnUser.setName(input.getText().toString());


                    final ListView listView = findViewById(R.id.listViewUserVPN);
                    userList.add(vpnUser);
                    editor.putString("listaUserVpn", gson.toJson(userList));
                    editor.apply();


                    // With no stored server, the default "" makes Gson return null, so an empty
                    // VpnServer is used and the adapter receives "" as the selected name.
                    String jsonVpnServer = prefs.getString("serverVPN","");
                    VpnServer selectedServer = gson.fromJson(jsonVpnServer, VpnServer.class);
                    if(selectedServer == null)
                        selectedServer = new VpnServer();

                    UserVpnAdapter userVpnAdapter = new UserVpnAdapter(GestioneVpnActivity.this, userList,selectedServer.getName() != null ? selectedServer.getName() : "" );
                    listView.setAdapter(userVpnAdapter);
                    registerForContextMenu(listView);
                    userVpnAdapter.notifyDataSetChanged();
                } catch (Exception exc) {
                    Log.e("-- VPN User", "Add User VPN: " + exc.getMessage());
                }
                // Reached for every accepted name, even if saving threw, so the prompt closes
                // either way; rejected names keep it open with the error shown.
                dialog.cancel();
            }
        }
    }

    /**
     * A CARICA_ADD extra of 2 starts PresentationActivity in a fresh task. Any other value,
     * including a missing extra (read as 0), returns to MainActivity with CLEAR_TOP and finishes
     * this activity.
     */
    @Override
    public void onBackPressed() {
        Intent intent;
        Intent i = getIntent();
        int caricaAdd = i.getIntExtra("CARICA_ADD", 0);

        if (caricaAdd == 2) {
            intent = new Intent(this, PresentationActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        } else {
            intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            finish();
        }
        startActivity(intent);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is chosen before super.onCreate and setContentView, so the inflated views pick
        // it up.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Boolean blacktheme = prefs.getBoolean("blacktheme", false);
        if(blacktheme) { setTheme(R.style.Theme_Black); }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gestione_vpn);

        try {
            // Takes the title from this activity's manifest label; any failure, such as a missing
            // action bar, is ignored and the default title stays.
            final int titleId = getPackageManager().getActivityInfo(this.getComponentName(), 0).labelRes;
            if (titleId > 0) getSupportActionBar().setTitle(titleId);       // Set Title Action bar from layout.
        } catch (Exception e) {
        }

        final ImageButton backHome = findViewById(R.id.backHome);
        if (backHome != null) {
            backHome.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        final ImageButton aggiungiUserVPN = findViewById(R.id.add_vpnUser);
        aggiungiUserVPN.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // On the first click the field is null, so the prompt is built and shown; the
                // isShowing check then sees it open and skips a second one. On later clicks a new
                // prompt is built only when none is visible.
                if (addUserDialog == null)
                    showAddUserDialog();

                if(addUserDialog.isShowing() == false)
                    showAddUserDialog();
            }
        });

        // The list is filled asynchronously; until this task's onPostExecute runs, the listView
        // field stays null.
        new LoadUsersTask().execute();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps any dialog window from outliving the activity; errors during
        // dismissal are ignored.
        try {
            if (addUserDialog != null && addUserDialog.isShowing())
                addUserDialog.dismiss();
            if (deleteDialog != null && deleteDialog.isShowing())
                deleteDialog.dismiss();
            if (pendingDialog != null && pendingDialog.isShowing())
                pendingDialog.dismiss();
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Only the item whose title equals R.string.Menu_EliminaEPG is handled, and it returns
        // true. Other items return false, and true is returned when the list has not loaded yet.
        String item_title = (String) item.getTitle();

        if (listView != null) {
            int position = selectedPosition;
            // The user comes from the position recorded by the long-press listener.
            final VpnUser userselected = (VpnUser) listView.getItemAtPosition(position);
            if (item_title.equals(getResources().getString(R.string.Menu_EliminaEPG))) {
                SharedPreferences serverVpnPref = getSharedPreferences("listaServer", MODE_PRIVATE);
                Gson gson = new Gson();
                String jsonVpnServer = serverVpnPref.getString("serverVPN","");
                VpnServer selectedServer = gson.fromJson(jsonVpnServer, VpnServer.class);
                if(selectedServer == null)
                    selectedServer = new VpnServer();

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.CustomAlertDialog);
                alertDialogBuilder.setTitle(userselected.getName());

                // Both branches stop OpenVPN and start DeleteUserTask; they differ only in the
                // message. The warning text is used when the stored server's name equals this
                // user's name.
                if(selectedServer.getName() != null && selectedServer.getName().equals(userselected.getName()))
                    alertDialogBuilder.setMessage((getResources().getString(R.string.alertAttenzioneConfermaEliminUserVPN)))
                          .setCancelable(false)
                          .setPositiveButton(getResources().getString(R.string.alertDialogBuilderPositivePlaylist),
                                  new DialogInterface.OnClickListener() {
                                       public void onClick(final DialogInterface dialog, int id) {

                                          try {
                                              // The VPN thread is stopped before the user's files
                                              // are removed; a failure is only printed and the
                                              // deletion still proceeds.
                                              if (vpnThread != null)
                                                  OpenVPNThread.stop();

                                          } catch (Exception exc) {
                                              exc.printStackTrace();
                                          }

                                       try {
                                              // The thread-pool executor lets the deletion run
                                              // without waiting behind other AsyncTasks on the
                                              // default serial executor.
                                              new DeleteUserTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, userselected);
                                        } catch (Exception exc) {
                                         }
                                       }
                                      })
                                      .setNegativeButton(getResources().getString(R.string.alertDialogBuilderNegativePlaylist),
                                       new DialogInterface.OnClickListener() {
                                           public void onClick(final DialogInterface dialog, int id) {
                                                dialog.cancel();
                                                 }
                                            });
                else
                    alertDialogBuilder.setMessage((getResources().getString(R.string.alertConfermaEliminVPN)))
                            .setCancelable(false)
                            .setPositiveButton(getResources().getString(R.string.alertDialogBuilderPositivePlaylist),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog, int id) {

                                            try {
                                                if (vpnThread != null)
                                                    OpenVPNThread.stop();

                                            } catch (Exception exc) {
                                                exc.printStackTrace();
                                            }

                                            try {
                                                new DeleteUserTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, userselected);
                                            } catch (Exception exc) {
                                            }
                                        }
                                    })
                            .setNegativeButton(getResources().getString(R.string.alertDialogBuilderNegativePlaylist),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                // Stored in the field so that onPause and onDestroy can dismiss it.
                deleteDialog = alertDialogBuilder.create();
                deleteDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        Button btn1 = deleteDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                        btn1.setBackgroundResource(R.drawable.info_button);
                        Button btn2 = deleteDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        btn2.setBackgroundResource(R.drawable.info_button);

                    }
                });
                deleteDialog.show();


                return true;

            }
            return false;
        }
        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow follows the same path as the back key; the event is still passed to the
        // superclass afterwards.
        switch (item.getItemId()) {
            case android.R.id.home:
                // app icon in action bar clicked; go home
                onBackPressed();
                break;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Any open prompt is dismissed on pause, so a name being typed is lost if the activity
        // goes to the background.
        try {

            if (addUserDialog != null && addUserDialog.isShowing()) {
                addUserDialog.dismiss();
            }

            if (deleteDialog != null && deleteDialog.isShowing()) {
                deleteDialog.dismiss();
            }

            if (pendingDialog != null && pendingDialog.isShowing()) {
                pendingDialog.dismiss();
            }

        } catch (Exception e) {
        }
    }

    /**
     * Inflates the VPN popup next to the long-pressed row; clicks on its items go to
     * onMenuItemClick through this activity.
     */
    public void showPopupMenu(View view) {
        ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.AppThemePopUp);
        PopupMenu popup = new PopupMenu(ctw, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.popup_vpn_menu, popup.getMenu());

        popup.setOnMenuItemClickListener(this);
        popup.show();
    }

    /**
     * Removes one user, and the .ovpn files of its servers, from storage in the background, then
     * rebuilds the list on the main thread.
     */
    private class DeleteUserTask extends AsyncTask<Object, Void, Void> {

        VpnUser user;
        private String name = null;



        @Override
        protected Void doInBackground(Object... params) {
            int index = 0;
            try {
                // The list is re-read from storage here, replacing the in-memory field; a null
                // result ends the task with nothing saved.
                user = (VpnUser) params[0];
                Gson gson = new Gson();
                SharedPreferences serverVpnPref = getSharedPreferences("listaServer", MODE_PRIVATE);
                String lista = serverVpnPref.getString("listaUserVpn", "[]");
                Type collectionType = new TypeToken<ArrayList<VpnUser>>() {
                }.getType();
                userList = gson.fromJson(lista, collectionType);
                if (userList == null)
                    return null;
                // Only the first exact, case-sensitive name match is removed. The loop breaks
                // right after remove(index), so the iterator is never advanced over a modified
                // list, which would throw ConcurrentModificationException.
                for (VpnUser userV :
                        userList) {
                    if (userV.getName().equals(user.getName())) {


                        if (userV.getServers() != null) {
                            for (OvpnServer server :
                                    userV.getServers()) {
                                try {

                                    // Each server's file lives in the app-private "ovpn"
                                    // directory; a failure on one file is ignored, so the
                                    // remaining files are still deleted.
                                    File path = getDir("ovpn", MODE_PRIVATE);
                                    File file = new File(path, server.getFileName());
                                    file.delete();
                                } catch (Exception exc) {
                                }
                            }
                        }
                        userList.remove(index);
                        break;
                    }
                    index++;
                }

                // Saved even when no name matched, in which case the stored list is rewritten
                // unchanged.
                SharedPreferences.Editor editor = serverVpnPref.edit();
                editor.putString("listaUserVpn", gson.toJson(userList));
                editor.apply();

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // This relies on onPreExecute having created progressDialog. If the list could not be
            // read, the old adapter is left in place.
            if (progressDialog.isShowing())
                progressDialog.dismiss();

            if (userList == null)
                return;

            try {

                Gson gson = new Gson();
                SharedPreferences prefs = getSharedPreferences("listaServer", MODE_PRIVATE);
                String jsonVpnServer = prefs.getString("serverVPN","");
                VpnServer selectedServer = gson.fromJson(jsonVpnServer, VpnServer.class);
                if(selectedServer == null)
                    selectedServer = new VpnServer();

                // A new adapter is built over the updated list, with the stored server's name or
                // "" when there is none.
                final ListView listView = findViewById(R.id.listViewUserVPN);
                UserVpnAdapter userVpnAdapter = new UserVpnAdapter(GestioneVpnActivity.this, userList,selectedServer.getName() != null ? selectedServer.getName() : "");
                listView.setAdapter(userVpnAdapter);
                registerForContextMenu(listView);
                userVpnAdapter.notifyDataSetChanged();
            } catch (Exception exc) {
                Log.e("VPN_Settings", "VPN Elimina errore" + exc.getMessage());
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before doInBackground, so the spinner is visible for the
            // whole removal and cannot be cancelled.
            progressDialog = new ProgressDialog(GestioneVpnActivity.this);
            progressDialog.setMessage(getResources().getString(R.string.alertRimozioneUserVPN));
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }
    }

    /**
     * Reads the stored users and selected server once at startup, then wires the list's tap and
     * long-press handling.
     */
    private class LoadUsersTask extends AsyncTask<Object, Void, Void> {

        VpnServer server;

        @Override
        protected Void doInBackground(Object... params) {
            try {
                Gson gson = new Gson();
                SharedPreferences prefs = getSharedPreferences("listaServer", MODE_PRIVATE);
                String lista = prefs.getString("listaUserVpn", "[]");
                Type collectionType = new TypeToken<ArrayList<VpnUser>>() {
                }.getType();
                userList = gson.fromJson(lista, collectionType);

                String jsonVpnServer = prefs.getString("serverVPN","");
                // Kept in a field because onPostExecute needs its name; an empty VpnServer
                // replaces a missing entry.
                server = gson.fromJson(jsonVpnServer, VpnServer.class);
                if(server == null)
                    server = new VpnServer();

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @SuppressLint("WrongThread")
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (progressDialog.isShowing())
                progressDialog.dismiss();

            try {
                // This assigns the listView field, which onMenuItemClick requires to be non-null
                // before it acts on any menu item.
                listView = findViewById(R.id.listViewUserVPN);
                UserVpnAdapter userVpnAdapter = new UserVpnAdapter(GestioneVpnActivity.this, userList,server.getName() != null ? server.getName() : "");
                listView.setAdapter(userVpnAdapter);
                listView.setOnItemClickListener(new ListView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        // A tap opens VPNSettingActivity for that user's name and finishes this
                        // activity; CARICA_ADD=2 is passed on only when this activity received it.
                        final VpnUser vpnUtente = (VpnUser) listView.getItemAtPosition(position);
                        Intent intent = new Intent(GestioneVpnActivity.this, VPNSettingActivity.class);
                        intent.putExtra("VPNUtente", vpnUtente.getName());
                        Intent i = getIntent();
                        int caricaAdd = i.getIntExtra("CARICA_ADD", 0);
                        if (caricaAdd == 2)
                            intent.putExtra("CARICA_ADD", 2);
                        startActivity(intent);
                        finish();
                    }
                });

                listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                        // The position is stored before the popup opens, because the menu callback
                        // receives no row information.
                        selectedPosition = position;
                        showPopupMenu(view);
                        return true;
                    }
                });
                registerForContextMenu(listView);
            } catch (Exception exc) {
                Log.e("VPN_Settings", "VPN Carica JSON errore" + exc.getMessage());
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Replaces progressDialog with a non-cancellable spinner shown while the users load.
            progressDialog = new ProgressDialog(GestioneVpnActivity.this);
            progressDialog.setMessage(getResources().getString(R.string.alertCaricamentoUserVPN));
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }
    }
}
