/*
 * Looks up film details for an IPTV channel title. The title from the launching intent is stripped
 * of release tags and searched on TMDB, and the best matches get details, a trailer key and cast
 * before being listed. MovieSearchTask does the search; when it finds nothing, MovieInfoTask asks
 * the server of the first playlist whose getMaxItems() is 1 for the item's info and shows it, or
 * else offers a dialog to edit the title and search again. The query and results are written to
 * default shared preferences in onStop and read back on recreation. Non-premium users get a banner
 * ad whose request follows the stored consent status.
 */
package com.melledor.iptvloaderfree;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.SearchListResponse;
import com.google.api.services.youtube.model.SearchResult;
import com.google.common.io.BaseEncoding;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import app.adapters.MovieListAdapter;

import app.evsavo.IptvDatabase;

import app.movies.MovieEntry;

import app.category.HttpTextFetcher;

import vpn.config.ConfigSettings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import app.config.AppState;
import app.config.LocaleWrapper;
import app.config.PremiumChecker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.ac.shef.wit.simmetrics.similaritymetrics.JaroWinkler;

/**
 * Every network call runs in one of the two inner AsyncTasks, whose onPostExecute callbacks drive
 * the dialogs and the list on the main thread.
 */
public class TmdbSearchActivity extends AppCompatActivity {
	/**
	 * Returns null or empty input unchanged. Otherwise it lowercases, turns dots and underscores
	 * into spaces, and deletes quality, source, codec and year tags. It then removes the first
	 * parenthesised group and every bracketed group. The result is not trimmed.
	 */
	private String normalizeTitle(String title) {
		if (title == null || title.length() <= 0)
			return title;

		// Order matters because replace removes any substring, not whole words: longer tags go
		// before their shorter parts. For example "fullhd" must go before "hd", or "full" would be
		// left behind. Traced, "Movie.Name.2019.1080p.HD" becomes "movie name 2019 1080p hd";
		// "1080p" is removed, then "hd", then "2019", leaving "movie name" with trailing spaces.
		return title.toLowerCase()
				.replace(".", " ").replace("_", " ")
				.replace("fullhd", "")
				.replace("fhd", "")
				.replace("uhd", "")
				.replace("4k", "")
				.replace("sd", "")
				.replace("720p", "")
				.replace("1080p", "")
				.replace("hdts", "")
				.replace("hd", "")
				.replace("bluray", "")
				.replace("cd1", "")
				.replace("cd2","")
				.replace("cd","")
				.replace("dvd1","")
				.replace("dvd2","")
				.replace("2000","")
				.replace("2001","")
				.replace("2002","")
				.replace("2003","")
				.replace("2004","")
				.replace("2005","")
				.replace("2006","")
				.replace("2007","")
				.replace("2008","")
				.replace("2009","")
				.replace("2010","")
				.replace("2011","")
				.replace("2012","")
				.replace("2013","")
				.replace("2014","")
				.replace("2015","")
				.replace("2016","")
				.replace("2017","")
				.replace("2018","")
				.replace("2019","")
				.replace("2020","")
				.replace("2021","")
				.replace(" ts","")
				.replace(" tc","")
				.replace("telecine","")
				.replace("telesync","")
				.replace("dvdscr","")
				.replace("dvd5","")
				.replace("dvd9","")
				.replace("brrip","")
				.replace("bdrip","")
				.replace("dvdrip","")
				.replace("dvd","")
				.replace("sbs","")
				.replace("webdl","")
				.replace("web-dl","")
				.replace("webrip","")
				.replace("ac3","")
				.replace("mp3","")
				.replace("dts","")
				.replace(" md","")
				.replace(" ld","")
				.replace(" dd","")
				.replace("dsp","")
				.replace("divx","")
				.replace("xvid","")
				.replace("x264","")
				.replace("x265","")
				.replace("480p","")
				.replace("576p","")
				.replace("italian","")
				.replace("cam","")
				.replace("avi","")
				.replaceFirst("[(].*?[)]", "")
				.replaceAll("\\[(.*?)\\]", "");
	}

	/**
	 * Default shared preferences; they hold the theme flag and the saved query and results.
	 */
	private SharedPreferences preferences;
	/**
	 * Raw title from the intent. The normalized form is what gets searched, and the raw value is
	 * the fallback title in the edit prompt.
	 */
	private String query = "";
	/**
	 * Upper-cased and used as the info dialog title when MovieInfoTask finds server info.
	 */
	private String channelTitle = "";
	/**
	 * Its last path segment becomes the vod_id in MovieInfoTask's info request.
	 */
	private String channelUrl = "";
	/**
	 * Edit-title prompt shown by MovieInfoTask; a new MovieSearchTask dismisses it in
	 * onPreExecute.
	 */
	private AlertDialog promptDialog;
	/**
	 * Spinner shown while MovieSearchTask runs.
	 */
	private Dialog searchDialog;
	android.app.AlertDialog infoDialog;
	/**
	 * Latest search results; MovieSearchTask.onPostExecute replaces it and onStop serializes it.
	 */
	private ArrayList<MovieEntry> movies = new ArrayList<>();
	/**
	 * Static, so it outlives this instance; onDestroy sets it to null.
	 */
	public static ProgressDialog progressDialog;
	private AdView adView;
	private Context activityContext = this;

