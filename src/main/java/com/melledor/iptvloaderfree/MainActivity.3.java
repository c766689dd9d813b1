/*
 * Main screen of the app. On creation it applies the theme preference and sets up banner ads from
 * the stored ad consent, or hides them when PremiumChecker reports points. It then restores
 * counters into the static AppState, loads EPG date and icon settings once, and fills a playlist
 * spinner from the database with the selected playlist first. Choosing a spinner entry copies that
 * playlist's fields into AppState, marks it selected in memory and in the database, rebuilds the
 * channel pager and refreshes the visible list fragment. Key handlers send four raw key codes to a
 * category loading task and digit keys to a channel number dialog.
 */
package com.melledor.iptvloaderfree;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;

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
import com.google.android.material.tabs.TabLayout;
import com.melledor.iptvloaderfree.adapter.CustomViewPager;
import com.melledor.iptvloaderfree.utility.RemoveAds;
import com.obsez.android.lib.filechooser.ChooserDialog;
import app.adapters.ChannelPagerAdapter;

import app.category.CategoryDialogFragment;

import in.caldarex.consentdialog.ConsentDialog;
import in.caldarex.consentdialog.ConsentSelectionListener;

import vpn.config.ServerParcel;
import vpn.config.ConfigSettings;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;

import app.config.AppState;
import app.config.DelayedCallback;
import app.config.PremiumChecker;
import app.evsavo.IptvDatabase;
import epg.EpgSettings;
import groups.ChannelListFragment;
import app.slider.ChannelOptionsDialog;

public class MainActivity extends AppCompatActivity implements PopupMenu.OnMenuItemClickListener {
	//This is the main activity of the app
	public static ProgressDialog loadingDialog;
	public ProgressDialog downloadProgressDialog;
	public ProgressDialog launchProgressDialog;
	AlertDialog alertDialog2;
	IptvDatabase database;
	private boolean delayedRunPosted,busy;
	private final int requestCode;
	private Timer refreshTimer;
	ChooserDialog fileChooser = null;
	private EpgReceiver networkReceiver;
	private Runnable delayedRunnable;
	private static boolean keyNavEnabled = true;
	private Handler handler;
	private AlertDialog alertDialog, configDialog;
	CategoryDialogFragment categoryDialogFragment;
    public Spinner groupSpinner;
	private ArrayAdapter<String> spinnerAdapter;
	/**
	 * Parses the value from getMaxProgrammeStop. A string in another format throws ParseException,
	 * which is only logged, so AppState.lastEpgDate keeps its earlier value.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private ProgressDialog epgProgressDialog;
	public CustomViewPager viewPager;
	/**
	 * Spinner labels in display order: the playlist flagged with maxItems 1 comes first, then the
	 * unflagged playlists in database order.
	 */
	private List<String> items = new LinkedList<>();
	private boolean autoStart = false;
	/** Set to 1 once a spinner selection has been handled */
	private int loadState = 0;
	private PlaylistLoadTask loadTask;
	private ServerParcel selectedChannel;
	private ChannelOptionsDialog adsHelper;
	private RelativeLayout adContainer;
	private ConsentDialog consentDialog;
	private SharedPreferences preferences;

	private AdView adView;

