/*
 * Backs a searchable list of OptionGroup entries, where each row shows a title, a code and an
 * icon. The icon is loaded from the app assets under iconepg and named after the entry's
 * description. Entries are read by position from items. The filter is created on first use and
 * collects title matches sorted by title. publishResults swaps them into items and notifies the
 * list, while a null or empty query returns the current list unchanged.
 */
package app.adapters;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.melledor.iptvloaderfree.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import vpn.config.OptionGroup;

public class InternalEpgAdapter extends BaseAdapter implements Filterable {
    Context context;
    ArrayList<OptionGroup> items = null;
    private LayoutInflater inflater = null;
    InternalEpgAdapter.ResultFilter filter;

    /**
     * Orders entries by title and maps compareTo's result to -1, 0 or 1; "Alpha" against "Beta"
     * gives -1.
     */
    public class NameComparator implements Comparator<OptionGroup> {
        @Override
        public int compare(OptionGroup left, OptionGroup right) {
            return left.getTitle().compareTo(right.getTitle()) > 0 ? 1 : (left.getTitle().compareTo(right.getTitle()) < 0 ? -1 : 0);
        }
    }

    public InternalEpgAdapter(Activity context, ArrayList<OptionGroup> items){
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
        // Created once and reused by every later getFilter call.
        if (filter == null) {
            filter = new InternalEpgAdapter.ResultFilter();
        }
        return filter;
    }

    private class ResultFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // A non-empty query builds a fresh list of matches; otherwise the current list and its
            // size are returned as they are.
            if (constraint != null && constraint.length() > 0) {

                ArrayList<OptionGroup> filterList = new ArrayList<OptionGroup>();
                for (OptionGroup data : items) {
                    // The query is lowercased and trimmed and then tested as a substring of the
                    // lowercased title, so " news" matches "World News".
                    if (data.getTitle().toLowerCase().contains(constraint.toString().toLowerCase().trim())) {
                        filterList.add(data);
                    }
                }
                // Only matched results are sorted; the unfiltered path keeps the existing order.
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
            // From here on, getCount, getItem and getView all read the published list.
            items = (ArrayList<OptionGroup>) results.values;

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
        InternalEpgAdapter.ViewHolder holder;
        // New rows are inflated and their three views cached in the tag; recycled rows read them
        // back from the tag.
        if (view == null) {
            holder = new InternalEpgAdapter.ViewHolder();
            view = inflater.inflate(R.layout.prompt_associa_internal_epg, null);
            holder.titleView = view.findViewById(R.id.titolo_internal_epg);
            holder.infoView = view.findViewById(R.id.info_internal_epg);
            holder.imageView = view.findViewById(R.id.image_internal_epg);
            view.setTag(holder);
        }
        else {
            holder = (InternalEpgAdapter.ViewHolder)view.getTag();
        }
        // Any exception while binding is caught, and the row keeps whatever the recycled view last
        // showed.
        try {
            OptionGroup entry = items.get(position);
            holder.titleView.setText(entry.getTitle());
            holder.infoView.setText(entry.getCode());
            // A null description is replaced with "_" on the entry itself, so the icon path
            // becomes iconepg/_.png. The change stays on the object in the list.
            if(entry.getDescription() == null) entry.setDescription("_");
            // The icon is loaded from the asset URI, with no_image_available shown while loading
            // and whenever the file cannot be loaded.
            Picasso.with(context)
                    .load(Uri.parse("file:///android_asset/iconepg/" + entry.getDescription() + ".png"))
                    .placeholder(context.getResources().getDrawable(R.drawable.no_image_available))
                    .error(context.getResources().getDrawable(R.drawable.no_image_available))
                    .into(holder.imageView);
        }
        catch (Exception e){

        }
        return view;
    }

    private static class ViewHolder {
        TextView titleView;
        TextView infoView;
        ImageView imageView;
    }
}