	@Override
	public void applyOverrideConfiguration(Configuration overrideConfiguration) {
		// Take the base context's configuration but keep the requested ui mode
		if (overrideConfiguration != null) {
			// setTo overwrites every field, so the requested uiMode is saved first and put back
			// afterwards.
			int uiMode = overrideConfiguration.uiMode;
			overrideConfiguration.setTo(getBaseContext().getResources().getConfiguration());
			overrideConfiguration.uiMode = uiMode;
		}
		super.applyOverrideConfiguration(overrideConfiguration);
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// The locale-wrapped context becomes the base context, and applyOverrideConfiguration
		// copies its configuration.
		super.attachBaseContext(LocaleWrapper.wrap(newBase));
	}

	/**
	 * Jaro-Winkler score of two strings, higher for closer strings; searchMovies uses it to rank
	 * titles against the query. A new metric object is built on each call.
	 */
	public double similarity(String s1, String s2) {
		JaroWinkler metric = new JaroWinkler();

		return metric.getSimilarity(s1, s2);
	}

	@Override
	public void onBackPressed() {
		// Ends the activity at once, with no further back-stack handling.
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The preferences are read before super.onCreate because the theme must be set before the
		// view is created.
		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		boolean blackTheme = preferences.getBoolean("blacktheme", false);
		if (blackTheme == true)
			setTheme(R.style.Theme_Black);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_tmdb_search);

