/*
 * Shows the channels of one playlist group as swipeable cards, one page per entry of the list
 * stored under the group name in AppState.groupedChannels. instantiateItem inflates each card and
 * fills it in three steps. It loads the logo through Glide in loadImage, finds the programme
 * airing now in AppState.programmesByChannel to fill the description and progress bar via
 * buildDescription and buildProgressList, and wires the card's buttons. Play and image clicks hand
 * the stream to the hosting MainActivity, and the download button runs DownloadTask, which probes
 * the file size and asks for confirmation before starting ServiceDownload. Handlers read and write
 * static AppState fields (lastPlayedPosition, selectedIndices, adCounter) and cast activity to
 * MainActivity, so the adapter only works inside that activity.
 */
package app.slider;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.melledor.iptvloaderfree.Activity_Custom_ADB;
import com.melledor.iptvloaderfree.GruppiPersonalizzatiActivity;
import com.melledor.iptvloaderfree.MainActivity;
import com.melledor.iptvloaderfree.R;
import com.melledor.iptvloaderfree.SplashActivity;
import com.melledor.iptvloaderfree.TmdbSearchActivity;
import com.melledor.iptvloaderfree.utility.ServiceDownload;
import com.melledor.iptvloaderfree.utility.ServiceRecording;

import app.adapters.ChannelAdapter;
import epg.EpgEvent;
import app.config.AppState;
import app.config.PremiumChecker;
import app.config.TextDrawableBuilder;
import vpn.config.ServerParcel;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Page position indexes the channels list directly. Each page gets a freshly inflated card with
 * its own holder, and destroyItem only detaches it, so nothing is recycled between pages.
 */
public class SliderAdapter extends PagerAdapter {
    /**
     * The constructor replaces this with the list held in AppState.groupedChannels, by reference
     * and not a copy, so changes made to that list elsewhere are seen here. It can become null
     * when the group name is absent.
     */
    private ArrayList<ServerParcel> channels = new ArrayList<>();
    private Context context;
    /**
     * Rebuilt on every loadImage call. Each Glide request keeps the drawable object it was given,
     * so overwriting this field for a later page does not alter earlier ones.
     */
    TextDrawableBuilder placeholderDrawable;
    /**
     * Package-visible and only read in this class, when the letter placeholder is built.
     */
    Typeface typeface;
    Activity activity;
    /**
     * A new instance is created on each ad-eligible movie click. configureAdUnit and the ad
     * listener both read this field, so it must be assigned first.
     */
    private InterstitialAd interstitialAd;
    ChannelOptionsDialog dialogFragment;
    /**
     * Stored so play clicks can record it, minus one, as the first slot of
     * AppState.lastPlayedPosition.
     */
    private int pageNumber = 0;
    private String groupName = "";
    private final int pageSize = 1;
    /**
     * Default shared preferences of the context, read once in the constructor.
     */
    SharedPreferences jSettings;
    /**
     * Requested together, with request code 1, when write permission is missing on older platform
     * versions.
     */
    private String[] storagePermissions;
    /**
     * Read once at construction, so a change to the preference only applies to adapters created
     * afterwards. Together with a channel's VPN switch flag, it forces the generic no-image logo.
     */
    Boolean protectionEnabled = true;

