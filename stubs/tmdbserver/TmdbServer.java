// Replacement of the TMDB API (and of the YouTube Data API search the app falls back to): a small loopback
// HTTP server, own code, that answers the calls TmdbSearchActivity makes by searching the small movie set below.
package tmdbserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Paths: /3/search/movie?api_key&query (results with title, id, overview, poster_path, popularity,
 * vote_average, release_date), /3/movie/ID?api_key&append_to_response=videos|credits (runtime, genres,
 * production_countries, videos.results[].key, credits.cast[].name), /youtube/v3/search?q (items[].id.videoId
 * and snippet.title of the movie whose title the query holds). Without api_key TMDB answers 401, an unknown
 * id 404. Posters (/t/p/w185/...) are not shipped: 404.
 */
public class TmdbServer {
    static final class Movie {
        final int id;
        final String title, overview, releaseDate, poster, youtubeKey;
        final double popularity, voteAverage;
        final int runtime;
        final List<String> genres, countries, videoKeys, cast;

        Movie(int id, String title, String releaseDate, String overview, double popularity, double voteAverage, int runtime,
              List<String> genres, List<String> countries, List<String> videoKeys, String youtubeKey, List<String> cast) {
            this.id = id;
            this.title = title;
            this.releaseDate = releaseDate;
            this.overview = overview;
            this.poster = "/p" + id + ".jpg";
            this.popularity = popularity;
            this.voteAverage = voteAverage;
            this.runtime = runtime;
            this.genres = genres;
            this.countries = countries;
            this.videoKeys = videoKeys;
            this.youtubeKey = youtubeKey;
            this.cast = cast;
        }
    }

    static final List<Movie> MOVIES = Arrays.asList(
            new Movie(101, "Matrix", "1999-03-31", "Un programmatore scopre che il mondo in cui vive è una simulazione.", 61.2, 8.2, 136,
                    Arrays.asList("Azione", "Fantascienza"), Arrays.asList("United States of America"),
                    Arrays.asList("mtrxTeas001", "mtrxTrail01"), "mtrxTrail01", Arrays.asList("Keanu Reeves", "Laurence Fishburne", "Carrie-Anne Moss")),
            new Movie(102, "Matrix Reloaded", "2003-05-15", "Neo e i ribelli difendono Zion dall'assalto delle macchine.", 40.3, 7.0, 138,
                    Arrays.asList("Azione", "Fantascienza"), Arrays.asList("Australia", "United States of America"),
                    Arrays.asList(), "mtrxRelYT02", Arrays.asList("Keanu Reeves", "Laurence Fishburne")),
            new Movie(103, "Matrix Revolutions", "2003-11-05", "La guerra tra uomini e macchine arriva alla resa dei conti.", 35.8, 6.7, 129,
                    Arrays.asList("Azione"), Arrays.asList("United States of America"),
                    Arrays.asList("mtrxRevTr03"), "mtrxRevTr03", Arrays.asList("Keanu Reeves", "Hugo Weaving")),
            new Movie(104, "Matrix Resurrections", "2021-12-16", "Thomas Anderson torna nella Matrice.", 30.1, 6.5, 148,
                    Arrays.asList("Fantascienza"), Arrays.asList("United States of America"),
                    Arrays.asList("mtrxResTr04"), "mtrxResTr04", Arrays.asList("Keanu Reeves", "Carrie-Anne Moss")),
            new Movie(105, "Matrix Generation", "2010-01-01", "", 1.0, 3.0, 0,
                    Arrays.asList(), Arrays.asList(), Arrays.asList(), null, Arrays.asList()),
            new Movie(201, "Nuovo Cinema Paradiso", "1988-11-17", "Un regista ricorda l'infanzia in Sicilia e il proiezionista Alfredo.", 25.4, 8.4, 155,
                    Arrays.asList("Dramma", "Romance"), Arrays.asList("France", "Italy"),
                    Arrays.asList("cinParTr201"), "cinParTr201", Arrays.asList("Philippe Noiret", "Salvatore Cascio", "Marco Leonardi")),
            new Movie(202, "La vita è bella", "1997-12-20", "Guido protegge il figlio dagli orrori di un campo di concentramento.", 33.0, 8.5, 116,
                    Arrays.asList("Commedia", "Dramma"), Arrays.asList("Italy"),
                    Arrays.asList("vitaBelTr02"), "vitaBelTr02", Arrays.asList("Roberto Benigni", "Nicoletta Braschi", "Giorgio Cantarini")));

    private final HttpServer server;

