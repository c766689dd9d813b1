// Replacement of the file-transfer service for com.lanlazo.paprika.transfer: a small loopback HTTP server
// (own code, written from the library's calls) that keeps devices, users, keys and file data and answers from them.
// It also serves a plain stand-in of the Samsung partner link-sharing sign-in (/register, /authorization, /download/KEY).
package transferserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Paths: /api/v1/... (the JSON API, POST), /relay/send|recv|query (transfer sessions), /data/KEY/I (PUT and ranged
 * GET of file bytes), /push/v1/sub|get (push poll), /static/NAME (plain files), /seed/KEY.torrent and /webseed/KEY/NAME
 * (torrent meta file and its web seed), /thumb/KEY, /feedimg/KEY, /profile/DEVICE (images, PUT and GET), and the
 * partner share service of link-shared keys: /register, /authorization, /download/KEY.
 */
public class TransferServer {
    public static class Device {
        String id, password, pushId;
        JsonObject info = new JsonObject();
        String userId;
        byte[] profileImage;
        long nearbyUntil;
        JsonObject network;
    }

    public static class User {
        String id, password, name;
        boolean verified;
        Set<String> devices = new HashSet<>();
    }

    public static class Session {
        String deviceId, userId;
    }

    public static class FileData {
        String name;
        long size, time, stored;
        File file;
    }

    public static class Key {
        String key, deviceId, userId, mode, password, destDir, pushComment, pushStatus, pushFrom, kind, requester, authzKey;
        long created, expires, pushTime;
        int downloads;
        boolean receiverJoined;
        List<FileData> files = new ArrayList<>();
        List<String> paths = new ArrayList<>();
        byte[] thumbnail, feedImage;
        String pushThumbnail;
    }

    public final Set<String> apiKeys = new HashSet<>();
    /** How long a direct-mode send waits for a receiver, and a push "sub" for an event (ms). */
    public long waitMillis = 2000, pushWaitMillis = 20000;
    public long storageLimit = 1L << 30, maxUploadSize = 1L << 30;
    public final Map<String, byte[]> staticFiles = new HashMap<>();
    /** The phone number the service knows for a device (device id to number); the friend query matches their MD5. */
    public final Map<String, String> phones = new HashMap<>();

    final Map<String, Device> devices = new HashMap<>();
    final Map<String, User> users = new HashMap<>();
    final Map<String, Session> tokens = new HashMap<>();
    final Map<String, Key> keys = new LinkedHashMap<>();
    final Map<String, List<JsonObject>> pushQueue = new HashMap<>();
    /** Partner share service sign-ins: uid to refresh token, and the access tokens it gave. */
    final Map<String, String> partnerUids = new HashMap<>();
    final Set<String> partnerTokens = new HashSet<>();
    public final List<JsonObject> feeds = new ArrayList<>();
    final SecureRandom random = new SecureRandom();
    final File dir;
    HttpServer http;
    ExecutorService executor;

    public TransferServer(String... acceptedApiKeys) throws IOException {
        for (String k : acceptedApiKeys) apiKeys.add(k);
        dir = Files.createTempDirectory("transferserver").toFile();
        dir.deleteOnExit();
    }