    /**
     * groupName should be a key of AppState.groupedChannels for any page to appear. A null
     * dialogFragment is allowed and makes the close button do nothing.
     */
    public SliderAdapter(Context context, String groupName, int pageNumber, Activity activity, ChannelOptionsDialog dialogFragment) {

        this.context = context;
        this.channels = AppState.groupedChannels.get(groupName);
        this.pageNumber = pageNumber;
        this.groupName = groupName;
        this.activity = activity;
        this.dialogFragment = dialogFragment;

        storagePermissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.INTERNET};
        jSettings = PreferenceManager.getDefaultSharedPreferences(context);
        protectionEnabled = jSettings.getBoolean("protezioneAbilitata", true);
    }

    /**
     * Holds the card's views for a single page; it is filled once in instantiateItem and captured
     * by that page's click listeners.
     */
    private static class SliderViewHolder {
        ProgressBar progressBar;
        TextView leftProgressText;
        TextView rightProgressText;
        ImageView playButton, imageView, movieButton, infoButton, closeButton;
        ImageView downloadButton;
        TextView descriptionView, titleView;
    }


    /**
     * Picks the channel logo source. VPN-switched channels with protection on always get the fixed
     * no-image drawable. Otherwise AppState.iconDirType selects the source: 2 loads the folder path
     * as a string, 1 loads it as a File, and 3 loads the playlist's embedded logo (getOvpnServer).
     * Locked entries bypass the logoSource choice in the first branch.
     */
    private void loadImage(@NonNull SliderViewHolder holder, ServerParcel model) {
        if (holder.imageView != null) {

            // The placeholder text is the first character of the trimmed name, so "  News 24"
            // gives "N"-shaped input "N" from "N" and "  news 24" gives "n". A blank name gives an
            // empty string.
            String nameDrawable = model.getName().trim().length() > 0 ? model.getName().trim().substring(0, 1) : "";
            placeholderDrawable = TextDrawableBuilder.builder().beginConfig().textColor(Color.WHITE).useFont(typeface).toUpperCase().endConfig().buildRoundRect(nameDrawable, 0, 7);
            if (model.isSwitchVpn() && protectionEnabled) {
                Glide.with(context)
                        .load(holder.imageView.toString())
                        .placeholder(context.getResources().getDrawable(R.drawable.no_image_available)) // any placeholder to load at start
                        .error(context.getResources().getDrawable(R.drawable.no_image_available))  // any image in case of error
                        .diskCacheStrategy(DiskCacheStrategy.ALL)  // other options available: ALL, DATA, NONE, RESOURCE
                        .into(holder.imageView);
            } else {
                RequestBuilder<Drawable> requestBuilder;
                // A non-empty value here is the entry's logo source. The call expects a non-null
                // string; a null throws inside instantiateItem's try block, which stops the rest
                // of that card's setup.
                if (!model.getOvpnServer().equals("")) {
                    // For example, iconDirectory "D" and name "News 24" give "D/News 24.png",
                    // which the type 2 branch requests as "D/News%2024.png" so the space survives
                    // as a URL.
                    String channelIconUrl = AppState.iconDirectory + "/" + model.getName() + ".png";
                    if (AppState.iconDirType == 2 && !model.isLocked()) {
                        //Visualizzo resource Immagini esterne
                        requestBuilder = Glide.with(context)
                                .load(channelIconUrl.replace(" ", "%20"))
                                .placeholder(placeholderDrawable)
                                .error(placeholderDrawable)
                                .diskCacheStrategy(DiskCacheStrategy.NONE);
                    } else if (AppState.iconDirType == 1 && !model.isLocked()) {
                        // The file path keeps its spaces because it is read from disk and not sent
                        // as a URL.
                        requestBuilder = Glide.with(context)
                                .load(new File(AppState.iconDirectory + "/" + model.getName() + ".png"))
                                .placeholder(placeholderDrawable)
                                .error(placeholderDrawable)
                                .diskCacheStrategy(DiskCacheStrategy.NONE);
                    } else if (AppState.iconDirType == 3 && !model.isLocked()) {
                        //Visualizzo resource Immagini embedded in playlist
                        requestBuilder = Glide.with(context)
                                .load(model.getOvpnServer().replace(" ", "%20"))
                                .placeholder(placeholderDrawable)
                                .error(placeholderDrawable)
                                .diskCacheStrategy(DiskCacheStrategy.NONE);
                    } else if (model.isLocked()) {
                        //Visualizzo resource Immagini embedded in playlist
                        requestBuilder = Glide.with(context)
                                .load(model.getOvpnServer().replace(" ", "%20"))
                                .placeholder(context.getResources().getDrawable(R.drawable.no_image_available))
                                .error(context.getResources().getDrawable(R.drawable.no_image_available))
                                .diskCacheStrategy(DiskCacheStrategy.NONE);
                    } else {
                        requestBuilder = Glide.with(context)
                                .load(holder.imageView.toString())
                                .error(placeholderDrawable)  // any image in case of error
                                .diskCacheStrategy(DiskCacheStrategy.NONE);
                    }
                } else {
                    // With an empty logo field there is no embedded source, so type 3 gets no
                    // branch here and falls to the locked or default cases.
                    String channelIconUrl = AppState.iconDirectory + "/" + model.getName() + ".png";
                    if (AppState.iconDirType == 2) {
                        //Visualizzo resource Immagini esterne
                        requestBuilder = Glide.with(context)
                                .load(channelIconUrl.replace(" ", "%20"))
                                .placeholder(placeholderDrawable)
                                .error(placeholderDrawable)
                                .diskCacheStrategy(DiskCacheStrategy.NONE);
                    } else if (AppState.iconDirType == 1) {
                        requestBuilder = Glide.with(context)
                                .load(new File(AppState.iconDirectory + "/" + model.getName() + ".png"))
                                .placeholder(placeholderDrawable)
                                .error(placeholderDrawable)
                                .diskCacheStrategy(DiskCacheStrategy.NONE);
                    } else if (model.isLocked()) {
                        // Only this request and the VPN-protected one use DiskCacheStrategy.ALL;
                        // every other branch disables the disk cache.
                        requestBuilder = Glide.with(context)
                                .load(holder.imageView.toString())
                                .placeholder(context.getResources().getDrawable(R.drawable.no_image_available))
                                .error(context.getResources().getDrawable(R.drawable.no_image_available))  // any image in case of error
                                .diskCacheStrategy(DiskCacheStrategy.ALL);
                    } else {
                        requestBuilder = Glide.with(context)
                                .load(holder.imageView.toString())
                                .error(placeholderDrawable)  // any image in case of error
                                .diskCacheStrategy(DiskCacheStrategy.NONE);
                    }
                }
                // Whichever builder the branches above chose is started here, once, against the
                // card's image view.
                requestBuilder.into(holder.imageView);
            }
        }

    }

    //Costruisce la lista con le progressbar con relativi valori
    private ArrayList buildProgressList(EpgEvent event) {
        ArrayList list = new ArrayList();
        Date now = Calendar.getInstance().getTime();
        // Outside the airing window the result is the two-element list [100, 1]. The caller's size
        // check treats that as "no progress to show", so the bar stays hidden.
        if (event.getStart().compareTo(now) > 0 || event.getEnd().compareTo(now) < 0) {
            list.add(100);
            list.add(1);
            return list;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(event.getStart());
        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTime(event.getEnd());
        long startTimeInMillis = calendar.getTimeInMillis();
        // Integer division drops partial minutes, so an event lasting 90 seconds counts as 1
        // minute.
        list.add(ChannelAdapter.longToInt((calendar2.getTimeInMillis() - startTimeInMillis) / 60000));
        list.add(ChannelAdapter.minutesBetween(event.getStart(), now));
        // Minutes are zero-padded but hours are not: 9:05 renders as "9:05", and 20:7 renders as
        // "20:07".
        list.add("" + calendar.get(Calendar.HOUR_OF_DAY) + ":" + (calendar.get(Calendar.MINUTE) < 10 ? '0' : "") + calendar.get(Calendar.MINUTE) + "");
        list.add("" + calendar2.get(Calendar.HOUR_OF_DAY) + ":" + (calendar2.get(Calendar.MINUTE) < 10 ? '0' : "") + calendar2.get(Calendar.MINUTE));
        return list;
    }

    /**
     * Returns an empty string for events not airing now. Otherwise it returns the title with a
     * leading space, cut to its first 65 characters, so an 80-character title yields a space plus
     * 65 characters.
     */
    private String buildDescription(EpgEvent event) {
        Date now = Calendar.getInstance().getTime();
        if (event.getStart().compareTo(now) > 0 || event.getEnd().compareTo(now) < 0)
            return "";
        String evento = "";
        Calendar startCal = Calendar.getInstance();
        startCal.setTime(event.getStart());
        Calendar endCal = Calendar.getInstance();
        endCal.setTime(event.getEnd());
        String eventDesc = event.getTitle();
        if (eventDesc.length() > 65) {
            evento = " " + eventDesc.substring(0, 65);
        } else {
            evento = " " + eventDesc;
        }
        return evento;
    }


    /**
     * Matches on the fully qualified class name against each entry the ActivityManager reports as
     * running. The first match returns true.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the first event in the lowercased key's list whose start is strictly before now and
     * whose end is strictly after now. An event ending exactly now counts on the card, which
     * compares inclusively, but not here, so the dialog then shows the fallback text.
     */
    private void showEventDialog(String epgName, String channelName) {
        //Cerca nella guida il gruppo che corrisponde al nome del canale
        List<EpgEvent> l = AppState.programmesByChannel.get(epgName.toLowerCase());
        String eventDetails = "Non disponibile...";
        if (l != null) {
            for (EpgEvent event : l) {
                Date now = Calendar.getInstance().getTime();
                if (event.getStart().before(now) && event.getEnd().after(now)) {
                    eventDetails = event.getTitle() + "\n" + event.getDescription();
                    break;
                }
            }
        }
        // The single neutral button only dismisses; nothing else is done with the dialog.
        AlertDialog alertEpgDetails = new AlertDialog.Builder(activity, R.style.CustomAlertDialog).create();
        alertEpgDetails.setTitle(activity.getResources().getString(R.string.array_Dettagli_Evento));
        alertEpgDetails.setMessage(">> " + channelName + " \n\n" + eventDetails);
        alertEpgDetails.setButton(AlertDialog.BUTTON_NEUTRAL, activity.getResources().getString(R.string.alertDialogBuilderPositivePlaylist),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertEpgDetails.show();
    }

    @Override
    public int getCount() {
        // A group name missing from AppState.groupedChannels leaves channels null, and the pager
        // then shows zero pages.
        return channels != null ? channels.size() : 0;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
        // instantiateItem returns the card view itself as the page key, so identity comparison is
        // enough.
        return view == o;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {

        // Only detaches the card; its click listeners and holder go with it since nothing else
        // references them.
        container.removeView((View) object);
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        LayoutInflater Inflater = LayoutInflater.from(context);
        // Inflated with no parent, so root layout parameters from the XML are not applied until
        // the container adds the view below.
        View Card = Inflater.inflate(R.layout.custom_slider_item, null);
        SliderViewHolder sliderHolder = null;
        try {
            if (Card != null) {
                sliderHolder = new SliderViewHolder();
                sliderHolder.playButton = Card.findViewById(R.id.buttonPlay);
                sliderHolder.imageView = Card.findViewById(R.id.image_slider);
                sliderHolder.downloadButton = Card.findViewById(R.id.buttonDownload);
                sliderHolder.movieButton = Card.findViewById(R.id.buttonMovie);
                sliderHolder.infoButton = Card.findViewById(R.id.buttonApricon);
                sliderHolder.closeButton = Card.findViewById(R.id.buttonClose);
                sliderHolder.titleView = Card.findViewById(R.id.slideTitolo);
                sliderHolder.descriptionView = Card.findViewById(R.id.slideDescEvento);
                sliderHolder.progressBar = Card.findViewById(R.id.progressBarSlider);
                sliderHolder.leftProgressText = Card.findViewById(R.id.sxProgressBarSlider);
                sliderHolder.rightProgressText = Card.findViewById(R.id.dxProgressBarSlider);
            }
            //Caricamento immagine
            ServerParcel imageModelItem = channels.get(position);
            loadImage(sliderHolder, imageModelItem);

            sliderHolder.titleView.setText(channels.get(position).getName());
            //show name max 2 line not more
            SliderViewHolder finalSliderHolder = sliderHolder;
            // Trims the title to the text up to getLineEnd(1), minus three characters replaced by
            // "...". The text is only measurable after layout, so the trim waits for this
            // callback.
            sliderHolder.titleView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    finalSliderHolder.titleView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (finalSliderHolder.titleView.getLineCount() > 2) {

                        int lineEndIndex = finalSliderHolder.titleView.getLayout().getLineEnd(1);
                        String text = finalSliderHolder.titleView.getText().subSequence(0, lineEndIndex - 3) + "...";
                        finalSliderHolder.titleView.setText(text);
                    }
                }
            });
            // Progress widgets start hidden and are only shown once a current event with a full
            // progress list is found. The title's bottom padding switches between 95dp and 100dp
            // accordingly; at density 2.0 that is 190px or 200px.
            sliderHolder.progressBar.setVisibility(View.INVISIBLE);
            sliderHolder.leftProgressText.setVisibility(View.INVISIBLE);
            sliderHolder.rightProgressText.setVisibility(View.INVISIBLE);
            sliderHolder.descriptionView.setVisibility(View.INVISIBLE);
            float density = context.getResources().getDisplayMetrics().density;
            sliderHolder.titleView.setPadding(sliderHolder.titleView.getPaddingLeft(), sliderHolder.titleView.getPaddingTop(), sliderHolder.titleView.getPaddingRight(), (int) (95 * density));
            // Unlocked entries hide the whole download row, which is the download button's parent,
            // and show programme data. Locked entries show the download row and skip the guide
            // lookup entirely.
            if (!channels.get(position).isLocked()) {
                ((View) sliderHolder.downloadButton.getParent()).setVisibility(View.INVISIBLE);
                //Cerca nella guida il gruppo che corrisponde al nome del canale
                List<EpgEvent> epgEvents = new ArrayList<>();
                String epgName = imageModelItem.getName().toLowerCase();
                String epgCountry = imageModelItem.getCountry().toLowerCase();
                // Guide keys are tried in order: the lowercased name, the lowercased country
                // field, and then the displayToChannel mapping of the exact name. The first hit
                // wins.
                if (AppState.programmesByChannel.containsKey(epgName)) {
                    epgEvents = AppState.programmesByChannel.get(epgName);
                } else if (AppState.programmesByChannel.containsKey(epgCountry)) {
                    epgEvents = AppState.programmesByChannel.get(epgCountry);
                } else if (AppState.displayToChannel.containsKey(imageModelItem.getName()) || AppState.displayToChannel.containsValue(epgName)) {
                    // When a mapping exists, it is written into the entry's country field. This
                    // lets the movie button's country lookup find the same guide list later.
                    String epgFromMapFile = AppState.displayToChannel.get(imageModelItem.getName());
                    if (epgFromMapFile != null)
                        imageModelItem.setCountry(epgFromMapFile);
                    // A mapping that names no guide list yields null here, which the null check
                    // below turns into "no event".
                    epgEvents = AppState.programmesByChannel.get(epgFromMapFile != null ? epgFromMapFile.toLowerCase() : epgName);
                }
                //Cerca nella guida il relativo evento ed imposta la descrizione e la durata con la ProgressBar

                EpgEvent eventValue = null;
                // Cerca l'evento corrispondente.
                if (epgEvents != null) {
                    for (EpgEvent event : epgEvents) {
                        Date now = Calendar.getInstance().getTime();
                        // Both bounds are inclusive, so an event starting or ending exactly at the
                        // current instant is accepted. The loop keeps the first such event in list
                        // order.
                        if (event.getStart().compareTo(now) <= 0 && event.getEnd().compareTo(now) >= 0) {
                            eventValue = event;
                            break;
                        }
                    }
                }
                if (eventValue != null) {
                    // The event icon only fills an empty logo field. loadImage has already run for
                    // this card, so the new logo shows the next time the page is built.
                    if (imageModelItem.getOvpnServer().equals("") && eventValue.getIcon() != null)
                        imageModelItem.setOvpnServer(eventValue.getIcon());
                    //Setta la descrizione dell'evento
                    sliderHolder.descriptionView.setText(buildDescription(eventValue));
                    //Setta i valori della progressbar
                    ArrayList list = buildProgressList(eventValue);
                    // A list of two elements is the out-of-window marker from buildProgressList.
                    // Time can pass between the search above and this call, so the check still
                    // matters.
                    if (list.size() > 2) {
                        int maxProgress = (int) list.get(0);
                        int presentProgress = (int) list.get(1);
                        sliderHolder.progressBar.setMax(maxProgress);
                        sliderHolder.progressBar.setProgress(presentProgress);
                        // The extra spaces keep the time labels apart from the bar on either side.
                        sliderHolder.leftProgressText.setText(list.get(2) + "  ");
                        sliderHolder.rightProgressText.setText("  " + list.get(3));
                        sliderHolder.progressBar.setVisibility(View.VISIBLE);
                        sliderHolder.rightProgressText.setVisibility(View.VISIBLE);
                        sliderHolder.leftProgressText.setVisibility(View.VISIBLE);
                        sliderHolder.descriptionView.setVisibility(View.VISIBLE);
                        sliderHolder.titleView.setPadding(sliderHolder.titleView.getPaddingLeft(), sliderHolder.titleView.getPaddingTop(), sliderHolder.titleView.getPaddingRight(), (int) (100 * density));
                    }
                }
            } else {
                ((View) sliderHolder.downloadButton.getParent()).setVisibility(View.VISIBLE);
            }

            //Cliccando il bottone Close si chiude lo slider
            sliderHolder.closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // dialogFragment is whatever the constructor received; null makes this button
                    // do nothing.
                    if (dialogFragment != null) dialogFragment.dismiss();
                }
            });

            //Apre i gruppi personalizzati per inserire il canale corrente; MainActivity ricarica la playlist al ritorno (richiesta 5, risultato 10 = nessun nuovo gruppo)
            Card.findViewById(R.id.buttonGruppi).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intentGruppi = new Intent(context, GruppiPersonalizzatiActivity.class);
                    intentGruppi.putExtra("canaleDaInserire", channels.get(position).getName());
                    intentGruppi.putExtra("gruppoSelezzionato", groupName);
                    intentGruppi.putExtra("posizione", position);
                    activity.startActivityForResult(intentGruppi, 5);
                }
            });

            //Crea il download del canale corrente
            sliderHolder.downloadButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // While ServiceRecording is running, the click only shows a toast and no
                    // download is prepared.
                    if (isServiceRunning(ServiceRecording.class)) {
                        if (isServiceRunning(ServiceRecording.class))
                            Toast.makeText(context, activity.getResources().getString(R.string.downloadMex1), Toast.LENGTH_LONG).show();
                    } else {
                        ServerParcel elementoServer = channels.get(position);
                        if (elementoServer != null) {
                            AppState.lastPlayedPosition = null;
                            int priorita = elementoServer.getPriority();
                            // Entries with a negative priority are ignored by this and every other
                            // play or download path in this class.
                            if (priorita > -1) {
                                // Above API 32 the file goes under the app's private files
                                // directory, so no storage permission is needed. Older versions
                                // write under the external storage root.
                                if (android.os.Build.VERSION.SDK_INT > 32) {
                                    //new version
                                    try {
                                        Uri urlUri = Uri.parse(elementoServer.getUrl());
                                        String nameSplit = MimeTypeMap.getFileExtensionFromUrl(urlUri.toString());
                                        // The file name drops apostrophes and turns spaces into
                                        // underscores; for example, "Film d'oro 2" becomes
                                        // "Film_doro_2". The extension is whatever MimeTypeMap
                                        // reads from the URL and may be empty.
                                        String name = elementoServer.getName().replaceAll("'", "");
                                        name = name.replaceAll(" ", "_");
                                        String fullPath = "";
                                        File myDirectory = new File(context.getFilesDir(), context.getResources().getString(R.string.path));
                                        if (!myDirectory.exists()) {
                                            // mkdir creates only the R.string.path folder under
                                            // the files directory. The inner path_iptvdownload
                                            // folder named in fullPath is not created here.
                                            myDirectory.mkdir();
                                        }
                                        fullPath = myDirectory.getPath() + File.separator + context.getResources().getString(R.string.path_iptvdownload);
                                        // The last argument is the entry's locked flag, which
                                        // decides whether the task probes the size and offers the
                                        // download at all.
                                        DownloadTask downloadFile = new DownloadTask(context, urlUri, fullPath, name, nameSplit, imageModelItem.isLocked());
                                        downloadFile.execute();
                                    } catch (Exception e) {
                                    }
                                } else {
                                    if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                        // The permission request is asynchronous, so the lines
                                        // below run in the same click regardless of the user's
                                        // answer.
                                        ActivityCompat.requestPermissions(activity, storagePermissions, 1);
                                    }
                                    try {
                                        Uri urlUri = Uri.parse(elementoServer.getUrl());
                                        String nameSplit = MimeTypeMap.getFileExtensionFromUrl(urlUri.toString());
                                        String name = elementoServer.getName().replaceAll("'", "");
                                        name = name.replaceAll(" ", "_");
                                        DownloadTask downloadFile = new DownloadTask(context, urlUri, Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + activity.getResources().getString(R.string.path) + File.separator + activity.getResources().getString(R.string.path_iptvdownload), name, nameSplit, imageModelItem.isLocked());
                                        downloadFile.execute();
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        }
                    }

                }
            });
            //Cliccando sul pulsante si apre il canale tramite MainActivity
            sliderHolder.infoButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Unlike the play button, this path clears lastPlayedPosition, applies no
                    // URL-scheme filter and passes true as the final argument to
                    // playChannelWithSource.
                    ServerParcel elementoServer = channels.get(position);
                    if (elementoServer != null) {
                        AppState.lastPlayedPosition = null;
                        int priorita = elementoServer.getPriority();
                        if (priorita > -1) {
                            Uri playlistUri = Uri.parse(elementoServer.getUrl());
                            ((MainActivity) activity).playChannelWithSource(playlistUri, elementoServer.isSwitchVpn(), elementoServer.getName(), elementoServer.getPriority(), groupName, true);
                        }
                    }
                }
            });
            //Ogni tre click mostra un annuncio, altrimenti apre la ricerca TMDB o i dettagli dell'evento
            sliderHolder.movieButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = null;
                        //Redirect to TMDB Activity
                        PremiumChecker premiumChecker = new PremiumChecker(context);
                        // The counter is static and increments on every click, premium or not. For
                        // non-premium users clicks 3, 6, 9 and so on take the ad path, and those
                        // clicks open neither the search nor the event dialog.
                        ++AppState.adCounter;
                        if ((AppState.adCounter % 3) == 0 && !premiumChecker.isPremium()) {
                            //Visualizza Ad

                            if (!premiumChecker.isPremium()) {
                                ConsentStatus consentStatus = ConsentInformation.getInstance(context).getConsentStatus();
                                // With consent still unknown, the splash activity is started and
                                // the current process is ended.
                                if (consentStatus == ConsentStatus.UNKNOWN) {
                                    intent = new Intent(context, SplashActivity.class);
                                    context.startActivity(intent);
                                    android.os.Process.killProcess(android.os.Process.myPid());
                                } else {
                                    AdRequest adRequest = null;
                                    if (consentStatus == ConsentStatus.PERSONALIZED) {
                                        interstitialAd = new InterstitialAd(context);
                                        MobileAds.initialize(context, new OnInitializationCompleteListener() {
                                            @Override
                                            public void onInitializationComplete(InitializationStatus initializationStatus) {
                                            }
                                        });
                                        // The unit ID has to be set on the new interstitial before
                                        // loadAd, which is why configureAdUnit runs between
                                        // construction and the request.
                                        configureAdUnit();
                                        adRequest = new AdRequest.Builder().build();
                                        interstitialAd.loadAd(adRequest);
                                    } else if (consentStatus == ConsentStatus.NON_PERSONALIZED) {
                                        //Annuncio non personalizzato
                                        Bundle extras = new Bundle();
                                        // The "npa" extra set to "1" asks the ad network for
                                        // non-personalized ads.
                                        extras.putString("npa", "1");
                                        interstitialAd = new InterstitialAd(context);
                                        MobileAds.initialize(context, new OnInitializationCompleteListener() {
                                            @Override
                                            public void onInitializationComplete(InitializationStatus initializationStatus) {
                                            }
                                        });
                                        configureAdUnit();
                                        adRequest = new AdRequest.Builder()
                                                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                                                .build();
                                        interstitialAd.loadAd(adRequest);
                                    }
                                }
                                // The listener shows the ad as soon as it loads and opens
                                // Activity_Custom_ADB when loading fails; closing the ad does
                                // nothing further.
                                interstitialAd.setAdListener(new AdListener() {
                                    @Override
                                    public void onAdLoaded() {
                                        // Code to be executed when an ad finishes loading.
                                        if (interstitialAd.isLoaded()) {
                                            interstitialAd.show();
                                        }
                                    }

                                    @Override
                                    public void onAdFailedToLoad(LoadAdError adError) {
                                        // Code to be executed when an ad request fails.
                                        super.onAdFailedToLoad(adError);
                                        Intent intentFail = new Intent(context, Activity_Custom_ADB.class);
                                        context.startActivity(intentFail);
                                    }

                                    @Override
                                    public void onAdClosed() {
                                        // Code to be executed when the interstitial ad is closed.
                                    }
                                });
                            }
                        } else {
                            // Locked entries open TmdbSearchActivity with the name, passed under
                            // two keys, and the stream URL. Unlocked entries show the
                            // current-event dialog instead.
                            intent = new Intent(context, TmdbSearchActivity.class);
                            ServerParcel elemento = channels.get(position);
                            if (elemento != null) {
                                if (elemento.isLocked()) {
                                    AppState.lastPlayedPosition = null;
                                    intent.putExtra("com.melledor.iptvloaderfree", elemento.getName());
                                    intent.putExtra("urlCanale", elemento.getUrl());
                                    intent.putExtra("titoloCanale", elemento.getName());
                                    context.startActivity(intent);
                                } else {
                                    AppState.lastPlayedPosition = null;
                                    // Uses the same key order as the card, but with the country
                                    // field possibly already rewritten by the mapping step in
                                    // instantiateItem. The third case passes the mapped value
                                    // unlowercased, and showEventDialog lowercases it.
                                    if (AppState.programmesByChannel.containsKey(elemento.getName().toLowerCase())) {
                                        showEventDialog(elemento.getName(), elemento.getName());
                                    } else if (AppState.programmesByChannel.containsKey(elemento.getCountry().toLowerCase())) {
                                        showEventDialog(elemento.getCountry(), elemento.getName());
                                    } else if (AppState.displayToChannel.containsKey(elemento.getName())) {
                                        String epgName = AppState.displayToChannel.get(elemento.getName());
                                        showEventDialog(epgName, elemento.getName());
                                    } else {
                                        Toast.makeText(activity, " " + context.getResources().getString(R.string.DettagliNonDisp_Mfragment), Toast.LENGTH_LONG).show();
                                    }
                                }
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            });
            // Any exception in this handler is printed and swallowed, so a bad entry leaves the
            // click without effect.
            sliderHolder.playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        ServerParcel elemento = channels.get(position);
                        int priorita = elemento.getPriority();
                        if (priorita > -1) {
                            Uri playlistUri = Uri.parse(elemento.getUrl());
                            // Records the page (stored as pageNumber - 1) and the position on
                            // it so the player can tell which entry is playing. It is
                            // cleared to null by the info, download and movie paths.
                            AppState.lastPlayedPosition = new int[2];
                            AppState.lastPlayedPosition[0] = pageNumber - 1;
                            AppState.lastPlayedPosition[1] = position;
                            AppState.selectedIndices = null;
                            // Only http(s) URLs, or strings containing rtmp, rtsp or mmsh anywhere
                            // in any case, reach the player. A local file path, for example, is
                            // silently ignored, although the position has already been recorded.
                            if (URLUtil.isNetworkUrl(playlistUri.toString()) || playlistUri.toString().toLowerCase().contains("rtmp") || playlistUri.toString().toLowerCase().contains("rtsp") || playlistUri.toString().toLowerCase().contains("mmsh")) {
                                ((MainActivity) activity).playChannelWithSource(playlistUri, elemento.isSwitchVpn(), elemento.getName(), elemento.getPriority(), groupName, false);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // Tapping the logo behaves exactly like the play button.
            sliderHolder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        ServerParcel elemento = channels.get(position);
                        int priorita = elemento.getPriority();
                        if (priorita > -1) {
                            Uri playlistUri = Uri.parse(elemento.getUrl());
                            AppState.lastPlayedPosition = new int[2];
                            AppState.lastPlayedPosition[0] = pageNumber - 1;
                            AppState.lastPlayedPosition[1] = position;
                            AppState.selectedIndices = null;
                            if (URLUtil.isNetworkUrl(playlistUri.toString()) || playlistUri.toString().toLowerCase().contains("rtmp") || playlistUri.toString().toLowerCase().contains("rtsp") || playlistUri.toString().toLowerCase().contains("mmsh")) {
                                ((MainActivity) activity).playChannelWithSource(playlistUri, elemento.isSwitchVpn(), elemento.getName(), elemento.getPriority(), groupName, false);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
        }

        // Reached even after an exception above, so a failing entry still occupies its page with
        // whatever was filled before the failure.
        container.addView(Card);
        return Card;
    }

    // TV devices and Amazon devices get the video interstitial unit
    void configureAdUnit() {
        // Expects interstitialAd to be assigned already; the ad flow calls this right after
        // creating it.
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // The manufacturer comparison ignores case, so any casing of that string selects the TV
        // unit.
        boolean isFireTv = android.os.Build.MANUFACTURER.equalsIgnoreCase("amazon");
        if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION || isFireTv) {
            interstitialAd.setAdUnitId(context.getResources().getString(R.string.AD_INTRESTINAL_VIDEO_ON_TV));
        } else {
            interstitialAd.setAdUnitId(context.getResources().getString(R.string.AD_UNITID_INTRESTINAL));
        }
    }

    /**
     * Runs in two phases. The background step optionally reads the remote size, and then on the
     * main thread a confirmation dialog offers to start ServiceDownload with the URL, destination
     * folder and file name.
     */
    private class DownloadTask extends AsyncTask<Void, Void, Void> {
        Context context;
        Uri uri;
        String destinationPath;
        String fileName;
        String extension;
        /**
         * When false, nothing is probed, the dialog has no title or message, and its positive
         * button only closes it.
         */
        boolean shouldProbeSize;
        /**
         * Stays 0 when the header is missing or not a number, which formatSize then shows as "0.00
         * bytes".
         */
        long fileSize;

        public DownloadTask(Context context, Uri uri, String destinationPath, String fileName, String extension, boolean shouldProbeSize) {
            this.context = context;
            this.uri = uri;
            this.destinationPath = destinationPath;
            this.fileName = fileName;
            this.extension = extension;
            this.shouldProbeSize = shouldProbeSize;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            URLConnection ucon = null;
            try {
                if (!shouldProbeSize) return null;
                URL url = new URL(uri.toString());
                ucon = url.openConnection();
                ucon.connect();
                // getHeaderField returns null when the header is absent, and parseLong then
                // throws, which the inner catch absorbs.
                String lengthOfFile = ucon.getHeaderField("content-length");
                try {
                    fileSize = Long.parseLong(lengthOfFile);
                } catch (Exception e1) {
                }
            } catch (IOException e) {
            } finally {
                // Only HTTP connections have a disconnect step; other URLConnection types are left
                // as they are.
                if (ucon instanceof HttpURLConnection) ((HttpURLConnection) ucon).disconnect();
            }
            return null;
        }

        /**
         * Divides by 1024 until the value drops below 1024; for example, 1536000 becomes 1500 and
         * then 1.46, giving "1.46 MB" at precision 2. String.format uses the default locale, so
         * the decimal separator may be a comma.
         */
        public String formatSize(double valueList, int precision) {
            String[] tableUnMisura = {"bytes", "KB", "MB", "GB", "TB", "PB", "EB", "ZB", "YB"};
            String strValueConverted = "";
            int index = 0;
            while (index < 9) {
                if (valueList < 1024)
                    break;
                // A value of 1024^9 or more pushes index to 9, past the table. The format step
                // then throws, and the method returns an empty string.
                valueList /= 1024;
                index++;
            }
            try {
                double roundeToDecimals = valueList;
                strValueConverted = String.format("%." + precision + "f", roundeToDecimals) + " " + tableUnMisura[index];
            } catch (Exception e) {
            }
            return strValueConverted;
        }

        public long getFreeBytes() {
            // Reports free space on the partition of the app's internal files directory, whichever
            // destination path this task was given.
            File external = new File(this.context.getFilesDir().getAbsoluteFile().toString());
            return external.getFreeSpace();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            AlertDialog.Builder alert = new AlertDialog.Builder(this.context, R.style.CustomAlertDialog);
            if (shouldProbeSize) {
                alert.setTitle(activity.getResources().getString(R.string.vuoiscaricare));
                // The message shows the name, extension, probed size and free space, then the
                // download path.
                String test = this.fileName + "." + this.extension + " \n" + formatSize(this.fileSize, 2) + " (" + this.context.getResources().getString(R.string.freeSpace) + " " + formatSize(getFreeBytes(), 2) + ") \n\n" + destinationPath;
                alert.setMessage(test);
            }
            // Back presses and outside taps cannot close the dialog; only its two buttons can.
            alert.setCancelable(false);
            alert.setPositiveButton(activity.getResources().getString(R.string.alertDialogBuilderPositivePlaylist),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            //prepara il servizio per effettuare il download
                            if (shouldProbeSize) {
                                String pathFile = destinationPath;
                                Intent service = new Intent(DownloadTask.this.context, ServiceDownload.class);
                                service.putExtra("url", uri.toString());
                                service.putExtra("path", pathFile);
                                service.putExtra("tag", fileName + "." + extension);
                                // The service receives the folder under "path" and name plus
                                // extension under "tag". From API 26 it is started as a foreground
                                // service, and the platform requires it to promote itself to the
                                // foreground shortly afterwards.
                                service.setAction("VAI");
                                if (Build.VERSION.SDK_INT >= 26) {
                                    context.startForegroundService(service);
                                } else {
                                    context.startService(service);
                                }
                            }
                            dialog.cancel();
                        }
                    });

            alert.setNegativeButton(activity.getResources().getString(R.string.alertDialogBuilderNegativePlaylist),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
            AlertDialog dialog = alert.create();
            // AlertDialog creates its buttons only when shown; getButton returns null before that,
            // so the styling waits for the show callback.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override public void onShow(DialogInterface dialogInterface) {

                    Button button = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                    button.setBackgroundResource(R.drawable.info_button);
                    Button button2 = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    button2.setBackgroundResource(R.drawable.info_button);
                }
            });
            dialog.show();
        }

    }
}
