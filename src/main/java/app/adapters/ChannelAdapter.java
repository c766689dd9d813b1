/*
 * Binds channel entries (ServerParcel) to list rows, showing the name, the number, a lock mark, an
 * icon loaded through Glide and, when available, the programme on air now with a progress bar and
 * start and end times. getView looks up the channel's programme list in the shared AppState maps,
 * picks the event spanning now, and fills the row through buildProgressInfo and buildProgramTitle.
 * It may also write that event's icon back into the channel, and the icon branches later read it.
 * The filter searches allChannels and publishes its matches into channels, which getCount, getItem
 * and getView read.
 */
package app.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.melledor.iptvloaderfree.R;

import epg.EpgEvent;

import app.config.AppState;
import app.config.TextDrawableBuilder;

import vpn.config.ServerParcel;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Adatper for the single channel list
 *
 */
public class ChannelAdapter extends BaseAdapter implements Filterable {

	/**
	 * Rows currently displayed; the filter replaces this list, so every position indexes into it.
	 */
	public ArrayList<ServerParcel> channels= new ArrayList<ServerParcel>();
	Context context; //context
	private LayoutInflater inflater;
	TextDrawableBuilder letterIcon; //Text Icon Drawable
	Typeface typeface;
	/**
	 * Read from the "protezioneAbilitata" preference at construction. Together with a channel's
	 * switchVpn flag it decides the lock mark and the icon path.
	 */
	boolean protectionEnabled = true;
	SharedPreferences prefs;
	ChannelFilter filter;
	/**
	 * Unfiltered source for the filter; both constructors point it at the same list object as
	 * channels.
	 */
	public ArrayList<ServerParcel> allChannels= new ArrayList<ServerParcel>();
	/**
	 * Selects the TV row layout in getView; only the three-argument constructor sets it.
	 */
	private boolean tvMode=false;
	Boolean blackTheme=false;

	/**
	 * A null list leaves both lists at their empty defaults, so the adapter shows no rows instead
	 * of failing in getCount.
	 */
	public ChannelAdapter(Context context, ArrayList channels) {

		if (channels != null) {
			this.channels = channels;
			this.allChannels=channels;
		}
		inflater = LayoutInflater.from(context);
		this.context=context;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		protectionEnabled = prefs.getBoolean("protezioneAbilitata", true);
		blackTheme =prefs.getBoolean("blacktheme", false);

	}

	public ChannelAdapter(Context context, ArrayList channels, boolean tvMode) {

		if (channels != null) {
			this.channels = channels;
			this.allChannels=channels;
		}
		inflater = LayoutInflater.from(context);
		this.context=context;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		protectionEnabled = prefs.getBoolean("protezioneAbilitata", true);
		blackTheme =prefs.getBoolean("blacktheme", false);
		this.tvMode=tvMode;

	}

	/**
	 * Returns the difference in minutes between the two dates
	 *
	 * @param eventDate The beginning date
	 * @param currentTransmission The ending date
	 *
	 * @return The difference in minutes between the two dates
	 */
	public static int minutesBetween(Date eventDate, Date currentTransmission) {
		// Stays 0 if either date is null or anything else throws, because the Throwable is
		// swallowed.
		int minutesBetween=0;
		try {
			long difference = currentTransmission.getTime()- eventDate.getTime(); // La differenza in millisecondi

			// Only the minutes and hours within one day are kept, so the result is always below
			// 1440. For example, 90 minutes gives 30 + 1*60 = 90, while 25 hours gives 0 + 1*60 =
			// 60.
			minutesBetween = (int) ((difference / (1000*60)) % 60)+(int) ((difference / (1000*60*60)) % 24)*60;

		} catch (Throwable t) {
		}
		return  minutesBetween;
	}

