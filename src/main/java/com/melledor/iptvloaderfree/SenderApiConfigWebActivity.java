/*
 * Lets the user collect playlist entries (a URL or path with a title) and EPG URLs through two
 * dialogs, then uploads them as one temporary text file with the transfer library's SendTask. The
 * confirm listeners check the input, add it to playlistEntries or epgEntries, write it to the
 * on-screen log and enable the send button. startSend builds the file on a worker thread and then
 * creates and starts the task on the main thread through a Handler. The task listener shows the
 * received key, keeps its expiry in expiryTime and shows that expiry when the transfer succeeds.
 * onCreate must run first, because it sets up the views, the log adapter and Task.init that the
 * later steps rely on.
 */
package com.melledor.iptvloaderfree;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lanlazo.android.sendanywhere.sdk.SendTask;
import com.lanlazo.android.sendanywhere.sdk.Task;
import com.google.android.material.textfield.TextInputEditText;

import vpn.config.ConfigSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.config.LocaleWrapper;
import app.config.SendableFile;

public class SenderApiConfigWebActivity extends AppCompatActivity {



    /**
     * Default shared preferences, read in onCreate for the theme and in startSend for the optional
     * transfer server address.
     */
    private SharedPreferences preferences;
    /**
     * Holds whichever add dialog was created last, playlist or EPG; both dialogs share this one
     * field, so the add buttons check it before opening another.
     */
    private AlertDialog dialog;
    private EditText titleInput;
    private EditText urlInput;
    private Button pasteButton;

    /**
     * Each element is "text,label" as built by PlaylistConfirmListener, for example
     * "/lists/a.m3u,News"; createConfigFile writes them in insertion order.
     */
    private ArrayList<String> playlistEntries = new ArrayList<>();
    /**
     * Trimmed EPG URLs accepted by EpgConfirmListener, written after all playlist lines.
     */
    private ArrayList<String> epgEntries = new ArrayList<>();

    private Button addPlaylistButton;
    private Button addEpgButton;
    private Button senderButton;
    private ListView logList;
    public TextView resultText;
    private FrameLayout progressBar;
    /**
     * Set from the key callback while the task is preparing and read when it finishes with
     * success; it stays null until a key arrives.
     */
    private Timestamp expiryTime;

    /**
     * Adds a line to the log list and refreshes it; it touches the adapter created in onCreate, so
     * callers run it on the main thread (the worker in startSend posts through the handler).
     */
    private void appendLog(String message) {
        ArrayAdapter<String> adapter = (ArrayAdapter) logList.getAdapter();
        adapter.add(message);
        adapter.notifyDataSetChanged();
    }

