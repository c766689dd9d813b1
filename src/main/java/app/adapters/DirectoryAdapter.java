/*
 * Shows directory entries, where each item is cast to HeaderInfo and drawn as a title, a line made
 * of label plus description, and an icon. The icon is chosen from the extension of the entry's
 * subtitle URL. The raw list is stored through setItems and read by position in getCount, getItem
 * and getView. Icons come from theme attributes: resolveThemeAttribute turns each attribute into a
 * drawable resource id, and Picasso loads that id into the row.
 */
package app.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.melledor.iptvloaderfree.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import vpn.config.HeaderInfo;

public class DirectoryAdapter extends BaseAdapter {
    Context context;
    private ArrayList items;
    private LayoutInflater inflater;
    private Typeface typeface;

    public DirectoryAdapter(Context context, ArrayList items) {
        this.setItems(items);
        this.inflater = LayoutInflater.from(context);
        this.context = context;
    }

    static class ViewHolder {
        TextView nameView;
        TextView infoView;
        ImageView iconView;
    }

    @Nullable
    public int resolveThemeAttribute(Context context, int attributeId) {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(attributeId, typedValue, true);

        int mDrawableResId = typedValue.resourceId;
        try {
            context.getResources().getDrawable(mDrawableResId);
        } catch(Resources.NotFoundException exception) {

        }
        return mDrawableResId;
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
        // New rows are inflated with their views cached in the tag; the font is loaded from assets
        // for each new row and applied only to the info line.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_directory, null);
            holder = new ViewHolder();
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Play-Regular.ttf");

            holder.nameView = convertView.findViewById(R.id.dirFileName);
            holder.iconView = convertView.findViewById(R.id.imageLiveVod);
            holder.infoView = convertView.findViewById(R.id.datiFile);
            holder.infoView.setTypeface(typeface);

            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder)convertView.getTag();
        }
        // Any failure while binding, such as an item that is not a HeaderInfo, is caught and
        // leaves the row with whatever content the recycled view already held.
        try {
            HeaderInfo item = (HeaderInfo) this.getItems().get(position);
            holder.nameView.setText(item.getTitle());
            // The label and the description are joined by a fixed run of spaces on one line.
            holder.infoView.setText(item.getLabel() + "      " + item.getDescription());
            String ext;
            // If extracting the extension throws, the code falls back to "ts", which selects the
            // live icon below.
            try{ext = MimeTypeMap.getFileExtensionFromUrl(item.getSubtitle());} catch (Exception e){ext = "ts";}
            // The VOD icon is used when the title contains ".mkv" or the extension is mkv, avi or
            // mp4. The live icon is used only for "ts". Anything else also gets the VOD icon, so
            // "movie.mp4" is VOD, "stream.ts" is live and "page.html" is VOD.
            if (item.getTitle().contains(".mkv") || ext.toLowerCase().equals("mkv") || ext.toLowerCase().equals("avi") || ext.toLowerCase().equals("mp4"))
                Picasso.with(context).load(resolveThemeAttribute(context, R.attr.iconaDirectoryVod)).into(holder.iconView);
            else if (ext.equals("ts"))
                Picasso.with(context).load(resolveThemeAttribute(context, R.attr.iconaDirectoryLive)).into(holder.iconView);
            else
                Picasso.with(context).load(resolveThemeAttribute(context, R.attr.iconaDirectoryVod)).into(holder.iconView);
        }
        catch (Exception e){}
        return convertView;
    }
}
