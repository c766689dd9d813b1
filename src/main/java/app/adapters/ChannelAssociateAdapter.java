/*
 * Backs a searchable list of channels, where each row shows a channel's number and name. The
 * channel list is held in items, and getCount, getItem and getView read it by position. The filter
 * is created on first use and builds a subset of name matches, sorted by name. publishResults then
 * swaps that subset into items and notifies the list view. A null or empty query hands back the
 * current list unchanged.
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
import android.widget.TextView;

import com.melledor.iptvloaderfree.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import vpn.config.Channel;

public class ChannelAssociateAdapter extends BaseAdapter implements Filterable {
    Context context;
    ArrayList<Channel> items = null;
    private LayoutInflater inflater = null;
    ChannelAssociateAdapter.ResultFilter filter;

    /**
     * Orders channels by name and reduces String.compareTo's signed distance to -1, 0 or 1; for
     * example "BBC" against "CNN" gives -1, and two equal names give 0.
     */
    public class NameComparator implements Comparator<Channel> {
        @Override
        public int compare(Channel left, Channel right) {
            return left.getName().compareTo(right.getName()) > 0 ? 1 : (left.getName().compareTo(right.getName()) < 0 ? -1 : 0);
        }
    }

    public ChannelAssociateAdapter(Activity context, ArrayList<Channel> items) {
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
        // Created on first request and kept, so every later getFilter call returns the same filter
        // instance.
        if (filter == null) {
            filter = new ChannelAssociateAdapter.ResultFilter();
        }
        return filter;
    }

    private class ResultFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // A null or zero-length query skips matching and returns the whole current list with
            // its count, in its existing order.
            if (constraint != null && constraint.length() > 0) {

                ArrayList<Channel> filterList = new ArrayList<Channel>();
                for (Channel data : items) {
                    // Matching is a case-insensitive substring test on the name with the query
                    // trimmed, so "  rai " matches "Rai 1".
                    if (data.getName().toLowerCase().contains(constraint.toString().toLowerCase()
                            .trim())) {
                        filterList.add(data);
                    }
                }
                // Only the matched subset is sorted, so a filtered list comes back in name order
                // while the unfiltered path keeps the list's own order.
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
            // Replaces the adapter's list with the result, so getCount, getItem and getView all
            // read the new list from here on.
            items = (ArrayList<Channel>) results.values;
            notifyDataSetChanged();
        }
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return (long) i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        ChannelAssociateAdapter.ViewHolder holder;
        // A row is inflated only when no recycled view is offered, and its text views are cached
        // in the tag so recycled rows skip the findViewById lookups.
        if (view == null) {
            holder = new ChannelAssociateAdapter.ViewHolder();
            view = inflater.inflate(R.layout.prompt_associa_canale, null);
            holder.titleView = view.findViewById(R.id.ttt);
            holder.numberView = view.findViewById(R.id.ttt_num);
            view.setTag(holder);
        }
        else {
            holder = (ChannelAssociateAdapter.ViewHolder)view.getTag();
        }
        Channel entry = items.get(position);
        // String.valueOf turns the channel number into text before it is shown.
        holder.numberView.setText(String.valueOf(entry.getNumber()));
        holder.titleView.setText(entry.getName());
        return view;
    }

    private static class ViewHolder {
        TextView titleView;
        TextView numberView;
    }
}
