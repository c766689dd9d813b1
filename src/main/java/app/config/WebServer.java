/*
 * Embedded HTTP server on port 8787 that lets another device add playlists and EPG sources through
 * a form page. serve routes by path: "/" builds the page from AppState.playlists and the
 * database's EPG list, "/reg_playlist" and "/reg_epg" parse the POSTed form and pass the values to
 * addPlaylist or addEpg before redirecting back to "/", and two paths return bundled assets. The
 * add methods record their outcome in statusMessage, which the next "/" render shows once and then
 * clears. Registering a source writes to the database, may make it the selected EPG, and resets
 * the EPG state in AppState.
 */
package app.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.webkit.URLUtil;

import app.evsavo.IptvDatabase;

import com.melledor.iptvloaderfree.R;
import com.melledor.iptvloaderfree.ServerActivity;

import fi.iki.elonen.NanoHTTPD;

import epg.EpgSettings;
import epg.EpgSource;

import lock.LockManager;

import vpn.config.ConfigSettings;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebServer extends NanoHTTPD

{

    /**
     * Written by addPlaylist and addEpg, then read and cleared by the next "/" render, so a
     * message outlives the POST only until that page view.
     */
    private String statusMessage = "";
    public Context context;
    /**
     * Used to build the absolute form actions and the redirect Location, so it must be an address
     * the client can reach.
     */
    public String host;
    public WebServer(Context context, String host) {
        // Fixed port; the generated URLs repeat 8787, so a change here has to be repeated in those
        // strings.
        super(8787);
        // The context supplies resources, assets, preferences and the database instance for every
        // handler.
        this.context = context;
        this.host = host;

    }

    /**
     * Follows 301 and 302 redirects from a playlist address by hand to learn its final URL. If
     * that URL has the /get.php?username= form, it registers the matching EPG address via
     * registerEpgUrl. This runs on a worker thread, so the network work stays off the server
     * thread.
     */
    private class UrlResolveTask extends AsyncTask<Object, Void, Void> {
        @Override
        protected Void doInBackground(Object... objs) {
            Void result = null;

            String finalUrl = (String)objs[0];
            HttpURLConnection conn = null;
            URL curl = null;
            String loc = null;
            // redirectTimes is pre-incremented, so at most ten requests are made; if all ten
            // answer with a redirect, finalUrl holds the eleventh address, which is used without
            // being fetched.
            int redirectTimes = 0;
            if(finalUrl!= null) {
                // Any exception in the loop or during registration is swallowed, so an unreachable
                // address silently skips EPG registration; the finally block disconnects whichever
                // connection is still open.
                try {
                    // follow at most 10 redirects
                    while (++redirectTimes <= 10) {
                        URL url = new URL(finalUrl);
                        conn = (HttpURLConnection) url.openConnection();
                        conn.setConnectTimeout(15000);
                        conn.setReadTimeout(15000);
                        // Automatic redirects are off so each Location header can be read and
                        // resolved here; only 301 and 302 continue the loop, and any other status
                        // ends it.
                        conn.setInstanceFollowRedirects(false);
                        conn.setRequestProperty("Accept-Encoding", "identity");
                        conn.setRequestProperty("User-Agent", "Mozilla/5.0");
                        conn.setRequestProperty("Accept", "*/*");
                        int responseCode = conn.getResponseCode();
                        if (responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                            loc = conn.getHeaderField("Location");

                            curl = new URL(finalUrl);
                            finalUrl = new URL(curl, loc).toExternalForm();
                            conn.disconnect();
                            conn = null;
                            continue;
                        }
                        break;
                    }

                    LockManager lockManager = new LockManager(context);
                    // Runs once the loop ends, whatever the final status code, and before the URL
                    // shape is checked.
                    lockManager.expireInternalEpgs();



                    if (finalUrl.contains("/get.php?username="))
                    {
                        registerEpgUrl(finalUrl);
                    }
                } catch (Exception e) {
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Validates a playlist name and address and, when work is true, saves it and makes it the
     * newest entry. The checks run in order: trimmed name of 2 to 14 characters (ErrorWeb_1), name
     * not already taken (ErrorWeb_2), address not blank (ErrorWeb_4), and address a valid URL or
     * starting with "/" (ErrorWeb_3). The result turns true as soon as the address passes, even if
     * saving later throws. With work false, only validation runs.
     */
    private boolean addPlaylist(String nome, String playlist, boolean work)
    {
        boolean result= false;
        ConfigSettings item = new ConfigSettings();
        if (nome.toString().trim().length() > 1 && nome.trim().length() < 15) {
            item.setLabel(nome.trim());
            boolean present=false;
            // the name is taken if it exists when saving, otherwise once it appears twice
            int found=1;
            for(ConfigSettings conf: AppState.playlists) {

                // Both sides are lowercased and compared with equalsIgnoreCase, so case never
                // matters. For example, with work false and labels [tv, TV], the first match
                // raises found to 2 and the second sets present.
                if (nome.trim().toLowerCase().equalsIgnoreCase(conf.getLabel().toLowerCase()) && found >1) {
                    present=true;
                    break;
                }
                else {
                    if (nome.trim().toLowerCase().equalsIgnoreCase(conf.getLabel().toLowerCase()) && found <=1) {
                        if (work)
                        {
                            present=true;
                            break;
                        }
                        found++;
                    }
                }

            }

            if (!present)
            {
                if (playlist.toString().trim().length() > 0) {
                    // A string starting with "/" is accepted as a local path even though URLUtil
                    // would reject it; the trimmed text is what gets stored.
                    if (URLUtil.isValidUrl(playlist.trim()) || playlist.startsWith("/")) {
                        item.setText(playlist.trim());
                        result = true;

                        if (work)
                        {
                            try {


                                // Only a type parameter that sits between other parameters is
                                // rewritten, e.g. ...&type=m3u&output=ts becomes
                                // ...&type=m3u_plus&output=ts; a trailing &type=m3u is left
                                // unchanged.
                                if(item.getText().contains("&type=m3u&")) {
                                    item.setText(item.getText().replace("&type=m3u&", "&type=m3u_plus&") );
                                }

                                item.setMaxItems(1);
                                item.setColor(0);
                                item.setHint("com.melledor");
                                // save it to the database
                                IptvDatabase dataBase = IptvDatabase.getInstance(context);
                                // The stored selection is cleared before the insert, and the
                                // returned row id, cast to int, becomes the entry's sort order.
                                dataBase.clearPlaylistSelection();
                                long insertId = dataBase.insertPlaylist(item);
                                item.setSortOrder((int)insertId);

                                // Every entry already in memory gets maxItems 0 before the new
                                // one, which has 1, is appended.
                                for(ConfigSettings conf: AppState.playlists) {
                                    conf.setMaxItems(0);
                                }

                                AppState.playlists.add(item);

                                ServerActivity.navigationFlag=1;

                                LockManager lockManager = new LockManager(context);
                                lockManager.expireInternalEpgs();
                                if (item.getText().contains("/get.php?username="))
                                {
                                    String epg = item.getText().replace("/get.php?","/xmltv.php?");

                                    int indexe = epg.indexOf("&type=");
                                    String strNew = indexe < 0 ? "" : epg.substring(indexe);

                                    epg = epg.replace(strNew,"") ;




                                    EpgSource source= new EpgSource();
                                    source.setName(item.getLabel());
                                    source.setUrl(epg);
                                    source.setDescription("");


                                    lockManager.addDefaultEpg(source);

                                    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                                    // With the internal-EPG switch off, the new source also
                                    // becomes the selected EPG in stored settings and in AppState,
                                    // and downloadCount restarts at 0; with it on, the source is
                                    // only added to the list.
                                    Boolean enablingInternal = sharedPrefs.getBoolean("SwitchEpgInternalSelezionato", false);

                                    if(!enablingInternal)
                                    {

                                        EpgSettings settings = dataBase.getIconPreferences();
                                        settings.setSelectedEpg(String.valueOf(source.getUrl()));
                                        dataBase.insertIconPreferences(settings);
                                        AppState.selectedEpgUrl = source.getUrl();
                                        AppState.downloadCount = 0;
                                    }

                                    AppState.playlistReady = true;
                                    AppState.epgReady = true;

                                    AppState.epgProgress = 0;
                                    // Clears the cached programmes and the name-to-id
                                    // associations, so later loads start from empty maps rather
                                    // than from the previous source's data.
                                    AppState.programmesByChannel.clear();
                                    AppState.displayToChannel.clear();
                                    AppState.viewMode = 1;

                                    statusMessage=context.getResources().getString(R.string.okWeb);
                                }
                                else
                                {
                                    UrlResolveTask task = new UrlResolveTask();
                                    task.execute(item.getText());

                                }

                                // If an exception occurs earlier, this is skipped, and
                                // statusMessage keeps whatever it held before, because addPlaylist
                                // does not clear it on entry.
                                statusMessage=context.getResources().getString(R.string.okWeb);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }


                        }

                    } else {
                        statusMessage=context.getResources().getString(R.string.ErrorWeb_3);
                    }

                } else {
                    statusMessage=context.getResources().getString(R.string.ErrorWeb_4);
                }

            }
            else
            {
                statusMessage=context.getResources().getString(R.string.ErrorWeb_2);
            }
        } else {


            statusMessage=context.getResources().getString(R.string.ErrorWeb_1);
        }
        return result;
    }

    /**
     * Derives the xmltv.php EPG address from a get.php playlist URL in the same way as
     * addPlaylist, adds it through LockManager, and applies the same selection step and AppState
     * resets. The source is named with the full playlist URL rather than a label. It is called
     * from UrlResolveTask on that task's worker thread.
     */
    public void registerEpgUrl(String playlist)
    {


        String epg = playlist.replace("/get.php?", "/xmltv.php?");

        int indexe = 0;
        boolean gfg = false;
        try {
            indexe = epg.indexOf("&type=");
            String strNew = indexe < 0 ? "" : epg.substring(indexe);

            epg = epg.replace(strNew, "");
        }catch (Exception e) {
            gfg =true;
        }

        EpgSource source= new EpgSource();
        source.setName(playlist);

                if(gfg)
                {
                    source.setUrl(epg);
                }
                else {
                    source.setUrl(epg);
                }
                 source.setName(playlist);

                IptvDatabase dataBase = IptvDatabase.getInstance(context);
        source.setDescription("");

                LockManager lockManager = new LockManager(context);
                lockManager.addDefaultEpg(source);




                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                Boolean enablingInternal = sharedPrefs.getBoolean("SwitchEpgInternalSelezionato", false);

                if(!enablingInternal)
                {

                    EpgSettings settings = dataBase.getIconPreferences();
                    settings.setSelectedEpg(String.valueOf(source.getUrl()));
                    dataBase.insertIconPreferences(settings);
                    AppState.selectedEpgUrl = source.getUrl();
                    AppState.downloadCount = 0;
                }


        AppState.playlistReady = true;
        AppState.epgReady = true;

        AppState.epgProgress = 0;
            AppState.programmesByChannel.clear();
        AppState.displayToChannel.clear();
        AppState.viewMode = 1;





    }

    /**
     * Registers an EPG address typed into the form. It clears statusMessage first, then requires a
     * non-blank value (ErrorWeb_4) that URLUtil accepts (ErrorWeb_3); unlike playlists, paths
     * starting with "/" are refused. An id of 0 or -1 from addDefaultEpg counts as failure
     * (ErrorWeb_5). Otherwise, the source is selected when the internal switch is off, and the
     * shared EPG state is reset as for playlists.
     */
    private void addEpg(String playlist)
    {
        statusMessage="";

        if (playlist.toString().trim().length() > 0) {
            if (URLUtil.isValidUrl(playlist.trim())) {


                try {

                    IptvDatabase dataBase = IptvDatabase.getInstance(context);

                    EpgSource source= new EpgSource();
                    source.setName(playlist.trim());
                    source.setUrl(playlist.trim());

                    source.setDescription("");


                    LockManager lockManager = new LockManager(context);
                    long insertId =lockManager.addDefaultEpg(source);
                    if (insertId !=0 && insertId != -1)
                    {

                        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                        Boolean enablingInternal = sharedPrefs.getBoolean("SwitchEpgInternalSelezionato", false);

                        if(!enablingInternal)
                        {

                            EpgSettings settings = dataBase.getIconPreferences();
                            settings.setSelectedEpg(String.valueOf(source.getUrl()));
                            dataBase.insertIconPreferences(settings);
                            AppState.selectedEpgUrl = source.getUrl();
                            AppState.downloadCount = 0;
                        }

                        AppState.playlistReady = true;
                        AppState.epgReady = true;

                        AppState.epgProgress = 0;
                            AppState.programmesByChannel.clear();
                        AppState.displayToChannel.clear();
                        AppState.viewMode = 1;
                        ServerActivity.navigationFlag=1;

                        statusMessage=context.getResources().getString(R.string.okEpgWeb);
                    } else {
                        statusMessage=context.getResources().getString(R.string.ErrorWeb_5);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                statusMessage=context.getResources().getString(R.string.ErrorWeb_3);
            }
        } else {
            statusMessage=context.getResources().getString(R.string.ErrorWeb_4);
        }

    }

    /**
     * Dispatches on the path alone, not on the HTTP method.
     */
    @Override
    public Response serve(IHTTPSession session)
    {



        String uri = session.getUri();
        Response response = null;
        switch (uri) {
            case "/reg_playlist": {
                try {


                    Map<String, String> files = new HashMap<String, String>();
                    // parseBody has to run before getParameters so that the POSTed form fields
                    // appear in the parameter map.
                    session.parseBody(files);
                    Map<String, List<String>> parms = session.getParameters();
                    // Each value comes from the first occurrence of its field, and the regex
                    // strips one leading [ and one trailing ], e.g. [My list] becomes My list.
                    String nome = parms==null || parms.get("titolo").get(0)==null ? "":parms.get("titolo").get(0).replaceAll("(^\\[|\\]$)", "");
                    String playlist = parms==null || parms.get("linkPlaylist").get(0)==null ? "":parms.get("linkPlaylist").get(0).replaceAll("(^\\[|\\]$)", "");

                    addPlaylist(nome, playlist, true);

                    // Answers every submission with a redirect to the main page, so the browser
                    // reloads "/" and shows the status notice.
                    response = newFixedLengthResponse(Response.Status.REDIRECT, NanoHTTPD.MIME_HTML, "");
                    response.addHeader("Location", "http://"+host+":8787");

                      return response;
                } catch (IOException e1) {
                    e1.printStackTrace();
                } catch (ResponseException e1) {
                    e1.printStackTrace();
                }
                break;
            }
            case "/reg_epg": {

                statusMessage="";

                try {


                    Map<String, String> files = new HashMap<String, String>();
                    session.parseBody(files);
                    Map<String, List<String>> parms = session.getParameters();

                    String epg = parms==null || parms.get("linkEpg").get(0)==null ? "":parms.get("linkEpg").get(0).replaceAll("(^\\[|\\]$)", "");

                    addEpg(epg);

                    response = newFixedLengthResponse(Response.Status.REDIRECT, NanoHTTPD.MIME_HTML, "");
                    response.addHeader("Location", "http://"+host+":8787");
                    return response;

                } catch (IOException e1) {
                    e1.printStackTrace();
                } catch (ResponseException e1) {
                    e1.printStackTrace();
                }
                break;
            }

            case "/logo.png": {
                InputStream mbuffer;
                AssetManager assetmanager = context.getAssets();
                try {
                    // Reads the bundled asset; if the file is missing, mbuffer is left null.
                    mbuffer = assetmanager.open("logoweb.png");


                } catch (IOException e) {
                    e.printStackTrace();
                    mbuffer = null;
                }

                try {
                    response = NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "image/png", mbuffer, mbuffer.available());
                    return response;
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                // falls through to serving the stylesheet
            }
            // Also reached by fallthrough from /logo.png when building the image response throws
            // an IOException.
            case "/style.css":{


                InputStream mbuffer;
                AssetManager assetmanager = context.getAssets();
                try {
                    mbuffer = assetmanager.open("style.css");


                } catch (IOException e) {
                    e.printStackTrace();
                    mbuffer = null;
                }

                try {
                    response = NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "text/css", mbuffer, mbuffer.available());
                    return response;
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                break;
            }
            case "/":
                // main page: playlists and epgs with their input forms

            StringBuilder msg = new StringBuilder();
                msg.append("<html>");
                msg.append("<head><title>"+context.getResources().getString(R.string.titoloweb)+"</title>" + " <link rel=\"stylesheet\" type=\"text/css\" href=\"style.css\"> </head><body>");
                AssetManager assetManager = context.getAssets();
                msg.append("<h1><img src=\"logo.png\"> " + " IPTV Loader Web</h1>");


                // The notice is shown at most once; clearing it right after means a later refresh
                // shows none.
                if(!statusMessage.equalsIgnoreCase(""))
                    msg.append(" <div class=\"w3-panel w3-border w3-border-red\"<p><b>Avviso: "+statusMessage+"</p></p></div>");

                statusMessage="";
                // List of playlists
                msg.append(" <ul class=\"w3-ul\" style=\"width:70%\"> ");
                msg.append("<li><h3><b>"+context.getResources().getString(R.string.pleylistwebInserite)+"</b></h3></li>");
                for (ConfigSettings temp : AppState.playlists) {
                    // Labels and addresses are HTML-encoded, so a name containing < or & renders
                    // as text instead of markup.
                    msg.append("<li   class=\"w3-hover-red\">"+TextUtils.htmlEncode(String.valueOf(temp.getLabel()))).append(" = ");
                    msg.append(TextUtils.htmlEncode(String.valueOf(temp.getText())));
                    msg.append("</li>");
                }
                // The form that follows posts titolo and linkPlaylist to /reg_playlist; its
                // maxlength of 14 matches the limit addPlaylist enforces again on the server side.
                msg.append("</ul>");


                // add playlist
                msg.append("<form action=\"http://"+host+":8787/reg_playlist\" method=\"POST\" >\n"
                        +"    <h1>"+context.getResources().getString(R.string.InserisciPlayWeb)+"</h1>"+"<br />\n"
                        +"    <div class=\"group\">      \n"
                        +"      <input type=\"text\" name=\"titolo\" required maxlength=\"14\">\n"
                        +"      <span class=\"highlight\"></span>\n"
                        +"      <span class=\"bar\"></span>\n"
                        +"      <label>"+context.getResources().getString(R.string.InserisciPlayWebTitolo)+"</label>\n"
                        +"    </div>\n"
                        +"      \n"
                        +"    <div class=\"group\">      \n"
                        +"      <input type=\"url\" name=\"linkPlaylist\" required>\n"
                        +"      <span class=\"highlight\"></span>\n"
                        +"      <span class=\"bar\"></span>\n"
                        +"      <label>"+context.getResources().getString(R.string.InserisciPlayWebLink)+"</label>\n"
                        +"    </div>\n"
                        +"    <button>"+context.getResources().getString(R.string.SalvaWebLink)+"</button> \n"
                        +"  </form>"+ "<br /><br />");




                // List of current epgs
                msg.append("<ul   class=\"w3-ul\" style=\"width:70%\"> <li><h3><b>"+context.getResources().getString(R.string.EPGWeb)+"</b></h3></li>");

                IptvDatabase dataBase = IptvDatabase.getInstance(context);

                // EPG sources are read from the database on every render, while the playlists
                // above come from the in-memory AppState list.
                List<EpgSource> listaEPG = dataBase.getAllEpgs();

                for (EpgSource temp : listaEPG) {
                    msg.append("<li   class=\"w3-hover-red\">"+TextUtils.htmlEncode(String.valueOf(temp.getName()))).append(" ");
                    msg.append(TextUtils.htmlEncode(String.valueOf(temp.getUrl())));
                    msg.append("</li>");

                }
                // The next form posts linkEpg to /reg_epg, which addEpg validates.
                msg.append("</ul>");

                // add epg
                msg.append("<form action=\"http://"+host+":8787/reg_epg\" method=\"POST\" >\n"
                        +"    <h1>"+context.getResources().getString(R.string.EPGWebInserisci)+"</h1>"+"<br />\n"
                        +"    <div class=\"group\">      \n"
                        +"      <input type=\"url\" name=\"linkEpg\" required>\n"
                        +"      <span class=\"highlight\"></span>\n"
                        +"      <span class=\"bar\"></span>\n"
                        +"      <label>"+context.getResources().getString(R.string.EPGWebLink)+"</label>\n"
                        +"    </div>\n"
                        +"    <button>"+context.getResources().getString(R.string.SalvaEPGWebLink)+"</button> \n"
                        +"  </form>");

                msg.append("</body>");
                msg.append("</html>");



                // The one-argument newFixedLengthResponse sends status 200 with MIME type
                // text/html.
                response = NanoHTTPD.newFixedLengthResponse(msg.toString());


                break;


        }
        // Still null for paths outside the switch, and for form posts whose parsing threw an
        // exception that was caught above.
        return response;
    }


}
