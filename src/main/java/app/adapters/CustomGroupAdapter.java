/*
 * Lists the user's custom groups and their channels for the playlist in AppState.selectedPlaylistId,
 * with a remove icon on every group row and channel row. Removing a channel asks for confirmation,
 * deletes the channel-group link in IptvDatabase and drops the entry from the group's list.
 * Removing a group asks for confirmation and then runs DeleteGroupTask, which deletes the group
 * from the database and from groups behind a blocking progress dialog.
 * GestioneGruppiPersonalizzatiActivity.activityResult is set to 120 whenever a group is deleted or
 * left empty.
 */
package app.adapters;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.melledor.iptvloaderfree.GestioneGruppiPersonalizzatiActivity;
import com.melledor.iptvloaderfree.R;

import app.config.AppState;
import app.evsavo.IptvDatabase;
import vpn.config.ServerParcel;

import java.util.List;
import java.util.Map;

public class CustomGroupAdapter extends BaseExpandableListAdapter {
	
	/**
	 * Index of the group chosen for removal. It is set before DeleteGroupTask runs and is read by
	 * both its database call and its list removal.
	 */
	public int selectedGroup;
	private Activity activity;
	private List<String> groups;
	private Map<String, List<ServerParcel>> children;

	public CustomGroupAdapter(Activity act, List<String> groups, Map<String, List<ServerParcel>> children) {
		this.activity = act;
		this.children = children;
		this.groups = groups;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return children.get(groups.get(groupPosition)).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		final ServerParcel channel = (ServerParcel) getChild(groupPosition, childPosition);
		LayoutInflater inflater = (LayoutInflater) activity.getLayoutInflater();
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.child_item_gestione_gruppi_personalizzati, null);

		}
		TextView item = convertView.findViewById(R.id.laptop);
		ImageView delete = convertView.findViewById(R.id.delete);

		// The tap only opens a confirmation dialog; nothing is removed until the positive button
		// is pressed.
		delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				IptvDatabase database = IptvDatabase.getInstance(activity);
				List<ServerParcel> channelslist = children.get(groups.get(groupPosition));

				// Finds the list entry with the tapped row's name. The break after the first match
				// means one dialog per tap, even when names repeat.
				for (ServerParcel c : channelslist) {
					if (channel.getName().equals(c.getName())) {
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity, R.style.CustomAlertDialog);
						alertDialogBuilder.setMessage(
								activity.getResources().getString(R.string.rimozioneCanaleGruppoPersonalizzato) + " "
										+ groups.get(groupPosition) + "?").setPositiveButton(activity.getResources().getString(R.string.alertDialogBuilderPositivePlaylist),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {

										try {
											// The delete and the list removal share one try block,
											// so if the database call throws, the entry stays in
											// the list. remove(Object) drops the tapped
											// ServerParcel itself.
											database.deleteChannelGroup(AppState.selectedPlaylistId,channel.getName(),groups.get(groupPosition));
											channelslist.remove(channel);
											// A group left with no channels sets the same result
											// code, 120, that DeleteGroupTask sets after deleting
											// a group.
											if(channelslist.size()==0)
												GestioneGruppiPersonalizzatiActivity.activityResult=120;
										} catch (Exception e) {
										}
										notifyDataSetChanged();
									}
								}).setNegativeButton(activity.getResources().getString(R.string.alertDialogBuilderNegativePlaylist),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {

									}
								});
						AlertDialog alertDialog = alertDialogBuilder.create();
						alertDialog.show();
						// Runs as soon as the dialog appears, before the user answers. The removal
						// itself is refreshed by the call in the positive handler.
						notifyDataSetChanged();
						break;
					}

				}
			}
		});

		item.setText(channel.getName());
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return children.get(groups.get(groupPosition)).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		String group = (String) getGroup(groupPosition);
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.group_item_gestione_gruppi_personalizzati, null);
		}
		TextView item = convertView.findViewById(R.id.laptop);
		item.setTypeface(null, Typeface.BOLD);
		// Only the header text is uppercased; the dialog and the database calls use the group name
		// as stored.
		item.setText(group.toUpperCase());

		ImageView remove = convertView.findViewById(R.id.imgprotected);
		remove.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				// Saved to the field because DeleteGroupTask takes no parameters.
				selectedGroup = groupPosition;

				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity, R.style.CustomAlertDialog);
				alertDialogBuilder.setMessage(
						activity.getResources().getString(R.string.rimozioneAGruppoPersonalizzato) + " "
								+ groups.get(groupPosition) + " "
								+ activity.getResources().getString(R.string.rimozioneBGruppoPersonalizzato))
						.setPositiveButton(activity.getResources().getString(R.string.alertDialogBuilderPositivePlaylist),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {

										DeleteGroupTask task = new DeleteGroupTask();
										task.execute();

									}
								}).setNegativeButton(activity.getResources().getString(R.string.alertDialogBuilderNegativePlaylist),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {

									}
								});
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();

			}
		});
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int arg0, int arg1) {
		return true;
	}
	
	private class DeleteGroupTask extends AsyncTask<Void, Void, Void>{
	    
	    @Override
		protected void onPreExecute()
	    {
			super.onPreExecute();
			// Kept in a static field on GestioneGruppiPersonalizzatiActivity and not cancellable,
			// so the user cannot dismiss it while the delete runs.
			GestioneGruppiPersonalizzatiActivity.progressDialog = new ProgressDialog(activity);
			GestioneGruppiPersonalizzatiActivity.progressDialog.setMessage(activity.getResources().getString(R.string.eliminazioneGruppoPersonalizzato));
			GestioneGruppiPersonalizzatiActivity.progressDialog.setIndeterminate(false);
			GestioneGruppiPersonalizzatiActivity.progressDialog.setCancelable(false);
			GestioneGruppiPersonalizzatiActivity.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			GestioneGruppiPersonalizzatiActivity.progressDialog.show();
		}

		@Override
	    protected Void doInBackground(Void... params) 
	    {
			IptvDatabase database = IptvDatabase.getInstance(activity);
			// Called outside any try block; the list removal runs on the UI thread in onPostExecute.
			database.deleteGroup(AppState.selectedPlaylistId,groups.get(selectedGroup));

			return null;
	    }
    	
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// On the UI thread, the list is refreshed, the isShouldReload preference is set and
			// result code 120 is recorded, all before the dialog closes.
			try {
				// selectedGroup is an int, so this calls remove(int) and removes by index. The
				// children map keeps its entry for the name, but lookups go through groups, so the
				// removed group is no longer shown.
				groups.remove(selectedGroup);
			}
			catch (Exception e) {}
			notifyDataSetChanged();
			SharedPreferences prefs = activity.getSharedPreferences("prefs",Context.MODE_PRIVATE);
			prefs.edit().putBoolean("isShouldReload", true).apply();
			GestioneGruppiPersonalizzatiActivity.activityResult=120;
			if (GestioneGruppiPersonalizzatiActivity.progressDialog.isShowing()) {
				GestioneGruppiPersonalizzatiActivity.progressDialog.dismiss();
			}
			
		}
	}
}
