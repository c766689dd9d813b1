/*
 * Lists VPN server entries by file name and marks the selected server with a different icon.
 * getView inflates each new row once, applies the Play-Regular font from assets to its text, and
 * keeps the widgets in a ServerVpnViewHolder tag for reuse. The icon is loaded through Picasso on
 * every bind.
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

import vpn.config.OvpnServer;

import java.util.ArrayList;

public class ServerVpnAdapter extends BaseAdapter {

    private Typeface typeface;
    private LayoutInflater inflater;
    private ArrayList items;
    Context context;
    /**
     * Compared with equals against each server's file name; a null value matches no row and so
     * leaves every icon unmarked.
     */
    private String selectedServer;

    public ServerVpnAdapter(Context context, ArrayList items, String selectedServer)
    {
        setItems(items);
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.selectedServer = selectedServer;
    }

    public ArrayList getItems() {
        return items;
    }

    public void setItems(ArrayList items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return getItems().size();
    }

    @Override
    public Object getItem(int position) {
        return getItems().get(position);
    }

    @Override
    public long getItemId(int arg0) {
        return arg0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ServerVpnViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.rows_vpn_setting_layout, null);

            holder = new ServerVpnViewHolder();
            holder.serverIcon = convertView.findViewById(R.id.imageServerVPN);

            // The typeface is created only when a row is inflated; a recycled row keeps the font
            // already applied to its text view.
            typeface = Typeface.createFromAsset(this.context.getAssets(),"fonts/Play-Regular.ttf");
            holder.urlView = convertView.findViewById(R.id.textViewUrlVPN);
            holder.urlView.setTypeface(typeface);

            convertView.setTag(holder);
        } else {
            holder = (ServerVpnViewHolder) convertView.getTag();
        }

        final OvpnServer server = (OvpnServer) getItems().get(position);

        holder.urlView.setText(server.getFileName());

        // Both branches load an icon, so a recycled row never keeps the previous server's marker.
        if (server.getFileName().equals(selectedServer)) {
            Picasso.with(this.context).load(R.drawable.ovpn_logo_on).into(holder.serverIcon);
        }
        else{
            Picasso.with(this.context).load(R.drawable.vpn_server).into(holder.serverIcon);
        }

        return convertView;

    }

    static class ServerVpnViewHolder
    {
        ImageView serverIcon;
        TextView urlView;
    }

}
