/*
 * Lists episodes, where each row shows a title, a shared image, a watched-progress bar and the
 * minutes left. Each item is a ConsentItem: its summary is used as the episode key and its url as
 * the visible title. Progress is read from the "Tempo" SharedPreferences file. The entry for
 * AppState.selectedPlaylistId holds a JSON object keyed by episode id, and each value carries
 * "avanzamento" and "fine" numbers.
 */
package app.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.melledor.iptvloaderfree.R;

import java.util.ArrayList;

import org.json.JSONObject;

import app.config.AppState;
import vpn.config.ConsentItem;

public class EpisodesAdapter extends BaseAdapter {
    Context context;
    private ArrayList<ConsentItem> items;
    private LayoutInflater inflater;
    private String imageUrl;
    private String fallbackImageUrl;

    public EpisodesAdapter(Context context, ArrayList<ConsentItem> items, String imageUrl, String fallbackImageUrl) {
        this.setItems(items);
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.imageUrl = imageUrl;
        this.fallbackImageUrl = fallbackImageUrl;
    }

    /**
     * Besides the cached views, the holder keeps the episode key and the last progress and end
     * values it read, and these travel with the recycled view.
     */
    private static class ViewHolder {
        TextView titleView;
        String episodeId;
        ImageView imageView;
        ProgressBar progressBar;
        TextView durationView;
        long progress = 0;
        long end = 0;
    }

    public ArrayList getItems() {
        return items;
    }

    public void setItems(ArrayList items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return this.getItems().size();
    }

    @Override
    public Object getItem(final int position){
        return this.getItems().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Each position reports its own view type, so ListView only reuses a scrapped view for the
     * same position.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // There are as many view types as items, and at least one. ListView reads the type count when the adapter is
        // set, so the list should not grow afterwards.
        return Math.max(1, getCount());
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        EpisodesAdapter.ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.rows_episodi, null);
            holder = new EpisodesAdapter.ViewHolder();
            holder.titleView = convertView.findViewById(R.id.episodiTitle);
            holder.imageView = convertView.findViewById(R.id.imageEpisodio);
            holder.progressBar = convertView.findViewById(R.id.timeAvanzamento);
            holder.durationView = convertView.findViewById(R.id.episodiDuration);
            convertView.setTag(holder);
        }
        else {
            holder = (EpisodesAdapter.ViewHolder)convertView.getTag();
        }
        ConsentItem item = (ConsentItem)this.getItems().get(position);

        // The episode key is stored before the preference lookup, which uses it as the JSON key.
        holder.episodeId = item.getSummary();
        holder.titleView.setText(item.getUrl());

        // Every row loads the same imageUrl, with no_image_available as the placeholder. On error,
        // a second request for fallbackImageUrl is made, and that request falls back to
        // no_image_available itself. Disk caching is turned off for both loads.
        Glide.with(context).load(imageUrl).placeholder(context.getResources().getDrawable(R.drawable.no_image_available)).error(Glide.with(holder.imageView).load(fallbackImageUrl).error(context.getResources().getDrawable(R.drawable.no_image_available))).diskCacheStrategy(DiskCacheStrategy.NONE).into(holder.imageView);
        SharedPreferences preferences = context.getSharedPreferences("Tempo", Context.MODE_PRIVATE);
        // A playlist with no stored entry yields "{}". A missing episode key then makes
        // getJSONObject throw, and the catch leaves progress and end at the values the holder
        // already held.
        String json = preferences.getString(String.valueOf(AppState.selectedPlaylistId),"{}");
        JSONObject obj;
        try {
            obj = new JSONObject(json.toString());
            JSONObject ob = obj.getJSONObject(holder.episodeId);
            holder.progress = ob.getLong("avanzamento");
            holder.end = ob.getLong("fine");
        }
        catch (Exception e){}
        if(holder.end > 0){
            try{
                // The progress is multiplied by 100 before dividing, so the percentage is not
                // truncated to zero; for example 600000 of 2400000 gives 25.
                holder.progressBar.setProgress((int) ((holder.progress * 100) / holder.end));
                int min = (int) (holder.end - holder.progress);
                // The remaining time is treated as milliseconds and cut to whole minutes: 2400000
                // minus 600000 is 1800000, which divided by 60000 gives 30 min.
                min = min / (60 * 1000);
                holder.durationView.setText(context.getResources().getString(R.string.episode_duration)+ " " + min + " min");
                holder.durationView.setVisibility(View.VISIBLE);
            }
            catch (Exception e){}
        }
        else{
            // With no end value the duration text is hidden, but the progress bar is left as it
            // is.
            holder.durationView.setVisibility(View.GONE);
        }
        return convertView;
    }
}
