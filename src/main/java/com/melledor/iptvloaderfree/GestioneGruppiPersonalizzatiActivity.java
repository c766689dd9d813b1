/*
 * Shows the custom groups of the playlist whose sort order equals AppState.selectedPlaylistId in an
 * expandable list, taking each group's channels from AppState.groupedChannels. A long press on a
 * group offers to delete it, and DeleteGroupTask does the deletion off the UI thread. A long press
 * on a channel removes it from that group, in the database and in the in-memory list, after the
 * user confirms. The static activityResult records what changed and is returned as the result code
 * (110, 120 or 130) when the user leaves through back or the toolbar button.
 */
package com.melledor.iptvloaderfree;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.adapters.CustomGroupAdapter;

import vpn.config.ServerParcel;
import vpn.config.ConfigSettings;

import app.evsavo.IptvDatabase;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.config.AppState;
import app.config.LocaleWrapper;

/**
 * Gestione dei gruppi personalizzati della playlist selezionata.
 */
public class GestioneGruppiPersonalizzatiActivity extends AppCompatActivity {

  ExpandableListView expandableList;
  /**
   * onCreate resets this to 110, and it becomes 120 when a group is deleted or a group loses its
   * last channel. Being static, its value is shared by every instance.
   */
  public static int activityResult = 120; // Da utilizzare per decidere il tipo di intent di ritorno
  /**
   * Created and shown by DeleteGroupTask, dismissed in onPostExecute or onPause; static, so only
   * the latest dialog is referenced.
   */
  public static ProgressDialog progressDialog;
  private AlertDialog confirmDialog;
  private Context context = this;
  /**
   * Index into groupNames of the group chosen for deletion, kept in a field because the dialog
   * callback and the background task read it later.
   */
  public int selectedGroupPosition;
  public FrameLayout progressBarHolder;
  public static ArrayList<String> protectedSections;
  public static ArrayList<String> protectedChannels;
  public static int playlistId;
  private SharedPreferences prefs;
  /**
   * Its order drives both the adapter and the keys of groupChannels, so list positions index
   * straight into it.
   */
  List<String> groupNames;
  /**
   * A LinkedHashMap keeps the groups in the same order as groupNames, so group positions match.
   */
  Map<String, List<ServerParcel>> groupChannels;

