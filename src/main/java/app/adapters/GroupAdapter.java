/*
 * Shows a list of group name strings, each one uppercased in the nomeGruppo TextView of the
 * rows_lista_gruppi_personalizzata layout. A row is inflated only when no recycled view is
 * offered. Because no holder is kept, the TextView is looked up again on every bind, and item ids
 * are simply positions.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melledor.iptvloaderfree.R;

import java.util.ArrayList;

/**
 * Adapter for the groups list
 *
 */
public class GroupAdapter extends BaseAdapter {

    // Variables
    private Context context; //context
    private ArrayList<String> groups; //groups array

    /**
     * Constructs a new instance of GroupAdapter
     *
     * @param context Application context
     * @param groups Groups array
     */
	public GroupAdapter(Context context, ArrayList<String> groups) {

		this.context = context;
		this.groups = groups;
	}

	@Override
	public int getCount() {
		return groups.size();
	}

	@Override
	public Object getItem(int position) {
		return groups.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;


		if (rowView == null) {
            // Inflated against the parent without attaching, so the parent's layout params apply
            // while the list adds the row itself.
            rowView = LayoutInflater.from(context).inflate(R.layout.rows_lista_gruppi_personalizzata, parent, false);
		}

        String g = (String) getItem(position);
        
        TextView nomegruppo=rowView.findViewById(R.id.nomeGruppo);
  
        nomegruppo.setText(g.toUpperCase());

        return rowView;
	}

}