	/**
	 * Init of all the stuffs inside the application
	 * @param savedInstanceState Bundle with stored data for the instance
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Preferences are read before super.onCreate because setTheme only takes effect if it is
		// called before the view hierarchy is built.
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		if (preferences.getBoolean("blacktheme", false)) {
			setTheme(R.style.Theme_Black);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// resume banner
		if (adView != null)
			adView.resume();

		// Reset on every creation; when a saved bundle exists, the value stored under
		// "listaModificata" replaces it further down.
		PlaylistActivity.listChanged = 0;

		// When hasPoints is true, all consent and ad loading is skipped and the ad view is hidden
		// in the else branch.
		PremiumChecker adFactory = new PremiumChecker(this);
		if (!adFactory.hasPoints()) {
			ConsentInformation consentInformation = ConsentInformation.getInstance(this);
			ConsentStatus consentStatus = consentInformation.getConsentStatus();
			// Only the UNKNOWN status shows the dialog. Ads are then requested from the listener
			// after the user picks an option, so adView is still null at the check below and no
			// AdListener is attached in that pass.
			if (consentStatus == ConsentStatus.UNKNOWN) {
				(consentDialog = new ConsentDialog.Builder(this, AppState.adProviders)
						.withSelectionListeners(new ConsentSelectionListener() {
							@Override
							public void onPersonalisedAdsSelected() {
								// The status is stored, so the next launch takes the PERSONALIZED
								// branch without showing the dialog.
								ConsentInformation.getInstance(MainActivity.this).setConsentStatus(ConsentStatus.PERSONALIZED);
								Bundle extras = new Bundle();
								MobileAds.initialize(MainActivity.this, new OnInitializationCompleteListener() {
									@Override
									public void onInitializationComplete(InitializationStatus initializationStatus) {
									}
								});
								adView = (AdView) findViewById(R.id.adView);
								AdRequest adRequest = new AdRequest.Builder()
										.addNetworkExtrasBundle(AdMobAdapter.class, extras)
										.build();
								// Points are checked again with a new PremiumChecker before the
								// request is sent.
								if (!new PremiumChecker(MainActivity.this).hasPoints())
									adView.loadAd(adRequest);
								consentDialog.dismiss();
							}

							@Override
							public void onNonPersonalisedAdsSelected() {
								ConsentInformation.getInstance(MainActivity.this)
										.setConsentStatus(ConsentStatus.NON_PERSONALIZED);
								Bundle extras = new Bundle();
								// The "npa" extra set to "1" is the Mobile Ads convention for
								// asking the AdMob adapter for non-personalised ads.
								extras.putString("npa", "1");
								MobileAds.initialize(MainActivity.this, new OnInitializationCompleteListener() {
									@Override
									public void onInitializationComplete(InitializationStatus initializationStatus) {
									}
								});
								adView = (AdView) findViewById(R.id.adView);
								AdRequest adRequest = new AdRequest.Builder()
										.addNetworkExtrasBundle(AdMobAdapter.class, extras)
										.build();
								if (!new PremiumChecker(MainActivity.this).hasPoints())
									adView.loadAd(adRequest);
								consentDialog.dismiss();
							}

							@Override
							public void onPaidServiceSelected() {
								// Opens the paid listing, then finishes every activity in the task
								// and kills the process, so the free screen does not carry on
								// behind it.
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.iptvloader"));
								startActivity(intent);
								finishAffinity();
								android.os.Process.killProcess(android.os.Process.myPid());
							}
						})
						.appName( "IPTV Loader Free" )
						.icon(getResources().getDrawable(R.mipmap.ic_launcher))
						.privacyUrl( AppState.privacyPolicyUrl )
						.withPersonalisedAdsOption()
						.withNonPersonalisedAdsOption()
						.agreeButtonText("Agree")
						.backButtonText("Back")
						.mainLabelText(getResources().getString(R.string.gdpr_prima_schermataA))
						.mainPageExplanationAndLearnHowLabel( getResources().getString(R.string.gdpr_prima_schermataB),
								getResources().getString(R.string.gdpr_prima_schermataC))
						.build()).getContext()
						.setTheme( R.style.MyGdprDialogStyle );
				// Not cancelable, so back cannot close it; only the personalised and
				// non-personalised callbacks dismiss it.
				consentDialog.show();
				consentDialog.setCancelable( false );
			} else if (consentStatus == ConsentStatus.PERSONALIZED) {
				// Personalised requests carry an empty extras bundle, with no "npa" flag.
				Bundle extras = new Bundle();
				MobileAds.initialize(this, new OnInitializationCompleteListener() {
					@Override
					public void onInitializationComplete(InitializationStatus initializationStatus) {
					}
				});
				adView = (AdView) findViewById(R.id.adView);
				AdRequest adRequest = new AdRequest.Builder()
						.addNetworkExtrasBundle(AdMobAdapter.class, extras)
						.build();
				if (!adFactory.hasPoints())
					adView.loadAd(adRequest);
			} else if (consentStatus == ConsentStatus.NON_PERSONALIZED) {
				Bundle extras = new Bundle();
				extras.putString("npa", "1");
				MobileAds.initialize(this, new OnInitializationCompleteListener() {
					@Override
					public void onInitializationComplete(InitializationStatus initializationStatus) {
					}
				});
				adView = (AdView) findViewById(R.id.adView);
				AdRequest adRequest = new AdRequest.Builder()
						.addNetworkExtrasBundle(AdMobAdapter.class, extras)
						.build();
				if (!adFactory.hasPoints())
					adView.loadAd(adRequest);
			}
			// The listener is attached only when an ad view was obtained in this pass, which means
			// the PERSONALIZED or NON_PERSONALIZED branch ran.
			if (adView != null) {
				adContainer = (RelativeLayout) findViewById(R.id.customRelativeBanner);
				Button banner = (Button) findViewById(R.id.customBanner);
				adView.setAdListener(new AdListener() {
					@Override
					public void onAdClosed() {
						// The custom banner container is hidden whenever the real ad closes, opens
						// or loads, so the two never show together.
						adContainer.setVisibility(View.GONE);
					}

					@Override
					public void onAdFailedToLoad(LoadAdError i) {
						// The fallback banner is only considered when there is a network
						// connection or hasAdmobHostEntry is true; DelayedCallback later passes
						// availability to updateBanner.
						if (adFactory.isNetworkConnected() || adFactory.hasAdmobHostEntry()) {
							new DelayedCallback(available -> updateBanner(banner, available));
						}
					}

					@Override
					public void onAdOpened() {
						adContainer.setVisibility(View.GONE);
					}

					@Override
					public void onAdLoaded() {
						adContainer.setVisibility(View.GONE);
					}

					// Shows the custom "remove ads" banner in place of the failed ad
					private void updateBanner(Button banner, Boolean available) {
						// The container is shown and the click handler wired only when
						// availability is true and both views were found.
						if (available && adContainer != null && banner != null) {
							adContainer.setVisibility(View.VISIBLE);
							banner.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View vw) {
									// Visible indices are cleared before RemoveAds is launched
									// through ActivityLaunchTask on the thread pool.
									AppState.visibleIndices = null;
									new ActivityLaunchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
											RemoveAds.class);
								}
							});
							banner.setBackgroundResource(R.drawable.bordo_rosso_banner_removeads);
						}
					}
				});
			}
		} else {
			adView = (AdView) findViewById(R.id.adView);
			adView.setVisibility(View.GONE);
		}
		ImageButton search = (ImageButton) findViewById(R.id.cerca);
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Visible indices are cleared so the search task starts without an earlier filter.
                AppState.visibleIndices =  null;
				new ChannelSearchTask().execute(this);
            }
        });
		ImageButton series = (ImageButton) findViewById(R.id.series);
		series.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				new SeriesSearchTask().execute(this);
			}
		});
        // Made focusable so D-pad navigation can reach it; moving right goes to the
        // action_category view.
        groupSpinner = (Spinner) findViewById(R.id.spinner);
        groupSpinner.setFocusable(true);
        groupSpinner.setFocusableInTouchMode(true);
        groupSpinner.setNextFocusRightId(R.id.action_category);
		// Values are restored from the saved bundle into AppState. Missing keys fall back to 3, 0,
		// 0, 3 and 1, and epgProgress is always reset to 0.
		if (savedInstanceState != null) {
			PreferenceManager.getDefaultSharedPreferences(this);
			AppState.consentRetryLimit = savedInstanceState.getInt("qualeUrlIconDir", 3);
			PlaylistActivity.listChanged = savedInstanceState.getInt("listaModificata", 0);
			AppState.retryDelay = savedInstanceState.getInt("passatoDaStop", 0);
			AppState.epgProgress = 0;
			AppState.maxRetries = savedInstanceState.getInt("numeroVisiteInfoVod", 3);
			AppState.loadedCount = savedInstanceState.getInt("numeroVisiteInfoVodChannel", 1);
		}
		//Definisco le caratteristiche dlla guida TV e dle icone del canale
		if (AppState.consentVersion == 1) {
			// Runs only while consentVersion is 1. It is set to 0 once icon settings are found, so
			// later creations skip this load; if no settings exist it stays 1 and the load is
			// tried again next time.
			database = IptvDatabase.getInstance(this);
			try {
				//We read the last available date for the EPG
				String lastEpgDate = database.getMaxProgrammeStop();
				if (lastEpgDate != null) {
					AppState.lastEpgDate = dateFormat.parse(lastEpgDate);
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
			EpgSettings epgSettings = database.getIconPreferences();
			// An icon dir type of 1 or 2 picks which directory goes into AppState.consentStatus.
			// Any other value leaves consentStatus unchanged, but the type and EPG URL are still
			// stored.
			if (epgSettings != null && epgSettings.getIconDirType() != null) {
				AppState.consentRetryLimit = epgSettings.getIconDirType();
				if (AppState.consentRetryLimit == 1)
					AppState.consentStatus = epgSettings.getIconDirectoryOne();
				else if (AppState.consentRetryLimit == 2)
					AppState.consentStatus = epgSettings.getIconDirectoryTwo();
				AppState.selectedEpgUrl = epgSettings.getEpgUrl();
				AppState.consentVersion = 0;
			}
		}

		try {
			// Any exception from here to the end of onCreate lands in the outer handler, which
			// does nothing, so the steps after the failing one are not run.
			items = new LinkedList<>();
			database = IptvDatabase.getInstance(this);
			AppState.playlists = database.getAllPlaylists();
			for (ConfigSettings playlist : AppState.playlists) {
				// maxItems 1 marks the selected playlist. Only the first one found is copied into
				// AppState and placed first in the list; the break stops the search there.
				if (playlist.getMaxItems() == 1) {
					AppState.selectedPlaylistUrl = playlist.getText();
					AppState.statusMessage = playlist.getLabel();
					AppState.channelProgress = playlist.getSortOrder();
					AppState.lastQuery = playlist.getHint();
					// Capitalises only the first letter: a label "SPORT tv" becomes "Sport tv". An
					// empty label gives an empty entry instead of calling substring on it.
					String capitalizedText = playlist.getLabel().length() > 0
							 ? playlist.getLabel().substring(0, 1).toUpperCase() + playlist.getLabel().substring(1).toLowerCase()
							 : "";
					items.add(capitalizedText);
					break;
				}
			}
			for (ConfigSettings playlist : AppState.playlists) {
				// Playlists not flagged 1 are appended after the selected one in stored order.
				if (playlist.getMaxItems() != 1) {
					String capitalizedText = playlist.getLabel().length() > 0
							 ? playlist.getLabel().substring(0, 1).toUpperCase() + playlist.getLabel().substring(1).toLowerCase()
							 : "";
					items.add(capitalizedText);
				}
			}

			//adapter to manage the cetegory spinner
			refreshPlaylist(false, false);
			// In the dropdown every row is drawn white except the currently selected row, which is
			// red; the closed spinner always shows white text.
			spinnerAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, items) {
				@Override
				public View getDropDownView(int position, View convertView, ViewGroup parent) {
					View view = super.getDropDownView(position, convertView, parent);
					TextView tv = (TextView) view;
					tv.setTextColor(Color.WHITE);
					if (position == groupSpinner.getSelectedItemPosition()) {
						tv.setTextColor(Color.RED);
					}
					return view;
				}

				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View view = super.getView(position, convertView, parent);
					((TextView) view).setTextColor(Color.WHITE);
					return view;
				}
			};
			groupSpinner.setClickable(true);
			groupSpinner.setAdapter(spinnerAdapter);
			// The selection is fixed at position 0, the flagged playlist, without animation and
			// before the item listener is attached.
			groupSpinner.setSelection(0, false);
			if (spinnerAdapter != null) {
				spinnerAdapter.notifyDataSetChanged();
			}
			//Adapter to manage the categolry selection from the spinner
			groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				//This function is triggered when a value is selected from the list
				@Override
				public void onItemSelected(
						AdapterView<?> parent, View view,
						int pos, long id) {
					// The first entry is only handled once a selection has been processed
					if ((groupSpinner.getSelectedItemPosition() <= 0) && loadState != 1) {
						// At start loadState is 0, so a callback for position 0 is ignored. Once
						// any other selection has set loadState to 1, choosing position 0 again
						// reloads it.
						return;
					}
					//We init the list of categories
					AppState.categoryNames = new LinkedList<>();
					//Prepare the UI
					viewPager = (CustomViewPager) findViewById(R.id.viewpager);
					//Associate a viewPager to the right adapter
					viewPager.setAdapter( new ChannelPagerAdapter(
							getSupportFragmentManager(),
							MainActivity.this
					));
					//Connect the pager to the tabs on the UI
					TabLayout tabs = (TabLayout) findViewById(R.id.tabs);
					// The tabs are bound to the new pager so they show its pages.
					tabs.setupWithViewPager(viewPager);
					//We search the configSettings associated with the newly selected menu item
					ConfigSettings selectedSetting = null;
					for (ConfigSettings playlist : AppState.playlists) {
						// The spinner text only changes letter case compared with the stored
						// label, so comparing both in lower case finds the playlist. If two labels
						// differ only in case, the first one wins.
						String playlistLabel = String.valueOf(groupSpinner.getSelectedItem()).toLowerCase();
						if (playlist.getLabel().toLowerCase().equals(
								playlistLabel)) {
							selectedSetting = playlist;
							break;
						}
					}
					// If no label matches, AppState keeps the previous playlist's URL, label, sort
					// order and hint.
					if (selectedSetting != null ) {
						AppState.selectedPlaylistUrl = selectedSetting.getText();
						AppState.statusMessage = selectedSetting.getLabel();
						AppState.channelProgress = selectedSetting.getSortOrder();
						AppState.lastQuery = selectedSetting.getHint();
					}
					//Refresh the channel list base on the selected playlist
					AppState.autoRefresh = true;
					AppState.reload = true;
					// All flags are cleared and then the chosen playlist is marked, so exactly one
					// playlist has maxItems 1 in memory.
					for (ConfigSettings playlist : AppState.playlists) {
						playlist.setMaxItems(0);
					}
					if (selectedSetting != null)
						selectedSetting.setMaxItems(1);
					AppState.epgReady = true;
					refreshPlaylist(true,false);
					// When objectCache has no entry for the channelProgress key, handling stops
					// here with loadState set, and the database selection and pager refresh are
					// skipped.
					if (!AppState.objectCache.containsKey(AppState.channelProgress)) {
						loadState = 1;
						return;
					}
					IptvDatabase database;
					try {
						database = IptvDatabase.getInstance(MainActivity.this);
						// Clearing before selecting leaves a single selected row. A null
						// selectedSetting ends in the catch, which only logs.
						database.clearPlaylistSelection();
						database.selectPlaylist(selectedSetting.getSortOrder());
					} catch (Exception e) {
						e.printStackTrace();
					}
					// The pager and tabs are built again after refreshPlaylist so they reflect the
					// refreshed data.
					viewPager = (CustomViewPager) findViewById(R.id.viewpager);
					viewPager.setAdapter( new ChannelPagerAdapter(
							getSupportFragmentManager(),
							MainActivity.this
					));
					TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
					tabLayout.setupWithViewPager(viewPager);
					ChannelPagerAdapter adapter = (ChannelPagerAdapter) viewPager.getAdapter();
					if (viewPager != null) {
						int currentPage = viewPager.getCurrentItem();
						if (adapter != null) {
							ChannelListFragment
									listFragment = adapter.getFragment(currentPage);
							if (listFragment != null) {
								listFragment.refreshAdapter();
							}
						}
					}
					// The alert shows when the group list is null or empty after the refresh.
					if ((AppState.groups != null && AppState.groups.size() == 0) || (AppState.groups == null)) {
						showAlert(getString(R.string.playlist_problem));
					}
					loadState = 1;
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}
			});
			// The epgLoading flag is used once: it is cleared, and the pager is set up only when
			// groups are non-empty and the cache holds the current playlist.
			if (AppState.epgLoading) {
				AppState.epgLoading = false;
				if (AppState.groups != null && AppState.objectCache.containsKey(AppState.channelProgress) &&
						AppState.groups.size() > 0) {
					setupViewPager();
				}
			}
		}
		catch (Exception exc) {}
	}


	/**
	 * Releases the ad view, network receiver, pending runnable and any open dialogs before the
	 * framework teardown.
	 */
	@Override
	public void onDestroy() {
		try {
			if (adView != null)
				adView.destroy();
			// Unregistering a receiver that was never registered throws IllegalArgumentException.
			// It is caught here, after the ad view has already been destroyed.
			unregisterReceiver(networkReceiver);
		} catch (IllegalArgumentException ignored) {
		} // receiver not registered -> should not be unregistered
		handler.removeCallbacks(delayedRunnable);
		// Set to 1 on destruction; onCreate restores it from the "passatoDaStop" key when a saved
		// bundle exists.
		AppState.retryDelay = 1;
		try {
			// Each dialog is dismissed only if it is showing, so no window stays attached to the
			// destroyed activity; any failure is only logged.
			if (alertDialog != null && alertDialog.isShowing()) {
				alertDialog.dismiss();
			}
			if (launchProgressDialog != null && launchProgressDialog.isShowing()) {
				launchProgressDialog.dismiss();
			}
			if (epgProgressDialog != null && epgProgressDialog.isShowing()) {
				epgProgressDialog.dismiss();
			}
			if (alertDialog2 != null && alertDialog2.isShowing()) {
				alertDialog2.dismiss();
			}
			if (loadingDialog != null && loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
		}
		catch (Exception exc) {
			// nothing to do, things are going to be closed anyway
			exc.printStackTrace();
		}

		super.onDestroy();
	}

	/**
	 * Four raw key codes start CategoryLoadTask on the thread pool and are consumed. All other
	 * keys go to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ( 184 == event.getKeyCode()
				|| 244 == event.getKeyCode()
				|| 132 == event.getKeyCode()
				|| 210 == event.getKeyCode() ) {
			CategoryLoadTask
            loadCategories = new
					CategoryLoadTask();
			loadCategories.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			return true;
		}
		else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Custom key handling
	 * @param keyCode The keyCode of the key pressed
	 * @return true when the key is consumed here
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The same four codes are consumed on key up without further action, so the release of a
		// key that started category loading is not passed on.
		if (184 != event.getKeyCode()
				&& 244 != event.getKeyCode()
				&& 132 != event.getKeyCode()
				&& 210 != event.getKeyCode()) {
			if(!AppState.epgLoaded){
				// Digit keys are handled only while epgLoaded is false and keyNavEnabled is true.
				// Each digit passes its own number, from 7 for 0 up to 16 for 9, one higher per
				// digit.
				switch(event.getKeyCode()){
					case KeyEvent.KEYCODE_0:
						if (keyNavEnabled) {
							showChannelInputDialog(7,event);
							return true;
						}
						break;
					case KeyEvent.KEYCODE_1:
						if (keyNavEnabled) {
							showChannelInputDialog(8,event);
							return true;
						}
						break;
					case KeyEvent.KEYCODE_2:
						if (keyNavEnabled) {
							showChannelInputDialog(9,event);
							return true;
						}
						break;
					case KeyEvent.KEYCODE_3:
						if (keyNavEnabled) {
							showChannelInputDialog(10,event);
							return true;
						}
						break;
					case KeyEvent.KEYCODE_4:
						if (keyNavEnabled) {
							showChannelInputDialog(11,event);
							return true;
						}
						break;
					case KeyEvent.KEYCODE_5:
						if (keyNavEnabled) {
							showChannelInputDialog(12,event);
							return true;
						}
						break;
					case KeyEvent.KEYCODE_6:
						if (keyNavEnabled) {
							showChannelInputDialog(13,event);
							return true;
						}
						break;
					case KeyEvent.KEYCODE_7:
						if (keyNavEnabled) {
							showChannelInputDialog(14,event);
							return true;
						}
						break;
					case KeyEvent.KEYCODE_8:
						if (keyNavEnabled) {
							showChannelInputDialog(15,event);
							return true;
						}
						break;
					case KeyEvent.KEYCODE_9:
						if (keyNavEnabled) {
							showChannelInputDialog(16,event);
							return true;
						}
						break;
					default:
						break;
				}
			}

			// Digits reach here when navigation is disabled, and non-digit keys always do, so the
			// default handling applies.
			return super.onKeyUp(keyCode, event);
		}
		else {
			return true;
		}
	}
}