	/**
	 * Builds the list with the data of the program's duration:
	 * total program duration, elapsed minutes, time of program start and end in 24 hours format.
	 * If the program is not on air, the list holds 100 and 1.
	 *
	 * @param currentTransmission The program to get information from
	 *
	 * @return The list containing time information from the currentTransmission Epg
	 */
	private ArrayList buildProgressInfo(EpgEvent currentTransmission) {
		ArrayList toReturn= new ArrayList();
		Date now = Calendar.getInstance().getTime();
		// On air means start <= now <= end, and then the list holds four items: duration in
		// minutes, elapsed minutes, start time and end time as H:MM. For a 9:05–10:30 event at
		// 9:50 that is 85, 45, "9:05", "10:30"; the hour is not zero-padded.
		if (currentTransmission.getStart().compareTo(now) <= 0 && currentTransmission.getEnd().compareTo(now) >= 0){
			Calendar startDate= Calendar.getInstance();
			startDate.setTime(currentTransmission.getStart());
			Calendar endDate= Calendar.getInstance();
			endDate.setTime(currentTransmission.getEnd());
			long start = startDate.getTimeInMillis();
			long end = endDate.getTimeInMillis();
			long dura = end - start;
			// Throws if the minute count exceeds int range; getView catches that and leaves the
			// row without programme data.
			int minutes = longToInt(dura / (1000 * 60));
			toReturn.add(minutes);
			minutes = minutesBetween(currentTransmission.getStart(),now);
			toReturn.add(minutes);
			String description = "";
			description += startDate.get(Calendar.HOUR_OF_DAY) + ":";
			if (startDate.get(Calendar.MINUTE)<10){
				description+='0';
			}
			description+= startDate.get(Calendar.MINUTE) + "";
			toReturn.add(description);
			description= endDate.get(Calendar.HOUR_OF_DAY) + ":";
			if (endDate.get(Calendar.MINUTE) < 10) {
				description += '0';
			}
			description += endDate.get(Calendar.MINUTE) + "";
			toReturn.add(description);
		}
		else{
			// Holds two items only; getView tells this case apart by the list size and shows no
			// progress.
			toReturn.add(100);
			toReturn.add(1);
		}

		return toReturn;

	}

	/**
	 * Builds the information about the program's title
	 *
	 * @param currentProgram	The program to get information from
	 * @return					The information string of the currentProgram form the title is built
	 */
	private String buildProgramTitle(EpgEvent currentProgram) {

		Date now = Calendar.getInstance().getTime();
		if (currentProgram.getStart().compareTo(now) <= 0 && currentProgram.getEnd().compareTo(now) >= 0) {
			Calendar startDate = Calendar.getInstance();
			startDate.setTime(currentProgram.getStart());
			Calendar endDate = Calendar.getInstance();
			endDate.setTime(currentProgram.getEnd());
			String title=currentProgram.getTitle();

			// Titles longer than 65 characters are cut to 65, and one leading space is always
			// added, so a 70-character title becomes 66 characters.
			if(title.length()>65)
				title=" "+ title.substring(0,65);
			else
				title=" "+ title;

			return title;
		}

		// Empty when the event is not on air at this moment.
		return "";

	}

	public static int longToInt(long l) {
		// Rejects values outside int range instead of letting the cast wrap silently.
		if (l < Integer.MIN_VALUE || l > Integer.MAX_VALUE) {
			throw new IllegalArgumentException
					(l + " cannot be cast to int without changing its value.");
		}
		return (int) l;
	}

	@Override
	public int getCount() {
		return channels.size();
	}

	@Override
	public Filter getFilter() {
		// Created on the first request and reused afterwards.
		if(filter ==null)
			filter =new ChannelFilter();
		return filter;
	}

