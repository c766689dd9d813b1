/*
 * Shows one channel group as a list page inside the channel pager, with a ChannelAdapter built
 * over the shared AppState.groupedChannels list for that group. A tap plays the channel through
 * whichever host activity holds the fragment and records the page and row in
 * AppState.lastPlayedPosition, so a rebuilt page can scroll back to that row. A long press stores
 * the list and row in contextListView and selectedPosition and opens a popup; onMenuItemClick
 * reads the channel back from those two fields. The guide item loads events in a background task
 * before showing a dialog, and the association item writes a match to IptvDatabase and updates the
 * AppState maps in place. The search callbacks rebuild and filter the adapter, and onPause closes
 * any open dialogs.
 */
package groups;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.melledor.iptvloaderfree.R;
import com.melledor.iptvloaderfree.VisualizzaVideo;
import com.melledor.iptvloaderfree.VisualizzaVideoSingolo;
import com.melledor.iptvloaderfree.adapter.CustomViewPager;
import com.melledor.iptvloaderfree.utility.ScannEPG;

import app.adapters.AssociationAdapter;
import app.adapters.ChannelAdapter;
import app.adapters.ChannelPagerAdapter;
import app.adapters.TvGuideAdapter;

import app.evsavo.IptvDatabase;

import epg.ChannelMatch;
import epg.EpgEvent;

import app.config.AppState;

import vpn.config.ServerParcel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Pager page for one channel group. The 1-based page number picks the group from
 * AppState.categoryNames at index page - 1. The fragment lists that group's channels, offers a
 * per-channel popup menu (guide, event details, EPG association, external player) and filters the
 * list from the search view.
 */