    public TmdbServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public TmdbServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Points the app's TMDB, poster and YouTube search addresses at this server. */
    public TmdbServer applySettings() {
        System.setProperty("tmdb.url", baseUrl() + "/3");
        System.setProperty("tmdb.image.url", baseUrl() + "/t/p/w185/");
        System.setProperty("youtube.url", baseUrl() + "/");
        return this;
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null)
            return params;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            try {
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (IllegalArgumentException | IOException ignored) {
            }
        }
        return params;
    }

    private static List<String> words(String text) {
        List<String> words = new ArrayList<>();
        for (String word : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+"))
            if (!word.isEmpty())
                words.add(word);
        return words;
    }

    private static JsonArray names(List<String> values) {
        JsonArray array = new JsonArray();
        for (String value : values) {
            JsonObject item = new JsonObject();
            item.addProperty("name", value);
            array.add(item);
        }
        return array;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = query(exchange);
        try {
            if (path.equals("/youtube/v3/search")) {
                youtubeSearch(exchange, params);
            } else if (path.startsWith("/3/")) {
                // Only checks that a key is present: any non-empty value passes, whereas TMDB also
                // answers an unknown key with 401 and status code 7.
                if (params.getOrDefault("api_key", "").isEmpty()) {
                    error(exchange, 401, 7, "Invalid API key: You must be granted a valid key.");
                } else if (path.equals("/3/search/movie")) {
                    search(exchange, params);
                } else if (path.matches("/3/movie/\\d+")) {
                    details(exchange, Integer.parseInt(path.substring("/3/movie/".length())), params);
                } else {
                    error(exchange, 404, 34, "The resource you requested could not be found.");
                }
            } else {
                send(exchange, 404, "{}");
            }
        } finally {
            exchange.close();
        }
    }

    private void search(HttpExchange exchange, Map<String, String> params) throws IOException {
        List<String> query = words(params.getOrDefault("query", ""));
        JsonArray results = new JsonArray();
        for (Movie movie : MOVIES) {
            // Each query word must equal a whole word of the title, and an empty query gives no
            // results; paging is never done, since page and total_pages are always 1, where TMDB
            // pages results 20 at a time.
            if (query.isEmpty() || !words(movie.title).containsAll(query))
                continue;
            JsonObject item = new JsonObject();
            item.addProperty("id", movie.id);
            item.addProperty("title", movie.title);
            item.addProperty("overview", movie.overview);
            item.addProperty("poster_path", movie.poster);
            item.addProperty("popularity", movie.popularity);
            item.addProperty("vote_average", movie.voteAverage);
            item.addProperty("release_date", movie.releaseDate);
            results.add(item);
        }
        JsonObject body = new JsonObject();
        body.addProperty("page", 1);
        body.add("results", results);
        body.addProperty("total_results", results.size());
        body.addProperty("total_pages", 1);
        send(exchange, 200, body.toString());
    }

    private void details(HttpExchange exchange, int id, Map<String, String> params) throws IOException {
        Movie movie = null;
        for (Movie m : MOVIES)
            if (m.id == id)
                movie = m;
        if (movie == null) {
            error(exchange, 404, 34, "The resource you requested could not be found.");
            return;
        }
        JsonObject body = new JsonObject();
        body.addProperty("id", movie.id);
        body.addProperty("title", movie.title);
        body.addProperty("overview", movie.overview);
        body.addProperty("release_date", movie.releaseDate);
        body.addProperty("runtime", movie.runtime);
        body.add("genres", names(movie.genres));
        body.add("production_countries", names(movie.countries));
        List<String> append = Arrays.asList(params.getOrDefault("append_to_response", "").split(","));
        if (append.contains("videos")) {
            JsonArray videos = new JsonArray();
            for (String key : movie.videoKeys) {
                JsonObject video = new JsonObject();
                video.addProperty("key", key);
                // Every video is labelled a YouTube trailer, while TMDB reports each video's own
                // site and type, such as Teaser or Clip.
                video.addProperty("site", "YouTube");
                video.addProperty("type", "Trailer");
                videos.add(video);
            }
            JsonObject holder = new JsonObject();
            holder.add("results", videos);
            body.add("videos", holder);
        }
        if (append.contains("credits")) {
            JsonObject credits = new JsonObject();
            credits.add("cast", names(movie.cast));
            body.add("credits", credits);
        }
        send(exchange, 200, body.toString());
    }

    /** The movie with the longest title whose words all appear in q gives the one result. */
    private void youtubeSearch(HttpExchange exchange, Map<String, String> params) throws IOException {
        // Only q is required: no API key is checked, whereas the YouTube Data API refuses a search
        // that carries no key or OAuth token.
        if (!params.containsKey("q")) {
            send(exchange, 400, "{\"error\":{\"code\":400,\"message\":\"Required parameter: q\"}}");
            return;
        }
        List<String> query = words(params.get("q"));
        Movie best = null;
        for (Movie movie : MOVIES) {
            // YouTube ranks many results by relevance; here the longest matching title wins and
            // only one item returns. For q "Matrix Reloaded trailer", both Matrix and Matrix
            // Reloaded match and Matrix Reloaded is chosen; Matrix Generation, with no youtubeKey,
            // is never found.
            if (movie.youtubeKey != null && query.containsAll(words(movie.title)) && (best == null || movie.title.length() > best.title.length()))
                best = movie;
        }
        JsonArray items = new JsonArray();
        if (best != null) {
            JsonObject id = new JsonObject();
            id.addProperty("videoId", best.youtubeKey);
            JsonObject snippet = new JsonObject();
            snippet.addProperty("title", best.title + " - Trailer");
            JsonObject item = new JsonObject();
            item.add("id", id);
            item.add("snippet", snippet);
            items.add(item);
        }
        JsonObject body = new JsonObject();
        body.add("items", items);
        send(exchange, 200, body.toString());
    }

    private static void error(HttpExchange exchange, int status, int code, String message) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("status_code", code);
        body.addProperty("status_message", message);
        body.addProperty("success", false);
        send(exchange, status, body.toString());
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Runs the replacement alone: java tmdbserver.TmdbServer [port] */
    public static void main(String[] args) throws IOException {
        TmdbServer server = new TmdbServer(args.length > 0 ? Integer.parseInt(args[0]) : 8788).start();
        System.out.println("TMDB replacement on " + server.baseUrl() + "/3");
    }
}
