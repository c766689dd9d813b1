// Replacement of an Xtream-style IPTV panel: a small loopback HTTP server, own code, answering get.php (M3U),
// player_api.php, xmltv.php and plain stream URLs from the small channel/VOD/series set below.
package iptvpanel;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.XZOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Paths (all on 127.0.0.1):
 * <ul>
 * <li>/get.php?username&password&type=m3u_plus: the M3U (live channels in three groups, VOD entries, series episodes)</li>
 * <li>/player_api.php?username&password[&action=get_live_categories|get_vod_categories|get_series_categories|
 * get_series|get_series_info&series_id|get_vod_info&vod_id]: JSON as an Xtream panel gives it; without action the
 * user_info/server_info object</li>
 * <li>/xmltv.php?username&password: XMLTV of the live channels, programmes from an hour before now onward</li>
 * <li>/live|movie|series/USER/PASS/ID.ext: a stream body (MPEG-TS packets); /logo/*, /cover/*: a small PNG</li>
 * <li>/epg/guide.xml (application/xml), /epg/guide.xml.gz (application/x-gzip), /epg/NAME.xml.xz
 * (application/x-xz), /epg/guide.zip (application/zip): the same XMLTV as an EPG mirror serves it;
 * /rytec.sources.xml: a sources list in the Rytec format pointing at these files</li>
 * </ul>
 * A wrong username/password gets 401 with an empty body, and player_api.php {"user_info":{"auth":0}}.
 */
public class IptvPanel {

    /** Live channels: id, name, tvg-id, group. */
    static final String[][] LIVE = {
            {"1", "Rai 1", "rai1.it", "Generalisti"},
            {"2", "Rai 2", "rai2.it", "Generalisti"},
            {"3", "Canale 5", "canale5.it", "Generalisti"},
            {"4", "Rai News 24", "rainews.it", "Notizie"},
            {"5", "Sky TG24", "skytg24.it", "Notizie"},
            {"6", "Rai Sport", "raisport.it", "Sport"},
    };
    /** A guide channel that no playlist entry names: id, then its display names. */
    static final String[] GUIDE_ONLY = {"delta.drv", "Delta Quattro", "Delta 4"};
    /** VOD: id, name, category id, category, year, genre, plot. */
    static final String[][] VOD = {
            {"101", "Nuovo Cinema Paradiso", "11", "Film Italiani", "1988", "Dramma", "Un regista ricorda l'infanzia in Sicilia."},
            {"102", "La vita è bella", "11", "Film Italiani", "1997", "Commedia", "Guido protegge il figlio con un gioco."},
            {"103", "Matrix", "12", "Fantascienza", "1999", "Fantascienza", "Un programmatore scopre la simulazione."},
    };
    /** Series: id, name, category id, category, genre, plot; episodes per season below. */
    static final String[][] SERIES = {
            {"201", "Il commissario", "21", "Serie Italiane", "Giallo", "Indagini in Sicilia."},
            {"202", "Spazio profondo", "22", "Serie Estere", "Fantascienza", "Un equipaggio lontano da casa."},
    };
    static final int SEASONS = 2, EPISODES = 2;
    /** Every logo and cover: a 1x1 PNG. */
    static final byte[] PNG = hex("89504e470d0a1a0a0000000d4948445200000001000000010802000000907753de0000000c4944415478da63104d3d000001cd013be1edf5850000000049454e44ae426082");
    static final String[] SHOWS = {"Telegiornale", "Film della sera", "Documentario", "Varietà", "Notiziario", "Sport in diretta"};

    private final HttpServer server;
    private final String user, pass;