    /**
     * The three buttons are disabled before any work starts, so no second send or new entry can be
     * added while the file is built and the task runs.
     */
    private void startSend() {
        senderButton.setEnabled(false);
        addEpgButton.setEnabled(false);
        addPlaylistButton.setEnabled(false);

        // A single worker thread builds the file off the main thread; the shutdown call after
        // execute lets that one queued job finish and then lets the thread end.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(new Runnable() {
            @Override
            public void run() {
                File file = null;
                try {
                    // Writes the current playlist and EPG lists to a temporary file; on
                    // IOException the buttons are enabled again so the user can retry.
                    file = createConfigFile();
                } catch (IOException e) {
                    e.printStackTrace();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            appendLog("ERROR: Could not create config file.");
                            senderButton.setEnabled(true);
                            addEpgButton.setEnabled(true);
                            addPlaylistButton.setEnabled(true);
                        }
                    });
                    return;
                }

                // createConfigFile succeeded when this point is reached, so file is not null.
                Uri uri = Uri.fromFile(file);

                // Wraps the file uri for the transfer task.
                SendableFile sendable = new SendableFile(SenderApiConfigWebActivity.this, uri);
                if (!sendable.hasUri()) {
                    // The log line is posted to the main thread, which owns the list adapter; the
                    // send buttons stay disabled after this early return.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            appendLog("ERROR: Invalid file info.");
                        }
                    });
                    return;
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The task is created and started on the main thread, with the single file
                        // passed as a one-element list.
                        final SendTask task = new SendTask(SenderApiConfigWebActivity.this, Arrays.asList(sendable), true);
                        // The transfer server address is a setting; without it the library's own
                        // default address is used.
                        String apiServer = preferences.getString("transfer_api_server", null);
                        if (apiServer != null) {
                            task.setOption(Task.Option.API_SERVER, apiServer);
                        }

                        // The progress view may be missing from the layout, so every use of it is
                        // null-checked.
                        if(progressBar != null){
                            progressBar.setVisibility(View.VISIBLE);
                        }

                        task.setOnTaskListener(new Task.OnTaskListener() {
                            @Override
                            public void onNotify(int type, int code, Object param) {
                                if (type == Task.State.PREPARING) {
                                    // a key has been generated for the transfer
                                    if (code != Task.DetailedState.PREPARING_UPDATED_KEY) return;

                                    String key = (String) param;
                                    if (key == null) return;
                                    // Shows the key in the keySender field so the receiver can
                                    // type it in.
                                    TextInputEditText chiave = findViewById(R.id.keySender);
                                    chiave.setText(key);
                                    appendLog(String.format("Received key: %s", key));
                                    // expiry time of the key, in seconds
                                    expiryTime = new Timestamp((Long) task.getValue(Task.Value.EXPIRES_TIME) * 1000L);
                                    appendLog(String.format("Expires at: %s", expiryTime));
                                } else if (type == Task.State.TRANSFERRING) {
                                    // transfer progress
                                    Task.FileState state = (Task.FileState) param;
                                    if (state == null) return;

                                    // Logs one line per progress callback as "name: sent/total",
                                    // for example "sendConf123.txt: 512/2048".
                                    appendLog(String.format("%s: %s/%s",
                                            state.getFile().getLastPathSegment(),
                                            state.getTransferSize(),
                                            state.getTotalSize()));
                                } else if (type == Task.State.FINISHED) {
                                    // transfer finished
                                    if(progressBar != null){
                                        progressBar.setVisibility(View.GONE);
                                    }

                                    switch (code) {
                                        case Task.DetailedState.FINISHED_SUCCESS:
                                            appendLog("Transfer finished (success)");
                                            // The pattern gives year.month.day, a dash, then
                                            // 24-hour time; the formatted expiry goes into
                                            // resultText, which is then made visible.
                                            SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd - HH:mm");
                                            // expiryTime is set only when a key arrives
                                            // (PREPARING_UPDATED_KEY); if a success code comes without that,
                                            // formatting a null Timestamp fails here.
                                            String formattedExpiryTime = formatter.format(expiryTime);
                                            resultText.setText("Codice Valido fino al: " + formattedExpiryTime);
                                            resultText.setVisibility(View.VISIBLE);
                                            return;
                                        case Task.DetailedState.FINISHED_CANCEL:
                                            appendLog("Transfer finished (canceled)");
                                            break;
                                        case Task.DetailedState.FINISHED_ERROR:
                                            appendLog("Transfer finished (error!)");
                                            break;
                                        default:
                                            // Codes other than the three FINISHED ones return without
                                            // hiding further state, so the buttons are left as
                                            // they were.
                                            return;
                                    }

                                    // After a cancel or error finish all three buttons stay
                                    // disabled, so a new send needs the activity to be opened
                                    // again.
                                    senderButton.setEnabled(false);
                                    addEpgButton.setEnabled(false);
                                    addPlaylistButton.setEnabled(false);
                                } else if (type == Task.State.ERROR) {
                                    // transfer error
                                    if(progressBar != null){
                                        progressBar.setVisibility(View.GONE);
                                    }

                                    // Only two error codes are logged; any other error code still
                                    // hides the progress view and disables the buttons, but adds
                                    // no log line.
                                    if (code == SendTask.DetailedState.ERROR_NO_REQUEST) {
                                        appendLog("Timeout for waiting recipient");
                                    } else if (code == Task.DetailedState.ERROR_SERVER_NETWORK) {
                                        appendLog("Network or Server Error!");
                                    }

                                    senderButton.setEnabled(false);
                                    addEpgButton.setEnabled(false);
                                    addPlaylistButton.setEnabled(false);
                                }
                            }
                        });

                        // Starts the transfer; from here on the listener above drives all UI
                        // changes.
                        task.start();
                    }
                });
            }
        });
        executor.shutdown();
    }

    /**
     * Replaces the requested configuration with the base context's current one and keeps only the
     * requested uiMode, so the locale set up in attachBaseContext is not overridden while night
     * mode still follows the request.
     */
    @Override
    public void applyOverrideConfiguration(Configuration newConfiguration) {
        if (newConfiguration != null) {
            int uiMode = newConfiguration.uiMode;
            newConfiguration.setTo(getBaseContext().getResources().getConfiguration());
            newConfiguration.uiMode = uiMode;
        }
        super.applyOverrideConfiguration(newConfiguration);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context with LocaleWrapper before anything else uses it, so resources
        // resolve with the wrapped locale.
        super.attachBaseContext(LocaleWrapper.wrap(base));
    }


    /**
     * The file goes to the default temp directory and is marked for deletion when the VM exits.
     * Playlist lines come first with the "*|P|>" prefix, then EPG lines with "*|E|>", each ending
     * in a newline, whatever order the user added them in; empty lists give an empty file. Bytes
     * use the platform default charset.
     */
    public File createConfigFile() throws IOException {
        File file = File.createTempFile("sendConf", ".txt");
        file.deleteOnExit();
        // try-with-resources closes the stream before the file is returned, so its content is
        // complete when startSend reads it.
        try (FileOutputStream writer = new FileOutputStream(file)) {
            for (String playlistEntry : playlistEntries) {
                writer.write(( "*|P|>" + playlistEntry + "\n" ).getBytes());
            }
            for (String epgEntry : epgEntries) {
                writer.write(( "*|E|>" + epgEntry + "\n" ).getBytes());
            }
            return file;
        }
    }

    @Override
    public void onBackPressed() {
        // CARICA_ADD is passed through to the next screen; 0 is used when the extra is missing.
        int caricaAdd = getIntent().getIntExtra("CARICA_ADD", 0);

        // When the shared navigation flag is 1 the app restarts from the splash screen in a new
        // cleared task and then ends the process with exit(0).
        if (ServerActivity.navigationFlag == 1) {

            Intent i = new Intent(SenderApiConfigWebActivity.this, SplashActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            startActivity(i);

            Runtime.getRuntime().exit(0);

        } else {
            Intent i;
            // With CARICA_ADD equal to 2 the task is cleared, which removes this activity as well;
            // otherwise CLEAR_TOP is used and this activity calls finish explicitly before the new
            // one starts.
            if(caricaAdd == 2){
                i = new Intent(SenderApiConfigWebActivity.this, SceltaApiConfigWebActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                i.putExtra("CARICA_ADD", caricaAdd);
            }else {
                i = new Intent(SenderApiConfigWebActivity.this, SceltaApiConfigWebActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.putExtra("CARICA_ADD", caricaAdd);
                finish();
            }
            startActivity(i);
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The theme has to be set before setContentView so the inflated views use it.
        final Boolean blacktheme = preferences.getBoolean("blacktheme", false);
        if (blacktheme) setTheme(R.style.Theme_Black);
        setContentView(R.layout.activity_sender_api_config_web);
        // Keeps the screen on while this activity is visible, so it does not sleep while waiting
        // for the receiver.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        ImageButton backChosePrinc = findViewById(R.id.backHome);
        if (backChosePrinc != null) {
            backChosePrinc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();

                }
            });
        }

        logList = findViewById(R.id.logSender);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        logList.setAdapter(adapter);
        // Keeps the newest log line in view as lines are appended.
        logList.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

        resultText = findViewById(R.id.txtApiRisultato);
        progressBar = findViewById(R.id.progressBarSender);

        addPlaylistButton = findViewById(R.id.buttonAddPlay);
        addPlaylistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the first click dialog is null and a dialog is shown; the second check then
                // finds it showing and skips it, so only one dialog opens. Later clicks open a new
                // one only when the last dialog is not showing.
                if (dialog == null) {
                    showAddPlaylistDialog();
                }

                if (!dialog.isShowing()) {
                    showAddPlaylistDialog();
                }
            }
        });

        addEpgButton = findViewById(R.id.buttonAddEPG);
        addEpgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog == null) {
                    showAddEpgDialog();
                }

                if (!dialog.isShowing()) {
                    showAddEpgDialog();
                }
            }
        });

        senderButton = findViewById(R.id.sender);
        senderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSend();
            }
        });


        // Initialises the transfer library with a string resource; this runs before any click can
        // reach startSend and create a SendTask.
        Task.init(getResources().getString(R.string.API_SEND_ANYWHERE));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The dialog keeps its input while the app is left to copy a URL, and is dismissed here
        // so it is not left attached to a destroyed window.
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    protected void showAddPlaylistDialog() {

        // A new view and dialog are built on each call; titleInput, urlInput and pasteButton are
        // rebound to the newest dialog's fields.
        View promptsView = LayoutInflater.from(this).inflate(R.layout.prompt_edit_add_playlist, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.CustomAlertDialog);

        alertDialogBuilder.setView(promptsView);

        titleInput = promptsView.findViewById(R.id.titleView);
        urlInput = promptsView.findViewById(R.id.urlView);
        pasteButton = promptsView.findViewById(R.id.buttonIncolla);
        pasteButton.setVisibility(View.VISIBLE);
        pasteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Copies the first clipboard item into the URL field; any failure, such as an
                    // empty clipboard or an item with no text, is swallowed and the field is left
                    // unchanged.
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData abc = clipboard.getPrimaryClip();

                    ClipData.Item item = abc.getItemAt(0);

                    urlInput.setText(item.getText().toString());
                } catch (Exception ignored) {
                }
            }
        });
        // One ConfigSettings per dialog holds the label and text between confirm clicks until an
        // entry is added.
        final ConfigSettings playlist = new ConfigSettings();

        // set dialog message
        alertDialogBuilder
                .setCancelable(true)
                .setMessage(getResources().getString(R.string.alertDialogBuilderMessaggioPlaylist))
                .setNegativeButton(getResources().getString(R.string.alertDialogBuilderNegativePlaylist),
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                .setPositiveButton(getResources().getString(R.string.alertDialogBuilderPositivePlaylist),
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, int id) {
                                // il comportamento per il PositiveButton viene sovrascritto da OnClickListener
                                // per evitare che si chiuda la dialog prima di aver fatto i controlli sull'input dei campi
                            }
                        });

        dialog = alertDialogBuilder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // The button backgrounds can only be set once the dialog is shown, because
                // getButton returns the buttons only after that.
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setBackgroundResource(R.drawable.info_button);
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundResource(R.drawable.info_button);
            }
        });

        // show it
        dialog.show();

        // Installing this listener after show() replaces the default positive action, so the
        // dialog closes only when PlaylistConfirmListener dismisses it after checking the input.
        final Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new PlaylistConfirmListener(dialog, titleInput, urlInput, playlist, true));
    }

    protected void showAddEpgDialog() {

        View promptsView = LayoutInflater.from(this).inflate(R.layout.prompt_edit_add_epg, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.CustomAlertDialog);

        alertDialogBuilder.setView(promptsView);

        // Despite its name this holds the EPG URL field, which the paste button and
        // EpgConfirmListener both use.
        final EditText title = promptsView.findViewById(R.id.urlViewEPG);
        Button incolla = promptsView.findViewById(R.id.buttonIncolla);
        incolla.setVisibility(View.VISIBLE);
        incolla.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData abc = clipboard.getPrimaryClip();

                    ClipData.Item item = abc.getItemAt(0);

                    title.setText(item.getText().toString());
                } catch (Exception ignored) {
                }
            }
        });

        // set dialog message
        alertDialogBuilder
                .setCancelable(true)
                .setMessage(getString(R.string.dialogInsertGuidaTv))
                .setNegativeButton(getResources().getString(R.string.alertDialogBuilderNegativePlaylist),
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                .setPositiveButton(getResources().getString(R.string.alertDialogBuilderPositivePlaylist),
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, int id) {
                                // il comportamento per il PositiveButton viene sovrascritto da OnClickListener
                                // per evitare che si chiuda la dialog prima di aver fatto i controlli sull'input dei campi
                            }
                        });


        dialog = alertDialogBuilder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setBackgroundResource(R.drawable.info_button);
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundResource(R.drawable.info_button);
            }
        });
        // show it
        dialog.show();

        // As in the playlist dialog, the listener is set after show() so invalid input keeps the
        // dialog open.
        final Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new EpgConfirmListener(dialog, title));
    }

    /**
     * Checks the EPG URL field when the positive button is clicked and, on success, records the
     * entry and closes the dialog; on failure it marks the field with an error and the dialog
     * stays open.
     */
    private class EpgConfirmListener implements View.OnClickListener {

        private final Dialog dialog;
        private final EditText urlField;

        private EpgConfirmListener(Dialog dialog, EditText urlField) {
            this.dialog = dialog;
            this.urlField = urlField;
        }

        @Override
        public void onClick(View v) {
            // An empty or all-blank field gets the "blank" error; text that is present but fails
            // URLUtil.isValidUrl gets the "invalid" error.
            if (urlField.getText().toString().trim().length() > 0) {

                if (URLUtil.isValidUrl(urlField.getText().toString().trim())) {
                    try {
                        // The trimmed URL is stored and logged, and the send button is enabled
                        // because the upload now has content.
                        epgEntries.add(urlField.getText().toString().trim());
                        appendLog(urlField.getText().toString().trim());
                        senderButton.setEnabled(true);

                        dialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    urlField.setError(getResources().getString(R.string.urlErrorValidoCustomListenerPlaylist));
                }

            } else {
                urlField.setError(getResources().getString(R.string.urlErrorValidoBCustomListenerPlaylist));
            }

        }
    }


    /**
     * Checks the title and URL fields of the playlist dialog and, when both pass, adds one
     * "text,label" entry and closes the dialog. Each field that fails gets its own error, so both
     * can be marked in one click.
     */
    class PlaylistConfirmListener implements View.OnClickListener {

        private final Dialog dialog;
        private final EditText titleField;
        private final EditText urlField;
        private final ConfigSettings playlist;
        private final boolean dismissOnAdd;

        public PlaylistConfirmListener(Dialog dialog, EditText titleField, EditText urlField, ConfigSettings playlist, boolean dismissOnAdd) {
            this.dialog = dialog;
            this.titleField = titleField;
            this.urlField = urlField;
            this.playlist = playlist;
            this.dismissOnAdd = dismissOnAdd;
        }

        @Override
        public void onClick(final View v) {

            boolean control_for_name = true;

            // The trimmed title must have 3 to 14 characters: "TV" (2) and a 15-character title
            // are rejected, "News" (4) is accepted.
            if (titleField.getText().toString().trim().length() > 2
                    && titleField.getText().toString().trim().length() < 15) {
                playlist.setLabel(titleField.getText().toString().trim());

            } else {
                titleField.setError(getResources().getString(R.string.TitoloErrorNumCharCustomListenerPlaylist));
                control_for_name = false;
            }

            if (urlField.getText().toString().trim().length() > 0) {

                // URLUtil.isValidUrl checks the trimmed text, but the slash test uses the raw
                // text, so " /a.m3u" with a leading space passes neither check, while "/a.m3u" is
                // accepted as a path.
                if (URLUtil.isValidUrl(urlField.getText().toString().trim()) || urlField.getText().toString().startsWith("/")) {
                    // The URL is stored even when the title failed, but nothing is added until a
                    // click where both checks pass.
                    playlist.setText(urlField.getText().toString().trim());
                    if (control_for_name) {
                        try {
                            // The entry joins text and label with a comma, for example "/a.m3u"
                            // and "News" give "/a.m3u,News", later written as "*|P|>/a.m3u,News".
                            playlistEntries.add(playlist.getText() + "," + playlist.getLabel());
                            appendLog(playlist.getText() + "," + playlist.getLabel());
                            senderButton.setEnabled(true);

                            // dismissOnAdd is stored but not read here; the dialog is dismissed on
                            // every successful add.
                            dialog.dismiss();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                } else {
                    urlField.setError(getResources().getString(R.string.urlErrorValidoCustomListenerPlaylist));
                }

            } else {
                urlField.setError(getResources().getString(R.string.urlErrorValidoBCustomListenerPlaylist));
            }

        }
    }


}
