/*
 * Shows saved playlist configurations as rows, each with a title, a URL, a player chooser, a
 * current-playlist star and a start-number toggle. getView builds a fresh spinner adapter for each
 * row, and that adapter lists the row's current player first. Picking another player, starring a
 * row or toggling the number writes to IptvDatabase and updates shared AppState fields and
 * PlaylistActivity.listChanged. Player changes and star selections run in UpdatePlayerTask on the
 * thread pool; the task shows a non-cancelable ProgressDialog in onPreExecute and invalidates the
 * list in onPostExecute. ConfigSettings fields serve as flags: hint holds the player package, a
 * maxItems of 1 marks the current playlist, and sizeLimit holds the start number.
 */
package app.adapters;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.melledor.iptvloaderfree.PlaylistActivity;
import com.melledor.iptvloaderfree.R;

import app.evsavo.IptvDatabase;
import app.config.AppState;
import vpn.config.ConfigSettings;

import java.util.ArrayList;
import java.util.List;

public class PlaylistAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private ArrayList items;
    Context context;
    SharedPreferences preferences;
    /**
     * Read once in the constructor from the blacktheme default preference, so the number icons
     * follow the theme that was set when the adapter was created.
     */
    Boolean blackTheme = false;

    public ArrayList getItems() {
        return items;
    }

    /**
     * Removes the first element equal to the playlist and always reports true. The list is not
     * notified, so callers must call notifyDataSetChanged before the rows change.
     */
    public boolean removeItem(ConfigSettings playlist) {
        getItems().remove(playlist);
        return true;
    }

    /**
     * Keeps the given list itself rather than a copy, so later changes to it appear after the next
     * notify.
     */
    public void setItems(ArrayList items) {
        this.items = items;
    }


    public PlaylistAdapter(Context context, ArrayList items) {
        setItems(items);
        inflater = LayoutInflater.from(context);
        this.context = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        blackTheme =  preferences.getBoolean("blacktheme", false);
    }

    @Override
    public int getCount() {
        return getItems().size();
    }

    @Override
    public Object getItem(int index) {
        return getItems().get(index);
    }

    @Override
    public long getItemId(int index) {
        return index;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.playlist_layout_record_playlist, null);

            holder = new ViewHolder();
            holder.titleView = convertView.findViewById(R.id.textViewTitolo);
            holder.urlView = convertView.findViewById(R.id.textViewUrl);
            holder.currentIcon = convertView.findViewById(R.id.corrente);
            holder.numberIcon = convertView.findViewById(R.id.startnumero);
            holder.playerSpinner=convertView.findViewById(R.id.spinnerPlayer);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final ConfigSettings playlist = (ConfigSettings) getItems().get(position);

        holder.titleView.setText(playlist.getLabel().toUpperCase());
        holder.urlView.setText(playlist.getText());


        // Fills the four slots from the listaplayer array in a per-hint order. For example, a VLC
        // hint gives [name 1, name 0, name 2, name 3], and an MX Player hint gives [name 2, name
        // 1, name 3, name 0].
        final String players[]= new String[4];

        // the playlist's current player is placed first, so any other selection is a change
        if (playlist.getHint().equals("org.videolan.vlc")) {
            players[1] = this.context.getResources().getStringArray(R.array.listaplayer)[0];
            players[2] = this.context.getResources().getStringArray(R.array.listaplayer)[2];
            players[0] = this.context.getResources().getStringArray(R.array.listaplayer)[1];
            players[3] = this.context.getResources().getStringArray(R.array.listaplayer)[3];
        } else if (playlist.getHint().equals("com.mxtech.videoplayer.ad")) {
            players[3] = this.context.getResources().getStringArray(R.array.listaplayer)[0];
            players[0] = this.context.getResources().getStringArray(R.array.listaplayer)[2];
            players[1] = this.context.getResources().getStringArray(R.array.listaplayer)[1];
            players[2] = this.context.getResources().getStringArray(R.array.listaplayer)[3];
        }
        else if (playlist.getHint().equals("")) {
            players[1] = this.context.getResources().getStringArray(R.array.listaplayer)[0];
            players[2] = this.context.getResources().getStringArray(R.array.listaplayer)[2];
            players[3] = this.context.getResources().getStringArray(R.array.listaplayer)[1];
            players[0] = this.context.getResources().getStringArray(R.array.listaplayer)[3];
        }
        else {
            players[0] = this.context.getResources().getStringArray(R.array.listaplayer)[0];
            players[1] = this.context.getResources().getStringArray(R.array.listaplayer)[2];
            players[2] = this.context.getResources().getStringArray(R.array.listaplayer)[1];
            players[3] = this.context.getResources().getStringArray(R.array.listaplayer)[3];

        }


        // A new adapter is built on every bind because the order of names differs from playlist to
        // playlist. Drop-down entries use white 14sp text, while the closed spinner takes its text
        // color from the theme's titoliCanali attribute.
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                this.context,
                R.layout.spinner_item,
                players
        ) {

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getDropDownView(position, convertView, parent);
                view.setTextSize(14);
                view.setTextColor(Color.WHITE);
                return view;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setTextSize(14);
                TypedValue color = new TypedValue();
                getContext().getTheme().resolveAttribute(R.attr.titoliCanali, color, true);
                view.setTextColor(color.data);

                return view;
            }
        };

        // Keeping the spinner out of focus stops it from taking focus away from the list row.
        holder.playerSpinner.setFocusable(false);
        holder.playerSpinner.setFocusableInTouchMode(false);
        holder.playerSpinner.setAdapter(adapter);
        // Passing false skips the selection animation; index 0 holds the playlist's current
        // player.
        holder.playerSpinner.setSelection(0, false);

       final ViewHolder spinnerHolder=holder;

        holder.playerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int arg2, long arg3) {

                int currentPosition = spinnerHolder.playerSpinner.getSelectedItemPosition();

                // Index 0 is ignored, so a selection of the current player, including the callback
                // for the initial selection, writes nothing.
                if (currentPosition > 0) {

                    try {

                        // Maps the chosen display name back to a package hint. Name [1] maps to
                        // VLC, [2] to MX Player, [3] to the empty hint, and anything else, meaning
                        // [0], to "com.melledor".
                        String selectedHint = players[currentPosition];
                        String newHint = "com.melledor";

                        if (selectedHint.equals(PlaylistAdapter.this.context.getResources().getStringArray(R.array.listaplayer)[1])) {newHint = "org.videolan.vlc";}
                        else if(selectedHint.equals(PlaylistAdapter.this.context.getResources().getStringArray(R.array.listaplayer)[2])) {newHint = "com.mxtech.videoplayer.ad";}
                        else if (selectedHint.equals(PlaylistAdapter.this.context.getResources().getStringArray(R.array.listaplayer)[3])) {newHint = "";}

                        // The task receives the new hint, this row's position and operation code
                        // 0, which tells it to change the player of the playlist at that position.
                        new UpdatePlayerTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, newHint, position, 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });


        // A maxItems of 1 marks the current playlist and picks the filled star icon.
        holder.currentIcon.setImageResource(playlist.getMaxItems() == 1 ? R.drawable.favorite_select : R.drawable.favorite_no_select);
        holder.currentIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {
                    // Starts operation 1 with the playlist's sort order as its id, then mirrors
                    // the choice in memory at once. Every playlist in AppState.playlists gets
                    // maxItems 0 and this one gets 1, so the star moves before the task finishes.
                    AppState.playlistSelectionChanged=true;
                    new UpdatePlayerTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "org.videolan.vlc", position, 1,playlist.getSortOrder());
                    List<ConfigSettings> tutte=AppState.playlists;
                    for (ConfigSettings temp:tutte ){
                        temp.setMaxItems(0);
                    }
                    playlist.setMaxItems(1);
                    // The selected URL is the playlist text, the same value shown in the URL view.
                    AppState.selectedPlaylistUrl=playlist.getText();

                    PlaylistAdapter.this.notifyDataSetChanged();
                    PlaylistActivity.listChanged = 1;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // A sizeLimit of 0 selects the zero icon and any other value selects the one icon, each in
        // a separate version for the black theme.
        if (playlist.getSizeLimit() == 0) {holder.numberIcon.setImageResource(blackTheme ? R.mipmap.ic_launcher_canali_0_black : R.mipmap. ic_launcher_canali_0); } else {holder.numberIcon.setImageResource(blackTheme ? R.mipmap. ic_launcher_canali_1_black : R.mipmap.ic_launcher_canali_1);}

        holder.numberIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {
                    IptvDatabase db = IptvDatabase.getInstance(context);

                    // Each click flips sizeLimit between 0 and 1 and stores the matching start
                    // number in the database under the playlist's sort order. Any sizeLimit other
                    // than 0 is treated as 1 and reset to 0.
                    if (playlist.getSizeLimit() == 0 ) { db.setStartNumberToOne(playlist.getSortOrder()); playlist.setSizeLimit(1);}
                    else { db.setStartNumberToZero(playlist.getSortOrder()); playlist.setSizeLimit(0);}

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Runs in its own try block, so the cached entry for this sort order is dropped
                // and the list refreshed even when the database update throws; Integer.valueOf
                // passes the sort order as an object key.
                try {
                    AppState.objectCache.remove(Integer.valueOf(playlist.getSortOrder()));
                    PlaylistActivity.listChanged = 1;
                    PlaylistAdapter.this.notifyDataSetInvalidated();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });



        return convertView;
    }

    /**
     * Runs playlist updates off the main thread. params holds the player string, the row position,
     * an operation code (0 changes the player, 1 selects the playlist) and, for operation 1 only,
     * the sort order. Any other code leads only to the dialog and the refresh.
     */
    private class UpdatePlayerTask extends AsyncTask<Object, Void, Void> {
        private ProgressDialog dialog;

        @Override
        protected Void doInBackground(Object... params) {
            String newPlayer = params[0].toString();
            // The casts unbox the Integer values that the callers pass. The position is looked up
            // in the adapter's list when the task runs, not when the task was queued.
            int position = (int) params[1];
            int what = (int) params[2];

            if (what == 0) {

                try {
                    ConfigSettings p = (ConfigSettings) PlaylistAdapter.this.getItems().get(position);
                    IptvDatabase db = IptvDatabase.getInstance(context);
                    p.setHint(newPlayer);
                    db.savePlaylist(p);

                    // AppState.selectedPlayerPackage is updated only when the edited playlist is
                    // the selected one, so the active player follows the change.
                    if (AppState.selectedPlaylistId==p.getSortOrder()) {
                        AppState.selectedPlayerPackage=newPlayer;
                        Bundle params1 = new Bundle();
                        params1.putString("pacchettoPlayer", AppState.selectedPlayerPackage);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (what == 1) {

                try {

                    IptvDatabase db = IptvDatabase.getInstance(context);
                    // Clearing runs before selecting, so the newly selected id is not wiped out
                    // along with the old selection.
                    db.clearPlaylistSelection();
                    db.selectPlaylist((int) params[3]);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            // The static field is cleared only if it still points at this task's dialog, so a
            // dialog opened by a later task stays reachable.
            if (PlaylistActivity.progressDialog == dialog) {
                PlaylistActivity.progressDialog = null;
            }

            // Invalidating rebuilds every row, so the spinners and icons reflect the saved
            // changes.
            PlaylistAdapter.this.notifyDataSetInvalidated();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
                // The dialog is kept by this task so onPostExecute dismisses its own dialog. The
                // static field on PlaylistActivity points at the latest one.
                PlaylistActivity.progressDialog = new ProgressDialog(PlaylistAdapter.this.context);
                dialog = PlaylistActivity.progressDialog;
                PlaylistActivity.progressDialog.setMessage("Elaborazione richiesta...");
                PlaylistActivity.progressDialog.setIndeterminate(false);
                // A non-cancelable dialog stays up until onPostExecute dismisses it.
                PlaylistActivity.progressDialog.setCancelable(false);
                PlaylistActivity.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                PlaylistActivity.progressDialog.show();
        }
    }



    /**
     * Stored as the convertView tag, so recycled rows skip the findViewById lookups.
     */
    static class ViewHolder {
        ImageView currentIcon;
        ImageView numberIcon;
        TextView titleView;
        TextView urlView;
        Spinner playerSpinner;

    }

}