	@Override
	public Object getItem(int position) {
		return channels.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;

		ChannelHolder holder = null;
		// New rows inflate the phone or TV layout and cache their views in a ChannelHolder tag.
		// Recycled rows reuse that holder, so the red tint on the progress bar is applied once per
		// row view.
		if (rowView == null) {
			if(!tvMode) rowView = inflater.inflate(R.layout.rows_channel_main, parent, false);
			else rowView = inflater.inflate(R.layout.rows_channel_main_tv, parent, false);
			// configures view holder
			holder = new ChannelHolder();
			holder.titleView = rowView.findViewById(R.id.canaleTitolo);
			holder.numberView = rowView.findViewById(R.id.canaleNumero);
			holder.urlView = rowView.findViewById(R.id.canaleUrl);
			holder.iconView = rowView.findViewById(R.id.thumbImage);
			holder.progressBar = rowView.findViewById(R.id.progressBar);
			holder.progressBar.getProgressDrawable().setColorFilter(
					Color.RED, android.graphics.PorterDuff.Mode.SRC_IN);
			holder.subtitleLeftView = rowView.findViewById(R.id.sxProgressBar);
			holder.subtitleRightView = rowView.findViewById(R.id.dxProgressBar);
			rowView.setTag(holder);

		} else {
			holder = (ChannelHolder) rowView.getTag();
		}

		ServerParcel temporaryChannel = channels.get(position);

		// A recycled row may still show the previous channel's programme, so these views start
		// hidden and are shown again only when current programme data is found.
		holder.subtitleRightView.setVisibility(View.GONE);
		holder.subtitleLeftView.setVisibility(View.GONE);
		holder.urlView.setVisibility(View.GONE);

		// assigns data to the view holder
		holder.titleView.setText(temporaryChannel.getName());

		// A priority below 0 shows a blank number; priority -1 also marks recent entries further
		// down.
		if (temporaryChannel.getPriority()>-1) {
			holder.numberView.setText(Integer.toString(temporaryChannel.getPriority()));
		}
		else {
			holder.numberView.setText(" ");
		}
		holder.progressBar.setProgress(0);

		try {

            holder.titleView.setMaxLines(2);
            // Locked channels skip the EPG lookup entirely, so their rows keep only the name,
            // number and icon.
            if(!temporaryChannel.isLocked()){
                List<EpgEvent> programmas =new ArrayList<EpgEvent>();
                String epgContains= temporaryChannel.getName().toLowerCase();
                String countryContains= temporaryChannel.getCountry().toLowerCase();
                // Lookup order: the lowercased channel name as key, then the lowercased country,
                // then the displayToChannel mapping by exact name. In that last case the mapped
                // value is copied into the channel's country before it is used as the key.
                if(AppState.programmesByChannel.containsKey(epgContains)) {
                        programmas = AppState.programmesByChannel.get(epgContains);
                } else if(AppState.programmesByChannel.containsKey(countryContains)){
                        programmas = AppState.programmesByChannel.get(countryContains);
				}
				else if(AppState.displayToChannel.containsKey(temporaryChannel.getName()) || AppState.displayToChannel.containsValue(epgContains)){
						if (AppState.displayToChannel.get(temporaryChannel.getName()) != null) {
							temporaryChannel.setCountry(AppState.displayToChannel.get(temporaryChannel.getName()));
							programmas = AppState.programmesByChannel.get(temporaryChannel.getCountry().toLowerCase());
						}
				}
                // The first event spanning now is chosen, with now taken per event; a null
                // programme list leaves this null.
                EpgEvent currentTransmission=null;
                if(programmas!=null){
                    for (EpgEvent programma:programmas){
						Date now = Calendar.getInstance().getTime();
                        if (programma.getStart().compareTo(now) <= 0 && programma.getEnd().compareTo(now) >= 0) {
                        	currentTransmission=programma;
                        	break;
                        }
					}
                }

                if (currentTransmission != null) {
                    // A channel with no stored image address takes the event's icon, which the
                    // stored-address icon branches below then load.
                    if ((temporaryChannel.getOvpnServer().equals("")) && (currentTransmission.getIcon() != null))
                    	temporaryChannel.setOvpnServer(currentTransmission.getIcon());
                    holder.urlView.setText(buildProgramTitle(currentTransmission));
                    ArrayList contieneProgressInformazioni = buildProgressInfo(currentTransmission);
                    // More than two items means the event is on air and times are available.
                    // Progress is elapsed minutes out of the duration, for example 45 of 85.
                    if (contieneProgressInformazioni.size() > 2) {
                        int minutesDuration = (Integer) contieneProgressInformazioni.get(0);
                        int elapsedTime = (Integer) contieneProgressInformazioni.get(1);
                        holder.progressBar.setMax(minutesDuration);
                        holder.progressBar.setProgress(elapsedTime);
                        holder.subtitleLeftView.setText(contieneProgressInformazioni.get(2) + "  ");
                        holder.subtitleRightView.setText("  " + contieneProgressInformazioni.get(3));
                        holder.progressBar.setVisibility(View.VISIBLE);
                        holder.subtitleRightView.setVisibility(View.VISIBLE);
                        holder.subtitleLeftView.setVisibility(View.VISIBLE);
                        holder.urlView.setVisibility(View.VISIBLE);
                    }
                }

            }

		} catch (Exception e) {
			// Any lookup or parsing error is only logged, so the row still gets its lock mark and
			// icon.
			e.printStackTrace();
		}

		//iniziando a settare l'immagine per il canale

		// if Locked show Lock icon (if necessary)
		if (temporaryChannel.isSwitchVpn() && protectionEnabled) {
			Drawable drawableleft=null;
			drawableleft = ContextCompat.getDrawable(context, R.drawable.lucchetto_close);
			// setCompoundDrawables draws nothing unless the drawable's bounds are set first, which
			// this call does.
			drawableleft.setBounds(-3, 0, 30, 30);
			holder.titleView.setCompoundDrawables(drawableleft, null, null, null);
		} else
			holder.titleView.setCompoundDrawables(null, null, null, null);

		// If no image available show default icon
		if (holder.iconView != null) {
			int color;
            // White on the black theme; otherwise a colour derived from the item, so the same
            // channel keeps the same colour.
            if (blackTheme){color = Color.WHITE;}
            else {color = ColorGenerator.MATERIAL.getColor(getItem(position));}

			String cognome= "";
			// The letter icon shows the first character of the trimmed name, uppercased; a blank
			// name gives an icon with no letter.
			if (temporaryChannel.getName().trim().length()>0){
				cognome=temporaryChannel.getName().trim().substring(0,1);
			}
			// Rebuilt for every row; it serves as placeholder and error image in most of the
			// branches below.
			letterIcon = TextDrawableBuilder.builder()
					.beginConfig()
					.textColor(color)
					.withBorder(2, color)
					.useFont(typeface)
					.toUpperCase()
					.endConfig()
					.buildRoundRect(cognome, 0, 7);

            RequestBuilder<Drawable> builder;
			// Protected channels with protection on bypass both the icon directory and the stored
			// image address, and disable disk caching.
			if(temporaryChannel.isSwitchVpn() && protectionEnabled){
				builder = Glide.with(context).load(holder.iconView.toString()).diskCacheStrategy(DiskCacheStrategy.NONE).placeholder(letterIcon).error(letterIcon);
			}else {
                // Path in the configured icon directory, named after the channel with a .png
                // suffix.
                String cartella=AppState.iconDirectory + "/" + temporaryChannel.getName() + ".png";

                // Without a stored image address, iconDirType 2 loads the path as a string with
                // spaces escaped as %20 and type 1 loads it as a File. Failing both, locked
                // channels get the no-image drawable.
                if(temporaryChannel.getOvpnServer().equals("")) {

                    if (AppState.iconDirType==2)
                        builder = Glide.with(context).load((cartella).replace(" ", "%20")).placeholder(letterIcon).
                                error(letterIcon).diskCacheStrategy(DiskCacheStrategy.NONE);
                    else if (AppState.iconDirType==1)
                        builder = Glide.with(context).load(new File(AppState.iconDirectory + "/" + temporaryChannel.getName() + ".png")).placeholder(letterIcon).
                                diskCacheStrategy(DiskCacheStrategy.NONE).error(letterIcon);
                    else if (temporaryChannel.isLocked()){
                        builder = Glide.with( context ).load( holder.iconView.toString() ).placeholder(context.getResources().getDrawable(R.drawable.no_image_available)).
                                error( context.getResources().getDrawable(R.drawable.no_image_available) ).diskCacheStrategy(DiskCacheStrategy.ALL);
                    }
                    else
                        builder = Glide.with( context ).load( holder.iconView.toString() ).error(letterIcon).
                                placeholder( letterIcon ).diskCacheStrategy(DiskCacheStrategy.NONE);

                }else{
                    // With a stored image address, unlocked channels use the icon directory for
                    // types 2 and 1, or the stored address for type 3. Locked channels load the
                    // stored address with the no-image drawable as fallback, and any other type
                    // shows the no-image drawable.
                    if (AppState.iconDirType == 2&& !temporaryChannel.isLocked())
                        builder = Glide.with(context).load(cartella.replace(" ", "%20")).placeholder(letterIcon).
                                error(letterIcon).diskCacheStrategy(DiskCacheStrategy.NONE);
                    else if (AppState.iconDirType==1&& !temporaryChannel.isLocked())
                        builder = Glide.with(context).load(new File(AppState.iconDirectory + "/" + temporaryChannel.getName()+".png")).placeholder(letterIcon).
                                diskCacheStrategy(DiskCacheStrategy.NONE).error(letterIcon);
                    else if (AppState.iconDirType==3&& !temporaryChannel.isLocked())
                        builder = Glide.with(context).load(temporaryChannel.getOvpnServer().replace(" ", "%20")).placeholder(letterIcon).
                                error(letterIcon).diskCacheStrategy(DiskCacheStrategy.NONE);
                    else if (temporaryChannel.isLocked())
                        builder = Glide.with(context).load(temporaryChannel.getOvpnServer().replace(" ", "%20")).
                                placeholder(context.getResources().getDrawable(R.drawable.no_image_available)).
                                error(context.getResources().getDrawable(R.drawable.no_image_available)).diskCacheStrategy(DiskCacheStrategy.NONE);
                    else
                        builder = Glide.with(context).load(context.getResources().getDrawable(R.drawable.no_image_available)).
                                placeholder(context.getResources().getDrawable(R.drawable.no_image_available)).
                                error(context.getResources().getDrawable(R.drawable.no_image_available)).diskCacheStrategy(DiskCacheStrategy.NONE);


                }

            }

			// Loading into the view also replaces any earlier Glide request made for this recycled
			// view.
			builder.into(holder.iconView);

			// Recent entries, marked by priority -1 and an ovpnPath equal to the recenti string,
			// get the theme's iconaDeleteRecenti drawable. This second load supersedes the one
			// above.
			if(temporaryChannel.getPriority()==-1 && temporaryChannel.getOvpnPath().equals(context.getResources().getString(R.string.recenti))) {
                int [] attrs = {R.attr.iconaDeleteRecenti};
                TypedArray resources = context.obtainStyledAttributes(attrs);
                Drawable placeHolderDrawable = resources.getDrawable(0);
                Glide.with( context ).load(placeHolderDrawable).placeholder(placeHolderDrawable).error(placeHolderDrawable).diskCacheStrategy(DiskCacheStrategy.NONE).into(holder.iconView);
				// The TypedArray is recycled only after the drawable has been read from it.
				resources.recycle();

			}
		}
		return rowView;
	   }

