/*
 * Shows a row of season cards for a series. Tapping a card's image or its season selector fills a
 * separate episode ListView and its label with that season's episodes. Each tap builds a new
 * EpisodesAdapter, installs it on the list together with an item-click listener and a touch
 * listener, and keeps it for getSeasonAdapter. Tapping an episode searches the all-channels group
 * in AppState.groupedChannels and hands the first matching channel to MainActivity for playback,
 * so the context passed in must be a MainActivity.
 */
package app.adapters;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.melledor.iptvloaderfree.MainActivity;
import com.melledor.iptvloaderfree.R;

import app.config.AppState;
import app.config.KeyNavAdapter;
import vpn.config.ConsentGroup;
import vpn.config.ConsentItem;
import vpn.config.ServerParcel;

import java.util.ArrayList;
import java.util.List;

public class SeasonAdapter extends KeyNavAdapter<SeasonAdapter.SeasonViewHolder> {


    /**
     * The constructor replaces this with its argument, which is held rather than copied, so
     * changes the caller makes to the list show up on the next bind.
     */
    private ArrayList<ConsentGroup> seasons = new ArrayList<>();
    private Context context2;
    private ListView episodeList;
    private TextView seasonLabel;
    /**
     * Most recent episode adapter, replaced on every season tap; null until the first tap.
     */
    private EpisodesAdapter seasonAdapter;

    public SeasonAdapter(Context context, ArrayList<ConsentGroup> seasons,  ListView episodeList, TextView seasonLabel) {
        super(context);
        this.seasons = seasons;
        this.context2 = context;
        this.episodeList = episodeList;
        this.seasonLabel = seasonLabel;
    }


    public class SeasonViewHolder extends RecyclerView.ViewHolder {

        ImageView imageView;
        TextView nameView;
        CardView cardView;
        LinearLayout seasonSelector;

