/*
 * Shows a list of AdProviders entries as centered text in an adapter view such as a spinner, with
 * the same rendering for the collapsed item and for each dropdown row. getView and getDropDownView
 * both call initView, which recycles or inflates the given layout and writes the entry's name into
 * its text1 TextView.
 */
package in.caldarex.consentdialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

public class ProviderAdapter extends ArrayAdapter<AdProviders> {

    private Context context;
    private int resource;

    private ArrayList<AdProviders> adProviders;

    ProviderAdapter(@NonNull Context context, int resource, @NonNull ArrayList<AdProviders> objects) {
        super(context, resource, objects);
        this.context = context;
        this.resource = resource;
        this.adProviders = objects;
    }

    /**
     * Reuses convertView when the framework passes one and inflates the resource only otherwise;
     * the layout must contain a TextView with id android.R.id.text1, or findViewById returns null
     * and the setter calls on it fail.
     */
    private View initView(int pos, @Nullable View convertView, @NonNull ViewGroup parent) {
        if(convertView == null) {
            convertView = LayoutInflater.from(context).inflate(resource, parent, false);
        }
        TextView textView = convertView.findViewById(android.R.id.text1);
        textView.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
        textView.setText(adProviders.get(pos).getName());
        return convertView;
    }

    @Override
    public int getCount() {
        return adProviders.size();
    }

    @Override
    public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        return initView(position, convertView, parent);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        return initView(position, convertView, parent);
    }
}