	@SuppressLint("DefaultLocale")
	private class ChannelFilter extends Filter {

		@SuppressWarnings("unchecked")
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults results = new FilterResults();
			// Null or empty text restores the full list. Otherwise a name matches if its lowercase
			// form contains the lowercased text.
			if(constraint!=null&&constraint.length()>0){
				ArrayList<ServerParcel> filterList=new ArrayList<ServerParcel>();
				for(ServerParcel gruppo:allChannels){
					if(gruppo.getName().toLowerCase().contains(constraint.toString().toLowerCase())) filterList.add(gruppo);
					else if(gruppo.getName().toUpperCase().contains(constraint.toString().toLowerCase())) filterList.add(gruppo);
				}
				results.values=filterList;
			}else{
				results.count=allChannels.size();
				results.values=allChannels;
			}
			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// On the UI thread the result list becomes channels. allChannels is left untouched, so
			// later searches still see every channel.
			channels = (ArrayList<ServerParcel>) results.values;
			notifyDataSetChanged();
		}

	}

	/**
	 * 	Holder for the data on the single channel's row in the list
	 */
	private static class ChannelHolder {
		ProgressBar progressBar;
		TextView titleView;
		TextView urlView;
		TextView numberView;
		ImageView iconView;
		TextView subtitleLeftView;
		TextView subtitleRightView;
	}

}