public class ChannelListFragment extends Fragment
        implements SearchView.OnQueryTextListener,
        PopupMenu.OnMenuItemClickListener {

        /**
         * Replaced in onCreateView by the list inside the view that is actually returned;
         * refreshAdapter and the search callbacks act on whichever list this field holds at the
         * time.
         */
        public ListView channelList = null;
        /**
         * Created and shown by GuideLoadTask while the guide loads; closed in onPostExecute or in
         * onPause, whichever comes first.
         */
        public ProgressDialog progressDialog;
        /**
         * Holds the last guide or association dialog. The association list's click handler closes
         * its dialog through this field, and onPause closes it too.
         */
        public Dialog currentDialog;
        /**
         * Static, so one value is shared by every page of the pager; the two search callbacks set
         * it.
         */
        public static boolean queryActive;
        private boolean isLoaded = true;
        public View rootView;
        private int page;
        private Activity activity;
        private String groupName;
        /**
         * Static and overwritten by each onCreateView, so it refers to the adapter of the page
         * created most recently, which need not be the page on screen.
         */
        public static ChannelAdapter channelAdapter;
        private AlertDialog eventDialog, infoDialog;
        private Menu optionsMenu;

        /**
         * Bundle key for the page number in the fragment arguments. It is static and starts empty;
         * onCreate can replace it with the value saved under "ARG_PAGE", and that changes the key
         * for every instance built afterwards.
         */
        public static String argPageKey = "";
        /**
         * Static; set on each long press and read by onMenuItemClick, which fetches the channel at
         * selectedPosition from this list's adapter.
         */
        public static ListView contextListView;
        /**
         * Set by a row tap and by the external-player menu item; the tap handler reads it back
         * right after setting it.
         */
        private ServerParcel selectedChannel;
        /**
         * Row of the last long press; every popup item that needs a channel indexes the adapter
         * with it.
         */
        int selectedPosition = 0;

        /**
         * When true and no query is active, the next onQueryTextChange clears it and leaves
         * queryActive false instead of setting it.
         */
        public boolean queryPending = false;

        /**
         * The page number must be 1 or more, because the group lookup uses page - 1. With page 0,
         * AppState.categoryNames.get(-1) throws, which the try in onCreateView catches, and the list
         * stays empty.
         */
        public static ChannelListFragment newInstance(int page) {
                Bundle args = new Bundle();
                // The page is stored under the current argPageKey, and onCreate reads it back with
                // the same key, so both must see the same key value.
                args.putInt(argPageKey, page);
                ChannelListFragment fragment = new ChannelListFragment();
                fragment.setArguments(args);
                return fragment;
        }

        /**
         * Redraws the rows of this page, so the now-playing EPG progress follows the clock. The
         * main screen calls it on the visible page and its neighbours every few seconds.
         */
        public void refreshAdapter() {
                // The instanceof test is also false when no adapter was set, as happens when
                // onCreateView's try block fails before setAdapter.
                if (channelList != null && channelList.getAdapter() instanceof ChannelAdapter) {
                        ((ChannelAdapter) channelList.getAdapter()).notifyDataSetChanged();
                }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                // Arguments are expected to come from newInstance; on a fragment built with the
                // bare constructor getArguments() returns null and this line throws.
                page = getArguments().getInt(argPageKey);

                // After recreation, the key and page saved by onSaveInstanceState replace the
                // values read above. A missing "mPage" gives 0, so the group lookup at page - 1
                // fails in onCreateView.
                if (savedInstanceState != null) {
                        argPageKey = savedInstanceState.getString("ARG_PAGE");
                        page = savedInstanceState.getInt("mPage", 0);
                }

                // Inflates a layout and finds its list before any view exists. onCreateView
                // inflates its own copy and reassigns channelList, so only calls made before then
                // reach this detached list.
                LayoutInflater inflater = (LayoutInflater) getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rootView = inflater.inflate(R.layout.mainactivity_tv_fragment,null);
                channelList = rootView.findViewById(R.id.listView_tv);
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
                super.onCreateOptionsMenu(menu, inflater);
                // Keeps the menu the host passes in; setHasOptionsMenu in onCreateView is what
                // makes the host call this.
                optionsMenu=menu;
        }

        @Override
        public View onCreateView(
                LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
                // This local shadows the rootView field, so the field keeps the view inflated in
                // onCreate while this one is returned.
                View rootView = inflater.inflate(R.layout.mainactivity_tv_fragment, null);
                // On recreation the shared AppState may not hold channel data. The four branches
                // below cover a null channel list, an empty one, a null grouped map, and a map
                // with no entry for the all-channels group. Each branch gives the pager a fresh
                // ChannelPagerAdapter, moves to page 0 and returns no view for this fragment.
                if (savedInstanceState != null) {
                        // structure changed

                        if (AppState.channels == null) {
                                CustomViewPager viewPager = getActivity().findViewById(R.id.viewpager);
                                final ChannelPagerAdapter adapter = new ChannelPagerAdapter(
                                        getActivity().getSupportFragmentManager(), getContext());
                                viewPager.setAdapter(adapter);
                                viewPager.setCurrentItem(0);
                                return null;
                        } else if (AppState.channels != null && AppState.channels.size() < 1) {
                                CustomViewPager viewPager = getActivity().findViewById(R.id.viewpager);
                                final ChannelPagerAdapter adapter = new ChannelPagerAdapter(
                                        getActivity().getSupportFragmentManager(), getContext());
                                viewPager.setAdapter(adapter);
                                viewPager.setCurrentItem(0);
                                return null;
                        } else {
                                if (AppState.groupedChannels == null) {
                                        CustomViewPager viewPager = getActivity().findViewById(R.id.viewpager);
                                        final ChannelPagerAdapter adapter = new ChannelPagerAdapter(
                                                getActivity().getSupportFragmentManager(), getContext());
                                        viewPager.setAdapter(adapter);
                                        viewPager.setCurrentItem(0);
                                        return null;
                                } else if (AppState.groupedChannels.get(getString(R.string.allchannel)) == null) {
                                        CustomViewPager viewPager = getActivity().findViewById(R.id.viewpager);
                                        final ChannelPagerAdapter adapter = new ChannelPagerAdapter(
                                                getActivity().getSupportFragmentManager(), getContext());
                                        viewPager.setAdapter(adapter);
                                        viewPager.setCurrentItem(0);
                                        return null;
                                }
                        }
                }

                // Needed so the host calls onCreateOptionsMenu for this fragment.
                setHasOptionsMenu(true);

                // Any exception in the setup below, such as a bad page index or a missing group,
                // is printed. The view is still returned, with whatever had been set before the
                // failure.
                try {
                        channelList = rootView.findViewById(R.id.listView_tv);
                        // The page number is 1-based and categoryNames is 0-based: page 1 reads
                        // index 0 and page 3 reads index 2.
                        groupName = AppState.categoryNames.get(page - 1);
                        rootView.setTag(AppState.categoryNames.get(page - 1));

                        channelList.setTextFilterEnabled(false);
                        channelList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
                        // An empty group gets a list holding one placeholder row built from the
                        // noChannel string. A group missing from the map returns null here and
                        // goes to the else branch, which passes that null to the adapter.
                        if ((AppState.groupedChannels.get(groupName) != null) && (AppState.groupedChannels.get(groupName).size() == 0)) {
                                ArrayList<ServerParcel> pl = new ArrayList<ServerParcel>();
                                ServerParcel sp = new ServerParcel(
                                        getResources().getString(R.string.noChannel), "00", "-", "", groupName,
                                        "", "", false, false, true, false, -1, false, "");
                                pl.add(sp);
                                channelAdapter = new ChannelAdapter(getActivity(), pl, true);
                        } else {
                                // The adapter wraps the shared list from AppState itself, so
                                // changes made through channel setters, as in the association
                                // handler, show after notifyDataSetChanged.
                                channelAdapter = new ChannelAdapter(getActivity(), AppState.groupedChannels.get(groupName), true);
                        }

                        channelList.setAdapter(channelAdapter);
                        channelList.setTag(AppState.categoryNames.get(page - 1));

                        // Scroll is restored only when the last played page index equals this
                        // page's index. Example: {2, 7} on page 3 selects row 7. The view may not
                        // be laid out yet, so getHeight() can be 0 and the top offset 0.
                        if ((AppState.lastPlayedPosition != null) && (AppState.lastPlayedPosition[0] == page - 1) && (channelList != null)) {
                                channelList.clearFocus();
                                channelList.requestFocusFromTouch();
                                channelList.setFocusable(true);
                                channelList.setSelection(AppState.lastPlayedPosition[1]);
                                channelList.setSelectionFromTop(AppState.lastPlayedPosition[1], (channelList.getHeight() / 2));
                        }

                        channelList.requestFocus();

                        channelList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                                @Override
                                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                                        // Both values are stored before the popup opens, because
                                        // the menu handler reads the channel back through them
                                        // rather than through the popup.
                                        contextListView = channelList;
                                        selectedPosition = position;

                                        final ServerParcel selectedChannel = (ServerParcel) contextListView.getItemAtPosition(position);
                                        // The channel is passed only to pick which menu resource
                                        // to inflate; the item handlers fetch it again.
                                        showChannelPopupMenu(view, selectedChannel);
                                        return true;
                                }
                        });

                        registerForContextMenu(channelList);

                        channelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                                        selectedChannel = (ServerParcel) channelList.getItemAtPosition(position);
                                        // Taps on rows whose priority is below 0 do nothing.
                                        if (selectedChannel.getPriority() > -1) {
                                                // The fragment's context is its host activity, and
                                                // the cast relies on that.
                                                Activity actualActivity = (Activity) getContext();
                                                // The class is compared exactly for the two player
                                                // activities; on the main screen the row plays
                                                // through MainActivity, as the channel card does.
                                                if (actualActivity.getClass() == VisualizzaVideo.class) {
                                                        ((VisualizzaVideo) actualActivity).switchToChannel(groupName, selectedChannel.getPriority());
                                                        // Stores this page's index and the tapped row so the
                                                        // page scrolls back to it when rebuilt. Example:
                                                        // tapping row 4 on page 3 stores {2, 4}.
                                                        AppState.lastPlayedPosition = new int[2];
                                                        AppState.lastPlayedPosition[0] = page - 1;
                                                        AppState.lastPlayedPosition[1] = position;
                                                } else if (actualActivity.getClass() == VisualizzaVideoSingolo.class) {
                                                        // The activity is started with the stream URL, name,
                                                        // group and priority as extras, and
                                                        // lastPlayedPosition is set before startActivity.
                                                        Intent intent = new Intent(getContext(), VisualizzaVideo.class);
                                                        intent.putExtra("linkVideo", selectedChannel.getUrl());
                                                        intent.putExtra("videoTitle", selectedChannel.getName());
                                                        intent.putExtra("gruppo", groupName);
                                                        intent.putExtra("numeroCanale", selectedChannel.getPriority());

                                                        AppState.lastPlayedPosition = new int[2];
                                                        AppState.lastPlayedPosition[0] = page - 1;
                                                        AppState.lastPlayedPosition[1] = position;

                                                        startActivity(intent);
                                                } else if (actualActivity instanceof com.melledor.iptvloaderfree.MainActivity) {
                                                        AppState.lastPlayedPosition = new int[2];
                                                        AppState.lastPlayedPosition[0] = page - 1;
                                                        AppState.lastPlayedPosition[1] = position;
                                                        ((com.melledor.iptvloaderfree.MainActivity) actualActivity).playChannelWithSource(Uri.parse(selectedChannel.getUrl()),
                                                                selectedChannel.isSwitchVpn(), selectedChannel.getName(), selectedChannel.getPriority(), groupName, false);
                                                }
                                        }
                                }
                        });
                } catch (Exception x) {
                        // The failure is only printed; the partly set-up view is still returned
                        // below.
                        x.printStackTrace();
                }

                return rootView;
        }

        @Override
        public void onAttach(Context context) {
                super.onAttach(context);
                // Cached for onQueryTextChange, which builds a new adapter with this activity.
                activity = getActivity();
        }

        @Override
        public void onDestroy() {
                // Only calls the superclass; the fragment releases nothing of its own here.
                super.onDestroy();
        }

        public void showChannelPopupMenu(View v, ServerParcel selectChannel) {
                // The popup is themed through a wrapper context using the AppThemePopUp style.
                Context wrapper = new ContextThemeWrapper(getContext(), R.style.AppThemePopUp);
                PopupMenu popup = new PopupMenu(wrapper, v);
                // Rows with priority below 0 get no menu resource, so their popup has no items.
                // Locked rows use popup_menu_vob_tv; other rows use popup_menu_canale_vob_tv when
                // visible and popup_menu_canale_tv otherwise.
                if (selectChannel.getPriority() > -1) {
                        if (selectChannel.isLocked() == true) {
                                popup.getMenuInflater().inflate(R.menu.popup_menu_vob_tv, popup.getMenu());
                        } else {
                                if (selectChannel.isVisible() == true) {
                                        popup.getMenuInflater().inflate(R.menu.popup_menu_canale_vob_tv, popup.getMenu());
                                } else {
                                        popup.getMenuInflater().inflate(R.menu.popup_menu_canale_tv, popup.getMenu());
                                }
                        }
                }
                // This fragment handles the clicks, and onMenuItemClick tells the items apart by
                // title text.
                popup.setOnMenuItemClickListener(this);//để nút có thể tìm kiếm sự kiện click khi hiện thị
                popup.show();//hiện thị pop up với view
        }

        /**
         * Loads the current programmes of one channel off the UI thread. onPreExecute shows the
         * spinner, doInBackground queries IptvDatabase, and onPostExecute closes the spinner and
         * opens the guide dialog.
         */
        private class GuideLoadTask extends AsyncTask<Object, Void, Void> {
                private ServerParcel channel;
                /**
                 * Starts empty and stays empty when doInBackground returns early.
                 */
                private ArrayList<EpgEvent> guideEvents = new ArrayList<>();

                @Override
                protected Void doInBackground(Object... params) {
                        // Assigned before the isAdded check so that onPostExecute can always read
                        // the channel.
                        channel = (ServerParcel) params[0];
                        // A task that waited in the queue while the screen was rotated has no context.
                        if (!isAdded()) return null;
                        IptvDatabase db = IptvDatabase.getInstance(getContext());
                        // The SwitchEpgInternalSelezionato preference, false by default, picks
                        // between the default and the internal programme tables. In both cases a
                        // channel with an entry in displayToChannel is looked up by the name the
                        // database gives for the mapped id, and any other channel by its own name.
                        // Its country value is passed as well.
                        if (!Boolean.valueOf(PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("SwitchEpgInternalSelezionato", false))) {
                                guideEvents = db.getCurrentPrograms(AppState.displayToChannel.containsKey(channel.getName()) ?
                                        (db.getDefaultChannelName(AppState.displayToChannel.get(channel.getName()))) :
                                        (channel.getName()), channel.getCountry());
                        } else {
                                guideEvents = db.getCurrentInternalPrograms(AppState.displayToChannel.containsKey(channel.getName()) ?
                                        (db.getInternalChannelName(AppState.displayToChannel.get(channel.getName()))) :
                                        (channel.getName()), channel.getCountry());
                        }
                        return null;
                }

                protected void onPreExecute() {
                        super.onPreExecute();
                        // The spinner cannot be cancelled by the user; it closes in onPostExecute
                        // or in onPause.
                        progressDialog = new ProgressDialog(getActivity());
                        progressDialog.setMessage(getResources().getString(R.string.carica_guida_Mfragment));
                        progressDialog.setIndeterminate(false);
                        progressDialog.setCancelable(false);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.show();
                }

                protected void onPostExecute(Void b) {
                        super.onPostExecute(b);
                        // onPause may already have dismissed the spinner. A fragment detached by
                        // now (the screen was rotated) has no context to show the guide in.
                        if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                        }
                        if (isAdded()) showGuideDialog(guideEvents, channel.getName());
                }
        }

        public void showGuideDialog(ArrayList<EpgEvent> guideEvents, String channelName) {
                // The dialog stacks a white image strip above the event list. setMargins takes
                // pixels, so the 20 above and below are raw pixels and do not scale with screen
                // density.
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.CustomAlertDialog);
                ListView listview = new ListView(getContext());
                LinearLayout LL = new LinearLayout(getContext());
                LL.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f)); //Width MATCH_PARENT Height MATCH_PARENT and weight 1.0 here .
                LL.setOrientation(LinearLayout.VERTICAL);
                ImageView ima = new ImageView(getContext());
                LinearLayout.LayoutParams pra = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT); //Width MATCH_PARENT Height MATCH_PARENT
                pra.setMargins(0, 20, 0, 20);
                ima.setLayoutParams(pra);
                ima.setBackgroundColor(Color.WHITE);
                listview.setSelector(R.color.bianco);
                LL.addView(ima);
                LL.addView(listview);
                builder.setView(LL);
                // The title is the guide label, a newline and the channel name, all coloured by
                // the span below.
                String title = getResources().getString(R.string.array_Guida_TV) + " \n " + channelName;
                SpannableString ss = new SpannableString(title);
                ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.titoliCanali));
                // The span runs from 0 to title.length(), so it colours the whole title.
                ss.setSpan(foregroundColorSpan, 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.setTitle(ss);
                TvGuideAdapter adapter = new TvGuideAdapter(getActivity(), guideEvents);
                listview.setAdapter(adapter);
                // Kept in currentDialog so onPause can close it.
                currentDialog = builder.create();
                currentDialog.show();
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {//sự kiện click chuột
                // Selects row 0 of the long-pressed list and focuses it.
                if (item.getTitle().equals(getResources().getString(R.string.array_Vai_Su))) {//đến hàng đầu
                        if (contextListView != null) {
                                contextListView.clearFocus();
                                contextListView.requestFocusFromTouch();
                                contextListView.setSelection(0);
                                contextListView.requestFocus();
                        }
                } else if (item.getTitle().equals(getResources().getString(R.string.array_Guida_TV))) {
                        if (contextListView != null) {
                                // The channel is read again from the long-pressed list's adapter
                                // at the stored row and handed to the task, which runs the
                                // database query in the background.
                                ServerParcel channel = (ServerParcel) contextListView.getAdapter().getItem(selectedPosition);
                                new GuideLoadTask().execute(channel);
                        }
                } else if (item.getTitle().equals(getResources().getString(R.string.array_Dettagli_Evento))) {
                        if (contextListView == null) {
                                return false;
                        }
                        ServerParcel channel = (ServerParcel) contextListView.getAdapter().getItem(selectedPosition);
                        // The lookup order for event details: the programme map keyed by the
                        // lower-cased name, then by the lower-cased country value (the association
                        // handler stores the EPG id there), then the displayToChannel mapping.
                        // Example: "Rai 1" is tried as "rai 1" first. When none match, a toast is
                        // shown.
                        if (AppState.programmesByChannel.containsKey(channel.getName().toLowerCase(Locale.getDefault()))) {
                                showEventDetails(channel.getName(), channel.getName());
                        } else if (AppState.programmesByChannel.containsKey(channel.getCountry().toLowerCase(Locale.getDefault()))) {
                                showEventDetails(channel.getCountry(), channel.getName());
                        } else if (AppState.displayToChannel.containsKey(channel.getName())) {
                                showEventDetails(AppState.displayToChannel.get(channel.getName()), channel.getName());
                        } else {
                                Toast toast = Toast.makeText(getContext(), " " + getResources().getString(R.string.DettagliNonDisp_Mfragment), Toast.LENGTH_LONG);
                                toast.show();
                        }
                } else if (item.getTitle().equals(getResources().getString(R.string.array_Associa_EPG))) {
                        if (contextListView != null) {
                                ServerParcel channel = (ServerParcel) contextListView.getAdapter().getItem(selectedPosition);
                                // The association dialog puts a search field above a list of
                                // default channel names.
                                AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.CustomAlertDialog);
                                boolean showEditText = true;
                                final EditText edittext = new EditText(getContext());
                                final ListView listview = new ListView(getContext());
                                LinearLayout LLR = new LinearLayout(getContext());
                                LLR.setOrientation(LinearLayout.VERTICAL);
                                listview.setSelector(R.color.colorSelected);
                                LLR.addView(edittext);
                                LLR.addView(listview);
                                builder.setView(LLR);
                                String title;
                                // Three cases. With an entry in displayToChannel, the title names
                                // the current default channel and the list is offered. When
                                // programmes are already found by name or country, the field is
                                // hidden and the list stays empty. Otherwise the title offers a
                                // new association and the list is offered.
                                if (AppState.displayToChannel.containsKey(channel.getName())) {
                                        String defaultName = IptvDatabase.getInstance(getActivity()).getDefaultChannelName(AppState.displayToChannel.get(channel.getName()));
                                        title = getResources().getString(R.string.il_CanaleMfragment) + " " + channel.getName() + " " + getResources().getString(R.string.associa_D_Mfragment) + " " + defaultName;
                                        builder.setTitle(title);
                                        showEditText = true;
                                } else if (AppState.programmesByChannel.containsKey(channel.getName().toLowerCase(Locale.getDefault()))
                                        || AppState.programmesByChannel.containsKey(channel.getCountry().toLowerCase(Locale.getDefault()))) {
                                        title = getResources().getString(R.string.il_CanaleMfragment) + " " + channel.getName() + " " + getResources().getString(R.string.associa_C_Mfragment);
                                        showEditText = false;
                                        builder.setTitle(title);
                                } else {
                                        title = getResources().getString(R.string.associa_Mfragment) + " " + channel.getName();
                                        builder.setTitle(title);
                                        showEditText = true;
                                }
                                // When filled, index 0 holds the remove option, followed by every
                                // default channel name sorted ignoring case. Example: ["bbc",
                                // "Alpha", "cnn"] becomes [remove, Alpha, bbc, cnn].
                                final ArrayList<String> listWithNone = new ArrayList<>();
                                if (showEditText) {
                                        edittext.setVisibility(View.VISIBLE);
                                        ArrayList<String> list = IptvDatabase.getInstance(getActivity()).getDefaultChannelNames();
                                        Collections.sort(list, new Comparator<String>() {
                                                @Override
                                                public int compare(String a, String b) {
                                                        return a.compareToIgnoreCase(b);
                                                }
                                        });
                                        listWithNone.addAll(list);
                                        listWithNone.add(0, getResources().getString(R.string.rimuovi_ass_Mfragment));
                                } else {
                                        // INVISIBLE keeps the field's space in the layout, unlike
                                        // GONE.
                                        edittext.setVisibility(View.INVISIBLE);
                                }
                                AssociationAdapter adapter = new AssociationAdapter(getActivity(), listWithNone);
                                listview.setAdapter(adapter);
                                builder.setNegativeButton(getResources().getString(R.string.alertDialogBuilderNegativePlaylist), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                                dialog.dismiss();
                                        }
                                });


                                // The dialog is created and shown before the list's click listener
                                // is attached, and it is stored in currentDialog so that listener
                                // can close it.
                                currentDialog = builder.create();
                                currentDialog.show();
                                listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                                                AssociationAdapter adapter = (AssociationAdapter) listview.getAdapter();
                                                String interno = (String) adapter.getItem(position);
                                                IptvDatabase db = IptvDatabase.getInstance(getActivity());
                                                ChannelMatch c = new ChannelMatch();
                                                c.setChannelName(channel.getName());

                                                // The EPG id is looked up for the chosen text even
                                                // when the remove row is picked. The match also
                                                // carries the channel name and the name of the
                                                // default guide.
                                                c.setEpgChannelId(db.findDefaultChannelId(interno));
                                                String defaultGuide = db.getDefaultEpgName();
                                                c.setEpgName(defaultGuide);
                                                // Removal deletes the database row, drops the
                                                // channel from both AppState maps, resets the
                                                // country value to "-" and clears the flag URL
                                                // unless the channel is locked. It then redraws the
                                                // long-pressed list so the row shows the change.
                                                if (interno.equals(getResources().getString(R.string.rimuovi_ass_Mfragment))) {
                                                        db.deleteCorrispondenza(c);
                                                        AppState.displayToChannel.remove(c.getChannelName());
                                                        AppState.programmesByChannel.remove(c.getChannelName().toLowerCase(Locale.getDefault()));
                                                        channel.setCountry("-");
                                                        if (!channel.isLocked()) {
                                                                channel.setFlagUrl("");
                                                        }
                                                        ListView contextListView2 = contextListView;
                                                        if (contextListView2 != null) {
                                                                ChannelAdapter channelAdapter = (ChannelAdapter) contextListView2.getAdapter();
                                                                if (channelAdapter != null) {
                                                                        channelAdapter.notifyDataSetChanged();
                                                                }
                                                        }
                                                        Toast.makeText(getActivity(), getResources().getString(R.string.Ass_Eliminata_Mfragment), Toast.LENGTH_SHORT).show();
                                                } else {
                                                        // A new match is saved, and any old map entries for
                                                        // this channel are dropped before the new ones are
                                                        // written.
                                                        db.insertCorrispondenza(c);
                                                        AppState.displayToChannel.remove(c.getChannelName());
                                                        AppState.programmesByChannel.remove(c.getChannelName().toLowerCase(Locale.getDefault()));
                                                        channel.setCountry("-");

                                                        // Maps the display name to the lower-cased EPG id
                                                        // and stores the id as the channel's country value,
                                                        // so the guide and event-detail lookups above find
                                                        // it.
                                                        AppState.displayToChannel.put(c.getChannelName(), c.getEpgChannelId().toLowerCase(Locale.getDefault()));
                                                        channel.setCountry(c.getEpgChannelId());
                                                        if (!channel.isLocked()) {
                                                                channel.setFlagUrl("");
                                                        }
                                                        ListView contextListView2 = contextListView;
                                                        if (contextListView2 != null) {
                                                                ChannelAdapter channelAdapter = (ChannelAdapter) contextListView2.getAdapter();
                                                                if (channelAdapter != null) {
                                                                        channelAdapter.notifyDataSetChanged();
                                                                }
                                                        }
                                                        // Records the id as wanted, and below starts the
                                                        // ScannEPG service with the soloScann and isAlias
                                                        // extras.
                                                        AppState.wantedChannels.put(c.getEpgChannelId(), c.getEpgChannelId().toLowerCase(Locale.getDefault()));

                                                        // The scan starts only while fewer than two jobs are
                                                        // active: with 0 or 1 it starts, with 2 or more it
                                                        // is skipped and the id stays recorded in
                                                        // wantedChannels.
                                                        if (AppState.activeJobs < 2) {
                                                                Intent intent = new Intent(getActivity(), ScannEPG.class);
                                                                intent.putExtra("soloScann", true);
                                                                intent.putExtra("isAlias", true);
                                                                getActivity().startService(intent);
                                                        }
                                                }
                                                // Closes the association dialog after either choice.
                                                currentDialog.dismiss();
                                        }
                                });

                                if (showEditText) {
                                        edittext.addTextChangedListener(new TextWatcher() {
                                                public void afterTextChanged(Editable s) {
                                                }

                                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                                }

                                                // Each keystroke builds a fresh adapter over the
                                                // full listWithNone and filters it with the whole
                                                // text, so every filter starts from the complete
                                                // list and not from the previous result.
                                                public void onTextChanged(CharSequence s, int start, int before, int count) {

                                                        AssociationAdapter adapter = new AssociationAdapter(getActivity(), listWithNone);
                                                        listview.setAdapter(adapter);

                                                        AssociationAdapter adapterF = (AssociationAdapter) listview.getAdapter();
                                                        adapterF.getFilter().filter(s);//lọc

                                                }
                                        });
                                }
                        }
                } else if (item.getTitle().equals(getResources().getString(R.string.array_Apri_con))) {
                        if (contextListView != null) {
                                // Opens only channels that are not VPN-switched, and only on the
                                // two player hosts; on any other host nothing happens.
                                // VPN-switched channels show the protected-channel toast.
                                selectedChannel = (ServerParcel) contextListView.getAdapter().getItem(selectedPosition);
                                if (selectedChannel.getPriority() > -1) {
                                        if (!selectedChannel.isSwitchVpn()) {
                                                Uri videoUrl = Uri.parse(selectedChannel.getUrl());
                                                Activity actualActivity = (Activity) getContext();
                                                if (actualActivity.getClass() == VisualizzaVideo.class) {
                                                        ((VisualizzaVideo) actualActivity).openInExternalPlayer(videoUrl, selectedChannel.getName());
                                                } else if (actualActivity.getClass() == VisualizzaVideoSingolo.class) {
                                                        ((VisualizzaVideoSingolo) actualActivity).openExternalPlayer(videoUrl, selectedChannel.getName());
                                                }
                                        } else {
                                                Toast toast = Toast.makeText(getContext(), getResources().getString(R.string.canaleProtetto), Toast.LENGTH_SHORT);
                                                toast.show();
                                        }
                                }
                        } else {
                                // Without a long-pressed list there is no channel to open.
                                return false;
                        }
                }
                return false;
        }

        private void showEventDetails(String keyEvent, String titleEvent) {
                // Shown when no entry is found or no event is running now.
                String descrizione = getResources().getString(R.string.nonDisp_Mfragment);
                List<EpgEvent> matchedEvents = AppState.programmesByChannel.get(keyEvent.toLowerCase(Locale.getDefault()));
                if (matchedEvents != null) {
                        for (EpgEvent ge : matchedEvents) {
                                Date adesso = Calendar.getInstance().getTime();//thời gian hiện tại
                                // Takes the first event that started before now and ends after
                                // now. Example: for 20:00–21:00 at 20:30 it matches; at exactly
                                // 20:00 the start is not before now, so that event is skipped.
                                if (ge.getStart().before(adesso) && ge.getEnd().after(adesso)) {
                                        descrizione = ge.getTitle() + "\n" + ge.getDescription();
                                        break;

                                }
                        }
                }
                AlertDialog alertDialog = new AlertDialog.Builder(getContext(), R.style.CustomAlertDialog).create();
                alertDialog.setTitle(getResources().getString(R.string.array_Dettagli_Evento));
                // The message is ">> ", the channel title, a blank line and the event title and
                // description.
                alertDialog.setMessage(">> " + titleEvent + " \n\n" + descrizione);
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getString(R.string.alertDialogBuilderPositivePlaylist), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                        }
                });
                alertDialog.show();
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
                // No item is handled here; returning false leaves the item to the activity and
                // other fragments.
                switch (item.getItemId()) {
                        default:
                                return false;
                }
        }

        @Override
        public void onResume() {
                super.onResume();
                // Reads the isShouldReload flag from the private "prefs" file and writes it back
                // as false once seen, so it reads false on the next resume.
                SharedPreferences mPrefs = getContext().getSharedPreferences("prefs", 0);
                boolean isShouldReload = mPrefs.getBoolean("isShouldReload", false);

                if (isShouldReload) {
                        getContext().getSharedPreferences("prefs", 0).edit().putBoolean("isShouldReload", false).apply();
                }
        }

        @Override
        public void onPause() {
                // Each dialog is null-checked and closed so none stays on screen after the page
                // pauses; the superclass is called last.
                if (progressDialog != null) {
                        progressDialog.dismiss();
                }
                if (eventDialog != null) {
                        eventDialog.dismiss();
                }
                if (infoDialog != null) {
                        infoDialog.dismiss();
                }
                if (currentDialog != null) {
                        currentDialog.dismiss();
                }
                super.onPause();
        }

        public boolean onQueryTextChange(String query) {
                // When a query is pending and none is active, this change is taken as not coming
                // from the user and both flags end false; any other change marks the query active.
                // Filtering runs in both cases.
                if (queryPending && !queryActive) {
                        queryPending = false;
                        queryActive = false;
                } else {
                        queryActive = true;
                }
                try {
                        if (channelList != null) {
                                // The adapter is rebuilt from the group's full list on every
                                // change, so each filter starts from unfiltered data. Failures,
                                // such as a bad page index, are ignored and the list stays as it
                                // was.
                                ArrayList<ServerParcel> importedPl = AppState.groupedChannels.get(AppState.categoryNames.get(page - 1));
                                channelList.setAdapter(new ChannelAdapter(activity, importedPl, true));
                                ChannelAdapter adapter = (ChannelAdapter) channelList.getAdapter();
                                adapter.getFilter().filter(query);
                        }
                } catch (Exception x) {
                }
                // Returning false lets the SearchView apply its default handling.
                return false;
        }

        public boolean onQueryTextSubmit(String query) {
                // Filters the adapter already set on the list, which after a text change is the
                // rebuilt adapter with its filter applied.
                queryActive = true;
                try {
                        ChannelAdapter adapter = (ChannelAdapter) channelList.getAdapter();
                        adapter.getFilter().filter(query);
                } catch (Exception x) {

                }
                return false;
        }

        // Store instance variables
        @Override
        public void onSaveInstanceState(Bundle outState) {
                super.onSaveInstanceState(outState);
                // Saves the key and page number that onCreate restores when the fragment is
                // recreated.
                outState.putString("ARG_PAGE", argPageKey);
                outState.putInt("mPage", page);
        }
}
