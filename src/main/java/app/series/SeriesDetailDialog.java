/*
 * Shows a series' details and seasons in a dialog. When the view is created, it sets up ads for
 * non-premium users and starts SeriesLoadTask. That task follows redirects on the selected
 * playlist URL and turns it into a get_series_info request. The JSON reply is parsed into
 * seriesInfo and into a list of seasons with their episodes. onPostExecute copies seriesInfo into
 * the views and hands the seasons to a SeasonAdapter, which also gets the episode list and the
 * selected-season label. Episode summaries come from the shared AppState channel list, matched by
 * stream URL, and the loading dialog is dismissed either by the task or by onPause.
 */
package app.series;

import android.app.ProgressDialog;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Process;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.melledor.iptvloaderfree.Activity_Custom_ADB;
import com.melledor.iptvloaderfree.R;
import com.melledor.iptvloaderfree.SplashActivity;
import com.melledor.iptvloaderfree.YouTubePlayerActivity;

import app.adapters.SeasonAdapter;

import vpn.config.ConsentGroup;
import vpn.config.ConsentItem;
import vpn.config.PolicyDetails;
import vpn.config.ServerParcel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import app.config.AppState;
import app.config.DelayedCallback;
import app.config.PremiumChecker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SeriesDetailDialog extends DialogFragment {
    /**
     * Read from the "seasonID" argument in onCreateView and appended to the get_series_info
     * request; stays 0 when the fragment has no arguments.
     */
    int seriesId;

    RecyclerView seasonList;
    ListView episodeList;
    ProgressBar coverProgress;

    ImageView coverView;
    Button trailerButton;

    TextView titleView, selectedSeasonView, castView, directorView, genreView, plotView, releaseView;
    RatingBar ratingBar;
    private AdView adView;

    /**
     * Filled by parseSeriesInfo on the background thread and read in onPostExecute; it stays null
     * when the info object cannot be read, and then onPostExecute skips every view update.
     */
    PolicyDetails seriesInfo;
    /**
     * Built by parseSeasons in the background task and passed unchanged to the SeasonAdapter.
     */
    public ArrayList<ConsentGroup> seasons;
    /**
     * Created in onPreExecute; onPause and onPostExecute can both dismiss it, so each checks
     * isShowing first.
     */
    public ProgressDialog loadingDialog;

    /**
     * Linear scan by season number, used so that episode-only seasons do not duplicate ones
     * already listed.
     */
    private boolean hasSeason(ArrayList<ConsentGroup> list, int number) {
        for (ConsentGroup g : list) {
            if (g.getPosition() == number)
                return true;
        }
        return false;
    }

    /**
     * Builds the season list from a get_series_info response and fills seriesInfo first, because
     * season icons and the fallback cover are read from it. Any failure in the outer try returns
     * whatever was built so far, which may be an empty list.
     */
    private ArrayList<ConsentGroup> parseSeasons(String content) {
        ArrayList<ConsentGroup> parsedSeasons = new ArrayList<>();
        try {
            parseSeriesInfo(content);

            JSONObject json = new JSONObject(content);

            JSONArray seasons = json.getJSONArray("seasons");
            // The series cover becomes the label of every episode-only season. If parseSeriesInfo
            // never created seriesInfo, this call throws and the outer catch returns an empty
            // list.
            String coverUrl = seriesInfo.getTitle();
            for (int i = 0; i < seasons.length(); i++) {
                JSONObject d = seasons.getJSONObject(i);
                ConsentGroup ch = new ConsentGroup();
                ch.setCategory(d.getString("name"));
                ch.setLabel(d.getString("cover"));
                ch.setIcon(seriesInfo.getTitle());
                // A season_number that is not an integer leaves the position at the ConsentGroup
                // default, so its episodes are looked up under that number.
                try {
                    ch.setPosition(Integer.parseInt(d.getString("season_number")));
                } catch (Exception ex){}

                try{
                    // Seasons with a null or empty name are not added, even if episodes exist for
                    // them; an episodes key with that number can still add a generated season
                    // below.
                    if(ch.getCategory()!=null && !ch.getCategory().equals(""))
                        parsedSeasons.add(ch);
                } catch (Exception ex){}
            }

            // A reply without an episodes object throws here, and the outer catch returns the
            // listed seasons with no items set.
            JSONObject episodes = json.getJSONObject("episodes");
            //check episode-only seasons
            Iterator<String> iterator = episodes.keys();
            while (iterator.hasNext()) {
                try {
                    int seasonNumber = Integer.parseInt(iterator.next());
                    // Adds a season for each numeric key in the episodes object that has no
                    // season with that number yet. This covers episodes whose season
                    // has no entry in the seasons array. Keys that are not numbers are skipped
                    // through the catch. For example, with seasons 1 and 2 listed, an episodes key "3"
                    // adds "Season 3", but a key "2" adds nothing.
                    if (!hasSeason(parsedSeasons, seasonNumber)) {
                        ConsentGroup ch = new ConsentGroup();
                        ch.setCategory(getResources().getString(R.string.season) + " " + seasonNumber);
                        ch.setLabel(coverUrl);
                        ch.setPosition(seasonNumber);
                        parsedSeasons.add(ch);
                    }
                } catch (Exception e) {
                }
            }
            //end check

            for (ConsentGroup chan : parsedSeasons) {
                try {
                    // Episodes are read from the key equal to the season number as text, so
                    // position 2 reads episodes["2"]. A missing key throws JSONException, leaves
                    // items unset, and the season is removed further down.
                    ArrayList<ConsentItem> items = new ArrayList<>();
                    JSONArray episodesSeries = episodes.getJSONArray(String.valueOf(chan.getPosition()));
                    for (int i = 0; i < episodesSeries.length(); i++) {
                        JSONObject f = episodesSeries.getJSONObject(i);
                        ConsentItem item = new ConsentItem();
                        // The episode title is stored through setUrl and the episode id through
                        // setTitle; the summary matching below compares stream URLs against
                        // getTitle, which is the id.
                        item.setUrl(f.getString("title"));
                        item.setTitle(f.getString("id"));
                        try {
                            // A season field that is not an integer leaves the episode's priority
                            // unset and still keeps the episode.
                            item.setPriority(Integer.parseInt(f.getString("season")));
                        } catch (Exception f1) {
                        }
                        items.add(item);
                    }
                    chan.setItems(items);
                } catch (JSONException ex) {
                }
            }

            HashMap<String, String> namesByUrl = new HashMap<String, String>();
            // Maps stream URL to name for each channel in the all-channels group whose URL
            // contains "series". If that group is missing, the null list throws, and the outer
            // catch returns seasons without summaries and with empty seasons still present.
            for (ServerParcel param : AppState.groupedChannels.get(getContext().getResources().getString(R.string.allchannel))) {
                if (param.getUrl().contains("series")) {
                    try {
                        namesByUrl.put(param.getUrl(), param.getName());
                    } catch (Exception ex1) {
                    }
                }
            }
            Set<String> keySet = namesByUrl.keySet();
            Iterator<ConsentGroup> iterator1 = parsedSeasons.iterator();
            while (iterator1.hasNext()) {
                ConsentGroup chan = iterator1.next();
                // Removal goes through the iterator so the list can shrink while it is being
                // walked.
                if (chan.getItems() == null || chan.getItems().size() < 1) {
                    iterator1.remove();
                    continue;
                }
                for (ConsentItem ep : chan.getItems()) {
                    for (String k : keySet) {
                        // Matches the episode id against the last path segment of the stream
                        // URL, with or without a file extension; the first match gives that
                        // episode its summary.
                        String lastSegment = k.substring(k.lastIndexOf('/') + 1);
                        // With episode id "1234", the last segments "1234" and "1234.mkv" match,
                        // but "12345.mkv" does not, because a dot must follow the id.
                        if (lastSegment.equals(ep.getTitle()) || lastSegment.startsWith(ep.getTitle() + ".")) {
                            ep.setSummary(namesByUrl.get(k));
                            break;
                        }
                    }
                }
            }
            // The map is only needed for this matching pass.
            namesByUrl.clear();

        } catch (Exception e) {
        }
        return parsedSeasons;
    }
    /**
     * Each info key goes to one PolicyDetails setter, and onPostExecute reads it back through the
     * matching getter: name via getPrivacyPolicy, cover via getTitle, rating_5based via
     * getDataTypes, youtube_trailer via getContact. A missing key stops the copying there and
     * leaves later fields unset. Bad JSON or a missing info object leaves seriesInfo as it was.
     */
    private void parseSeriesInfo(String content) {
        try {
            JSONObject object = new JSONObject(content);
            object = object.getJSONObject("info");
            seriesInfo = new PolicyDetails();
            seriesInfo.setPrivacyPolicy(object.getString("name"));
            seriesInfo.setPurpose(object.getString("cast"));
            seriesInfo.setTitle(object.getString("cover"));
            seriesInfo.setLegalBasis(object.getString("director"));
            seriesInfo.setRetention(object.getString("genre"));
            seriesInfo.setVendor(object.getString("plot"));
            seriesInfo.setDataTypes(object.getString("rating_5based"));
            seriesInfo.setThirdParties(object.getString("releaseDate"));
            seriesInfo.setContact(object.getString("youtube_trailer"));
            seriesInfo.setVersion(object.getString("category_id"));
        } catch (Exception ex) {
        }
    }

    /**
     * Decodes the bytes as UTF-8 and returns the first line, or null for an empty stream; the
     * caller closes the stream.
     */
    public String readStream(InputStream is) throws IOException {
        InputStreamReader isr;
        isr = new InputStreamReader(is, "UTF-8");
        BufferedReader r = new BufferedReader(isr);
        return r.readLine();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The dialog closes when the new orientation is landscape or portrait; any other
        // orientation value keeps it open.
        if (newConfig.orientation == newConfig.ORIENTATION_LANDSCAPE ||
                newConfig.orientation == newConfig.ORIENTATION_PORTRAIT)
            this.dismiss();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Sets the window background before the layout is inflated into it.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.DKGRAY));

        View view = inflater.inflate(R.layout.custom_dialog_fragment_sliderseries, container, false);

        seasonList = view.findViewById(R.id.recyclerView);
        episodeList = view.findViewById(R.id.lista_episodi);
        titleView = view.findViewById(R.id.serieTitle);
        coverView = view.findViewById(R.id.serieCover);
        ratingBar = view.findViewById(R.id.serieRatingBar);
        selectedSeasonView= view.findViewById(R.id.stagioneSelezionata);
        castView = view.findViewById(R.id.cast);
        directorView = view.findViewById(R.id.director);
        genreView = view.findViewById(R.id.genre);
        plotView = view.findViewById(R.id.plot);
        releaseView = view.findViewById(R.id.releaseDate);
        coverProgress = view.findViewById(R.id.progressCoverSerie);
        trailerButton = view.findViewById(R.id.youtube_trailer);

        Bundle bundle = getArguments();
        if (bundle != null) {
            // getInt gives 0 when the key is absent.
            seriesId = bundle.getInt("seasonID");
        }
        if (!new PremiumChecker(getContext()).isPremium()) {
            ConsentStatus consentStatus = ConsentInformation.getInstance(getContext()).getConsentStatus();
            // With no consent answer yet, the splash screen is started and this process is killed,
            // so the rest of this method does not run in that case.
            if (consentStatus == ConsentStatus.UNKNOWN) {
                Intent splash = new Intent(getContext(), SplashActivity.class);
                startActivity(splash);
                Process.killProcess(Process.myPid());
            } else {
                if (consentStatus == ConsentStatus.PERSONALIZED) {
                    // Personalized ads: the extras bundle is left empty.
                    Bundle extras = new Bundle();
                    MobileAds.initialize(getContext(), new OnInitializationCompleteListener() {
                        @Override
                        public void onInitializationComplete(InitializationStatus initializationStatus) {

                        }
                    });
                    adView = view.findViewById(R.id.adView);
                    AdRequest adRequest = new AdRequest.Builder()
                            .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                            .build();
                    adView.loadAd(adRequest);

                } else if (consentStatus == ConsentStatus.NON_PERSONALIZED) {
                    Bundle extras = new Bundle();
                    // Setting npa to "1" requests non-personalized ads.
                    extras.putString("npa", "1");
                    MobileAds.initialize(getContext(), new OnInitializationCompleteListener() {
                        @Override
                        public void onInitializationComplete(InitializationStatus initializationStatus) {

                        }
                    });
                    adView = view.findViewById(R.id.adView);
                    AdRequest adRequest = new AdRequest.Builder()
                            .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                            .build();
                    adView.loadAd(adRequest);
                }
            }
            // adView is assigned only in the two consent branches above, so any other status loads
            // no ad and attaches no listener.
            if (adView != null) {
                PremiumChecker pcheck = new PremiumChecker(getContext());
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                    }

                    @Override
                    public void onAdClosed() {

                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // After a failed ad load, a fallback is scheduled only when the device has
                        // a network connection or hasAdmobHostEntry returns true.
                        if (pcheck.isNetworkConnected() || pcheck.hasAdmobHostEntry()) {
                            new DelayedCallback(o -> {
                                launchCustomAdActivity(o);
                            });
                        }
                    }

                    @Override
                    public void onAdOpened() {
                    }

                    private void launchCustomAdActivity(Boolean o) {

                        // The custom ad activity opens only when the callback passes true.
                        if (o) {
                            Intent intentCustomAd = new Intent(getContext(), Activity_Custom_ADB.class);
                            startActivity(intentCustomAd);
                        }

                    }
                });
            }
        } else {
            // Premium users get the ad view hidden, and no ad is requested.
            adView = view.findViewById(R.id.adView);
            adView.setVisibility(View.GONE);
        }

        // Started after the views are bound and seriesId is read, because the task reads seriesId
        // and writes into these views.
        new SeriesLoadTask().execute();

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // adView is null for premium users and for consent states that load no ad.
            if (adView != null)
                adView.pause();
            // A dialog dismissed here is not shown again; onPostExecute checks isShowing before
            // dismissing it itself.
            if (loadingDialog != null && loadingDialog.isShowing())
                loadingDialog.dismiss();
        } catch (Exception ex) { }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null)
            adView.resume();
        try {
            // Refreshes the adapter returned by SeasonAdapter.getSeasonAdapter when the dialog
            // returns, and skips this before the task has set an adapter.
            if (seasonList != null && seasonList.getAdapter() != null) {
                ((SeasonAdapter) seasonList.getAdapter()).getSeasonAdapter().notifyDataSetChanged();
            }
        } catch (Exception ex) { }
        Window window = getDialog().getWindow();
        Point size = new Point();
        Display display = window.getWindowManager().getDefaultDisplay();
        display.getSize(size);

        int width = WindowManager.LayoutParams.WRAP_CONTENT;
        // The height is 90% of the display height, for example 1800 px on a 2000 px display; the
        // width wraps the content.
        int height = (int) (size.y * 0.9);

        window.setLayout(width, height);
        window.setGravity(Gravity.CENTER_VERTICAL);
    }

    /**
     * Loads the series on a background thread: onPreExecute shows the spinner, doInBackground
     * fills seriesInfo and seasons, and onPostExecute shows them on the UI thread.
     */
    public class SeriesLoadTask extends AsyncTask<Object, Void, Void> {
        @Override
        protected Void doInBackground(Object... voids) {
            try {
                // Starts from the playlist URL currently selected in AppState.
                String iptvurl = AppState.selectedPlaylistUrl;
                int redirectCount = 0;
                int maxRedirects = 10;
                // follow redirects by hand, at most maxRedirects requests
                while (++redirectCount <= maxRedirects) {
                    HttpURLConnection urlConnection = (HttpURLConnection) new URL(iptvurl).openConnection();
                    urlConnection.setConnectTimeout(15000);
                    urlConnection.setReadTimeout(15000);
                    // Automatic redirects are off, so each Location can be read here. Only 301 and
                    // 302 count as redirects, and any other code ends the loop.
                    urlConnection.setInstanceFollowRedirects(false);
                    urlConnection.setRequestProperty("Accept-Encoding", "identity");
                    urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0");
                    urlConnection.setRequestProperty("Accept", "*/*");
                    int responseCode = urlConnection.getResponseCode();
                    String location = urlConnection.getHeaderField("Location");
                    // Only the status code and Location header are needed, so the connection is
                    // closed before the next hop.
                    urlConnection.disconnect();
                    if (responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                        // The Location value is resolved against the current
                        // URL, so relative redirects also work.
                        String newIptvUrl = location;
                        URL baseUrl = new URL(iptvurl);
                        iptvurl = new URL(baseUrl, newIptvUrl).toExternalForm();
                    } else {
                        break;
                    }
                }

                String apiUrl = "";
                // Only these two URL forms produce an API URL. For any other form, apiUrl stays
                // empty, the request URL below has no protocol, and the outer catch leaves seasons
                // and seriesInfo unset.
                if (iptvurl.contains("get.php") || iptvurl.contains("/playlist/")) {
                    if (iptvurl.contains("get.php"))
                        apiUrl = iptvurl.replace("get.php", "player_api.php");
                    else if (iptvurl.contains("/playlist/")) {
                        try {
                            URL uri = new URL(iptvurl);
                            String host = uri.getHost();
                            String[] PathElements = iptvurl.split("/");
                            String username = "";
                            String password = "";
                            boolean collectPassword = false;
                            boolean playlist = false;
                            // path is .../playlist/<username>/<password>/...
                            for (String element : PathElements) {
                                // For a path ending in /playlist/u1/p1/m3u, the element after
                                // "playlist" becomes the username, the next one the password, and
                                // the loop then stops.
                                if (element.equals("playlist")) {
                                    playlist = true;
                                    collectPassword = false;
                                } else if (collectPassword) {
                                    password = element;
                                    break;
                                } else if (playlist) {
                                    username = element;
                                    collectPassword = true;
                                }
                            }
                            // A URL with no explicit port gets the protocol default, for example
                            // 80 for http, so the port is always written out.
                            apiUrl = uri.getProtocol() + "://" + host + ":" + (uri.getPort() == -1 ? uri.getDefaultPort() : uri.getPort())
                                    + "/player_api.php?username=" + username + "&password=" + password + "&type=m3u_plus&output=mpegts";
                        } catch (Exception ex) { }
                    }
                }
                // Appended with "&" because both branches above already give apiUrl a query
                // string.
                String seriesUrl = apiUrl + "&action=get_series_info&series_id=" + seriesId;

                HttpURLConnection connection = (HttpURLConnection) new URL(seriesUrl + "").openConnection();

                connection.setReadTimeout(10000);
                connection.setConnectTimeout(15000);
                connection.setRequestMethod("GET");
                connection.addRequestProperty("Accept", "application/json");

                connection.setDoInput(true);
                try {
                    connection.connect();
                    InputStream is = connection.getInputStream();
                    try {
                        // Parsing runs on the background thread; seasons is assigned only if
                        // reading the stream succeeds.
                        seasons = parseSeasons(readStream(is));
                    } finally {
                        is.close();
                    }
                } finally {
                    connection.disconnect();
                }
            } catch (Exception ex) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the UI thread after doInBackground, including when it failed silently.
            super.onPostExecute(aVoid);
            try {
                // Every view update sits in one try, so a missing seriesInfo after a failed load
                // throws here and goes straight to dismissing the progress dialog.
                titleView.setText(seriesInfo.getPrivacyPolicy());
                // The cover is loaded without disk caching. The listener hides the spinner on both
                // success and failure, and returning false lets Glide still show the image or the
                // error drawable.
                Glide.with(getContext())
                        .load(seriesInfo.getTitle())
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                coverProgress.setVisibility(View.GONE);
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                coverProgress.setVisibility(View.GONE);
                                return false;
                            }
                        })
                        .placeholder(getContext().getResources().getDrawable(R.drawable.no_image_available))
                        .error(getContext().getResources().getDrawable(R.drawable.no_image_available))
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .into(coverView);

                // rating_5based is kept as a string, so a non-numeric value leaves the rating
                // unset.
                try {
                    // A rating_5based of "3.5" shows three and a half stars.
                    ratingBar.setRating(Float.parseFloat(String.valueOf(seriesInfo.getDataTypes())));
                } catch (NumberFormatException nfe) {
                }
                castView.setText(getResources().getString(R.string.cast_season) + " " + seriesInfo.getPurpose());
                directorView.setText(getResources().getString(R.string.director_season) + " " + seriesInfo.getLegalBasis());
                genreView.setText(getResources().getString(R.string.genere_season) + " " + seriesInfo.getRetention());
                plotView.setText(seriesInfo.getVendor());
                releaseView.setText(getResources().getString(R.string.release_season) + " " + seriesInfo.getThirdParties());

                // A non-empty trailer key makes the button active.
                if (seriesInfo.getContact() != null && !seriesInfo.getContact().equals("")) {
                    trailerButton.setVisibility(View.VISIBLE);
                    trailerButton.setClickable(true);
                    trailerButton.setText(getResources().getString(R.string.trailerTMDB));
                    trailerButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                UiModeManager uiModeManager = (UiModeManager) getContext().getSystemService(Context.UI_MODE_SERVICE);
                                // On a TV, the YouTube TV app is tried first with the vnd.youtube
                                // scheme, and the web watch page opens if no activity handles it.
                                // Other devices open the in-app player with the key in "VideoKey".
                                if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
                                    Intent ammy = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube://" + seriesInfo.getContact()));
                                    ammy.setPackage("com.google.android.youtube.tv");
                                    Intent y = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + seriesInfo.getContact()));
                                    try {
                                        getContext().startActivity(ammy);
                                    } catch (ActivityNotFoundException e) {
                                        getContext().startActivity(y);
                                    }
                                } else {
                                    Intent intent = new Intent(getContext(), YouTubePlayerActivity.class);
                                    intent.putExtra("VideoKey", seriesInfo.getContact());
                                    startActivity(intent);
                                }
                            } catch (Exception ex) {
                            }
                        }
                    });
                } else {
                    // Without a trailer, the button stays visible but cannot be clicked and shows
                    // the no-trailer text.
                    trailerButton.setVisibility(View.VISIBLE);
                    trailerButton.setClickable(false);
                    trailerButton.setText(getResources().getString(R.string.No_trailerTMDB));
                }

                // Seasons are laid out as a horizontal strip.
                LinearLayoutManager lm = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
                seasonList.setLayoutManager(lm);
                seasonList.setHasFixedSize(true);

                // The adapter gets the episode list view and the selected-season label, so picking
                // a season can fill both.
                SeasonAdapter adapter = new SeasonAdapter(getContext(), seasons, episodeList, selectedSeasonView);
                seasonList.setAdapter(adapter);

                if (loadingDialog.isShowing())
                    loadingDialog.dismiss();
            } catch (Exception ex) {
                // do not leave the non-cancelable progress dialog on screen when loading failed
                try {
                    if (loadingDialog != null && loadingDialog.isShowing())
                        loadingDialog.dismiss();
                } catch (Exception ignored) {
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the background work. The spinner cannot be cancelled by
            // the user, so only onPause or onPostExecute close it.
            loadingDialog = new ProgressDialog(getContext());
            loadingDialog.setMessage(getResources().getString(R.string.carica_dialog_series));
            loadingDialog.setIndeterminate(false);
            loadingDialog.setCancelable(false);
            loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            loadingDialog.show();
        }
    }
}
