/*
 * Lists EPG sources, where each row shows the source title, a favorite star, and a two-line report
 * of the last download and the time shift. The list is stored through setItems, read by position,
 * and cast to EpgSource in getView. The report text is built from string resources combined with
 * the item's own values.
 */
package app.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melledor.iptvloaderfree.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import epg.EpgSource;

public class EpgRowsAdapter extends BaseAdapter {
    Context context;
    private ArrayList items;
    private LayoutInflater inflater;
    private Typeface typeface;

    public EpgRowsAdapter(Context context, ArrayList items) {
        this.setItems(items);
        this.inflater = LayoutInflater.from(context);
        this.context = context;
    }

    static class ViewHolder {
        TextView titleView;
        TextView reportView;
        ImageView favoriteIcon;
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

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Rows are inflated only when no recycled view is given; the holder in the tag caches
            // the three views so recycled rows skip lookups.
            convertView = inflater.inflate(R.layout.rows_epg_layout, null);
            holder = new ViewHolder();
            // The font is loaded from assets for each newly inflated row and applied only to the
            // report text.
            typeface = Typeface.createFromAsset(this.context.getAssets(), "fonts/Play-Regular.ttf");

            holder.titleView = convertView.findViewById(R.id.textViewUrlEPG);
            holder.favoriteIcon = convertView.findViewById(R.id.predefinitoEPG);
            holder.reportView = convertView.findViewById(R.id.textViewReportEPG);
            holder.reportView.setTypeface(typeface);

            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder)convertView.getTag();
        }

        EpgSource item = (EpgSource)this.getItems().get(position);
        holder.titleView.setText(item.getTitle());
        // The favorite icon is reloaded on every bind, which replaces whatever star a recycled
        // view showed for its previous item.
        if(item.isFavorite()) Picasso.with(context).load(R.drawable.favorite_select).into(holder.favoriteIcon);
        else Picasso.with(context).load(R.drawable.favorite_no_select).into(holder.favoriteIcon);
        // A null, empty or "0" last-download value counts as never downloaded and is shown as N/D;
        // otherwise the stored text is shown. A positive shift gets an explicit "+": 2 shows "+2",
        // while -1 and 0 print as they are.
        if(item.getLastDownload() == null || item.getLastDownload().equals("") || item.getLastDownload().equals("0"))
            holder.reportView.setText(context.getResources().getString(R.string.Ultimo_downloadEPG) + " N/D \n " + context.getResources().getString(R.string.alertSlittamentoEPG) + " " + (item.getShift() > 0 ? "+" + item.getShift(): item.getShift()));
        else
            holder.reportView.setText(context.getResources().getString(R.string.Ultimo_downloadEPG) + " " + item.getLastDownload() +"\n" + context.getResources().getString(R.string.alertSlittamentoEPG) + " " + (item.getShift() > 0 ? "+" + item.getShift(): item.getShift()));
        return convertView;
    }
}
