/*
 * Shows a playlist's groups and their channels as an expandable list in which each row has a lock
 * icon that protects a whole group or a single channel. The protected group and channel names are
 * kept in static sets on ParentalControlActivity, which the constructor loads for
 * ParentalControlActivity.playlistId. Each tap writes the change to IptvDatabase and updates those
 * sets and the channel's switch-VPN flag. Group rows count that flag to choose their icon. Group
 * toggles run in ToggleGroupTask behind a blocking progress dialog, and every change ends with a
 * refresh and with the isShouldReload preference set to true.
 */
package app.adapters;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melledor.iptvloaderfree.ParentalControlActivity;
import com.melledor.iptvloaderfree.R;

import app.evsavo.IptvDatabase;
import vpn.config.ServerParcel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ParentalControlAdapter extends BaseExpandableListAdapter {
	
	/**
	 * Index of the group whose lock was last tapped. It is set on the UI thread before
	 * ToggleGroupTask starts and is read later by its doInBackground on a worker thread.
	 */
	public int gruppoSelezionato;
	private Activity activity;
	private List<String> groups;
	private Map<String, List<ServerParcel>> children;


	public ParentalControlAdapter(Activity act, List<String> groups, Map<String, List<ServerParcel>> children) {
		this.activity = act;
		this.children = children;
		this.groups = groups;

		// ParentalControlActivity.playlistId must already be set, because both sets are read for
		// it. If either read throws, the exception is dropped and the static fields keep whatever
		// they held before.
		IptvDatabase database=IptvDatabase.getInstance(activity);
		try {
			ParentalControlActivity.blockedGroups = database.getProtectedSections(ParentalControlActivity.playlistId);
			ParentalControlActivity.blockedChannels= database.getProtectedChannels(ParentalControlActivity.playlistId);
		}
		catch (Exception e) {}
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
			convertView = inflater.inflate(R.layout.child_item_parental_control, null);
		}
		
		TextView item = convertView.findViewById(R.id.laptop);
	    
		ImageView imgprotected=convertView.findViewById(R.id.delete);
		int resImg = 0;
		// Membership is checked by channel name. A listed name also sets the channel's flag so
		// that getGroupView can count it. A name that is not listed leaves the flag as it was.
		if(ParentalControlActivity.blockedChannels.contains(channel.getName())) {
			channel.setSwitchVpn(true);
			resImg = R.drawable.lucchetto_close;
		}
		else {
			resImg = R.drawable.lucchetto_open;
		}
			
		imgprotected.setImageResource(resImg);
		// Toggles this one channel: locking inserts a protected-channel row and unlocking deletes
		// it. The in-memory set and the flag change whether or not the database call throws.
		imgprotected.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				List<ServerParcel> channelslist=children.get(groups.get(groupPosition));
				IptvDatabase database = IptvDatabase.getInstance(activity);
				for (ServerParcel c : channelslist) {
					if(channel.getName().equals(c.getName())) {
						
						if(!ParentalControlActivity.blockedChannels.contains(c.getName())) {
							try {
								database.insertProtectedChannel(ParentalControlActivity.playlistId, c.getName(), true, false);
							}
							catch (Exception e) {}
							ParentalControlActivity.blockedChannels.add(c.getName());
							c.setSwitchVpn(true);
						}
						
						else {
							try {
								database.deleteProtectedChannel(ParentalControlActivity.playlistId, c.getName());
							}
							catch (Exception e) {}
							ParentalControlActivity.blockedChannels.remove(c.getName());
							c.setSwitchVpn(false);
							// Counts the channels still flagged after this unlock. The loop stops
							// at the first flagged one, so countLock ends as 0 or 1. At 0 the
							// group name leaves blockedGroups and its section row is deleted.
							int countLock=0;
							
							for(ServerParcel ch: channelslist) {
								
								if(ch.isSwitchVpn())
									if( ++countLock>0)
										break;
							}
							if(countLock==0) {
								try {
									database.deleteProtectedSection(ParentalControlActivity.playlistId, groups.get(groupPosition));
								}
								catch (Exception e) {}
								ParentalControlActivity.blockedGroups.remove(groups.get(groupPosition));
							}
												
						}
					}
					notifyDataSetChanged();
					SharedPreferences prefs = activity.getSharedPreferences("prefs",Context.MODE_PRIVATE);
					prefs.edit().putBoolean("isShouldReload", true).apply();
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
			convertView = inflater.inflate(R.layout.group_item_parental_control, null);
		}
		TextView item = convertView.findViewById(R.id.laptop);
		item.setTypeface(null, Typeface.BOLD);
		item.setText(group);
		ImageView imgprotected = convertView.findViewById(R.id.imgprotected);

		final ArrayList<ServerParcel>channelslist= (ArrayList)children.get(groups.get(groupPosition));

		// Icon choice for a group of 4 channels: 1 to 3 flagged shows the partial lock and 4 shows
		// the closed lock. With 0 flagged, the icon depends on whether the group name is in
		// blockedGroups, which also covers empty groups.
		int countChannelsProtected=0;

		for(ServerParcel ch: channelslist) {
			if(ch.isSwitchVpn())
				++countChannelsProtected;
		}

		if(countChannelsProtected > 0 && countChannelsProtected <= channelslist.size()) {
			if(countChannelsProtected < channelslist.size() ) 
				imgprotected.setImageResource(R.drawable.lucchetto_parziale);
			else
				imgprotected.setImageResource(R.drawable.lucchetto_close);
		}
		else {
			if(!ParentalControlActivity.blockedGroups.contains(group))
				imgprotected.setImageResource(R.drawable.lucchetto_open);
			else
				imgprotected.setImageResource(R.drawable.lucchetto_close);
			
		}

		imgprotected.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				// Saved to the field because the task's execute call takes no parameters.
				gruppoSelezionato=groupPosition;
				ToggleGroupTask task = new ToggleGroupTask();
				task.execute();
				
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
	
	private class ToggleGroupTask extends AsyncTask<Void, Void, Void>{
	    
	    @Override
		protected void onPreExecute()
	    {
			super.onPreExecute();
			// The dialog is held in a static field on ParentalControlActivity and cannot be
			// cancelled, so the user cannot dismiss it before onPostExecute does.
			ParentalControlActivity.pDialog = new ProgressDialog(activity);
			ParentalControlActivity.pDialog.setMessage(activity.getResources().getString(R.string.ElaborazioneMain));
			ParentalControlActivity.pDialog.setIndeterminate(false);
			ParentalControlActivity.pDialog.setCancelable(false);
			ParentalControlActivity.pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			ParentalControlActivity.pDialog.show();
		}


	    @Override
		protected Void doInBackground(Void... params) 
	    {
	    	List<ServerParcel> channelslist = children.get(groups.get(gruppoSelezionato));
	    	boolean isGroupProtected;
			IptvDatabase database=IptvDatabase.getInstance(activity);

			// If the group is not yet blocked, it becomes protected and every channel in it is
			// locked. Otherwise the section row is deleted and every channel is unlocked,
			// including channels that were locked one by one.
			if(!ParentalControlActivity.blockedGroups.contains(groups.get(gruppoSelezionato))) {
				try {
					database.insertProtectedSection(ParentalControlActivity.playlistId, groups.get(gruppoSelezionato),true,false);
				}
				catch (Exception e) {}

				ParentalControlActivity.blockedGroups.add(groups.get(gruppoSelezionato));
				isGroupProtected=true;
																	
			}
			
			else {
				try {
					database.deleteProtectedSection(ParentalControlActivity.playlistId, groups.get(gruppoSelezionato));
				}
				catch (Exception e) {}

				ParentalControlActivity.blockedGroups.remove(groups.get(gruppoSelezionato));
				isGroupProtected=false;
																
			}

			// Each channel gets its own database row and set entry, so the child rows and later
			// per-channel taps agree with the group state.
			for(ServerParcel c : channelslist) {

				if(isGroupProtected) {
					try {
						database.insertProtectedChannel(ParentalControlActivity.playlistId, c.getName(), true, false);
					}
					catch (Exception e) {}
					
					if (!ParentalControlActivity.blockedChannels.contains(c.getName()))
						ParentalControlActivity.blockedChannels.add(c.getName());
					c.setSwitchVpn(true);

				}

				else {
					try {
						database.deleteProtectedChannel(ParentalControlActivity.playlistId, c.getName());
					}
					catch (Exception e) {}
					
					ParentalControlActivity.blockedChannels.remove(c.getName());
					c.setSwitchVpn(false);
				}		
			}
			return null;
	    }

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Runs on the UI thread, so the list refreshes only after all the background writes
			// and before the dialog closes.
			notifyDataSetChanged();
			SharedPreferences prefs = activity.getSharedPreferences("prefs",Context.MODE_PRIVATE);
			prefs.edit().putBoolean("isShouldReload", true).apply();
			
			if (ParentalControlActivity.pDialog != null && ParentalControlActivity.pDialog.isShowing()) {
				ParentalControlActivity.pDialog.dismiss();
			}
			
		}

	    
	}

}
