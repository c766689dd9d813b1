/*
 * Runs a small HTTP server on port 8787 that lets a browser manage the OpenVPN configuration files
 * of one named VPN entry. The root page lists that entry's stored .ovpn files and offers an upload
 * form, while the logo and stylesheet are streamed from the app assets. Uploads posted to
 * /reg_vpnserver are copied into the app's private ovpn directory and appended to the entry's
 * server list in the listaServer preferences, and the browser is then redirected to the root page.
 * Entries are kept as JSON under listaUserVpn, the current server under serverVPN.
 */
package app.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.google.android.exoplayer2.util.Log;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.melledor.iptvloaderfree.R;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import vpn.config.OvpnServer;
import vpn.config.VpnServer;
import vpn.config.VpnUser;

public class VpnWebServer extends NanoHTTPD {
    private String serverName;
    public String host;
    public Context context;
    /**
     * Holds a message for the next root page render; it is reset to empty right after it is shown.
     */
    private String pendingNotice = "";

    public VpnWebServer(Context ctx, String ip, String server) {
        // The port is fixed here, and the form action and the redirect below repeat 8787, so
        // changing it means changing all three.
        super(8787);
        context = ctx;
        host = ip;
        serverName = server; }

        @Override
        public Response serve(IHTTPSession session) {
            // Dispatch goes by request path only, so any query string plays no part, and a path
            // with no case reaches the final return of null.
            String method = session.getUri();

            switch (method) {
                case "/":
                    StringBuilder msg = new StringBuilder();
                    msg.append("<html>");
                    msg.append("<head><title>" + context.getResources().getString(R.string.titoloweb) + "</title> " +
                            "<link rel=\"stylesheet\" type=\"text/css\" href=\"style.css\"> " +
                            "</head>");
                    AssetManager assetManager = context.getAssets();
                    msg.append("<h1><img src=\"logo.png\"> "+" IPTV Loader Web</h1>");
                    if (!(pendingNotice.equalsIgnoreCase(""))) {
                        msg.append(" <div class=\"w3-panel w3-border w3-border-red\"" +
                                "<p><b>Avviso: " +pendingNotice+ "</p></p>" +
                                "</div>");
                        // Clearing right after rendering makes the notice appear on a single page
                        // load.
                        pendingNotice = "";
                    }
                    msg.append(" <ul class=\"w3-ul\" style=\"width:70%\"> ");
                    msg.append("<li><h3>"+context.getResources().getString(R.string.vpn_server_inseriti)+" <b><span class=\"titolo\">" +TextUtils.htmlEncode(serverName)+
                            "</span></b></h3></li>");


                    VpnServer vpnDefaultServer;
                    Gson gson = new Gson();
                    // The page and the upload branch read the same listaServer preferences, mode 0
                    // being private to the app.
                    SharedPreferences mPrefs = context.getSharedPreferences("listaServer", 0);
                    String json = mPrefs.getString("serverVPN", "");
                    // A missing key yields an empty string, which Gson turns into null, hence the
                    // fallback to a fresh VpnServer.
                    vpnDefaultServer = gson.fromJson(json, VpnServer.class);
                    if (vpnDefaultServer == null) {
                        vpnDefaultServer = new VpnServer();
                    }

                    ArrayList<VpnUser> listUsers;
                    ArrayList<OvpnServer> listServer = new ArrayList<>();
                    String json_user = mPrefs.getString("listaUserVpn", "[]");
                    // The anonymous TypeToken subclass keeps the generic element type so Gson
                    // builds VpnUser objects; the default "[]" gives an empty list when nothing is
                    // stored.
                    listUsers = gson.fromJson(json_user, new TypeToken<ArrayList<VpnUser>>() {
                    }.getType());

                    // without a match no server is listed
                    for (VpnUser i : listUsers) {
                        if (i.getName().equals(serverName)) {
                            if (i.getServers() != null) {
                                listServer = i.getServers();
                            } else {
                                listServer = new ArrayList<>();
                                // The new list is attached to the user object in memory only; this
                                // page never writes the preferences back.
                                i.setServers(listServer);
                            }
                            break;
                        }
                    }
                    for (OvpnServer item : listServer) {
                        // String.valueOf turns a null file name into the text null, so htmlEncode
                        // never receives null.
                        msg.append("<li   class=\"w3-hover-red\">" +TextUtils.htmlEncode(String.valueOf(item.getFileName()))+ " ");
                        msg.append("</li>");
                    }

                    msg.append("</ul>");

                    // The action uses the host given at construction, so that address must be
                    // reachable from the browser; multipart encoding lets parseBody save the
                    // uploaded files as temporary files.
                    msg.append("<form action=\"http://" + host + ":8787/reg_vpnserver\" method=\"POST\" enctype=\"multipart/form-data\" >\n" +
                            "    <h1>" +context.getResources().getString(R.string.vpn_add_server) + "</h1><br />\n" +
                            "    <div class=\"group\">      \n" +
                            "      <input type=\"file\" name=\"serverfile\" id=\"files\" required multiple  accept=\".ovpn\">\n" +
                            "      <span class=\"bar\"></span>\n" +
                            "    </div>\n" +
                            "      \n" +
                            "    <input type=\"submit\" class=\"submitbutton\" value=\"" +context.getResources().getString(R.string.INVIA_Server_VPN)+ "\"></input> \n" +
                            "  </form><br /><br />");

                    msg.append("</body>");
                    msg.append("</html>");
                    return newFixedLengthResponse(msg.toString());
                case "/logo.png":
                    AssetManager assetMng = context.getAssets();
                    InputStream ims = null;
                    try {
                        ims = assetMng.open("logoweb.png");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    try {
                        return newFixedLengthResponse(Response.Status.OK, "image/png",(ims),  ims.available());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // falls through to serving the stylesheet
                case "/style.css":
                    AssetManager assetMgr = context.getAssets();
                    InputStream is = null;
                    try {
                        is = assetMgr.open("style.css");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    try {
                        return newFixedLengthResponse(Response.Status.OK, "text/css", (is),  is.available());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Leaving the switch here reaches the final return of null.
                    break;
                case "/reg_vpnserver":

                    try {
                                Map<String, String> headers = session.getHeaders();
                                Map<String, List<String>> decodedQueryParameters = session.getParameters();
                                Method met = session.getMethod();
                                Map<String, String> files = new HashMap<>();
                                // Bodies are parsed only for POST and PUT; for other methods files
                                // stays empty.
                                if (Method.POST.equals(met) || Method.PUT.equals(met)) {
                                    try {
                                        session.parseBody(files);
                                    } catch (IOException ioe) {
                                        return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, "SERVER INTERNAL ERROR: IOException: " + ioe.getMessage());
                                    } catch (ResponseException re) {
                                        return newFixedLengthResponse(re.getStatus(), MIME_PLAINTEXT, re.getMessage());
                                    }
                                }

                                gson = new Gson();
                                mPrefs = context.getSharedPreferences("listaServer", 0);
                                SharedPreferences.Editor prefsEditor = mPrefs.edit();
                                String json0 = mPrefs.getString("listaUserVpn", "[]");
                                ArrayList<VpnUser> listUsers0 = gson.fromJson(json0, new TypeToken<ArrayList<VpnUser>>() {
                                }.getType());
                                VpnUser user1 = null;
                                ArrayList<OvpnServer> listServer0 = new ArrayList<>();
                                for (VpnUser i : listUsers0) {
                                    if (i.getName().equals(serverName)) {
                                        user1 = i;
                                        if (i.getServers() != null) {
                                            listServer0 = i.getServers();
                                        } else {
                                            listServer0 = new ArrayList<>();
                                            i.setServers(listServer0);
                                        }
                                        break;
                                    }
                                }
                                // Uploads are refused with 404 when no entry's name equals
                                // serverName, before any file is copied.
                                if (user1 == null) {
                                    return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "VPN user not found: " + serverName);
                                }
                                try {
                                    for (String filename : decodedQueryParameters.keySet()) {
                                        // Each parameter name is taken as a form field: its first
                                        // value is the client-side file name, and the same key in
                                        // files gives the temporary copy. A parameter with no
                                        // temporary file makes new File throw, which ends the
                                        // remaining uploads through the catch below.
                                        String filenamefrominput = decodedQueryParameters.get(filename).get(0);
                                        String tempPath = files.get(filename);
                                        File from = new File(tempPath);
                                        File dirPath = context.getDir("ovpn", Context.MODE_PRIVATE);
                                        // only the last path segment, so uploads stay inside the ovpn folder
                                        File to = new File(dirPath, new File(filenamefrominput).getName());
                                        int version = 0;
                                        String name = to.getName();
                                        // A taken name gets a counter before the extension: if
                                        // vpn.ovpn exists, the next tries are vpn1.ovpn, vpn2.ovpn
                                        // and so on. The counter is always added to the original
                                        // base name and the extension is forced to .ovpn, so a
                                        // colliding a.conf becomes a1.ovpn.
                                        while (to.exists()) {
                                            version++;

                                            int dot = name.lastIndexOf(".");
                                            String baseName = (dot > 0) ? name.substring(0, dot) : name;
                                            to = new File(dirPath, baseName + version + ".ovpn");
                                        }

                                        // Copied in 1 KB chunks; the nested finally blocks close
                                        // the output before the input, and close the input even
                                        // when opening the output fails.
                                        InputStream in = new FileInputStream(from);
                                        try {
                                            OutputStream out = new FileOutputStream(to);
                                            try {

                                        byte[] buf = new byte[1024];

                                        int len;
                                        while ((len = in.read(buf)) > 0) {
                                            out.write(buf, 0, len);
                                        }
                                            } finally {
                                                out.close();
                                            }
                                        } finally {
                                            in.close();
                                        }


                                        // The country field is set to the entry name, and each new
                                        // file becomes the entry's selected server, so after
                                        // several uploads the last one is selected.
                                        OvpnServer currentServer = new OvpnServer();
                                        currentServer.setCountry(serverName);
                                        currentServer.setFileName(to.getName());
                                        currentServer.setFileUrl(to.getAbsolutePath());
                                        user1.setSelectedServer(to.getName());
                                        listServer0.add(currentServer);
                                        prefsEditor.apply();
                                        // The whole entry list, which holds the same listServer0
                                        // object, is serialised again on each pass, so the stored
                                        // JSON gains one server per uploaded file.
                                        prefsEditor.putString("listaUserVpn", gson.toJson(listUsers0));

                                        json_user = mPrefs.getString("serverVPN", "");
                                        VpnServer vvv0 = gson.fromJson(json_user, VpnServer.class);
                                        if (vvv0 == null) {
                                            vvv0 = new VpnServer();
                                        }

                                        // The current server record is pointed at the new file
                                        // only when it belongs to this entry; a record of another
                                        // entry is left as it is.
                                        if (vvv0.getName().equals(serverName)) {
                                            vvv0.setOvpnServer(currentServer.getFileName());
                                            vvv0.setOvpnPath(currentServer.getFileUrl());
                                            prefsEditor.putString("serverVPN", gson.toJson(vvv0));
                                        }
                                        prefsEditor.apply();
                                    }
                                } catch (Exception e) {
                                    // A failure on any file stops the loop and is only logged;
                                    // files handled before it stay saved, and the client still
                                    // gets the redirect.
                                    Log.e("VPN_ADD_SERVER","Add server: "+e.getMessage());
                                }

                                // Sends the browser back to the root page so the refreshed list
                                // shows the new files; an empty body is enough for the Location
                                // header to be followed.
                                Response r = newFixedLengthResponse(Response.Status.REDIRECT, "text/html", "");
                                r.addHeader("Location", "http://" + host + ":8787");
                                return r;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
            }
        // Reached for paths with no case, when the stylesheet can't be served, and after an
        // exception in the upload branch.
        return null;
    }
}
// end webserver per la gestione dei files.
