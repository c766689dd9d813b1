/*
 * Shows a list of channel name strings, one per row of the prompt_associa_canale layout, and
 * narrows that list by typed text. getView binds each string to the row's single TextView and
 * reuses recycled rows through the ItemHolder tag. getFilter builds one AssociationFilter: its
 * performFiltering collects matches off the UI thread, and its publishResults swaps the adapter's
 * items list and refreshes the view.
 */
package app.adapters;

import android.annotation.SuppressLint;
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

/**
 * Adapter for the channel names when asocciating to an EPG
 * 
 *
 */
public class AssociationAdapter extends BaseAdapter implements Filterable {

	// Variables and constructors
	ArrayList<String> items = null;
    private LayoutInflater inflater = null;
    Context context;
    /** Filter */
    AssociationFilter filter;
    
    /**
     * Constructs a new AssociationAdapter
     * 
     * @param a The activity hosting the list
     * @param items The channel names array
     */
    public AssociationAdapter(Activity a, ArrayList<String> items) {

        context=a;
        inflater = a.getLayoutInflater();
        this.items = items;     
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Filter getFilter(){   
       
       // One filter is created on the first request and then reused, so repeated searches share
       // the same instance.
       if(filter==null){
          filter = new AssociationFilter();
       }     
       return filter;
    }    

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        ItemHolder holder;
        
        // Only a freshly inflated row gets a new holder; a recycled row already carries one in its
        // tag, which saves repeating findViewById.
        if (vi == null) {
            holder = new ItemHolder();

            vi = inflater.inflate(R.layout.prompt_associa_canale, null);
            
            holder.titleView = vi.findViewById(R.id.ttt);
            
            vi.setTag(holder);
        } else {
            holder = (ItemHolder) convertView.getTag();
        }
        
        String channel = items.get(position);
        // Setting all values in listview
        holder.titleView.setText(channel);

        return vi;
    }
    
    private static class ItemHolder {
    	TextView titleView;
    }
    

    @SuppressLint("DefaultLocale")
    private class AssociationFilter extends Filter{

      @Override
	protected FilterResults performFiltering(CharSequence constraint) {         
            FilterResults results = new FilterResults();
            // A null or empty constraint returns the current list unchanged, with its size as the
            // count. Otherwise the constraint is lowercased and trimmed before matching.
            if(constraint!=null&&constraint.length()>0){
                ArrayList<String> filterList=new ArrayList<String>();
                for(String a:items){
                    // Matching is a case-insensitive substring test: the constraint "Rai " becomes
                    // "rai" and keeps both "RAI 1" and "Rai News".
                    if(a.toLowerCase().contains(constraint.toString().toLowerCase().trim())) filterList.add(a);
                    
                }
                // Matches are sorted alphabetically ignoring case, so "abc" comes before "ABD".
                Collections.sort(filterList, new Comparator<String>() {

                    public int compare(String l1, String l2) {

                        return l1.compareToIgnoreCase(l2);

                    }

			});
                results.values=filterList;
            }else{
                results.count=items.size();
                results.values=items;
            }
            return results;
        }

         @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint,  FilterResults results) {
                // Runs on the UI thread after filtering; the result list becomes the adapter's
                // data, and the change notice makes the list redraw from it.
                items = (ArrayList<String>) results.values;      
                notifyDataSetChanged();
        }

    }
}