  /**
   * Carica realmente sul dispositivo la struttura della lista, e richiama funzioni basilari per il corretto allestimento dell'app.
   */
  private void expandableListCreate() {
    // If the playlist has no groups, a toast is shown and expandableList stays unassigned.
    if (AppState.channels != null && AppState.channels.size() > 0) { // Se ci sono almeno un gruppo personalizzato

      // Carica i titoli dei gruppi dalla cache del database.
      loadGroupNames();

      // Associa per ciascun gruppo la lista dei canali.
      buildChannelMap();

      expandableList = findViewById(R.id.laptop_list);
      expandableList.setItemsCanFocus(true);
      CustomGroupAdapter customGroupAdapter = new CustomGroupAdapter(this, groupNames, groupChannels);
      expandableList.setAdapter(customGroupAdapter);
      // Enables long-press menus, which are built in onCreateContextMenu and handled in
      // onContextItemSelected.
      registerForContextMenu(expandableList);

      // A child click locates the channel through the same group/child positions, then refreshes
      // the adapter once per channel in that group; returning false leaves the click unconsumed.
      expandableList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
        @Override
        public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
          List<ServerParcel> child = groupChannels.get(groupNames.get(groupPosition));
          ServerParcel model = child.get(childPosition);

          List<ServerParcel> dbAdapter = child;
          for (ServerParcel serverParcel : dbAdapter) {
            model.getName().equals(serverParcel.getName());
            CustomGroupAdapter adapter = (CustomGroupAdapter) expandableList.getExpandableListAdapter();
            adapter.notifyDataSetChanged();
          }
          return false;

        }
      });
    } else Toast.makeText(getBaseContext(), getResources().getString(R.string.playlistVuotaGruppoPersonalizzato), Toast.LENGTH_LONG).show();
  }

  /**
   * Popola la mappa <gruppo,canali> dai dati già presenti e memorizzati nelle strutture in memoria.
   * Le liste per il riempimento sono tutte completamente riempite.
   */
  private void buildChannelMap() {
    // A fresh map on each call drops groups from earlier calls; a group missing from
    // AppState.groupedChannels maps to null.
    groupChannels = new LinkedHashMap<String, List<ServerParcel>>();

    // Creazione dei gruppi, dove inserirò i canali.
    for (String group : groupNames) {
      groupChannels.put(group, AppState.groupedChannels.get(group));
    }

  }

  /**
   * Carica i titoli dei gruppi dalla cache del database.
   */
  private void loadGroupNames() {
    // Only groups of the playlist indexed by AppState.selectedPlaylistId are returned.
    groupNames = IptvDatabase.getInstance(this).getGroups(AppState.selectedPlaylistId); // Tutti i gruppi che riguardano la playlist scelta
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
    // The packed position type tells a group row from a channel row, which decides which menu is
    // built.
    int type = ExpandableListView.getPackedPositionType(info.packedPosition);


    if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
      // Gruppi
      String[] groupItems = getResources().getStringArray(R.array.menu_gruppi_personalizzati);
      for (int i = 0; i < groupItems.length; i++) {
        // Item ids are just array indices; selection is later matched by title, so these titles
        // must equal the strings compared in onContextItemSelected.
        menu.add(0, i, i, groupItems[i]);
      }
    } else {
      // Canali
      String[] childItems = {getResources().getString(R.string.Menu_RimuoviCanaleGruppoPersonalizzato)};
      for (int i = 0; i < childItems.length; i++) {
        menu.add(0, i, i, childItems[i]);
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    super.onContextItemSelected(item);
    ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
    // Informazioni sul gruppo/bambino selezionato dall'utente
    item.getItemId();
    getResources().getStringArray(R.array.menu_parentalcontrol);
    IptvDatabase database = IptvDatabase.getInstance(getBaseContext());

    // Any exception is ignored, so protectedSections and protectedChannels keep their previous values.
    try {
      protectedSections = database.getProtectedSections(playlistId);
      protectedChannels = database.getProtectedChannels(playlistId);
    } catch (Exception e) {
    }

    // Dispatch is by title rather than id; a group-menu title matching neither string falls
    // through to return false.
    String title = ((String) item.getTitle());
    if (title.equals(getResources().getString(R.string.Menu_EliminaGruppoPersonalizzato))) {
      // Elimina Gruppo
      selectedGroupPosition = ExpandableListView.getPackedPositionGroup(info.packedPosition);

      AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.CustomAlertDialog);
      builder
        .setMessage(getResources().getString(R.string.rimozioneAGruppoPersonalizzato) +
          " " + groupNames.get(selectedGroupPosition) + " " + getResources().getString(R.string.rimozioneBGruppoPersonalizzato))
        .setPositiveButton(getResources().getString(R.string.alertDialogBuilderPositivePlaylist), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // The deletion runs on a background thread; the progress dialog blocks the UI until it
            // ends.
            new DeleteGroupTask().execute();
          }
        })
        .setNegativeButton(getResources().getString(R.string.alertDialogBuilderNegativePlaylist), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
          }
        });

      // Ottieni la finestra di dialogo

      confirmDialog = builder.create();
      // Button backgrounds are set in onShow because the dialog's buttons are only ready once it
      // is shown.
      confirmDialog.setOnShowListener(new DialogInterface.OnShowListener() {
        @Override
        public void onShow(DialogInterface dialog) {
          confirmDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setBackgroundResource(R.drawable.info_button);
          confirmDialog.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundResource(R.drawable.info_button);
        }
      });

      confirmDialog.show();
      return true;
    } else if (title.equals(getResources().getString(R.string.Menu_RimuoviCanaleGruppoPersonalizzato))) {
      // Rimuovi Canale

      // Posizione del gruppo e del canale selezionati.
      int groupPosition = ExpandableListView.getPackedPositionGroup(info.packedPosition);
      // For example, a long press on the third channel of the second group gives groupPosition 1
      // and childPosition 2.
      int childPosition = ExpandableListView.getPackedPositionChild(info.packedPosition);

      List<ServerParcel> child = groupChannels.get(groupNames.get(groupPosition));
      // Captured here so the dialog callback removes exactly this channel, even if the list
      // changes before confirmation.
      ServerParcel model = child.get(childPosition);

      AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.CustomAlertDialog);
      builder
        .setMessage(getResources().getString(R.string.rimozioneCanaleGruppoPersonalizzato) + " " + groupNames.get(groupPosition) + "?")
        .setPositiveButton(getResources().getString(R.string.alertDialogBuilderPositivePlaylist) + " ", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // The database row is deleted first and then the same object is removed from the
            // in-memory list, so the view matches the stored data.
            IptvDatabase.getInstance(getBaseContext()).deleteChannelGroup(AppState.selectedPlaylistId, model.getName(), groupNames.get(groupPosition));
            child.remove(model);
            // When the group is left empty, the result code becomes 120.
            if (child.size() == 0) {
              activityResult = 120;
            }
            CustomGroupAdapter adapter = (CustomGroupAdapter) expandableList.getExpandableListAdapter();
            adapter.notifyDataSetChanged();
          }
        })
        .setNegativeButton(getResources().getString(R.string.alertDialogBuilderNegativePlaylist) + " ", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
          }
        });

      // Ottieni la finestra di dialogo

      confirmDialog = builder.create();
      confirmDialog.setOnShowListener(new DialogInterface.OnShowListener() {
        @Override
        public void onShow(DialogInterface dialog) {
          confirmDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setBackgroundResource(R.drawable.info_button);
          confirmDialog.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundResource(R.drawable.info_button);
        }
      });

      confirmDialog.show();

      // This refresh runs as soon as the dialog appears, before any choice; the confirm callback
      // refreshes again after the removal.
      CustomGroupAdapter adapter = (CustomGroupAdapter) expandableList.getExpandableListAdapter();
      adapter.notifyDataSetChanged();
      return true;
    }
    // Returning false lets other handlers process items not matched above.
    return false;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Carica dalle preferenze il tema da utilizzare
    prefs = PreferenceManager.getDefaultSharedPreferences(this);
    // The theme is read and applied before super.onCreate and setContentView so the views inflate
    // with it.
    final Boolean darkTheme = prefs.getBoolean("blacktheme", false);

    if (darkTheme) setTheme(R.style.Theme_Black); // Tema dark

    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_gestione_gruppi_personalizzata);
    progressBarHolder = findViewById(R.id.progressBarHolder); // Animazioni caricamento

    // Toolbar
    TextView titoloSchermo = findViewById(R.id.titolo_activity);
    ImageButton backHome = findViewById(R.id.backHome);
    // Guarded because the layout might not contain the button.
    if (backHome != null) backHome.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Same result logic as onBackPressed: the result code is set equal to activityResult when
        // it is 110, 120 or 130; any other value leaves the result unset.
        if (activityResult == 110) {
          Intent returnIntent = new Intent();
          setResult(110, returnIntent);
          GestioneGruppiPersonalizzatiActivity.super.onBackPressed();
          return;
        } else if (activityResult == 120) {
          Intent returnIntent = new Intent();
          setResult(120, returnIntent);
        } else if (activityResult == 130) {
          Intent returnIntent = new Intent();
          setResult(130, returnIntent);
        }
        GestioneGruppiPersonalizzatiActivity.super.onBackPressed();
      }
    });

    // Imposta il titolo della playlist
    List<ConfigSettings> dbAdapter = AppState.playlists;
    // The title comes from the playlist whose sort order equals selectedPlaylistId; if none matches,
    // the layout's default text stays.
    for (ConfigSettings settings : dbAdapter) {

      if (settings.getSortOrder() == AppState.selectedPlaylistId) {
        titoloSchermo.setText(getResources().getString(R.string.titoloGruppoPersonalizzato) + " " + settings.getLabel().toUpperCase());
        break;
      }
    }

    // Resets the static value on each creation so a value left by an earlier instance is not
    // reported.
    activityResult = 110;
    expandableListCreate();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_gestione_gruppi_personalizzati, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Gestione del pulsante freccia indietro.
    if (item.getItemId() == android.R.id.home) {
      // Routes the toolbar home arrow through onBackPressed so the result code is set the same
      // way.
      onBackPressed();
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onBackPressed() {

    // For example, after a group is deleted activityResult is 120, so the caller receives result
    // code 120.
    if (activityResult == 110) {
      Intent returnIntent = new Intent();
      setResult(110, returnIntent);
      GestioneGruppiPersonalizzatiActivity.super.onBackPressed();
      return;
    } else if (activityResult == 120) {
      Intent returnIntent = new Intent();
      setResult(120, returnIntent);
    } else if (activityResult == 130) {
      Intent returnIntent = new Intent();
      setResult(130, returnIntent);
    }
    super.onBackPressed();
  }

  @Override
  protected void attachBaseContext(Context base) {
    // The base context is wrapped by LocaleWrapper before attaching, so resources load through it.
    super.attachBaseContext(LocaleWrapper.wrap(base));
  }

  @Override
  public void applyOverrideConfiguration(Configuration overrideConfiguration) {
    // Only uiMode is kept from the override; every other field, including locale, is copied from
    // the base context's current configuration.
    if (overrideConfiguration != null) {
      int _uiMode = overrideConfiguration.uiMode;
      overrideConfiguration.setTo(getBaseContext().getResources().getConfiguration());
      overrideConfiguration.uiMode = _uiMode;

    }
    super.applyOverrideConfiguration(overrideConfiguration);
  }

  /**
   * AsyncTask per completare in background le operazioni di elminazione gruppo.
   */
  private class DeleteGroupTask extends AsyncTask<Void, Void, Void> {

    @Override
    protected Void doInBackground(Void... params) {
      // Exceptions are printed and swallowed, so onPostExecute still runs and closes the dialog.
      try {
        IptvDatabase database = IptvDatabase.getInstance(context);
        // The name is read by index before removal; after the remove call, that index refers to
        // the next group.
        database.deleteGroup(AppState.selectedPlaylistId, groupNames.get(selectedGroupPosition)); // Rimuovi dal database
      } catch (Exception e) {
        e.printStackTrace();
      }
      return null;
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      // Built on the UI thread before the background work; it cannot be cancelled, so the list
      // cannot be used during deletion.
      progressDialog = new ProgressDialog(context);
      progressDialog.setMessage(getResources().getString(R.string.eliminazioneRichiestaPersonalizzato));
      progressDialog.setIndeterminate(false);
      progressDialog.setCancelable(false);
      progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      progressDialog.show();
    }

    @Override
    protected void onPostExecute(Void result) {
      super.onPostExecute(result);
      groupNames.remove(selectedGroupPosition); // Rimuovi dalla lista dei gruppi
      CustomGroupAdapter adapter = (CustomGroupAdapter) expandableList.getExpandableListAdapter();
      adapter.notifyDataSetChanged();
      // A group deletion always sets result 120 and the "isShouldReload" flag in the "prefs"
      // preferences.
      activityResult = 120;
      getSharedPreferences("prefs", MODE_PRIVATE).edit().putBoolean("isShouldReload", true).apply(); // Richiede il ricaricamento dei gruppi
      // Checked because onPause may already have dismissed the dialog.
      if (progressDialog.isShowing())
        progressDialog.dismiss();
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // Chiudere progressDialog
    if (progressDialog != null)
      progressDialog.dismiss();
    // Dismissing open dialogs on pause keeps them from outliving the activity's window.
    if (confirmDialog != null && confirmDialog.isShowing())
      confirmDialog.dismiss();
  }
}
