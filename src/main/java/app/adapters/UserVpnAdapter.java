/*
 * Lists VPN user profiles by name and marks the profile whose name matches the selected name. Each
 * row is inflated once with the Play-Regular font from assets applied to the name, and its widgets
 * are kept in a UserVpnViewHolder tag. The icon is loaded through Picasso on each bind.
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

import vpn.config.VpnUser;

import java.util.ArrayList;

public class UserVpnAdapter extends BaseAdapter {

    private Typeface typeface;
    private LayoutInflater inflater;
    private ArrayList items;
    Context context;
    /**
     * A null selectedUser in the constructor leaves this default in place, so the comparison in
     * getView always has a string to match against.
     */
    private String selectedName = "";

    public UserVpnAdapter(Context context, ArrayList items, String selectedUser)
    {
        setItems(items);
        inflater = LayoutInflater.from(context);
        this.context = context;
        if (selectedUser != null)
        {
            this.selectedName = selectedUser;
        }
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
    public Object getItem(int arg0) {
        return getItems().get(arg0);
    }

    @Override
    public long getItemId(int arg0) {
        return arg0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final UserVpnViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.rows_user_vpn_layout, null);

            holder = new UserVpnViewHolder();
            // The font is loaded from assets only for newly inflated rows; a recycled row keeps
            // the font already set on its name view.
            typeface = Typeface.createFromAsset(this.context.getAssets(),"fonts/Play-Regular.ttf");
            holder.nameView = convertView.findViewById(R.id.textViewNomeVPN);
            holder.nameView.setTypeface(typeface);

            holder.iconView = convertView.findViewById(R.id.predefinitoVPN);

            convertView.setTag(holder);
        } else {
            holder = (UserVpnViewHolder) convertView.getTag();
        }

        final VpnUser user = (VpnUser) getItems().get(position);

        holder.nameView.setText(user.getName());

        // The selected name gets the lit logo and every other row gets the plain one. Setting an
        // icon in both branches keeps a recycled row from showing the previous user's state.
        if (user.getName().equals(selectedName)) {
            Picasso.with(this.context).load(R.drawable.ovpn_logo_on).into(holder.iconView);
        }
        else {
            Picasso.with(this.context).load(R.drawable.ovpn_logo).into(holder.iconView);
        }

        return convertView;
    }

    static class UserVpnViewHolder
    {
        TextView nameView;
        ImageView iconView;
    }
}