        public SeasonViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.image_view);
            nameView = itemView.findViewById(R.id.name);
            cardView = itemView.findViewById(R.id.card_view);
            seasonSelector = itemView.findViewById(R.id.selezionaStagione);
        }
    }

    // Method doesn't return anything
    @Override
    public void onBindViewHolder(SeasonViewHolder holder, final int position) {
        // Loads the season's label as the image source, falls back to its icon if that fails, and
        // shows the no-image drawable if both fail. DiskCacheStrategy.NONE keeps nothing in
        // Glide's disk cache, so images are fetched again on every bind.
        Glide.with(context2)
                .load(seasons.get(position).getLabel())
                .placeholder(context2.getResources().getDrawable(R.drawable.no_image_available))
                .error(Glide.with(holder.imageView).load(seasons.get(position).getIcon()).error(context2.getResources().getDrawable(R.drawable.no_image_available)))
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(holder.imageView);

        holder.nameView.setText(seasons.get(position).getCategory());

        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A season with no item list ignores the tap, so the label and the episode list
                // keep showing the previous season.
                if(seasons.get(position).getItems()!=null) {
                    seasonLabel.setText(context2.getResources().getString(R.string.episodes_season) + " " + seasons.get(position).getCategory());
                    seasonAdapter = new EpisodesAdapter(context2, seasons.get(position).getItems(), seasons.get(position).getLabel(),seasons.get(position).getIcon());
                    episodeList.setAdapter(seasonAdapter);


                    episodeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            try {
                                 ConsentItem episode = (ConsentItem) ((EpisodesAdapter) episodeList.getAdapter()).getItem(position);
                                // Episodes are matched against the whole all-channels group, which
                                // is looked up by the localized allchannel string.
                                List<ServerParcel>canali=AppState.groupedChannels.get(context2.getResources().getString(R.string.allchannel));
                                for(ServerParcel channel:canali){
                                    try {
                                        // Takes the last path segment and strips its extension, so
                                        // for .../series/ep01.mkv fullname is ep01. Because the
                                        // test is indexOf greater than 0, a name that starts with
                                        // a dot is left unchanged.
                                        String fullname = channel.getUrl().substring(channel.getUrl().lastIndexOf("/") + 1);
                                        if (fullname.indexOf(".") > 0) {
                                            fullname = fullname.substring(0, fullname.lastIndexOf("."));
                                        }

                                        // A channel matches if its file name equals the episode
                                        // title, its name equals the episode summary, or its note
                                        // equals the episode title. A channel whose fields throw,
                                        // such as one with a null URL, is skipped.
                                        if (!((fullname.equals(episode.getTitle())) || (channel.getName().equals(episode.getSummary())) || episode.getTitle().equals(channel.getNote())))
                                            continue;
                                    }
                                    catch(Exception e){
                                        continue;
                                    }
                                    // first matching channel: mark it and play it if its address is playable
                                    channel.setLocked(Boolean.TRUE);
                                    // A channel with a negative priority still counts as the match
                                    // but is not played, and the return below still ends the
                                    // search.
                                    if (channel.getPriority() > -1) {
                                        Uri singlechannelurl = Uri.parse(channel.getUrl());
                                        AppState.selectedIndices = null;

                                        // http and https addresses pass isNetworkUrl. Any other
                                        // address plays only if rtmp, rtsp or mmsh appears
                                        // somewhere in its lowercased text.
                                        if (URLUtil.isNetworkUrl(singlechannelurl.toString()) ||
                                                singlechannelurl.toString().toLowerCase().contains("rtmp") ||
                                                singlechannelurl.toString().toLowerCase().contains("rtsp") ||
                                                singlechannelurl.toString().toLowerCase().contains("mmsh"))
                                            ((MainActivity) context2).playChannelWithSource(singlechannelurl, channel.isSwitchVpn(), channel.getName(), channel.getPriority(), channel.getOvpnPath(), false);
                                    }
                                    return;
                                }

                            }catch (Exception e){
                                Log.e("SeasonAdapter", "Episode playback failed", e);
                            }

                        }
                    });

                    episodeList.setOnTouchListener(
                            new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    // Stops the parent view from taking over the gesture, so the
                                    // episode list can scroll inside it. Returning false lets the
                                    // list still handle the event itself.
                                    v.getParent().requestDisallowInterceptTouchEvent(true);
                                    return false;
                                }
                            });
                    ((EpisodesAdapter)episodeList.getAdapter()).notifyDataSetChanged();
                }
            }
        });
        // Works like the image tap, except that a matching channel is not marked with setLocked.
        holder.seasonSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(seasons.get(position).getItems()!=null) {
                    seasonLabel.setText(context2.getResources().getString(R.string.episodes_season) + " " + seasons.get(position).getCategory());
                    seasonAdapter = new EpisodesAdapter(context2, seasons.get(position).getItems(), seasons.get(position).getLabel(),seasons.get(position).getIcon());
                    episodeList.setAdapter(seasonAdapter);


                    episodeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            try {
                                ConsentItem episode = (ConsentItem) ((EpisodesAdapter) episodeList.getAdapter()).getItem(position);
                                List<ServerParcel>canali=AppState.groupedChannels.get(context2.getResources().getString(R.string.allchannel));
                                for(ServerParcel channel:canali){
                                    try {
                                        String fullname = channel.getUrl().substring(channel.getUrl().lastIndexOf("/") + 1);
                                        if (fullname.indexOf(".") > 0) {
                                            fullname = fullname.substring(0, fullname.lastIndexOf("."));
                                        }
                                        if (!((fullname.equals(episode.getTitle())) || (channel.getName().equals(episode.getSummary())) || episode.getTitle().equals(channel.getNote())))
                                            continue;
                                    }
                                    catch(Exception e){
                                        continue;
                                    }
                                    // first matching channel: play it if its address is playable
                                    if (channel.getPriority() > -1) {
                                        Uri singlechannelurl = Uri.parse(channel.getUrl());
                                        AppState.selectedIndices = null;

                                        if (URLUtil.isNetworkUrl(singlechannelurl.toString()) ||
                                                singlechannelurl.toString().toLowerCase().contains("rtmp") ||
                                                singlechannelurl.toString().toLowerCase().contains("rtsp") ||
                                                singlechannelurl.toString().toLowerCase().contains("mmsh"))
                                            ((MainActivity) context2).playChannelWithSource(singlechannelurl, channel.isSwitchVpn(), channel.getName(), channel.getPriority(), channel.getOvpnPath(), false);
                                    }
                                    return;
                                }
                            }catch (Exception e){
                                Log.e("SeasonAdapter", "Episode playback failed", e);
                            }
                        }
                    });

                    episodeList.setOnTouchListener(
                            new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    v.getParent().requestDisallowInterceptTouchEvent(true);
                                    return false;
                                }
                            });
                    ((EpisodesAdapter)episodeList.getAdapter()).notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public SeasonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Inflated with attachToRoot set to false, because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.row_custom_slider_series, parent, false);
        SeasonViewHolder viewHolder = new SeasonViewHolder(view);
        // just returning created ViewHolder.
        return viewHolder;
    }

    // Returns size of data list.
    @Override
    public int getItemCount() {
        return seasons.size();
    }

    /**
     * Returns the adapter from the last season tap, or null if no season has been tapped yet.
     */
    public EpisodesAdapter getSeasonAdapter() {
        return seasonAdapter;
    }

}