    public IptvPanel(int port, String user, String pass) throws IOException {
        this.user = user;
        this.pass = pass;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    /** Starts a panel with user demo / password demo on the given port (0 = a free one). */
    public static IptvPanel start(int port) throws IOException {
        IptvPanel p = new IptvPanel(port, "demo", "demo");
        p.server.start();
        return p;
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    /** The M3U address a user types into the app. */
    public String playlistUrl() {
        return baseUrl() + "/get.php?username=" + user + "&password=" + pass + "&type=m3u_plus&output=ts";
    }

    public static void main(String[] args) throws IOException {
        IptvPanel p = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("IPTV panel on " + p.baseUrl() + "  playlist: " + p.playlistUrl());
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            boolean auth = user.equals(q.get("username")) && pass.equals(q.get("password"));
            String[] seg = path.split("/");
            switch (path) {
                case "/get.php":
                    if (!auth) send(ex, 401, "text/html", new byte[0]);
                    else send(ex, 200, "audio/x-mpegurl", m3u().getBytes(StandardCharsets.UTF_8));
                    return;
                case "/player_api.php":
                    send(ex, 200, "application/json", (auth ? api(q) : "{\"user_info\":{\"auth\":0}}").getBytes(StandardCharsets.UTF_8));
                    return;
                case "/xmltv.php":
                    if (!auth) send(ex, 401, "text/html", new byte[0]);
                    else send(ex, 200, "application/xml; charset=utf-8", xmltv());
                    return;
                case "/epg/guide.xml":
                    send(ex, 200, "application/xml", xmltv());
                    return;
                case "/epg/guide.xml.gz":
                    send(ex, 200, "application/x-gzip", gzip(xmltv()));
                    return;
                case "/epg/guide.zip":
                    send(ex, 200, "application/zip", zip(xmltv()));
                    return;
                case "/rytec.sources.xml":
                    send(ex, 200, "text/xml", rytec().getBytes(StandardCharsets.UTF_8));
                    return;
                default:
                    if (path.startsWith("/logo/") || path.startsWith("/cover/")) {
                        send(ex, 200, "image/png", PNG);
                        return;
                    }
                    // Any /epg/NAME.xml.xz gives this same guide, so it_panel and uk_panel, both
                    // listed by rytec(), carry identical channels, whereas a real EPG mirror
                    // serves a different guide for each file.
                    if (path.startsWith("/epg/") && path.endsWith(".xml.xz")) {
                        send(ex, 200, "application/x-xz", xz(xmltv()));
                        return;
                    }
                    // Any ID and any extension, even one that names no channel, film or episode,
                    // gets status 200 and the same fixed bytes from stream(), where a real panel
                    // plays that item's own media.
                    if (seg.length == 5 && (seg[1].equals("live") || seg[1].equals("movie") || seg[1].equals("series"))) {
                        if (!user.equals(seg[2]) || !pass.equals(seg[3])) send(ex, 401, "text/html", new byte[0]);
                        else send(ex, 200, seg[1].equals("live") ? "video/mp2t" : "video/mp4", stream());
                        return;
                    }
                    send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    String m3u() {
        String b = baseUrl();
        StringBuilder sb = new StringBuilder("#EXTM3U\n");
        for (String[] c : LIVE)
            sb.append("#EXTINF:-1 tvg-id=\"").append(c[2]).append("\" tvg-name=\"").append(c[1]).append("\" tvg-logo=\"")
                    .append(b).append("/logo/").append(c[2]).append(".png\" group-title=\"").append(c[3]).append("\",").append(c[1])
                    .append('\n').append(b).append("/live/").append(user).append('/').append(pass).append('/').append(c[0]).append(".ts\n");
        for (String[] v : VOD)
            sb.append("#EXTINF:-1 tvg-id=\"\" tvg-name=\"").append(v[1]).append("\" tvg-logo=\"").append(b).append("/cover/")
                    .append(v[0]).append(".jpg\" group-title=\"").append(v[3]).append("\",").append(v[1]).append('\n')
                    .append(b).append("/movie/").append(user).append('/').append(pass).append('/').append(v[0]).append(".mp4\n");
        for (String[] s : SERIES)
            for (int season = 1; season <= SEASONS; season++)
                for (int e = 1; e <= EPISODES; e++) {
                    String name = String.format(Locale.ROOT, "%s S%02d E%02d", s[1], season, e);
                    sb.append("#EXTINF:-1 tvg-id=\"\" tvg-name=\"").append(name).append("\" tvg-logo=\"").append(b).append("/cover/")
                            .append(s[0]).append(".jpg\" group-title=\"").append(s[3]).append("\",").append(name).append('\n')
                            .append(b).append("/series/").append(user).append('/').append(pass).append('/').append(episodeId(s, season, e)).append(".mkv\n");
                }
        return sb.toString();
    }

    /**
     * The id is the series id followed by season and episode, so series 201, season 1, episode 2
     * gives 20112, whereas a real panel gives each episode its own stream id.
     */
    private static String episodeId(String[] s, int season, int e) {
        return s[0] + season + e;
    }

    String api(Map<String, String> q) {
        String action = q.getOrDefault("action", "");
        switch (action) {
            case "get_live_categories": {
                JsonArray a = new JsonArray();
                Map<String, Boolean> seen = new HashMap<>();
                int id = 1;
                for (String[] c : LIVE)
                    if (seen.put(c[3], true) == null) a.add(category(String.valueOf(id++), c[3]));
                return a.toString();
            }
            case "get_vod_categories": {
                JsonArray a = new JsonArray();
                Map<String, Boolean> seen = new HashMap<>();
                for (String[] v : VOD) if (seen.put(v[2], true) == null) a.add(category(v[2], v[3]));
                return a.toString();
            }
            case "get_series_categories": {
                JsonArray a = new JsonArray();
                for (String[] s : SERIES) a.add(category(s[2], s[3]));
                return a.toString();
            }
            case "get_series": {
                JsonArray a = new JsonArray();
                int num = 1;
                for (String[] s : SERIES) {
                    JsonObject o = seriesInfo(s);
                    o.addProperty("num", num++);
                    o.addProperty("series_id", Integer.parseInt(s[0]));
                    a.add(o);
                }
                return a.toString();
            }
            case "get_series_info": {
                for (String[] s : SERIES)
                    if (s[0].equals(q.get("series_id"))) {
                        JsonObject o = new JsonObject();
                        JsonArray seasons = new JsonArray();
                        JsonObject episodes = new JsonObject();
                        for (int season = 1; season <= SEASONS; season++) {
                            JsonObject se = new JsonObject();
                            se.addProperty("season_number", String.valueOf(season));
                            se.addProperty("name", "Stagione " + season);
                            se.addProperty("cover", baseUrl() + "/cover/" + s[0] + ".jpg");
                            se.addProperty("episode_count", String.valueOf(EPISODES));
                            seasons.add(se);
                            JsonArray eps = new JsonArray();
                            for (int e = 1; e <= EPISODES; e++) {
                                JsonObject ep = new JsonObject();
                                ep.addProperty("id", episodeId(s, season, e));
                                ep.addProperty("episode_num", e);
                                ep.addProperty("title", String.format(Locale.ROOT, "%s S%02d E%02d", s[1], season, e));
                                ep.addProperty("container_extension", "mkv");
                                ep.addProperty("season", String.valueOf(season));
                                eps.add(ep);
                            }
                            episodes.add(String.valueOf(season), eps);
                        }
                        o.add("seasons", seasons);
                        o.add("info", seriesInfo(s));
                        o.add("episodes", episodes);
                        return o.toString();
                    }
                return "[]";
            }
            case "get_vod_info": {
                for (String[] v : VOD)
                    if (v[0].equals(String.valueOf(q.get("vod_id")).replaceAll("^(\\d*).*", "$1"))) { // as a panel reads it: the leading number
                        JsonObject info = new JsonObject();
                        info.addProperty("name", v[1]);
                        info.addProperty("movie_image", baseUrl() + "/cover/" + v[0] + ".jpg");
                        info.addProperty("plot", v[6]);
                        info.addProperty("cast", "");
                        info.addProperty("director", "");
                        info.addProperty("genre", v[5]);
                        info.addProperty("releasedate", v[4] + "-01-01");
                        // Every film reports this same duration and rating, and 1 January of its
                        // year as release date, where a real panel gives each film's own metadata.
                        info.addProperty("duration", "01:50:00");
                        info.addProperty("rating", "8");
                        JsonObject data = new JsonObject();
                        data.addProperty("stream_id", Integer.parseInt(v[0]));
                        data.addProperty("name", v[1]);
                        data.addProperty("category_id", v[2]);
                        data.addProperty("container_extension", "mp4");
                        JsonObject o = new JsonObject();
                        o.add("info", info);
                        o.add("movie_data", data);
                        return o.toString();
                    }
                return "[]";
            }
            default: {
                // user_info and server_info carry only these fields, while a real Xtream panel
                // also sends others such as exp_date, active_cons and the server timezone.
                JsonObject ui = new JsonObject();
                ui.addProperty("username", user);
                ui.addProperty("password", pass);
                ui.addProperty("auth", 1);
                ui.addProperty("status", "Active");
                ui.addProperty("max_connections", "1");
                JsonObject si = new JsonObject();
                si.addProperty("url", "127.0.0.1");
                si.addProperty("port", String.valueOf(port()));
                si.addProperty("server_protocol", "http");
                JsonObject o = new JsonObject();
                o.add("user_info", ui);
                o.add("server_info", si);
                return o.toString();
            }
        }
    }

    private static JsonObject category(String id, String name) {
        JsonObject o = new JsonObject();
        o.addProperty("category_id", id);
        o.addProperty("category_name", name);
        o.addProperty("parent_id", 0);
        return o;
    }

    private JsonObject seriesInfo(String[] s) {
        JsonObject o = new JsonObject();
        o.addProperty("name", s[1]);
        o.addProperty("cover", baseUrl() + "/cover/" + s[0] + ".jpg");
        o.addProperty("plot", s[5]);
        o.addProperty("cast", "");
        o.addProperty("director", "");
        o.addProperty("genre", s[4]);
        // Every series shares this release date and rating, unlike a real panel's per-series data.
        o.addProperty("releaseDate", "2020-01-01");
        o.addProperty("rating_5based", "4");
        o.addProperty("youtube_trailer", "");
        o.addProperty("category_id", s[2]);
        return o;
    }

    /** XMLTV of the live channels and GUIDE_ONLY: six one-hour programmes each, from the start of the previous hour. */
    public byte[] xmltv() {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        long hour = 3600_000L;
        // The start is truncated to the previous full UTC hour, so at 14:20 UTC the first
        // programme runs 13:00 to 14:00 and the sixth ends at 19:00; the outer loop then runs one
        // pass past the last LIVE row to write GUIDE_ONLY's programmes, all made up from SHOWS
        // where a real panel sends the provider's schedule.
        long start = (System.currentTimeMillis() / hour - 1) * hour;
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv generator-info-name=\"iptvpanel\">\n");
        for (String[] c : LIVE)
            sb.append("  <channel id=\"").append(c[2]).append("\"><display-name>").append(c[1]).append("</display-name><icon src=\"")
                    .append(baseUrl()).append("/logo/").append(c[2]).append(".png\"/></channel>\n");
        sb.append("  <channel id=\"").append(GUIDE_ONLY[0]).append("\"><display-name>").append(GUIDE_ONLY[1])
                .append("</display-name><display-name>").append(GUIDE_ONLY[2]).append("</display-name></channel>\n");
        for (int ci = 0; ci <= LIVE.length; ci++)
            for (int i = 0; i < 6; i++) {
                String title = SHOWS[(ci + i) % SHOWS.length], id = ci < LIVE.length ? LIVE[ci][2] : GUIDE_ONLY[0];
                sb.append("  <programme start=\"").append(f.format(new Date(start + i * hour))).append("\" stop=\"")
                        .append(f.format(new Date(start + (i + 1) * hour))).append("\" channel=\"").append(id)
                        .append("\"><title lang=\"it\">").append(title).append("</title><desc lang=\"it\">")
                        .append(title).append(" su ").append(ci < LIVE.length ? LIVE[ci][1] : GUIDE_ONLY[1]).append("</desc></programme>\n");
            }
        return sb.append("</tv>\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    String rytec() {
        String b = baseUrl();
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<sources>\n <sourcecat sourcecatname=\"Panel\">\n"
                + "  <source type=\"gen_xmltv\" channels=\"it.channels.xml\"><description>Italia - Panel</description><url>" + b + "/epg/it_panel.xml.xz</url></source>\n"
                + "  <source type=\"gen_xmltv\" channels=\"uk.channels.xml\"><description>UK - Panel</description><url>" + b + "/epg/uk_panel.xml.xz</url></source>\n"
                + "  <source type=\"gen_xmltv\" channels=\"it.channels.xml\"><description>Italia - Panel gz</description><url>" + b + "/epg/guide.xml.gz</url></source>\n"
                + " </sourcecat>\n</sources>\n";
    }

    private static byte[] hex(String h) {
        byte[] b = new byte[h.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    /**
     * 64 packets of 188 bytes, each starting with the MPEG-TS sync byte 0x47 and otherwise nearly
     * all zero, with no picture or sound; movie and series URLs get these same TS bytes labelled
     * video/mp4, where a real panel sends the file itself.
     */
    private static byte[] stream() {
        byte[] b = new byte[188 * 64];
        for (int i = 0; i < b.length; i += 188) {
            b[i] = 0x47;
            b[i + 2] = 0x11;
        }
        return b;
    }

    static byte[] gzip(byte[] in) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try (GZIPOutputStream o = new GZIPOutputStream(bo)) {
            o.write(in);
        }
        return bo.toByteArray();
    }

    static byte[] xz(byte[] in) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try (XZOutputStream o = new XZOutputStream(bo, new LZMA2Options())) {
            o.write(in);
        }
        return bo.toByteArray();
    }

    static byte[] zip(byte[] in) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try (ZipOutputStream o = new ZipOutputStream(bo)) {
            o.putNextEntry(new ZipEntry("guide.xml"));
            o.write(in);
            o.closeEntry();
        }
        return bo.toByteArray();
    }
}
