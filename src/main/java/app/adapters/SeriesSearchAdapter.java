/*
 * Backs a searchable list of series results held as AccountSettings objects. Each row shows the
 * nickname as the title, the port as an id, the password as the genre line, the remark as the
 * release line, the token as a star rating and the username as the image URL. The filter is
 * created on first use and matches on nickname, then sorts the matches by nickname. publishResults
 * replaces items and notifies the list, and getCount, getItem and getView read from that list.
 */
package app.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.melledor.iptvloaderfree.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import vpn.config.AccountSettings;

public class SeriesSearchAdapter extends BaseAdapter implements Filterable {
    Context context;
    ArrayList<AccountSettings> items = null;
    private LayoutInflater inflater = null;
    SeriesSearchAdapter.ResultFilter filter;

    /**
     * Compares entries by nickname and reduces compareTo's result to -1, 0 or 1; equal nicknames
     * compare as 0.
     */
    public class NameComparator implements Comparator<AccountSettings> {
        @Override
        public int compare(AccountSettings left, AccountSettings right) {
            return left.getNickname().compareTo(right.getNickname()) > 0 ? 1 : (left.getNickname().compareTo(right.getNickname()) < 0 ? -1 : 0);
        }
    }

    public SeriesSearchAdapter(Activity context, ArrayList<AccountSettings> items){
        super();
        this.context = context;
        this.inflater = context.getLayoutInflater();
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Filter getFilter() {
        // Built on the first call and then shared by all later calls.
        if (filter == null) {
            filter = new SeriesSearchAdapter.ResultFilter();
        }
        return filter;
    }

    private class ResultFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // A null or empty query returns the current list with its size instead of building a
            // new one.
            if (constraint != null && constraint.length() > 0) {

                ArrayList<AccountSettings> filterList = new ArrayList<AccountSettings>();
                for (AccountSettings data : items) {
                    // Case-insensitive substring match on the nickname against the trimmed query,
                    // so "lost " matches "The Lost Room".
                    if (data.getNickname().toLowerCase().contains(constraint.toString().toLowerCase().trim())) {
                        filterList.add(data);
                    }
                }
                // Sorting applies only to the matched subset, in nickname order.
                Collections.sort(filterList, new NameComparator() {});
                results.values = filterList;
            }
            else {
                results.count = items.size();
                results.values = items;
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The list published here becomes the source for getCount, getItem and getView.
            items = (ArrayList<AccountSettings>) results.values;

            notifyDataSetChanged();
        }
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return (long)i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        SeriesSearchAdapter.ViewHolder holder;
        // A new row is inflated with all six views cached in its tag; a recycled row takes them
        // from the tag.
        if (view == null) {
            holder = new SeriesSearchAdapter.ViewHolder();
            view = inflater.inflate(R.layout.prompt_associa_serie, null);
            holder.titleView = view.findViewById(R.id.titolo_serie_cerca);
            holder.idView = view.findViewById(R.id.id_serie_cerca);
            holder.imageView = view.findViewById(R.id.image_serie_cerca);
            holder.ratingBar = view.findViewById(R.id.ratingBar_serie_cerca);
            holder.releaseView = view.findViewById(R.id.info1_serie_cerca);
            holder.genreView = view.findViewById(R.id.info_serie_cerca);
            view.setTag(holder);
        }
        else {
            holder = (SeriesSearchAdapter.ViewHolder)view.getTag();
        }
        // Binding sits in one try block, so a failure at any step stops the remaining steps for
        // that row and is swallowed.
        try {
            AccountSettings entry = items.get(position);
            holder.titleView.setText(String.valueOf(entry.getNickname()));
            holder.idView.setText(String.valueOf(entry.getPort()));
            // Fixed label prefixes are written directly in front of the genre and release values.
            holder.genreView.setText("Genere: " + entry.getPassword());
            holder.releaseView.setText("Release: " +entry.getRemark());
            // The token is converted to text and parsed as a float, so "7.5" shows 7.5 stars. A
            // non-numeric token throws NumberFormatException, which is caught and also skips the
            // image load that follows.
            holder.ratingBar.setRating(Float.parseFloat(String.valueOf(entry.getToken())));

            // The image is loaded from the username URL with no_image_available as both
            // placeholder and error image, and disk caching is off.
            Glide.with(context).load(entry.getUsername()).placeholder(context.getResources().getDrawable(R.drawable.no_image_available)).error(context.getResources().getDrawable(R.drawable.no_image_available)).diskCacheStrategy(DiskCacheStrategy.NONE).into(holder.imageView);
        }
        catch (Exception e){

        }
        return view;
    }

    private static class ViewHolder {
        TextView titleView;
        TextView genreView;
        TextView releaseView;
        TextView idView;
        RatingBar ratingBar;
        ImageView imageView;
    }
}