		ImageButton imageButton = findViewById(R.id.backHome);
		if (imageButton != null) {
			imageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Calls the superclass version, skipping this class's onBackPressed override.
					TmdbSearchActivity.super.onBackPressed();
				}
			});
		}

		PremiumChecker checkPremiumStatus = new PremiumChecker(TmdbSearchActivity.this);
		// The Boolean is unboxed in the test below.
		Boolean premiumStatus = checkPremiumStatus.isPremium();

		if (!premiumStatus) {
			ConsentInformation consentInformation = ConsentInformation.getInstance(this);
			ConsentStatus consentStatus = consentInformation.getConsentStatus();
			// With unknown consent, the user is sent to SplashActivity. finishAffinity and
			// killProcess then end this task and the process.
			if (consentStatus == ConsentStatus.UNKNOWN) {
				Intent routeIntent = new Intent(this, SplashActivity.class);
				startActivity(routeIntent);
				finishAffinity();
				android.os.Process.killProcess(android.os.Process.myPid());
			}
			else if (consentStatus == ConsentStatus.PERSONALIZED) {
				Bundle extras = new Bundle();

				// Initialization is started with an empty callback, and the ad request below does
				// not wait for it.
				MobileAds.initialize(this, new OnInitializationCompleteListener() {
					@Override
					public void onInitializationComplete(InitializationStatus initializationStatus) {
					}
				});

				adView = this.findViewById(R.id.adView);
				AdRequest adRequest = new AdRequest.Builder()
						.addNetworkExtrasBundle(AdMobAdapter.class, extras)
						.build();
				adView.loadAd(adRequest);

			}
			else if (consentStatus == ConsentStatus.NON_PERSONALIZED) {
				Bundle extras = new Bundle();
				// This "npa" extra set to "1" is the only difference from the personalized branch.
				extras.putString("npa", "1");

				MobileAds.initialize(this, new OnInitializationCompleteListener() {
					@Override
					public void onInitializationComplete(InitializationStatus initializationStatus) {
					}
				});

				adView = this.findViewById(R.id.adView);
				AdRequest adRequest = new AdRequest.Builder()
						.addNetworkExtrasBundle(AdMobAdapter.class, extras)
						.build();
				adView.loadAd(adRequest);
			}

			// adView is set only in the two consent branches above, so it stays null otherwise.
			if(adView != null) {
				adView.setAdListener(new AdListener() {
					@Override
					public void onAdLoaded() {
					}

					@Override
					public void onAdOpened() {
					}

					@Override
					public void onAdClosed() {
					}
				});
			}
		}

		// On recreation, the query and results come from shared preferences, not from the bundle.
		if (savedInstanceState != null) {
			SharedPreferences currPreference = PreferenceManager.getDefaultSharedPreferences(this);
			query = currPreference.getString("query", "");
			try {
				Gson gson = new Gson();
				Type type = new TypeToken<ArrayList<MovieEntry>>() {}.getType();
				// A malformed stored string throws inside Gson; the exception is swallowed and the
				// current list is kept.
				movies = gson.fromJson(currPreference.getString("movieResult", null), type);
			}
			catch (Exception e) {
			}
		}

		final ListView listViewFilm = findViewById(R.id.listViewTmdbSearch);
		listViewFilm.setItemsCanFocus(true);
		listViewFilm.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		Intent intent = getIntent();
		// Any query restored above is overwritten by the intent extra.
		query = intent.getStringExtra("com.melledor.iptvloaderfree");
		channelTitle = intent.getStringExtra("titoloCanale");
		channelUrl = intent.getStringExtra("urlCanale");

		ConnectivityManager connManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
		// With no active connection or an empty query, nothing is searched. A broadcast carries
		// the message under "txtepg", and the activity closes.
		if (networkInfo != null && networkInfo.isConnected()) {
			if (query != null && !query.equals("")) {
				MovieSearchTask searchTask = new MovieSearchTask();
				// The search runs on the normalized title, and that same string becomes lastQuery
				// for similarity ranking.
				searchTask.execute(normalizeTitle(query));
			}
			else {
				Intent operazione;
				operazione = new Intent();
				operazione.setAction("com.as400samplecode.intent.action.PROCESS_RESPONSE");
				operazione.addCategory(Intent.CATEGORY_DEFAULT);
				operazione.putExtra("txtepg", getResources().getString(R.string.controlloTestoTMDB));
				sendBroadcast(operazione);

				finish();
			}
		}
		else {
			Intent operazione;
			operazione = new Intent();
			operazione.setAction("com.as400samplecode.intent.action.PROCESS_RESPONSE");
			operazione.addCategory(Intent.CATEGORY_DEFAULT);
			operazione.putExtra("txtepg", getResources().getString(R.string.controlloConnTMDB));
			sendBroadcast(operazione);

			finish();
		}
	}

	@Override
	public void onDestroy() {
		// Releases the ad and dismisses any dialogs still showing. Exceptions are swallowed so
		// teardown always completes.
		super.onDestroy();

		try {
			if (adView != null)
				adView.destroy();

			if (promptDialog != null && promptDialog.isShowing() == true) {
				promptDialog.dismiss();
			}

			if (searchDialog != null && searchDialog.isShowing() == true) {
				searchDialog.dismiss();
			}

			// Dropping the static reference keeps it from holding this destroyed activity's
			// dialog.
			progressDialog = null;
		}
		catch (Exception e) {
		}
	}

	@Override
	public void onPause() {
		// Dismisses all four dialogs so none is left attached to a paused window. Each one is
		// checked for null first because it may never have been created.
		super.onPause();

		try {
			if (adView != null)
				adView.pause();

			if (promptDialog != null && promptDialog.isShowing() == true) {
				promptDialog.dismiss();
			}

			if (searchDialog != null && searchDialog.isShowing() == true) {
				searchDialog.dismiss();
			}

			if (progressDialog != null && progressDialog.isShowing() == true) {
				progressDialog.dismiss();
			}

			if (infoDialog != null && infoDialog.isShowing() == true) {
				infoDialog.dismiss();
			}
		}
		catch (Exception e) {
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {

		// Reads from the same preferences as onCreate. Here a missing "movieResult" defaults to ""
		// rather than null.
		if (savedInstanceState != null) {
			SharedPreferences currPreference = PreferenceManager.getDefaultSharedPreferences(this);
			query = currPreference.getString("query", "");
			try {
				Gson gson = new Gson();
				Type type = new TypeToken<ArrayList<MovieEntry>>() {}.getType();
				movies = gson.fromJson(currPreference.getString("movieResult", ""), type);
			}
			catch (Exception e) {
			}
		}

		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adView != null)
			adView.resume();
	}

	@Override
	public void onStop() {
		// Save shared preferences
		SharedPreferences currPreference = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = currPreference.edit();
		editor.putString("query", query);

		// Each MovieEntry becomes one JSON object. Its keys are the ones this class writes;
		// nothing here reads them back by name, since restoring goes through Gson into MovieEntry.
		JSONArray jsonArray = new JSONArray();
		for (MovieEntry item : movies) {
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("titolo", item.getTitle());
				jsonObject.put("id", item.getId());
				jsonObject.put("overview", item.getOverview());
				jsonObject.put("poster_path", item.getPosterPath());
				jsonObject.put("popularity", item.getPopularity());
				jsonObject.put("vote_average", item.getVoteAverage());
				jsonObject.put("videoKey", item.getVideoKey());
				jsonObject.put("genere", item.getGenre());
				jsonObject.put("anno", item.getYear());
				jsonObject.put("runtime", item.getRuntime());
				// The cast is wrapped in a new ArrayList before being put into the JSON object.
				jsonObject.put("cast", new ArrayList<String>(item.getCast()));
				jsonObject.put("paese", item.getCountry());
			}
			catch (JSONException e) {
				// If one put fails, the object is still added with the fields set before the
				// failure.
				e.printStackTrace();
			}
			jsonArray.put(jsonObject);
		}

		editor.putString("movieResult", jsonArray.toString());
		// apply writes asynchronously, so onStop does not block on disk.
		editor.apply();

		super.onStop();
	}

	/**
	 * Raw AsyncTask. Its single parameter is the title to search, and its result is an ArrayList
	 * of MovieEntry, or null after an IOException.
	 */
	private class MovieSearchTask extends AsyncTask {
		/**
		 * The query being ranked against; doInBackground sets it before the search starts.
		 */
		private String lastQuery = "";
		/**
		 * Rebuilt for each entry that needs a YouTube trailer search.
		 */
		private YouTube youTubeClient;
		/**
		 * Shadows the activity's movies field; onPostExecute copies the result out explicitly.
		 */
		private ArrayList<MovieEntry> movies = new ArrayList<MovieEntry>();

		public MovieSearchTask() {
			super();
		}

		/**
		 * Hashes only the first signing certificate with SHA-1 and returns base16 text. A 20-byte
		 * digest gives 40 characters. Returns null when the package is missing, there are no
		 * signatures, or SHA-1 is unavailable.
		 */
		private String getSignatureSha1(String packageName) {
			try {
				Signature[] signatures = getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
				if (signatures.length > 0) {
					Signature signature = signatures[0];
					MessageDigest digest = MessageDigest.getInstance("SHA-1");
					digest.update(signature.toByteArray());
					return BaseEncoding.base16().encode(digest.digest());
				}
			}
			catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected ArrayList<MovieEntry> doInBackground(Object... params) {
			try {
				// Stored in the field because the similarity comparator inside searchMovies reads
				// lastQuery.
				lastQuery = (String)params[0];

				movies = searchMovies(lastQuery);

				return movies;
			}
			catch (IOException e) {
				// Only IOException is caught here. Other exceptions are not caught in this method.
				return null;
			}
		}

		/**
		 * Indeterminate, untitled progress dialog. The reference is kept in searchDialog so the
		 * lifecycle methods can dismiss it.
		 */
		public void showSearchDialog(String testo) {
			searchDialog = ProgressDialog.show(TmdbSearchActivity.this, "",
					testo, true);
		}

		public void dismissSearchDialog() {
			if (searchDialog != null && searchDialog.isShowing()) {
				searchDialog.dismiss();
			}
		}

		@Override
		protected void onPreExecute() {
			// When this search comes from the edit prompt, the prompt is closed before the spinner
			// appears.
			if (promptDialog != null)
				promptDialog.dismiss();
			super.onPreExecute();
			showSearchDialog(getResources().getString(R.string.ricercaTMDB));
		}

		@Override
		protected void onPostExecute(Object result) {
			// A null result leaves the activity's list unchanged.
			if (result != null)
				TmdbSearchActivity.this.movies = (ArrayList<MovieEntry>)result;

			// An empty, non-null result falls back to asking the playlist server through
			// MovieInfoTask. Any other result, null included, goes to the list.
			if (result != null && ((ArrayList<MovieEntry>)result).size() == 0) {
				//Effettuo nuova ricerca con nuovi criteri
				MovieInfoTask infoTask = new MovieInfoTask();
				infoTask.execute(channelUrl);
			}
			else {
				final ListView listViewFilm = findViewById(R.id.listViewTmdbSearch);

				MovieListAdapter adapter = new MovieListAdapter(activityContext, (ArrayList<MovieEntry>)result);
				listViewFilm.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				listViewFilm.setItemsCanFocus(true);
				// Lets focusable child views in the rows take focus before the list does.
				listViewFilm.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

				// On selection, the list takes focus and selects the row at that position.
				listViewFilm.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long idd) {
						listViewFilm.requestFocus();
						listViewFilm.setSelection(position);
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {

					}
				});

				listViewFilm.setAdapter(adapter);
				// Registers the list for a long-press context menu; this class defines no menu
				// callbacks of its own.
				registerForContextMenu(listViewFilm);
			}

			// Runs on both branches, so the spinner closes even when MovieInfoTask takes over.
			dismissSearchDialog();
		}

		/**
		 * Pipeline: search, sort by year, drop short overviews, keep three, rank by title
		 * similarity, then enrich each entry. An IOException from the search or from the
		 * enrichment requests outside the inner try ends the whole call.
		 */
		public ArrayList<MovieEntry> searchMovies(String query) throws IOException {
			// Removes the right single quotation mark from the search text. lastQuery keeps it,
			// since only this local copy changes.
			query = query.replace("\u2019", "");

			// The "tmdb.url" system property can replace the base URL. The query is URL-encoded as
			// UTF-8.
			String searchURL =
					System.getProperty("tmdb.url", "https://api.themoviedb.org/3") + "/search/movie" + "?api_key=" + getResources().getString(R.string.TMDB_API_KEY) +
					"&sort_by=release_date.asc&language=" + getResources().getString(R.string.tmdbCodiceLinguaLower) +
					"&query=" + URLEncoder.encode(query, "UTF-8");

			URL url = new URL(searchURL);
			InputStream stream = null;
			try {
				HttpURLConnection conn = (HttpURLConnection)url.openConnection();
				// 15 s to connect and 10 s to read; the three enrichment requests reuse the same
				// values.
				int timeoutConnection = 15000;
				int timeoutSocket = 10000;
				conn.setReadTimeout(timeoutSocket);
				conn.setConnectTimeout(timeoutConnection);
				conn.setRequestMethod("GET");
				conn.addRequestProperty("Accept", "application/json");
				conn.setDoInput(true);
				conn.connect();

				stream = conn.getInputStream();
				ArrayList<MovieEntry> entries = new ArrayList<MovieEntry>();
				// readStream returns only the first line, so the JSON body is expected to arrive
				// on a single line.
				entries = parseMovies(readStream(stream));
				stream.close();
				conn.disconnect();
				// Newest first. Years "2010", "1999" and "" sort as 2010, 1999, then the empty
				// one, which counts as 0.
				Collections.sort(entries, new Comparator<MovieEntry>() {
					public int compare(MovieEntry a, MovieEntry b) {
						// The regex also matches an empty string, so the length check keeps ""
						// away from parseInt. A missing or non-numeric year becomes 0.
						int yearA = (a.getYear()!= null && a.getYear().matches("^[0-9]*$") && a.getYear().length() > 0)  ? Integer.parseInt(a.getYear()) : 0;

						int yearB = (b.getYear()!= null && b.getYear().matches("^[0-9]*$") && b.getYear().length() > 0)  ? Integer.parseInt(b.getYear()) : 0;

						if (yearA == yearB)
							return 0;
						else if (yearA > yearB)
							return -1;
						else
							return 1;
					}
				});

				// Drops entries whose overview has 0 or 1 characters; a null overview is kept.
				for (Iterator<MovieEntry> iterator = entries.iterator(); iterator.hasNext(); ) {
					MovieEntry fentry = iterator.next();
					if (fentry.getOverview()!= null && fentry.getOverview().length() < 2)
						iterator.remove();
				}

				// Keep only the first three results
				int cc = 0;
				// cc counts visited entries, and every entry after the third is removed. The three
				// newest remaining entries survive.
				for (Iterator<MovieEntry> iterator = entries.iterator(); iterator.hasNext(); ) {
					cc++;
					iterator.next();
					if (cc > 3)
						iterator.remove();
				}


				// The comparator swaps its arguments, so the order is descending. If a scores 0.9
				// and b scores 0.5, compare returns Double.compare(0.5, 0.9) = -1 and a comes
				// first.
				Collections.sort(entries, new Comparator<MovieEntry>() {
					public int compare(MovieEntry a, MovieEntry b) {
						// The entry whose title is most similar to the query comes first.
						return Double.compare(similarity(b.getTitle(), lastQuery), similarity(a.getTitle(), lastQuery));
					}
				});

				// Entries without an id skip all enrichment and are returned as parsed from the
				// search.
				for (MovieEntry entry : entries) {
					//Recupero ulteriori info del film con id
					if (entry.getId() != null && !entry.getId().equals("")) {
						//Provo a reperire il video trailer su TMDB prima di cercare su Youtube
						String searchURL2 =
								System.getProperty("tmdb.url", "https://api.themoviedb.org/3") + "/movie/" + entry.getId() +
										"?api_key=" + getResources().getString(R.string.TMDB_API_KEY) +
										"&language=" + getResources().getString(R.string.tmdbCodiceLinguaLower) +
										"&append_to_response=videos";

						// Everything up to the YouTube lookup sits inside this try. Any failure
						// there is swallowed and enrichment carries on with the steps below.
						try {
							URL url2 = new URL(searchURL2);
							HttpURLConnection conn2 = (HttpURLConnection) url2.openConnection();
							timeoutConnection = 15000;
							timeoutSocket = 10000;
							conn2.setReadTimeout(timeoutSocket);
							conn2.setConnectTimeout(timeoutConnection);
							conn2.setRequestMethod("GET");
							conn2.addRequestProperty("Accept", "application/json");
							conn2.setDoInput(true);
							conn2.connect();

							stream = conn2.getInputStream();
							parseDetails(readStream(stream), entry);
							stream.close();
							conn2.disconnect();

							// parseDetails sets a key only when TMDB lists at least one video, so
							// YouTube is asked only when TMDB has none.
							if (entry.getVideoKey() == null) {
								String searchQuery = entry.getTitle() + " " + getResources().getString(R.string.tmdbLingua);
								NetHttpTransport transport = new NetHttpTransport();
								JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();

								// Requests carry the app package and signing certificate for the API key restriction
								HttpRequestInitializer initializer = new HttpRequestInitializer() {
									@Override
									public void initialize(HttpRequest request) {
										String packageName = getPackageName();
										// Runs for each request the client makes. A null hash is
										// passed to the header as is.
										String sha1 = getSignatureSha1(packageName);
										request.getHeaders().set("X-Android-Package", packageName);
										request.getHeaders().set("X-Android-Cert", sha1);
									}
								};

								// The "youtube.url" system property can replace the root URL.
								youTubeClient = new YouTube.Builder(transport, jsonFactory, initializer)
										.setRootUrl(System.getProperty("youtube.url", YouTube.DEFAULT_ROOT_URL))
										.setApplicationName("iptvloaderlug21")
										.build();

								YouTube.Search.List search = youTubeClient.search().list(Collections.singletonList("id, snippet"));
								search.setKey(getResources().getString(R.string.YOUTUBE_API_KEY));
								// Asks for a single video, returning only its id and title fields.
								search.setMaxResults(1L);
								search.setRegionCode(getResources().getString(R.string.tmdbCodiceLinguaLower));
								search.setType(Collections.singletonList("video"));
								search.setFields("items(id/videoId,snippet/title)");
								search.setQ(searchQuery);

								SearchListResponse response = search.execute();
								Iterator<SearchResult> iteratorVideoSearchResult = response.getItems().iterator();

								// With no items, the key stays null and the language-free TMDB
								// request below is tried.
								if (iteratorVideoSearchResult.hasNext()) {
									SearchResult singleVideo = iteratorVideoSearchResult.next();
									entry.setVideoKey(singleVideo.getId().getVideoId());
								}
							}
						}
						catch (Exception exc) {
						}

						//Recupero il video trailer del film
						if (entry.getVideoKey() == null) {
							// Same details request without the language parameter. parseDetails
							// runs again on it, so genre, country and runtime are replaced by this
							// response's values as well.
							String searchURL3 =
									System.getProperty("tmdb.url", "https://api.themoviedb.org/3") + "/movie/" + entry.getId() +
											"?api_key=" + getResources().getString(R.string.TMDB_API_KEY) +
											"&append_to_response=videos";

							// This request and the cast request sit outside the inner try, so
							// their IOExceptions ends the whole search.
							URL url3 = new URL(searchURL3);
							HttpURLConnection conn3 = (HttpURLConnection) url3.openConnection();
							timeoutConnection = 15000;
							timeoutSocket = 10000;
							conn3.setReadTimeout(timeoutSocket);
							conn3.setConnectTimeout(timeoutConnection);
							conn3.setRequestMethod("GET");
							conn3.addRequestProperty("Accept", "application/json");
							conn3.setDoInput(true);
							conn3.connect();

							// Each stream is closed once read; the finally block closes the
							// current stream if reading fails.
							stream = conn3.getInputStream();
							parseDetails(readStream(stream), entry);
							stream.close();
							conn3.disconnect();
						}

						//Recupero il cast del film
						String searchURL4 =
								System.getProperty("tmdb.url", "https://api.themoviedb.org/3") + "/movie/" + entry.getId() +
										"?api_key=" + getResources().getString(R.string.TMDB_API_KEY) +
										"&language=" + getResources().getString(R.string.tmdbCodiceLinguaLower) +
										"&append_to_response=credits";

						// Cast request in the query's language. parseCast appends the names to
						// whatever the entry already holds.
						URL url4 = new URL(searchURL4);
						HttpURLConnection conn4 = (HttpURLConnection)url4.openConnection();
						timeoutConnection = 15000;
						timeoutSocket = 10000;
						conn4.setReadTimeout(timeoutSocket);
						conn4.setConnectTimeout(timeoutConnection);
						conn4.setRequestMethod("GET");
						conn4.addRequestProperty("Accept", "application/json");
						conn4.setDoInput(true);
						conn4.connect();

						stream = conn4.getInputStream();
						parseCast(readStream(stream), entry);
						stream.close();
						conn4.disconnect();
					}
				}

				// At most three entries, ordered by title similarity.
				return entries;
			}
			finally {
				// Closes whichever stream was opened last, covering a failure between
				// getInputStream and close.
				if (stream != null) {
					stream.close();
				}
			}
		}

		/**
		 * Decodes as UTF-8 and returns only the first line, or null if the body is empty.
		 */
		public String readStream(InputStream is) throws IOException {
			InputStreamReader isr = new InputStreamReader(is, "UTF-8");
			BufferedReader reader = new BufferedReader(isr);
			return reader.readLine();
		}

		/**
		 * Builds one MovieEntry per item in "results". A JSONException stops the loop but keeps
		 * the entries already added.
		 */
		private ArrayList<MovieEntry> parseMovies(String rawMovies) {
			ArrayList<MovieEntry> entries = new ArrayList<MovieEntry>();

			MovieEntry newMovie;

			try {
				JSONObject results = new JSONObject(rawMovies);
				JSONArray movies = (JSONArray)results.get("results");

				for (int i = 0; i < movies.length(); i++) {
					JSONObject rawMovie = movies.getJSONObject(i);

					newMovie = new MovieEntry();
					newMovie.setTitle(rawMovie.getString("title"));
					newMovie.setId(rawMovie.getString("id"));
					newMovie.setOverview(rawMovie.getString("overview"));
					newMovie.setPosterPath(rawMovie.getString("poster_path"));
					newMovie.setPopularity(rawMovie.getDouble("popularity"));
					newMovie.setVoteAverage(rawMovie.getDouble("vote_average"));
					newMovie.setYear(rawMovie.getString("release_date"));

					// Runtime is optional here; a missing key leaves it unset without skipping the
					// entry.
					try {
						newMovie.setRuntime(rawMovie.getInt("runtime"));
					}
					catch (Exception exc) {

					}

					// Cuts "2019-05-03" down to "2019". An empty date stays "".
					if (newMovie.getYear() != null) {
						try {
							String[] yearValues = newMovie.getYear().split("-");
							newMovie.setYear(yearValues[0]);
						}
						catch (Exception e) {
						}
					}

					entries.add(newMovie);
				}
			}
			catch (JSONException e) {
				System.err.println(e);
			}

			return entries;
		}

		/**
		 * Appends each cast member's name in listed order. A JSONException stops the loop, and
		 * names added so far stay.
		 */
		private void parseCast(String rawCast, MovieEntry detailMovie) {
			try {
				JSONObject results2 = new JSONObject(rawCast);
				JSONObject rawCast2 = results2.getJSONObject("credits");
				JSONArray movies2 = (JSONArray)rawCast2.getJSONArray("cast");

				for (int i = 0; i < movies2.length(); i++) {
					JSONObject rawMovie2 = movies2.getJSONObject(i);

					if (rawMovie2.getString("name") != null) {
						detailMovie.addCast(rawMovie2.getString("name"));
					}
				}
			}
			catch (JSONException e) {
				System.err.println(e);
			}
		}

		/**
		 * Takes the trailer key, genres and country from a details response, then runtime. A
		 * JSONException in the first block returns early, so runtime is not read.
		 */
		private void parseDetails(String rawDetails, MovieEntry detailMovie) {
			JSONObject results2;

			try {
				results2 = new JSONObject(rawDetails);
				JSONObject rawVideo = results2.getJSONObject("videos");
				JSONArray movies2 = (JSONArray)rawVideo.getJSONArray("results");
				// Each video overwrites the key, so with three videos the third one's key is kept.
				for (int i = 0; i < movies2.length(); i++) {
					JSONObject rawMovie2 = movies2.getJSONObject(i);

					if (rawMovie2.getString("key") != null) {
						detailMovie.setVideoKey(rawMovie2.getString("key"));
					}
				}

				JSONArray rawGenre = results2.getJSONArray("genres");
				// Resets the genre, then joins names with ", ". For example, ["Drama","Crime"]
				// gives "Drama, Crime".
				detailMovie.setGenre("");
				for (int i = 0; i < rawGenre.length(); i++) {
					JSONObject rawGenre2 = rawGenre.getJSONObject(i);
					String rawGenre3 = rawGenre2.getString("name");
					if (rawGenre3 != null) {
						detailMovie.setGenre((detailMovie.getGenre() != null && !detailMovie.getGenre().equals("")) ? detailMovie.getGenre() + ", " + rawGenre3 + "" : rawGenre3 + "");
					}
				}

				JSONArray rawCountry = results2.getJSONArray("production_countries");
				// Each country overwrites the last, so only the final listed country is kept.
				detailMovie.setCountry("");
				for (int i = 0; i < rawCountry.length(); i++) {
					JSONObject rawCountry2 = rawCountry.getJSONObject(i);
					String rawCountry3 = rawCountry2.getString("name");
					if (rawCountry3 != null && detailMovie.getCountry() != null) {
						detailMovie.setCountry(rawCountry3 + "");
					}
				}
			}
			catch (JSONException e) {
				System.err.println(e);
				return;
			}

			try {
				// Separate try, so a missing runtime does not undo the fields set above.
				detailMovie.setRuntime(results2.getInt("runtime"));
			}
			catch (Exception exc) {

			}

		}
	}

	/**
	 * Fallback used when the TMDB search finds nothing. In the background it resolves the playlist
	 * URL and requests the item's info from the same server; onPostExecute then shows the info or
	 * an edit-title prompt.
	 */
	private class MovieInfoTask extends AsyncTask<Object, Void, Void> {
		/**
		 * These stay "" unless the info request succeeds; onPostExecute uses them to choose
		 * between the info dialog and the prompt.
		 */
		private String plot = "";
		private String cast = "";
		private String genere = "";
		private String data_uscita = "";

		@Override
		protected Void doInBackground(Object... params) {
			ConfigSettings settings = null;

			String channelUrl = (String)params[0];
			String playlistUrl = null;

			// Replaces the shared static playlist list with a fresh database read, on this
			// background thread.
			AppState.playlists = IptvDatabase.getInstance(TmdbSearchActivity.this).getAllPlaylists();

			for (Iterator<ConfigSettings> it = AppState.playlists.iterator(); it.hasNext(); ) {
				settings = it.next();
				// Uses the first playlist whose getMaxItems() is 1. If none matches, playlistUrl
				// stays null and nothing is requested.
				if (settings.getMaxItems() == 1) {
					playlistUrl = settings.getText();
					break;
				}
			}



			if (playlistUrl != null) {
				try {
					int codiceRedirect = 0;
					String urlMA = "";
					int redirect = 0;

					redirect = 0;
					// Follows 301 and 302 redirects by hand and stops at the first other status
					// code.
					do {
						URL urlStreaming = null;

						redirect++;
						// redirect is incremented before the check, so at most 10 requests are
						// made. The 11th pass breaks out with the last Location already in
						// playlistUrl.
						if (redirect <= 10) {
							urlStreaming = new URL(playlistUrl);
							HttpURLConnection httpURLConnection = (HttpURLConnection)urlStreaming.openConnection();
							int timeoutConnection = 15000;
							int timeoutSocket = 15000;
							httpURLConnection.setConnectTimeout(timeoutConnection);
							httpURLConnection.setReadTimeout(timeoutSocket);
							// Turning off automatic redirects lets the loop read each Location
							// header itself.
							httpURLConnection.setInstanceFollowRedirects(false);
							httpURLConnection.setRequestProperty("Accept-Encoding", "identity");
							httpURLConnection.setRequestProperty("User-Agent", "Mozilla/5.0");
							httpURLConnection.setRequestProperty ("Accept", "*/*");

							// getResponseCode opens the connection. Only the status and headers
							// are used, never the body.
							codiceRedirect = httpURLConnection.getResponseCode();

							if (codiceRedirect == HttpURLConnection.HTTP_MOVED_PERM || codiceRedirect == HttpURLConnection.HTTP_MOVED_TEMP){
								urlMA = httpURLConnection.getHeaderField("Location");
								// The Location header is resolved against the current URL, so a
								// relative Location like "../x" becomes absolute through
								// new URL(base, spec).
								URL next = new URL(urlStreaming,urlMA);
								playlistUrl = next.toExternalForm();
							}
							httpURLConnection.disconnect();
						}
						else {
							break;
						}
					} while (codiceRedirect == HttpURLConnection.HTTP_MOVED_PERM || codiceRedirect == HttpURLConnection.HTTP_MOVED_TEMP);

					// Only a URL containing "get.php?" is turned into an info request; any other
					// URL leaves the fields empty.
					if (playlistUrl.contains("get.php?")) {
						// "/get.php?x=1" becomes
						// "/player_api.php?x=1&action=get_vod_info&vod_id=555" when channelUrl
						// ends in "/555".
						String infoUrl = playlistUrl.replace("/get.php?", "/player_api.php?")  + "&action=get_vod_info&vod_id=" + channelUrl.substring(channelUrl.lastIndexOf('/') + 1);

						// A null reply leaves every field at "".
						String jsonString = new HttpTextFetcher().fetchText(infoUrl);

						if (jsonString != null) {
							JSONObject jsonObject = new JSONObject(jsonString);

							// All four values come from the "info" object. Any missing key throws,
							// and the outer catch leaves the fields that were not yet set at "".
							plot = jsonObject.getJSONObject("info").getString("plot");
							cast = jsonObject.getJSONObject("info").getString("cast");
							genere = jsonObject.getJSONObject("info").getString("genre");
							data_uscita = jsonObject.getJSONObject("info").getString("releasedate");
						}
					}


				}
				catch (Exception e) {
				}

			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// progressDialog is created in onPreExecute and cleared when the activity is destroyed;
			// it is static, so another instance can replace it meanwhile.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			// The release date is not part of this test. Only empty plot, cast and genre together
			// lead to the edit prompt.
			if (plot.equals("") && cast.equals("") && genere.equals("")) {
				LayoutInflater li = LayoutInflater.from(TmdbSearchActivity.this.activityContext);

				View promptsView = li.inflate(R.layout.tmdbsearchactivity_prompt_edit, null);

				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(TmdbSearchActivity.this, R.style.CustomAlertDialog);
				dialogBuilder.setView(promptsView);

				final EditText input = promptsView.findViewById(R.id.editTextDialogUserInput);
				// Pre-fills the normalized query and puts the cursor at its end.
				input.setText(normalizeTitle(query));
				input.setSelection(input.getText().length());

				dialogBuilder
						.setCancelable(true)
						.setPositiveButton(getResources().getString(R.string.alertDialogBuilderPositivePlaylist),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,int id) {
										// An empty input falls back to the raw query, not the
										// normalized one.
										String titoloFilm = query;

										if (!input.getText().toString().equals(""))
											titoloFilm = input.getText().toString();

										ConnectivityManager connManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
										NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
										if (networkInfo != null && networkInfo.isConnected()) {
											MovieSearchTask searchTask = new MovieSearchTask();
											// A new MovieSearchTask; its onPreExecute dismisses
											// this prompt.
											searchTask.execute(titoloFilm);
										}
										else {
											Intent operazione;
											operazione = new Intent();
											operazione.setAction("com.as400samplecode.intent.action.PROCESS_RESPONSE");
											operazione.addCategory(Intent.CATEGORY_DEFAULT);
											operazione.putExtra("txtepg", getResources().getString(R.string.controlloConnTMDB));
											sendBroadcast(operazione);
										}

										if (dialog != null) {
											dialog.cancel();
											dialog.dismiss();
										}
									}
								});

				// Declining closes the prompt and ends the activity.
				dialogBuilder.setNegativeButton(getResources().getString(R.string.alertDialogBuilderNegativePlaylist),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int id) {
								if (dialog != null) {
									dialog.cancel();
									dialog.dismiss();
								}

								finish();
							}
						});

						// Cancelling only closes the dialog; the activity stays open with whatever
						// list it already had.
						dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										if (dialog != null) {
											dialog.cancel();
											dialog.dismiss();
										}
									}
								}
						);

				promptDialog = dialogBuilder.create();

				// Button views are available only once the dialog is shown, so their backgrounds
				// are set here.
				promptDialog.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface arg0) {
						promptDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setBackgroundResource(R.drawable.info_button);
						promptDialog.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundResource(R.drawable.info_button);
						promptDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setBackgroundResource(R.drawable.info_button);
					}
				});

				promptDialog.show();
				// The window exists only after show, so gravity is set afterwards.
				promptDialog.getWindow().setGravity(Gravity.TOP);
			}
			else {

				try {
					// Framework AlertDialog, unlike the appcompat prompt above. Exceptions while
					// building or showing it are swallowed.
					infoDialog = new android.app.AlertDialog.Builder(TmdbSearchActivity.this, R.style.CustomAlertDialog).create();
					infoDialog.setTitle(channelTitle.toUpperCase());
					// Four sections, each a localized label and a value, separated by blank lines.
					infoDialog.setMessage(getResources().getString(R.string.info_descrizione) + " " + plot + "\n\n" + getResources().getString(R.string.info_cast) + " " + cast + "\n\n" + getResources().getString(R.string.info_uscita) + " " + data_uscita + "\n\n" + getResources().getString(R.string.info_genere) + " " + genere);

					// The single button dismisses the dialog and ends the activity.
					infoDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getString(R.string.alertDialogBuilderPositivePlaylist), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							finish();
						}
					});

					infoDialog.setOnShowListener(new DialogInterface.OnShowListener() {
						@Override
						public void onShow(DialogInterface arg0) {
							infoDialog.getButton(android.app.AlertDialog.BUTTON_NEUTRAL).setBackgroundResource(R.drawable.info_button);
						}
					});

					infoDialog.show();
					infoDialog.getWindow().setGravity(Gravity.TOP);
				}
				catch (Exception exc) {
				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Non-cancelable spinner that stays up until onPostExecute dismisses it.
			progressDialog = new ProgressDialog(TmdbSearchActivity.this);
			progressDialog.setMessage(getResources().getString(R.string.alertElaborazioneCorsoVisVideo));
			progressDialog.setIndeterminate(false);
			progressDialog.setCancelable(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.show();
		}

	}
}
