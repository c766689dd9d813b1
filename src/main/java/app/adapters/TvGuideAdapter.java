/*
 * Lists EPG events in a fixed list, with no filtering. Each row shows the event title, a
 * date-and-time line built from the start and end times, and the description.
 */
package app.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melledor.iptvloaderfree.R;

import java.util.ArrayList;
import java.util.Calendar;

import epg.EpgEvent;

public class TvGuideAdapter extends BaseAdapter {
    Context context;
    ArrayList<EpgEvent> items = null;
    private LayoutInflater inflater = null;

    public TvGuideAdapter(Activity context, ArrayList<EpgEvent> items){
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
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return (long)i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        ViewHolder holder;
        // New rows are inflated with their three views cached in the tag; recycled rows fetch them
        // from the tag.
        if (view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.prompt_guida_tv, null);
            holder.titleView = view.findViewById(R.id.ttt);
            holder.timeView = view.findViewById(R.id.tempo);
            holder.descView = view.findViewById(R.id.desc);
            view.setTag(holder);
        }
        else {
            holder = (ViewHolder)view.getTag();
        }
        holder.titleView.setText(items.get(position).getTitle());

        // The start time is read through a Calendar in the default time zone and locale.
        Calendar c = Calendar.getInstance();
        c.setTime(items.get(position).getStart());
        // Only the minutes are zero-padded; the char '0' turns into "0" when joined to the string,
        // so 9:05 shows "9:05" and the hour is never padded.
        String inizio = "" + (c.get(Calendar.HOUR_OF_DAY)) + ":" + (c.get(Calendar.MINUTE) < 10 ? '0' : "") + c.get(Calendar.MINUTE) + "";
        Calendar endCalendar = Calendar.getInstance();
        endCalendar.setTime(items.get(position).getEnd());
        // The end time gets the same H:MM format, taken from the event's end.
        String fine = "" + endCalendar.get(Calendar.HOUR_OF_DAY) + ":" + (endCalendar.get(Calendar.MINUTE) < 10 ? '0' : "") + endCalendar.get(Calendar.MINUTE) ;
        String giorno = "" + c.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH counts from zero, so 1 is added; both the day and the month come from the
        // start time, so 3 March shows "3/3".
        String mese = "" + (c.get(Calendar.MONTH) +1 );
        // The result looks like "3/3         21:30 - 22:05", with a fixed run of spaces between
        // the date and the time range.
        holder.timeView.setText( giorno + "/" + mese + "         " + inizio + " - " + fine);

        holder.descView.setText(items.get(position).getDescription());
        return view;
    }

    private static class ViewHolder {
        TextView titleView;
        TextView timeView;
        TextView descView;
    }
}
