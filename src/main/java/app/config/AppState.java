/*
 * Process-wide state kept in public static fields of the Application subclass, so any class can
 * read or change it without holding an instance. Values are set when the class loads and last
 * until the process ends; nothing here saves them. WebServer shows how the fields work together:
 * after it registers a playlist or EPG source, it appends to playlists, may set selectedEpgUrl and
 * reset downloadCount, sets playlistReady and epgReady, zeroes epgProgress and clears the
 * programme and channel maps. No locking is applied beyond what the Hashtable fields do
 * themselves.
 */
package app.config;

import android.app.Application;

import in.caldarex.consentdialog.AdProviders;

import epg.EpgEvent;

import vpn.config.ConfigSettings;
import vpn.config.ServerParcel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class AppState extends Application {


    public static int playCount = 0;
    /**
     * Calendar.getInstance().getTime() runs at class load, so this holds the moment the process
     * first touched AppState, not a stored value; each restart resets it.
     */
    public static Date lastUpdate = Calendar.getInstance().getTime();
    public static int maxAgeDays = 30;
    public static int maxRetries = 3;

    public static boolean isFirstLaunch=true;
    /**
     * Values are plain Object, so readers must cast what they get back; nothing here limits how
     * many entries it holds.
     */
    public static HashMap<Integer, Object> objectCache = new HashMap<>();

    public static ArrayList<ServerParcel> channels=new ArrayList<>();
    /**
     * LinkedHashMap keeps keys in insertion order, so iterating the groups follows the order in
     * which they were first put.
     */
    public static LinkedHashMap<String, ArrayList<ServerParcel>>  groupedChannels=new LinkedHashMap<>();
    public static LinkedList<String> categoryNames=new LinkedList<>();
    /**
     * Arrays.asList returns a fixed-size list; copying it into a LinkedList lets the four starting
     * labels be added to or removed from.
     */
    public static LinkedList<String> defaultCategories= new LinkedList<> (Arrays.asList("All", "Vod", "Live","Series"));

    public static LinkedList<String> liveCategoryNames=new LinkedList<>();
    public static LinkedList<String> vodCategoryNames=new LinkedList<>();
    public static LinkedList<String> seriesCategoryNames=new LinkedList<>();

    public static int categoriesPlaylistId = -1;
    /**
     * Both arrays stay null until some code assigns them, so readers must check for null before
     * indexing.
     */
    public static int[] selectedIndices=null;
    public static int[] lastPlayedPosition=null;

    public static LinkedList<String> searchHistory=new LinkedList<>();

    public static ArrayList<String> protectedChannelNames = new ArrayList<>();

    public static int refreshCount=0;
    public static String selectedPlayerPackage = "";

    public static String videoPlayerPackage = "com.mxtech.videoplayer.ad";
    public static String selectedPlaylistUrl=null;
    /**
     * After WebServer.addPlaylist saves an entry, that entry has maxItems 1 and every entry added
     * before it has 0.
     */
    public static ArrayList<ConfigSettings> playlists =new ArrayList<>();
    public static boolean autoRefresh =true;

    public static boolean epgLoading =false;
    public static int epgProgress=0;
    public static int selectedPlaylistId=0;

    public static String selectedPlaylistLabel = "";
    public static int epgVersion=1;
    /**
     * Set by WebServer to a newly added EPG address only while the internal-EPG preference is off;
     * otherwise it keeps its previous value.
     */
    public static String selectedEpgUrl="";
    public static boolean epgLoaded = false;
    public static int sortMode = 1;

    public static int viewMode=1;

    public static boolean adsEnabled=false;

    /**
     * WebServer sets both flags to true after each successful playlist or EPG registration.
     */
    public static boolean playlistReady = false;
    public static boolean epgReady = false;
    public static boolean privacyAccepted=false;
    public static boolean debugMode=false;
    public static int selectedTab = 1;
    public static int lastTab=0;

    /**
     * Hashtable methods are synchronized and throw on a null key or value, unlike HashMap.
     */
    public static Hashtable<String, String> sessionParams = new Hashtable<String, String>();
    public static int errorCount=0;
    public static Date lastRetry= new Date();
    public static int retryDelay=0;


    public static String privacyPolicyUrl= "http://policy.example/app_policy/privacy_policy.html";

    /**
     * Double-brace initialisation builds an anonymous ArrayList subclass. The first entry has an
     * empty id and link and only a prompt label; the rest carry the ids "2" to "11" in order, each
     * with a policy link.
     */
    public static ArrayList<AdProviders> adProviders =new ArrayList<AdProviders>()
    {{
        add(new AdProviders("","Select to LearnMore",""));
        add(new AdProviders("2","Google","https://www.google.com/policies/technologies/partner-sites/"));
        add(new AdProviders("3","Adform","https://site.adform.com/uncategorized/product-and-services-privacy-policy/"));
        add(new AdProviders("4","Amazon","https://www.amazon.co.uk/gp/help/customer/display.html?nodeId=201909010"));
        add(new AdProviders("5","Beeswax","https://www.beeswax.com/privacy.html"));
        add(new AdProviders("6","Criteo","https://www.criteo.com/privacy"));
        add(new AdProviders("7","Evidon","https://www.evidon.com/resources/privacy-statement/"));
        add(new AdProviders("8","gskinner","https://createjs.com/legal/privacy.html"));
        add(new AdProviders("9","Liftoff","https://liftoff.io/privacy-policy/"));
        add(new AdProviders("10","Manage.com","https://www.manage.com/privacy-policy/"));
        add(new AdProviders("11","Sizmek","https://www.sizmek.com/privacy-policy/"));

    }};


    // programmes of the loaded EPG, by lowercased channel name or EPG channel id
    public static Map<String, List<EpgEvent>> programmesByChannel = new HashMap<>();
    // playlist channel name -> EPG channel id (Corrispondenze, the user's associations)
    public static Hashtable<String, String> displayToChannel = new Hashtable<String, String>();
    // EPG channel ids queued for ScannEPG
    public static Map<String, String> wantedChannels = new Hashtable<String, String>();
    public static int maxRecents = 20;
    public static boolean playlistSelectionChanged = false;
    public static boolean mainStarted = false;
    public static boolean reload = false;
    public static ArrayList<String> pendingChannels = new ArrayList<>();
    public static String storeAppId = "com.melledor.iptvloaderfree";
    public static int adCounter = 0;

    /**
     * Like lastUpdate, both EPG timestamps start at class-load time rather than at any real
     * refresh.
     */
    public static Date lastEpgRefresh = Calendar.getInstance().getTime();
    public static boolean epgRefreshPending = false;
    public static int epgRefreshRequest = 0;
    public static Date lastEpgDate = Calendar.getInstance().getTime();

    // ScannEPG: ready is 1 while no scan holds the gate
    public static int ready = 1;
    public static int activeJobs = 0;
    public static boolean cancelled = false;
    public static boolean stopped = false;
    public static boolean skipParse = false;
    public static boolean aliasUpdated = false;
    /**
     * WebServer resets this to 0 each time it stores a new selected EPG address.
     */
    public static int downloadCount = 0;

    // DownloadScannEPG
    public static boolean downloadCancelled = false;
    public static boolean parseCancelled = false;
    public static boolean waitingForScan = false;
    public static int scanState = 0;
    public static int scanCount = 0;
    public static int pendingServices = 0;
    public static int retryCount = 0;

    // GestioneDownloadScanEPG
    public static boolean epgRunning = false;
    public static int startState = 0;
    public static int serviceCount = 0;
    public static int deleteCounter = 0;
    public static int epgDownloadCount = 0;


    public static int iconSettingsPending = 1;

    /**
     * Stays null until assigned, so readers must handle the unset case.
     */
    public static String iconDirectory = null;
    public static int iconDirType = 3;

}
