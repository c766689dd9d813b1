/*
 * Hosts two background tasks that each build a dialog off the UI thread and show it when done.
 * DownloadPathTask lists the download folder newest first, with each file's size and duration. Its
 * dialog lets the user play or delete a file, or send STOP to whichever of ServiceDownload or
 * ServiceRecording is running. SeriesSearchTask follows playlist redirects from
 * AppState.selectedPlaylistUrl, derives a player_api URL and fetches the series list. It shows
 * that list with a filter box, and a tap opens a SeriesDetailDialog. Both tasks share
 * downloadProgressDialog: onPreExecute creates and shows it, and onPostExecute dismisses it before
 * showing the result dialog.
 */
package com.melledor.iptvloaderfree;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import com.melledor.iptvloaderfree.adapter.CustomViewPager;
import com.melledor.iptvloaderfree.utility.ServiceDownload;
import com.melledor.iptvloaderfree.utility.ServiceRecording;

import app.adapters.DirectoryAdapter;
import app.adapters.SeriesSearchAdapter;

import app.config.AppState;

import app.dialog.AlertBuilderVLC;

import app.series.SeriesDetailDialog;

import vpn.config.AccountSettings;
import vpn.config.HeaderInfo;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class MainActivity extends AppCompatActivity implements PopupMenu.OnMenuItemClickListener {

    /**
     * Shared by both tasks and replaced in every onPreExecute, so starting a second task before
     * the first finishes leaves the first spinner unreferenced.
     */
    public ProgressDialog downloadProgressDialog;
    /**
     * Assigned by SeriesSearchTask.onPostExecute; the search box focus listener reads it later to
     * force the soft keyboard.
     */
    public AlertDialog messageDialog;
    public Spinner groupSpinner;
    AlertBuilderVLC alertDialogBuilder;
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private List<String> seriesItems = new LinkedList<>();
    private ArrayAdapter<String> spinnerAdapter;
    private int startCount = 0;
    private EpgReceiver networkReceiver;
    private PlaylistLoadTask loadTask;
    private AlertDialog alertDialog;
    public static boolean debugFlag;
    private static boolean firstStart = true;
    public static ProgressDialog loadingDialog;
    public CustomViewPager viewPager;
    /**
     * Replaced with a new instance each time a row in the series search list is tapped.
     */
    private SeriesDetailDialog seriesSliderDialog;

    /**
     * Builds the file list and its AlertDialog.Builder in doInBackground and creates and shows the
     * dialog in onPostExecute. If doInBackground throws before the builder is made, only the "No
     * files" toast appears.
     */
    public class DownloadPathTask extends AsyncTask<Object, Void, Void> {
        File[] FileList;
        /**
         * Holds the files sorted newest first and is kept index-aligned with
         * filemanagerModelArrayList; every deletion removes the same position from both.
         */
        ArrayList<File> myFiles = new ArrayList();
        ListView listView;
        DirectoryAdapter adapter;
        /**
         * Stays null when doInBackground throws before the list is built, which onPostExecute uses
         * as the "No files" signal.
         */
        ArrayList<HeaderInfo> filemanagerModelArrayList;
        AlertDialog.Builder alertDialogBuilder;
        public AlertDialog dialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Created here on the UI thread so the spinner is visible for the whole directory scan
            // and metadata read.
            downloadProgressDialog = new ProgressDialog(MainActivity.this);
            downloadProgressDialog.setMessage(MainActivity.this.getResources().getString(R.string.caricamentoListaMain));
            downloadProgressDialog.setIndeterminate(false);
            downloadProgressDialog.setCancelable(false);
            downloadProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            downloadProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Object... params) {
            try {
                String path4RECUnfr = "";
                // From API 33 the folder sits under the app's private files directory; older
                // releases use the external storage root. Both append the same two resource
                // segments.
                if (Build.VERSION.SDK_INT >= 33) {
                    path4RECUnfr = new File(MainActivity.this.getFilesDir(), MainActivity.this.getResources().getString(R.string.path)).getPath() + File.separator + getResources().getString(R.string.path_iptvdownload);
                } else {
                    path4RECUnfr = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + MainActivity.this.getResources().getString(R.string.path) + File.separator + getResources().getString(R.string.path_iptvdownload);
                }
                File dir = new File(path4RECUnfr);
                // mkdir creates only the last path segment. If the directory still does not exist,
                // listFiles returns null and the loop below throws, so the outer catch leaves both
                // the builder and the model list null.
                if (dir.exists() == false) {
                    dir.mkdir();
                }
                FileList = dir.listFiles();
                for (int nF = 0; nF < FileList.length; nF++) {
                    myFiles.add(FileList[nF]);
                }
                // newest files first
                Collections.sort(myFiles, new Comparator<File>() {
                    public int compare(File file1, File file2) {
                        long diff = file2.lastModified() - file1.lastModified();
                        if (diff > 0) {
                            return 1;
                        } else if (diff == 0) {
                            return 0;
                        } else {
                            return -1;
                        }
                    }
                });
                filemanagerModelArrayList = new ArrayList<>();
                String secsDurations = "";
                for (int curFile = 0; curFile < myFiles.size(); curFile++) {
                    // Reset for each file so that a failed metadata read leaves this file's
                    // duration empty instead of carrying over the previous file's value.
                    secsDurations = "";
                    try {
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        retriever.setDataSource(MainActivity.this, Uri.fromFile(myFiles.get(curFile)));
                        String time = retriever
                                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        // A file without duration metadata makes parseLong throw. The inner catch
                        // swallows it and the file is still listed with an empty duration.
                        long durMilli = Long.parseLong(time);
                        long hours = TimeUnit.MILLISECONDS.toHours(durMilli);
                        // Hours above 99 are shown as 0 so the field keeps two digits. Example:
                        // 3,725,000 ms gives hours 1, minutes 62 - 60 = 2 and seconds 3725 - 3720
                        // = 5, formatted as "01:02:05".
                        if (hours > 99)
                            hours = 0;
                        long minutes = TimeUnit.MILLISECONDS.toMinutes(durMilli) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(durMilli));
                        long seconds = TimeUnit.MILLISECONDS.toSeconds(durMilli) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(durMilli));
                        secsDurations = String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds);
                        retriever.release();
                    } catch (Exception e) {
                    }
                    HeaderInfo fileModel = new HeaderInfo();
                    fileModel.setTitle(myFiles.get(curFile).getName());
                    fileModel.setLabel(formatBytes(myFiles.get(curFile).length(), 2));
                    fileModel.setDescription(secsDurations);
                    // The absolute path is stored as the subtitle; the Play button later reads it
                    // back as both the extra and the data URI.
                    fileModel.setSubtitle(myFiles.get(curFile).getAbsolutePath());
                    filemanagerModelArrayList.add(fileModel);
                }
                alertDialogBuilder = new AlertDialog.Builder(MainActivity.this, R.style.CustomAlertDialog);
                LayoutInflater inflater = (LayoutInflater) MainActivity.this.getSystemService(LAYOUT_INFLATER_SERVICE);
                alertDialogBuilder.setTitle(MainActivity.this.getResources().getString(R.string.listaFiles));
                View convertView = inflater.inflate(R.layout.custom_dialog_choose_directory, null);
                listView = convertView.findViewById(R.id.listViewFiles);
                TextView pathDirectory = (TextView) convertView.findViewById(R.id.pathDirectoryDownload);
                pathDirectory.setText(path4RECUnfr);
                adapter = new DirectoryAdapter(MainActivity.this, filemanagerModelArrayList);
                listView.setAdapter(adapter);
                alertDialogBuilder.setView(convertView);
                alertDialogBuilder.setNegativeButton(MainActivity.this.getResources().getString(R.string.alertDialogBuilderNegativePlaylist),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });

                // The label depends on whether the download service is running. The click listener
                // is null here because onShow installs one directly on the button, which replaces
                // the default handler that would dismiss the dialog.
                if (isServiceRunning(ServiceDownload.class)) {
                    alertDialogBuilder.setNeutralButton(MainActivity.this.getResources().getString(R.string.terminaDownload), null);
                } else {
                    alertDialogBuilder.setNeutralButton(MainActivity.this.getResources().getString(R.string.terminaRecord), null);
                }


            } catch (Exception e) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (downloadProgressDialog != null && downloadProgressDialog.isShowing()) {
                downloadProgressDialog.dismiss();
            }
            // The builder is null when doInBackground failed early, so no dialog is created in
            // that case.
            if (alertDialogBuilder != null) {
                dialog = alertDialogBuilder.create();
                // Buttons exist only after show, so styling and the custom neutral click handler
                // are attached in this listener.
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface arg0) {
                        Button button = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                        button.setBackgroundResource(R.drawable.info_button);
                        button.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                Intent intent;
                                // STOP goes to the download service if it is running, otherwise to
                                // the recording service. The same check chose the button label.
                                if (isServiceRunning(ServiceDownload.class)) {
                                    intent = new Intent(MainActivity.this, ServiceDownload.class);
                                } else {
                                    intent = new Intent(MainActivity.this, ServiceRecording.class);
                                }
                                intent.setAction("STOP");
                                // From API 26 the service is started with startForegroundService;
                                // older releases use plain startService.
                                if (Build.VERSION.SDK_INT >= 26) {
                                    startForegroundService(intent);
                                } else {
                                    startService(intent);
                                }
                                // After STOP is sent, the neutral button is disabled and hidden so
                                // it cannot be sent twice, while the file list stays open.
                                dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(false);
                                dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setVisibility(View.INVISIBLE);
                            }
                        });
                        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setBackgroundResource(R.drawable.info_button);
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setBackgroundResource(R.drawable.info_button);
                    }
                });
                dialog.show();
                // Runs after show because getButton needs the created buttons. The neutral button
                // appears only while either service is running.
                if (isServiceRunning(ServiceDownload.class) || isServiceRunning(ServiceRecording.class)) {
                    dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(true);
                    dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setVisibility(View.VISIBLE);
                } else {
                    dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(false);
                    dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setVisibility(View.INVISIBLE);
                }
            }
            if (filemanagerModelArrayList == null) {
                Toast.makeText(MainActivity.this, "No files", Toast.LENGTH_SHORT).show();
            } else {
                // The try also covers listView being null, which happens when doInBackground
                // stopped after building the model list but before inflating the layout.
                try {
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> arg0, View arg1,
                                                int position, long arg3) {
                            // The position indexes both parallel lists. The file and model are
                            // captured now, so the nested click handlers act on this row even if
                            // the list changes later.
                            HeaderInfo fileModel = filemanagerModelArrayList.get(position);
                            File toDelete = myFiles.get(position);
                            try {
                                AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this, R.style.CustomAlertDialog).create();
                                alertDialog.setMessage("Seleziona operazione");
                                alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL,
                                        "Play",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Intent i = new Intent(MainActivity.this, VisualizzaVideoRegistrato.class);
                                                i.putExtra("pathVideoRegistrato", fileModel.getSubtitle());
                                                try {
                                                    i.setDataAndType(Uri.parse(fileModel.getSubtitle()), "video/*");
                                                    i.putExtra("linkVideo", Uri.parse(fileModel.getSubtitle()));
                                                    i.putExtra("videoTitle", fileModel.getTitle());
                                                    startActivity(i);
                                                } catch (Exception e) {
                                                    dialog.dismiss();
                                                }
                                            }
                                        });
                                // while a download or recording runs, the newest file (position 0) cannot be deleted
                                if (isServiceRunning(ServiceDownload.class) || isServiceRunning(ServiceRecording.class)) {
                                    // For position 0 no negative button is added, so that row's
                                    // dialog offers only Play and Annulla.
                                    if (position > 0)
                                        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                                                "Elimina",
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        try {
                                                            // The return value of delete is not checked; the row
                                                            // is removed from both lists at the same index
                                                            // either way, and the adapter is told to redraw.
                                                            toDelete.delete();
                                                            filemanagerModelArrayList.remove(position);
                                                            myFiles.remove(position);
                                                            if (adapter != null) {
                                                                adapter.notifyDataSetChanged();
                                                            }
                                                        } catch (Exception e) {
                                                        }
                                                    }
                                                });
                                } else {
                                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                                            "Elimina",
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    try {
                                                        toDelete.delete();
                                                        filemanagerModelArrayList.remove(position);
                                                        myFiles.remove(position);
                                                        if (adapter != null) {
                                                            adapter.notifyDataSetChanged();
                                                        }
                                                    } catch (Exception e) {
                                                    }
                                                }
                                            });
                                }
                                // The positive button only dismisses the row's dialog and leaves
                                // the file list open.
                                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                                        "Annulla",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                alertDialog.dismiss();
                                            }
                                        });

                                // The three buttons are styled here because getButton returns them
                                // only once the dialog is being shown.
                                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                    @Override
                                    public void onShow(DialogInterface arg0) {
                                        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setBackgroundResource(R.drawable.info_button);
                                        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setBackgroundResource(R.drawable.info_button);
                                        alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setBackgroundResource(R.drawable.info_button);
                                    }
                                });

                                alertDialog.show();
                            } catch (Exception e) {
                            }
                        }
                    });
                } catch (Exception e) {
                }
            }

        }
    }

    /**
     * Fetches the series catalogue behind the selected playlist and builds a filterable list
     * dialog. All views and the builder are made in doInBackground, and onPostExecute creates and
     * shows messageDialog.
     */
    public class SeriesSearchTask extends AsyncTask<Object, Void, Void> {
        AlertDialog.Builder alertDialogBuilder;
        private EditText eText;
        /**
         * Null until the request succeeds. The catch block and the text watcher both read it, so a
         * failed fetch leaves the search box disabled.
         */
        ArrayList<AccountSettings> serListVOD;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            downloadProgressDialog = new ProgressDialog(MainActivity.this);
            downloadProgressDialog.setMessage(MainActivity.this.getResources().getString(R.string.carica_dialog_series));
            downloadProgressDialog.setIndeterminate(false);
            downloadProgressDialog.setCancelable(false);
            downloadProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            downloadProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Object... params) {
            // The dialog content is built in code: a single-line search field above a ListView,
            // stacked in a vertical LinearLayout.
            alertDialogBuilder = new AlertDialog.Builder(MainActivity.this, R.style.CustomAlertDialog);

            eText = new EditText(MainActivity.this);
            eText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            eText.setHint(getResources().getString(R.string.cerca_series));

            eText.setSingleLine();
            eText.setNextFocusRightId(-2);

            ListView listView = new ListView(MainActivity.this);

            LinearLayout root = new LinearLayout(MainActivity.this);
            root.setOrientation(LinearLayout.VERTICAL);

            listView.setSelector(R.drawable.listview_selection_color_variante);
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

            root.addView(eText);
            root.addView(listView);

            alertDialogBuilder.setView(root);
            alertDialogBuilder.setTitle(getResources().getString(R.string.cerca_series));

            eText.setVisibility(View.VISIBLE);
            eText.setEnabled(true);

            try {
                // Redirect handling starts from the playlist URL chosen elsewhere in the app.
                // After the loop, urlnew holds the last URL that did not answer with a redirect.
                String urlnew = AppState.selectedPlaylistUrl;
                int redirectCount = 0;

                // follow up to 10 redirects by hand
                while (++redirectCount <= 10) {
                    URL url = new URL(urlnew);
                    HttpURLConnection urlcon = (HttpURLConnection) url.openConnection();

                    urlcon.setConnectTimeout(15 * 1000);
                    urlcon.setReadTimeout(15 * 1000);
                    // Automatic redirects are turned off so each Location can be decoded and
                    // resolved here. Only 301 and 302 are followed; any other status ends the
                    // loop.
                    urlcon.setInstanceFollowRedirects(false);
                    urlcon.setRequestProperty("Accept-Encoding", "identity");
                    urlcon.setRequestProperty("User-Agent", "Mozilla/5.0");
                    urlcon.setRequestProperty("Accept", "*/*");
                    int responseCode = urlcon.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                        urlnew = URLDecoder.decode(urlcon.getHeaderField("Location"), "UTF-8");
                        URL baseUrl;
                        baseUrl = new URL(url, urlnew);

                        urlnew = baseUrl.toExternalForm();

                    } else {
                        break;
                    }

                }

                String ext = "";
                if (urlnew.contains("get.php") || urlnew.contains("/playlist/")) {
                    // For a get.php URL only the script name is swapped for player_api.php, and
                    // the existing query string is kept.
                    if (urlnew.contains("get.php"))
                        ext = urlnew.replace("get.php", "player_api.php");
                    else {
                        if (urlnew.contains("/playlist/")) {
                            // .../playlist/<username>/<password>/... is turned into a player_api URL
                            try {
                                URL url = new URL(urlnew);
                                String baseStr = urlnew;
                                String host = "";
                                String username = "";
                                String password = "";
                                String port = "";
                                String progotocol = "";

                                host = url.getHost();
                                // When the URL has no explicit port, the protocol default is used,
                                // so http gives 80 and the port is always written out.
                                port = String.valueOf(url.getPort() == -1 ? url.getDefaultPort() : url.getPort());
                                progotocol = url.getProtocol();

                                String[] temp = baseStr.split("/");
                                int state = 0;
                                for (int i = 0; i < temp.length; i++) {

                                    if (!temp[i].equals("playlist")) {
                                        if (state == 0) {
                                        } else if (state == 1) {
                                            username = temp[i];
                                            state++;
                                            continue;
                                        } else if (state == 2) {
                                            password = temp[i];
                                            break;
                                        }

                                    } else {
                                        state = 1;
                                    }

                                }
                                ext = progotocol + "://" + host + ":" + port + "/player_api.php?username=" + username + "&password=" + password + "&type=m3u_plus&output=mpegts";
                            } catch (Exception e) {
                                ext = "";
                            }


                        } else {
                            ext = "";
                        }
                    }

                } else
                    ext = "";

                // When ext is empty, the result is not a valid URL, so new URL below throws and
                // the catch block disables the search field.
                ext = ext + "&action=get_series ";


                HttpURLConnection urlConnection = (HttpURLConnection) new URL(ext).openConnection();
                urlConnection.setReadTimeout(10000);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setRequestMethod("GET");
                // The request asks for JSON. The response is read through readFirstLine and turned
                // into AccountSettings entries by parseSeriesList.
                urlConnection.addRequestProperty("Accept", "application/json");
                urlConnection.setDoInput(true);
                urlConnection.connect();
                InputStream responseStream = urlConnection.getInputStream();
                serListVOD = new ArrayList<>();
                serListVOD = parseSeriesList(readFirstLine(responseStream));

                // Sorts by getNickname with String.compareTo, which is case-sensitive, so "Zeta"
                // sorts before "alpha". A null nickname throws, and the catch block handles it.
                Comparator<AccountSettings> mapComparator = new Comparator<AccountSettings>() {
                    public int compare(AccountSettings m1, AccountSettings m2) {
                        return m1.getNickname().compareTo(m2.getNickname());
                    }
                };

                Collections.sort(serListVOD, mapComparator);

                listView.setAdapter(new SeriesSearchAdapter(MainActivity.this, serListVOD));

            } catch (Exception e) {
                // An empty or missing list clears the hint and disables the field. If the list was
                // parsed but a later step threw, the field stays enabled even though no adapter
                // was set.
                if (serListVOD == null || serListVOD.size() == 0) {
                    eText.setHint("");
                    eText.setEnabled(false);
                } else {
                    eText.setEnabled(true);
                }
            }

            alertDialogBuilder.setNegativeButton(MainActivity.this.getResources().getString(R.string.alertDialogBuilderNegativePlaylist),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        // The tapped item's getPort value is passed to the detail dialog under the
                        // seasonID key. getItem reads from the current, possibly filtered,
                        // adapter.
                        int sID = ((AccountSettings) ((SeriesSearchAdapter) listView.getAdapter()).getItem(position)).getPort();
                        FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
                        // Any detail dialog with the same tag is removed in the same transaction
                        // before the new one is shown, so at most one exists. addToBackStack lets
                        // Back pop it.
                        Fragment fragment = getSupportFragmentManager().findFragmentByTag("dialogoSliderSeries");
                        if (fragment != null) {
                            fm.remove(fragment);
                        }
                        fm.addToBackStack(null);
                        Bundle args = new Bundle();
                        args.putInt("seasonID", sID);
                        seriesSliderDialog = new SeriesDetailDialog();
                        seriesSliderDialog.setArguments(args);
                        seriesSliderDialog.show(fm, "dialogoSliderSeries");
                    } catch (Exception e) {
                    }
                }

            });

            eText.addTextChangedListener(new TextWatcher() {

                @Override
                public void afterTextChanged(Editable s) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                    try {
                        // Each keystroke installs a new adapter over the full serListVOD before
                        // filtering, so every search starts from the whole list rather than the
                        // previous filtered result.
                        listView.setAdapter(new SeriesSearchAdapter(MainActivity.this, serListVOD));
                        ((SeriesSearchAdapter) listView.getAdapter()).getFilter().filter(s);
                    } catch (Exception e) {
                    }
                }
            });

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // There is no null check here because onPreExecute always assigns the spinner before
            // this runs.
            if (downloadProgressDialog.isShowing()) {
                downloadProgressDialog.dismiss();
            }

            messageDialog = alertDialogBuilder.create();

            // When the search field gains focus, the dialog window is told to keep the soft
            // keyboard visible. This reads messageDialog, so it must be registered after create.
            eText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        messageDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
                }
            });

            eText.setSelected(true);
            // Button styling waits for onShow, because getButton returns the buttons only once the
            // dialog is being shown.
            messageDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface arg0) {
                    messageDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setBackgroundResource(R.drawable.info_button);
                    messageDialog.getButton(DialogInterface.BUTTON_POSITIVE).setBackgroundResource(R.drawable.info_button);
                    messageDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setBackgroundResource(R.drawable.info_button);
                }
            });
            messageDialog.show();
        }
    }
}