    public TransferServer start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        http.setExecutor(executor = Executors.newCachedThreadPool());
        http.createContext("/", this::handle);
        http.start();
        return this;
    }

    public void stop() {
        if (http != null) http.stop(0);
        if (executor != null) executor.shutdownNow();
    }

    public int port() { return http.getAddress().getPort(); }
    public String base() { return "http://127.0.0.1:" + port() + "/"; }
    public String apiUrl() { return base() + "api/v1/"; }
    public String pushUrl() { return base() + "push/v1/"; }

    /** Usage: TransferServer [port [apiKey...]]; without keys any non-empty API key is accepted. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8790;
        String[] keys = new String[Math.max(0, args.length - 1)];
        System.arraycopy(args, Math.min(1, args.length), keys, 0, keys.length);
        TransferServer s = new TransferServer(keys).start(port);
        System.out.println("transfer service on " + s.apiUrl() + " (push " + s.pushUrl() + ")");
    }

    static class Reply extends Exception {
        final int code;
        final JsonElement body;
        Reply(int code, String error) {
            super(error);
            this.code = code;
            JsonObject o = new JsonObject();
            if (error != null) o.addProperty("error", error);
            body = o;
        }
    }

    long now() { return System.currentTimeMillis() / 1000; }

    String newId(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            String[] p = path.substring(1).split("/");
            for (int i = 0; i < p.length; i++) p[i] = URLDecoder.decode(p[i], "UTF-8");
            JsonElement out;
            switch (p[0]) {
                case "api": out = api(ex, join(p, 2), readJson(ex)); break;
                case "relay": out = relay(p[1], readJson(ex)); break;
                case "push": out = push(ex, p[2]); break;
                case "data": data(ex, find(p[1]).files, Integer.parseInt(p[2])); return;
                case "webseed": data(ex, find(p[1]).files, 0); return;
                case "seed": sendBytes(ex, 200, torrent(find(p[1].replace(".torrent", ""))), "application/x-bittorrent"); return;
                case "static": staticFile(ex, p[1]); return;
                case "register": case "authorization": case "download": out = partner(ex, p); break;
                case "thumb": case "feedimg": case "profile": image(ex, p[0], p[1]); return;
                default: throw new Reply(404, "not_found");
            }
            sendBytes(ex, 200, out.toString().getBytes(StandardCharsets.UTF_8), "application/json");
        } catch (Reply r) {
            sendBytes(ex, r.code, r.body.toString().getBytes(StandardCharsets.UTF_8), "application/json");
        } catch (RuntimeException e) {
            e.printStackTrace();
            sendBytes(ex, 500, "{\"error\":\"server_error\"}".getBytes(StandardCharsets.UTF_8), "application/json");
        } finally {
            ex.close();
        }
    }

    static String join(String[] p, int from) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < p.length; i++) sb.append(i > from ? "/" : "").append(p[i]);
        return sb.toString();
    }

    static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
        return bos.toByteArray();
    }

    static JsonObject readJson(HttpExchange ex) throws IOException, Reply {
        String text = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) return new JsonObject();
        try {
            JsonElement e = JsonParser.parseString(text);
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            throw new Reply(400, "invalid_json");
        }
    }

    static void sendBytes(HttpExchange ex, int code, byte[] body, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream os = ex.getResponseBody();
            os.write(body);
            os.close();
        }
    }

    static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static long lng(JsonObject o, String k, long def) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? def : e.getAsLong();
    }

    // ---------------------------------------------------------------- the JSON API

    synchronized Session auth(HttpExchange ex) throws Reply {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        if (h != null && h.startsWith("Bearer ")) {
            Session s = tokens.get(h.substring(7));
            if (s == null || !devices.containsKey(s.deviceId)) throw new Reply(401, "invalid_token");
            return s;
        }
        throw new Reply(401, "invalid_token");
    }

    Session user(HttpExchange ex) throws Reply {
        Session s = auth(ex);
        if (s.userId == null) throw new Reply(403, "invalid_auth_type");
        return s;
    }

    JsonElement api(HttpExchange ex, String path, JsonObject in) throws Reply {
        String apiKey = ex.getRequestHeaders().getFirst("Paprika-Key");
        if (apiKey == null || apiKey.isEmpty() || "null".equals(apiKey) || (!apiKeys.isEmpty() && !apiKeys.contains(apiKey)))
            throw new Reply(403, "invalid_api_key");
        String[] p = path.split("/");
        synchronized (this) {
            switch (p[0]) {
                case "device": return device(ex, p, in);
                case "auth": return authApi(ex, p, in);
                case "user": return userApi(ex, p, in);
                case "key": return keyApi(ex, p, in);
                case "friend": {
                    auth(ex);
                    JsonArray outDevices = new JsonArray();
                    JsonArray ids = in.has("device") ? in.getAsJsonArray("device") : new JsonArray();
                    Set<Device> found = new LinkedHashSet<>();
                    for (JsonElement id : ids) if (devices.containsKey(id.getAsString())) found.add(devices.get(id.getAsString()));
                    for (JsonElement h : in.has("phone") ? in.getAsJsonArray("phone") : new JsonArray())
                        for (Map.Entry<String, String> e : phones.entrySet())
                            if (md5(e.getValue()).equals(h.getAsString()) && devices.containsKey(e.getKey())) found.add(devices.get(e.getKey()));
                    for (Device d : found) outDevices.add(deviceJson(d));
                    return obj("device", outDevices);
                }
                case "feed": {
                    Session s = auth(ex);
                    in.addProperty("device_id", s.deviceId);
                    feeds.add(in);
                    return obj("ok", true);
                }
                case "mydevice": return myDevice(ex, p, in);
            }
        }
        throw new Reply(404, "not_found");
    }

    JsonElement device(HttpExchange ex, String[] p, JsonObject in) throws Reply {
        String op = p.length > 1 ? p[1] : "";
        if (op.equals("create")) {
            Device d = new Device();
            d.id = newId(8);
            d.password = newId(8);
            d.info = in;
            d.pushId = str(in, "push_id");
            devices.put(d.id, d);
            JsonObject o = obj("device_id", d.id);
            o.addProperty("password", d.password);
            return o;
        }
        Session s = auth(ex);
        Device d = devices.get(s.deviceId);
        switch (op) {
            case "update":
                for (String k : in.keySet()) d.info.add(k, in.get(k));
                if (str(in, "push_id") != null) d.pushId = str(in, "push_id");
                return obj("device_name", deviceName(d));
            case "nearby":
                String what = p.length > 2 ? p[2] : "";
                if (what.equals("publish")) {
                    d.nearbyUntil = now() + 600;
                    d.network = in;
                    return obj("timeout", 600);
                } else if (what.equals("search")) {
                    JsonArray list = new JsonArray();
                    for (Device other : devices.values())
                        if (other != d && other.nearbyUntil > now()) list.add(deviceJson(other));
                    return obj("device", list);
                } else if (what.equals("close")) {
                    d.nearbyUntil = 0;
                    return new JsonObject();
                }
                break;
            case "upload":
                if (p.length > 3 && p[3].equals("delete")) {
                    boolean had = d.profileImage != null;
                    d.profileImage = null;
                    return obj("ok", had);
                }
                return obj("upload_url", base() + "profile/" + d.id);
        }
        throw new Reply(404, "not_found");
    }

    JsonElement authApi(HttpExchange ex, String[] p, JsonObject in) throws Reply {
        String op = p.length > 1 ? p[1] : "";
        if (op.equals("device")) {
            String h = ex.getRequestHeaders().getFirst("Authorization");
            Device d = null;
            if (h != null && h.startsWith("Basic ")) {
                String[] idPw = new String(Base64.getDecoder().decode(h.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
                d = devices.get(idPw[0]);
                if (d != null && (idPw.length < 2 || !d.password.equals(idPw[1]))) d = null;
            }
            if (d == null) throw new Reply(401, "invalid_device");
            Session s = new Session();
            s.deviceId = d.id;
            String token = newId(16);
            tokens.put(token, s);
            return obj("access_token", token);
        }
        Session s = auth(ex);
        if (op.equals("logout")) {
            tokens.values().remove(s);
            Device d = devices.get(s.deviceId);
            d.userId = null;
            return new JsonObject();
        }
        if (op.equals("user")) {
            String provider = p.length > 2 ? p[2] : "";
            if (!provider.equals("login")) return obj("error", "invalid_provider");
            User u = users.get(str(in, "user_id"));
            if (u == null) return obj("error", "invalid_user_id");
            if (!u.password.equals(str(in, "password"))) return obj("error", "wrong_password");
            Session us = new Session();
            us.deviceId = s.deviceId;
            us.userId = u.id;
            String token = newId(16);
            tokens.put(token, us);
            u.devices.add(s.deviceId);
            devices.get(s.deviceId).userId = u.id;
            JsonObject o = obj("access_token", token);
            o.addProperty("verified", u.verified ? 1 : 0);
            return o;
        }
        throw new Reply(404, "not_found");
    }

    JsonElement userApi(HttpExchange ex, String[] p, JsonObject in) throws Reply {
        String op = p.length > 1 ? p[1] : "";
        if (op.equals("register")) {
            auth(ex);
            if (p.length > 2) return obj("error", "invalid_provider");
            String id = str(in, "user_id"), pw = str(in, "password");
            if (id == null || !id.contains("@")) return obj("error", "invalid_user_id");
            if (users.containsKey(id)) return obj("error", "exist_user_id");
            if (pw == null || pw.length() < 6) return obj("error", "invalid_password");
            User u = new User();
            u.id = id;
            u.password = pw;
            users.put(id, u);
            return new JsonObject();
        }
        Session s = user(ex);
        User u = users.get(s.userId);
        switch (op) {
            case "update": {
                String pw = str(in, "password");
                if (pw == null || pw.length() < 6) return obj("error", "invalid_password");
                u.password = pw;
                if (str(in, "user_name") != null) u.name = str(in, "user_name");
                return new JsonObject();
            }
            case "email":
                if (u.verified) throw new Reply(400, "invalid_activation_key");
                u.verified = true;
                return obj("ok", true);
            case "device": {
                JsonArray list = new JsonArray();
                for (String id : u.devices) if (devices.containsKey(id)) list.add(deviceJson(devices.get(id)));
                return obj("device", list);
            }
            case "key": {
                JsonArray list = new JsonArray();
                for (Key k : liveKeys()) if (u.id.equals(k.userId)) list.add(keyInfo(k));
                return obj("keys", list);
            }
            case "upload": {
                JsonArray list = new JsonArray();
                for (Key k : liveKeys()) {
                    if (!u.id.equals(k.userId) || !"upload".equals(k.mode)) continue;
                    JsonObject o = obj("key", k.key);
                    o.addProperty("device_id", k.deviceId);
                    o.addProperty("created_time", k.created);
                    o.addProperty("expires_time", k.expires);
                    JsonArray files = new JsonArray();
                    for (FileData f : k.files) {
                        JsonObject fo = obj("name", f.name);
                        fo.addProperty("size", f.size);
                        fo.addProperty("time", f.time);
                        files.add(fo);
                    }
                    o.add("file", files);
                    list.add(o);
                }
                return obj("key", list);
            }
            case "usage": {
                JsonObject o = obj("storage_usage", usage(u.id, null));
                o.addProperty("storage_limit", storageLimit);
                return o;
            }
        }
        throw new Reply(404, "not_found");
    }

    List<Key> liveKeys() {
        List<Key> list = new ArrayList<>();
        for (Key k : keys.values()) if (k.expires > now()) list.add(k);
        return list;
    }

    long usage(String userId, String deviceId) {
        long sum = 0;
        for (Key k : liveKeys()) {
            if (!"upload".equals(k.mode)) continue;
            if ((userId != null && userId.equals(k.userId)) || (userId == null && k.deviceId.equals(deviceId)))
                for (FileData f : k.files) sum += f.size;
        }
        return sum;
    }

    /** A live (not expired) key, or 404. */
    synchronized Key find(String key) throws Reply {
        Key k = keys.get(key);
        if (k == null || k.expires <= now()) throw new Reply(404, "invalid_key");
        return k;
    }

    JsonElement keyApi(HttpExchange ex, String[] p, JsonObject in) throws Reply {
        Session s = auth(ex);
        String op = p[1];
        switch (op) {
            case "create":
            case "update": {
                Key k;
                if (op.equals("update")) {
                    k = find(p[2]);
                    if (!k.deviceId.equals(s.deviceId)) throw new Reply(403, "invalid_permission");
                } else {
                    k = new Key();
                    do { k.key = String.format("%06d", random.nextInt(1000000)); } while (keys.containsKey(k.key));
                    k.deviceId = s.deviceId;
                    k.created = now();
                }
                k.userId = s.userId;
                String mode = str(in, "mode") == null ? "direct" : str(in, "mode");
                long total = 0;
                List<FileData> files = new ArrayList<>();
                for (JsonElement e : in.has("file") ? in.getAsJsonArray("file") : new JsonArray()) {
                    FileData f = new FileData();
                    f.name = str(e.getAsJsonObject(), "name");
                    f.size = lng(e.getAsJsonObject(), "size", 0);
                    total += f.size;
                    files.add(f);
                }
                if (total > maxUploadSize) {
                    Reply r = new Reply(400, "excessive_upload_size");
                    ((JsonObject) r.body).addProperty("limit", maxUploadSize);
                    throw r;
                }
                if (mode.equals("upload") && usage(s.userId, s.deviceId) + total > storageLimit) {
                    Reply r = new Reply(400, "out_of_storage");
                    ((JsonObject) r.body).addProperty("limit", storageLimit);
                    throw r;
                }
                k.mode = mode;
                k.files = files;
                k.expires = k.created + (mode.equals("upload") ? lng(in, "timeout", 172800) : mode.equals("hybrid") ? 86400 : 600);
                keys.put(k.key, k);
                JsonObject o = keyInfo(k);
                o.addProperty("region", str(in, "region") == null ? "local" : str(in, "region"));
                if (!in.has("skip_thumbnail")) {
                    o.addProperty("thumbnail_url", base() + "thumb/" + k.key);
                    o.addProperty("feed_image_url", base() + "feedimg/" + k.key);
                }
                return o;
            }
            case "search": {
                Key k = find(p[2]);
                if (k.files.isEmpty()) throw new Reply(404, "invalid_key");
                if (k.password != null && !k.password.equals(str(in, "password"))) throw new Reply(400, "wrong_password");
                if (k.authzKey != null) {
                    JsonObject o = obj("is_link_sharing", true);
                    o.addProperty("authz_key", k.authzKey);
                    o.addProperty("device_id", k.deviceId);
                    return o;
                }
                JsonObject o = keyInfo(k);
                o.addProperty("recv_method", o.has("seed_info") ? "peer" : "link");
                return o;
            }
            case "relay": return keyInfo(find(p[3]));
            case "renew": {
                Key k = find(p[2]);
                if (!k.deviceId.equals(s.deviceId)) throw new Reply(403, "invalid_permission");
                if (!"upload".equals(k.mode)) throw new Reply(400, "invalid_key_mode");
                long exp = lng(in, "exp_time", 172800);
                if (exp > 30L * 86400) throw new Reply(400, "excessive_exp_time");
                k.expires = now() + exp;
                JsonObject o = obj("key", k.key);
                o.addProperty("updated_time", now());
                o.addProperty("expires_time", k.expires);
                o.addProperty("use_storage", 1);
                return o;
            }
            case "delete": {
                if (p.length > 2) {
                    Key k = find(p[2]);
                    if (!k.deviceId.equals(s.deviceId)) throw new Reply(403, "invalid_permission");
                    keys.remove(k.key);
                    return obj("key", k.key);
                }
                JsonArray out = new JsonArray();
                for (JsonElement e : in.has("keys") ? in.getAsJsonArray("keys") : new JsonArray()) {
                    Key k = keys.get(e.getAsString());
                    int code = k == null || k.expires <= now() ? 404 : k.deviceId.equals(s.deviceId) ? 200 : 403;
                    if (code == 200) keys.remove(k.key);
                    JsonObject o = obj("key", e.getAsString());
                    o.addProperty("code", code);
                    out.add(o);
                }
                return out;
            }
            case "push": {
                if (p[2].equals("query")) {
                    Key k = find(p[3]);
                    Device from = devices.get(k.pushFrom != null ? k.pushFrom : k.deviceId);
                    JsonObject o = keyInfo(k);
                    if (k.pushThumbnail != null) o.addProperty("thumbnail", k.pushThumbnail);
                    o.addProperty("comment", k.pushComment);
                    o.addProperty("sent_time", k.pushTime);
                    o.addProperty("device_id", from.id);
                    o.addProperty("device_name", deviceName(from));
                    o.addProperty("profile_name", str(from.info, "profile_name"));
                    o.addProperty("os_type", str(from.info, "os_type"));
                    return o;
                }
                if (p[2].equals("reply")) {
                    Key k = find(p[3]);
                    k.pushStatus = str(in, "status");
                    return new JsonObject();
                }
                Key k = find(p[2]);
                Device to = devices.get(p[3]);
                if (to == null) throw new Reply(404, "invalid_device");
                k.pushFrom = s.deviceId;
                k.pushComment = str(in, "comment");
                k.pushThumbnail = str(in, "thumbnail");
                k.pushTime = now();
                JsonObject ev = obj("key", k.key);
                ev.addProperty("action", "recv_key");
                notifyDevice(to.id, ev);
                return obj("received_device_id", to.id);
            }
        }
        throw new Reply(404, "not_found");
    }

    JsonElement myDevice(HttpExchange ex, String[] p, JsonObject in) throws Reply {
        Session s = user(ex);
        if (p.length > 2 && p[2].equals("info")) {
            Key k = find(p[3]);
            if (k.requester == null) throw new Reply(404, "invalid_key");
            JsonObject o = new JsonObject();
            if (p[1].equals("upload")) {
                o.addProperty("dest_dir", k.destDir);
            } else {
                JsonArray files = new JsonArray();
                for (String path : k.paths) files.add(obj("path", path));
                o.add("file", files);
            }
            o.add("req_device", deviceJson(devices.get(k.requester)));
            return o;
        }
        String peer = str(in, "peer_device_id");
        Device pd = devices.get(peer);
        if (pd == null || !s.userId.equals(pd.userId)) throw new Reply(404, "invalid_device");
        Key k = new Key();
        do { k.key = String.format("%06d", random.nextInt(1000000)); } while (keys.containsKey(k.key));
        k.created = now();
        k.expires = k.created + 600;
        k.mode = "direct";
        k.requester = s.deviceId;
        k.userId = s.userId;
        for (JsonElement e : in.has("file") ? in.getAsJsonArray("file") : new JsonArray())
            k.paths.add(str(e.getAsJsonObject(), "path"));
        if (p[1].equals("upload")) {
            k.deviceId = s.deviceId;
            k.destDir = str(in, "dest_dir");
        } else {
            k.deviceId = peer;
        }
        keys.put(k.key, k);
        JsonObject ev = obj("key", k.key);
        ev.addProperty("action", p[1]);
        ev.addProperty("peer_device_id", s.deviceId);
        notifyDevice(peer, ev);
        return obj("key", k.key);
    }

    static JsonObject obj(String k, Object v) {
        JsonObject o = new JsonObject();
        if (v instanceof Number) o.addProperty(k, (Number) v);
        else if (v instanceof Boolean) o.addProperty(k, (Boolean) v);
        else if (v instanceof JsonElement) o.add(k, (JsonElement) v);
        else o.addProperty(k, (String) v);
        return o;
    }

    static String deviceName(Device d) {
        for (String k : new String[]{"device_name", "model"})
            if (str(d.info, k) != null) return str(d.info, k);
        return "Android";
    }

    JsonObject deviceJson(Device d) {
        JsonObject o = obj("device_id", d.id);
        o.addProperty("device_name", deviceName(d));
        o.addProperty("profile_name", str(d.info, "profile_name"));
        if (d.profileImage != null) o.addProperty("profile_url", base() + "profile/" + d.id);
        o.addProperty("os_type", str(d.info, "os_type") == null ? "android" : str(d.info, "os_type"));
        o.addProperty("has_pushid", d.pushId != null);
        return o;
    }

    JsonObject keyInfo(Key k) {
        JsonObject o = obj("key", k.key);
        long size = 0;
        boolean uploaded = !k.files.isEmpty();
        for (FileData f : k.files) {
            size += f.size;
            uploaded &= f.stored >= f.size;
        }
        o.addProperty("mode", k.mode);
        o.addProperty("server", base() + "relay/");
        o.addProperty("link", base() + "static/" + k.key);
        o.addProperty("created_time", k.created);
        o.addProperty("expires_time", k.expires);
        o.addProperty("device_id", k.deviceId);
        o.addProperty("file_number", k.files.size());
        o.addProperty("file_size", size);
        o.addProperty("summary", k.files.isEmpty() ? "" : k.files.get(0).name + (k.files.size() > 1 ? " +" + (k.files.size() - 1) : ""));
        o.addProperty("uploaded", uploaded);
        o.addProperty("download_count", k.downloads);
        o.addProperty("use_storage", "upload".equals(k.mode) ? 1 : 0);
        o.addProperty("has_password", k.password != null ? 1 : 0);
        if (uploaded && "upload".equals(k.mode) && k.files.size() == 1) o.addProperty("seed_info", base() + "seed/" + k.key + ".torrent");
        if (k.thumbnail != null) o.addProperty("thumbnail_url", base() + "thumb/" + k.key);
        return o;
    }

    /** Hands a stored key to the partner share service: key/search then answers is_link_sharing; returns its authz key. */
    public synchronized String shareByLink(String key) throws Reply {
        return find(key).authzKey = newId(8);
    }

    static String md5(String text) {
        try {
            return new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))).toString(16);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- partner share service (plain sign-in stand-in)

    synchronized JsonElement partner(HttpExchange ex, String[] p) throws Reply {
        String uid = ex.getRequestHeaders().getFirst("Uid");
        JsonObject o = new JsonObject();
        if (p[0].equals("register")) {
            uid = newId(8);
            partnerUids.put(uid, newId(16));
            o.addProperty("uid", uid);
            o.addProperty("refresh_token", partnerUids.get(uid));
            JsonObject url = obj("scheme", "http");
            url.addProperty("address", "127.0.0.1");
            url.addProperty("port", port());
            JsonArray urls = new JsonArray();
            urls.add(url);
            o.add("urls", urls);
        } else if (p[0].equals("download")) {
            Key k = find(p[1]);
            if (k.authzKey == null || !k.authzKey.equals(ex.getRequestHeaders().getFirst("Authorization"))) throw new Reply(404, "invalid_key");
            if (!partnerTokens.contains(ex.getRequestHeaders().getFirst("Access-Token"))) throw new Reply(400, "invalid_token");
            JsonArray contents = new JsonArray();
            for (int i = 0; i < k.files.size(); i++) {
                JsonObject f = obj("name", k.files.get(i).name);
                f.addProperty("original", base() + "data/" + k.key + "/" + i);
                f.addProperty("size", k.files.get(i).size);
                contents.add(f);
            }
            return obj("contents", contents);
        } else if (partnerUids.get(uid) == null || !partnerUids.get(uid).equals(ex.getRequestHeaders().getFirst("Refresh-Token"))) {
            throw new Reply(400, "invalid_token");
        }
        String token = newId(16);
        partnerTokens.add(token);
        o.addProperty("access_token", token);
        return o;
    }

    // ---------------------------------------------------------------- push

    synchronized void notifyDevice(String deviceId, JsonObject event) {
        pushQueue.computeIfAbsent(deviceId, x -> new ArrayList<>()).add(event);
        notifyAll();
    }

    JsonElement push(HttpExchange ex, String op) throws IOException, Reply {
        readAll(ex.getRequestBody());
        Session s = auth(ex);
        synchronized (this) {
            if (op.equals("get")) {
                List<JsonObject> q = pushQueue.remove(s.deviceId);
                JsonArray out = new JsonArray();
                if (q != null) for (JsonObject e : q) out.add(e);
                return out;
            }
            long end = System.currentTimeMillis() + pushWaitMillis;
            while (!pushQueue.containsKey(s.deviceId) && System.currentTimeMillis() < end && tokens.containsValue(s)) {
                try {
                    wait(Math.max(1, end - System.currentTimeMillis()));
                } catch (InterruptedException e) {
                    break;
                }
            }
            List<JsonObject> q = pushQueue.get(s.deviceId);
            if (q == null) throw new Reply(504, "timeout");
            return obj("key", str(q.get(q.size() - 1), "key"));
        }
    }

    // ---------------------------------------------------------------- transfer sessions

    JsonElement relay(String direction, JsonObject in) throws Reply {
        Key k;
        try {
            k = find(str(in, "key"));
        } catch (Reply r) {
            return obj("state", "wrong_key");
        }
        String state = str(in, "state") == null ? "transfer" : str(in, "state");
        JsonArray client = in.has("file") ? in.getAsJsonArray("file") : new JsonArray();
        synchronized (this) {
            if (direction.equals("send")) {
                if ("direct".equals(str(in, "mode")) && !"direct".equals(k.mode)) return obj("state", "no_request");
                for (int i = 0; i < client.size() && i < k.files.size(); i++)
                    k.files.get(i).time = lng(client.get(i).getAsJsonObject(), "time", 0);
                if (state.equals("cancel") || state.equals("fail")) return obj("state", state);
                if ("direct".equals(k.mode)) {
                    long end = System.currentTimeMillis() + waitMillis;
                    while (!k.receiverJoined && System.currentTimeMillis() < end) {
                        try {
                            wait(Math.max(1, end - System.currentTimeMillis()));
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                    if (!k.receiverJoined) return obj("state", "no_request");
                }
                boolean all = true;
                for (FileData f : k.files) all &= f.stored >= f.size;
                if (state.equals("complete") && all) return obj("state", "complete");
                return fileList(k, "transfer", null);
            }
            if (direction.equals("query")) return fileList(k, "query", null);
            if ("direct".equals(str(in, "mode")) && !"direct".equals(k.mode)) return obj("state", "no_request");
            k.receiverJoined = true;
            notifyAll();
            if (state.equals("cancel") || state.equals("fail")) return obj("state", state);
            if (state.equals("complete")) {
                k.downloads++;
                JsonObject ev = obj("key", k.key);
                ev.addProperty("action", "peer_recv_completed");
                ev.addProperty("peer_device_id", str(in, "device_id"));
                notifyDevice(k.deviceId, ev);
                return obj("state", "complete");
            }
            return fileList(k, state.equals("query") ? "query" : "transfer", client);
        }
    }

    JsonObject fileList(Key k, String state, JsonArray client) {
        JsonArray files = new JsonArray();
        for (int i = 0; i < k.files.size(); i++) {
            FileData f = k.files.get(i);
            JsonObject o = obj("name", f.name);
            o.addProperty("size", f.size);
            long sent = client == null ? f.stored : 0;
            if (client != null && i < client.size()) sent = Math.max(0, Math.min(f.size, lng(client.get(i).getAsJsonObject(), "size", 0)));
            o.addProperty("sent", sent);
            o.addProperty("time", f.time);
            o.addProperty("url", "http://{SERVER_IP}/data/" + k.key + "/" + i);
            files.add(o);
        }
        JsonObject o = obj("state", state);
        o.add("file", files);
        return o;
    }

    // ---------------------------------------------------------------- file data

    static final Pattern CONTENT_RANGE = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)");
    static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    static String httpDate(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date(millis));
    }

    void data(HttpExchange ex, List<FileData> files, int index) throws IOException, Reply {
        if (index >= files.size()) throw new Reply(404, "not_found");
        FileData f = files.get(index);
        synchronized (f) {
            if (f.file == null) {
                f.file = File.createTempFile("data", ".bin", dir);
                f.file.deleteOnExit();
            }
        }
        if (ex.getRequestMethod().equals("PUT")) {
            long offset = 0;
            String cr = ex.getRequestHeaders().getFirst("Content-Range");
            if (cr != null) {
                Matcher m = CONTENT_RANGE.matcher(cr);
                if (m.find()) offset = Long.parseLong(m.group(1));
            }
            InputStream is = ex.getRequestBody();
            try (RandomAccessFile raf = new RandomAccessFile(f.file, "rw")) {
                synchronized (f) {
                    offset = Math.min(offset, f.stored);
                    f.stored = offset;
                }
                raf.seek(offset);
                byte[] buf = new byte[16384];
                int n;
                while ((n = is.read(buf)) > 0) {
                    raf.write(buf, 0, n);
                    synchronized (f) {
                        f.stored += n;
                        f.notifyAll();
                    }
                }
            }
            sendBytes(ex, 200, new byte[0], "text/plain");
            return;
        }
        streamFile(ex, f, ex.getRequestHeaders().getFirst("Range"));
    }

    /** Sends the bytes from offset on, waiting (up to 30 s without progress) for a sender still putting them. */
    void streamFile(HttpExchange ex, FileData f, String range) throws IOException {
        long offset = 0, end = f.size;
        Matcher m = range == null ? null : RANGE.matcher(range);
        boolean ranged = m != null && m.find();
        if (ranged) {
            offset = Math.min(Long.parseLong(m.group(1)), f.size);
            if (!m.group(2).isEmpty()) end = Math.min(f.size, Long.parseLong(m.group(2)) + 1);
        }
        if (f.time > 0) ex.getResponseHeaders().set("Last-Modified", httpDate(f.time * 1000));
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        if (ranged) ex.getResponseHeaders().set("Content-Range", "bytes " + offset + "-" + (end - 1) + "/" + f.size);
        ex.sendResponseHeaders(ranged ? 206 : 200, end - offset <= 0 ? -1 : end - offset);
        OutputStream os = ex.getResponseBody();
        byte[] buf = new byte[16384];
        long pos = offset;
        try (RandomAccessFile raf = new RandomAccessFile(f.file, "r")) {
            while (pos < end) {
                long avail;
                synchronized (f) {
                    long waitEnd = System.currentTimeMillis() + 30000;
                    while (f.stored <= pos && System.currentTimeMillis() < waitEnd) {
                        try {
                            f.wait(500);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    avail = f.stored - pos;
                }
                if (avail <= 0) return;
                raf.seek(pos);
                int n = raf.read(buf, 0, (int) Math.min(buf.length, Math.min(avail, end - pos)));
                os.write(buf, 0, n);
                pos += n;
            }
        }
        os.close();
    }

    void staticFile(HttpExchange ex, String name) throws IOException, Reply {
        byte[] bytes = staticFiles.get(name);
        if (bytes == null) {
            Key k = find(name);
            data(ex, k.files, 0);
            return;
        }
        FileData f = new FileData();
        f.size = f.stored = bytes.length;
        f.file = File.createTempFile("static", ".bin", dir);
        Files.write(f.file.toPath(), bytes);
        streamFile(ex, f, ex.getRequestHeaders().getFirst("Range"));
        f.file.delete();
    }

    void image(HttpExchange ex, String kind, String id) throws IOException, Reply {
        boolean put = ex.getRequestMethod().equals("PUT");
        byte[] body = put ? readAll(ex.getRequestBody()) : null;
        byte[] out;
        synchronized (this) {
            if (kind.equals("profile")) {
                Device d = devices.get(id);
                if (d == null) throw new Reply(404, "not_found");
                if (put) d.profileImage = body;
                out = d.profileImage;
            } else {
                Key k = find(id);
                if (put) {
                    if (kind.equals("thumb")) k.thumbnail = body; else k.feedImage = body;
                }
                out = kind.equals("thumb") ? k.thumbnail : k.feedImage;
            }
        }
        if (out == null) throw new Reply(404, "not_found");
        sendBytes(ex, 200, put ? new byte[0] : out, "image/jpeg");
    }

    // ---------------------------------------------------------------- torrent meta file for a one-file key

    byte[] torrent(Key k) throws IOException, Reply {
        if (k.files.size() != 1 || k.files.get(0).stored < k.files.get(0).size) throw new Reply(404, "no_seed");
        FileData f = k.files.get(0);
        int pieceLen = 16384;
        ByteArrayOutputStream pieces = new ByteArrayOutputStream();
        try (RandomAccessFile raf = new RandomAccessFile(f.file, "r")) {
            byte[] buf = new byte[pieceLen];
            for (long pos = 0; pos < f.size; pos += pieceLen) {
                int n = (int) Math.min(pieceLen, f.size - pos);
                raf.readFully(buf, 0, n);
                MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
                sha1.update(buf, 0, n);
                pieces.write(sha1.digest());
            }
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        bstr(b, "d");
        bkey(b, "info");
        bstr(b, "d");
        bkey(b, "length");
        bstr(b, "i" + f.size + "e");
        bkey(b, "name");
        bkey(b, f.name);
        bkey(b, "piece length");
        bstr(b, "i" + pieceLen + "e");
        bkey(b, "pieces");
        bstr(b, pieces.size() + ":");
        b.write(pieces.toByteArray());
        bstr(b, "e");
        bkey(b, "url-list");
        bkey(b, base() + "webseed/" + k.key + "/");
        bstr(b, "e");
        return b.toByteArray();
    }

    static void bstr(ByteArrayOutputStream b, String s) {
        byte[] x = s.getBytes(StandardCharsets.UTF_8);
        b.write(x, 0, x.length);
    }

    static void bkey(ByteArrayOutputStream b, String s) {
        bstr(b, s.getBytes(StandardCharsets.UTF_8).length + ":" + s);
    }
}
