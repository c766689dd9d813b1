/*
 * Binds movie entries to list rows that show a title, a poster, a rating, a block of details and a
 * trailer button. getView inflates a row once and keeps its widgets in a MovieViewHolder stored as
 * the view tag, so a recycled row only rebinds data. On each bind the poster is fetched through
 * Glide. When the entry has a video key, the trailer button opens playYoutube on a television-mode
 * device and YouTubePlayerActivity on any other device.
 */
package app.adapters;

import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.melledor.iptvloaderfree.R;
import com.melledor.iptvloaderfree.YouTubePlayerActivity;

import app.evsavo.IptvDatabase;
import app.movies.MovieEntry;

import java.util.ArrayList;

public class MovieListAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    /**
     * Starts as an empty list, so getCount returns zero when the constructor is given null; a
     * non-null list is assigned directly rather than copied.
     */
    private ArrayList items = new ArrayList();
    Context context;

    public MovieListAdapter(Context context, ArrayList items) {
        if (items != null) {
            this.items = items;
        }
        inflater = LayoutInflater.from(context);
        this.context = context;
        database = IptvDatabase.getInstance(context);
    }

    IptvDatabase database = null;

    // opens the trailer in the YouTube TV app, falling back to the web page
    private void playYoutube(final String trailerKey) {
        Intent app = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube://" + trailerKey));
        app.setPackage("com.google.android.youtube.tv");
        Intent wb = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + trailerKey));
        // startActivity throws ActivityNotFoundException when no activity handles the
        // package-restricted intent, and that exception is what triggers the fallback to the web
        // intent.
        try {
            this.context.startActivity(app);
        } catch (ActivityNotFoundException ex) {
            this.context.startActivity(wb);
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int index) {
        return items.get(index);
    }

    @Override
    public long getItemId(int index) {
        return index;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final MovieViewHolder holder;

        // A null convertView means there is no row to recycle, so the layout is inflated and its
        // widgets are looked up once; a recycled row takes its holder from the tag instead.
        if (convertView == null) {

            convertView = inflater.inflate(R.layout.movie_result_list_item, null);
            convertView.setOnClickListener(null);

            holder = new MovieViewHolder();
            holder.titleView = convertView.findViewById(R.id.movietitle);
            holder.posterView = convertView.findViewById(R.id.locandina);
            holder.ratingBar = convertView.findViewById(R.id.ratingBar);
            holder.genreView = convertView.findViewById(R.id.moviegenere);
            holder.descriptionView = convertView.findViewById(R.id.moviedescrizione);
            holder.trailerButton = convertView.findViewById(R.id.buttonMovieYoutube);

            convertView.setTag(holder);
        } else {
            holder = (MovieViewHolder) convertView.getTag();
        }

        final MovieEntry entry = (MovieEntry) items.get(position);

        holder.titleView.setText(entry.getTitle());

        String cast = "";

        if (entry.getCast() != null) {
            int count = 0;

            // Joins cast names with commas and stops after the seventh name, because the break
            // test runs after each append. With ten names, the names at count 0 through 6 are
            // appended, and the loop breaks when count is 6.
            for (String attore : entry.getCast()) {
                cast = (count == 0 ? cast : cast + ", ") + attore;
                if (count > 5) {
                    break;
                }
                count++;
            }
        }

        // The poster URL is the tmdb.image.url system property, or the w185 default when it is
        // unset, with the poster path appended; if the load fails, the logo drawable is shown.
        Glide.with(this.context).load(System.getProperty("tmdb.image.url", "http://image.tmdb.org/t/p/w185/")+entry.getPosterPath()).diskCacheStrategy(DiskCacheStrategy.ALL).error(R.drawable.logo).into(holder.posterView);
        // A runtime of zero or below prints N/D instead of a number; each labelled field sits on
        // its own line, and the cast list comes after a blank line.
        holder.genreView.setText(entry.getGenre() + " \n" + this.context.getResources().getString(R.string.annoProdTMDB) + " " +entry.getYear() + " \n" +this.context.getResources().getString(R.string.paeseTMDB) + " " + entry.getCountry() + " \n" +this.context.getResources().getString(R.string.durataTMDB) + " " + (entry.getRuntime() > 0 ? entry.getRuntime() : "N/D") + " " + this.context.getResources().getString(R.string.minTMDB) +"\n\n"+this.context.getResources().getString(R.string.castTMDB) + " " +cast);
        holder.descriptionView.setText(entry.getOverview());
        // The vote average is turned into its string form and then parsed back as the float the
        // rating bar takes.
        holder.ratingBar.setRating(Float.parseFloat(String.valueOf(entry.getVoteAverage())));

        final String trailerKey = entry.getVideoKey();

        // The listener is set again on every bind because a recycled row would otherwise keep the
        // previous movie's key. Without a key, the button is hidden with INVISIBLE, which keeps
        // its layout space.
        if (trailerKey != null) {
            holder.trailerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                UiModeManager uiModeManager = (UiModeManager) MovieListAdapter.this.context.getSystemService(Context.UI_MODE_SERVICE);
               // Television mode hands the key to playYoutube; any other mode type opens
               // YouTubePlayerActivity with the key in the VideoKey extra.
               if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
                {playYoutube(trailerKey);}
                else {
                        Intent youtube = new Intent(MovieListAdapter.this.context, YouTubePlayerActivity.class);
                        youtube.putExtra("VideoKey", trailerKey);
                        MovieListAdapter.this.context.startActivity(youtube);
                    }
                }
            });
            holder.trailerButton.setVisibility(View.VISIBLE);
        } else {
            holder.trailerButton.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    private static class MovieViewHolder {
        TextView titleView;
        ImageView posterView;
        RatingBar ratingBar;
        TextView genreView;
        TextView descriptionView;
        Button trailerButton;
    }

}
