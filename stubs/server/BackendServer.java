/*
 * Replacement of the app's backend server, which can't be had here: a small HTTP server on the JDK's own
 * com.sun.net.httpserver, answering the requests the app makes (the app_v2 / fit_v2 envelope methods, the CI
 * proxy endpoint, the weather lookups, file downloads) from its own store. The app reaches it as an HTTP proxy
 * (http.proxyHost / http.proxyPort set to this machine), so the request paths are those of the app's fixed URLs.
 * Start: see README.md.
 */
package server;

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
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BackendServer {

    /** Upload methods: each request is kept under the uid it names. */
    static final String[] UPLOADS = {"linksmart_userinfo", "linksmart_sleep", "linksmart_sport", "linksmart_sport_hr",
            "linksmart_day_sport", "linksmart_day_hr", "linksmart_gps", "linksmart_stat_act", "linksmart_stat_browse",
            "linksmart_feedback"};

    private final File folder;
    private final JsonObject data;
    private HttpServer http;
    private int nextUid = 1001;
    /** device id -> uid */
    final Map<String, Integer> uids = new HashMap<>();
    /** method -> uploads kept (the request contents) */
    final Map<String, List<JsonObject>> uploads = new HashMap<>();
    /** user name -> password, for the CI endpoint's login */
    final Map<String, String> accounts = new HashMap<>();
    /** method -> requests received, whatever the answer */
    final Map<String, Integer> received = new HashMap<>();
    /** code answered to every upload; a test may set it to a failure code */
    public volatile int uploadCode = 0;
    /** uploads still to be answered 503 with no body, as a busy server does; a test may set it */
    public volatile int busyUploads = 0;

    public BackendServer(File folder) throws IOException {
        this.folder = folder;
        this.data = JsonParser.parseString(new String(Files.readAllBytes(new File(folder, "data.json").toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject();
    }

    public int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public synchronized int count(String method) {
        List<JsonObject> list = uploads.get(method);
        return list == null ? 0 : list.size();
    }

    public synchronized int received(String method) {
        return received.getOrDefault(method, 0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
        try {
            if (path.endsWith("/CI/index.php/Api/api")) {
                reply(ex, 200, ci(form(body)).toString());
            } else if (path.endsWith("/index.php/Api/api")) {
                JsonObject envelope = JsonParser.parseString(body).getAsJsonObject();
                if (busyUploads > 0 && java.util.Arrays.asList(UPLOADS).contains(envelope.get("method").getAsString())) {
                    busyUploads--;
                    reply(ex, 503, "");
                    return;
                }
                reply(ex, 200, envelope(envelope.get("method").getAsString(), content(envelope.get("content")),
                        ex.getRequestHeaders().getFirst("Host")).toString());
            } else if (path.equals("/weather/forecast")) {
                reply(ex, 200, forecast(form(ex.getRequestURI().getRawQuery()).getOrDefault("cityid", "")).toString());
            } else {
                File file = new File(new File(folder, "files"), path.substring(path.lastIndexOf('/') + 1));
                if (!file.isFile()) {
                    reply(ex, 404, "");
                    return;
                }
                byte[] bytes = Files.readAllBytes(file.toPath());
                ex.sendResponseHeaders(200, bytes.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(bytes);
                }
            }
        } catch (RuntimeException e) {
            reply(ex, 400, "{\"code\":-1}");
        }
    }

    synchronized JsonObject envelope(String method, JsonObject content, String host) {
        received.merge(method, 1, Integer::sum);
        JsonObject result = new JsonObject();
        if ("linksmart_uid".equals(method)) {
            String device = content.get("Device").getAsString();
            Integer uid = uids.get(device);
            if (uid == null) {
                uid = nextUid++;
                uids.put(device, uid);
            }
            result.addProperty("code", 0);
            result.add("data", uidData(uid));
        } else if ("linksmart_uidcheck".equals(method)) {
            Integer uid = uids.get(content.get("Device").getAsString());
            result.addProperty("code", uid == null ? 1 : 0);
            if (uid != null) {
                result.add("data", uidData(uid));
            }
        } else if ("linksmart_clearall".equals(method)) {
            String uid = content.get("Uid").getAsString();
            for (List<JsonObject> list : uploads.values()) {
                list.removeIf(c -> uid.equals(uidOf(c)));
            }
            uids.values().removeIf(u -> uid.equals(String.valueOf(u)));
            result.addProperty("code", 0);
        } else if ("linksmart_firmcheck".equals(method)) {
            uploads.computeIfAbsent(method, k -> new ArrayList<>()).add(content); // kept so that checks can be counted
            return firmware(content.has("Model") ? content.get("Model").getAsString() : "", host);
        } else if ("hitfit_getip".equals(method)) {
            result.addProperty("code", 0);
            result.addProperty("data", data.get("ipCity").getAsString());
        } else if ("weather_search".equals(method)) {
            result.addProperty("code", 0);
            result.add("data", searchCity(content.get("Location").getAsString()));
        } else if (java.util.Arrays.asList(UPLOADS).contains(method)) {
            if (uploadCode == 0) {
                uploads.computeIfAbsent(method, k -> new ArrayList<>()).add(content);
            }
            result.addProperty("code", uploadCode);
            result.addProperty("data", "");
        } else {
            result.addProperty("code", -1);
            result.addProperty("data", "unknown method");
        }
        return result;
    }

    private static JsonObject uidData(int uid) {
        JsonObject data = new JsonObject();
        data.addProperty("Uid", uid);
        return data;
    }

    private static String uidOf(JsonObject content) {
        for (Map.Entry<String, JsonElement> e : content.entrySet()) {
            if (e.getKey().equalsIgnoreCase("uid") && e.getValue().isJsonPrimitive()) {
                return e.getValue().getAsString();
            }
        }
        return null;
    }

    /** Firmware files are held as files/firmware_<Model>_<version>.<ext>; the newest version is answered. */
    private JsonObject firmware(String model, String host) {
        JsonObject result = new JsonObject();
        String best = null;
        String bestVersion = null;
        File[] files = new File(folder, "files").listFiles();
        String prefix = "firmware_" + model + "_";
        for (File f : files == null ? new File[0] : files) {
            String name = f.getName();
            if (!model.isEmpty() && name.startsWith(prefix) && name.lastIndexOf('.') > prefix.length()) {
                String version = name.substring(prefix.length(), name.lastIndexOf('.'));
                if (bestVersion == null || newer(version, bestVersion)) {
                    best = name;
                    bestVersion = version;
                }
            }
        }
        if (best == null) {
            result.addProperty("code", 1);
            return result;
        }
        result.addProperty("code", 0);
        result.addProperty("version", bestVersion);
        result.addProperty("serial", model);
        result.addProperty("path", "http://" + host + "/firmware/" + best);
        return result;
    }

    /** The CI endpoint: login, register, password reset, profile and device updates, app update check. */
    synchronized JsonObject ci(Map<String, String> params) {
        JsonObject result = new JsonObject();
        String method = params.getOrDefault("method", "");
        String user = params.getOrDefault("username", "");
        String password = params.get("password");
        int code = 0;
        String reason = "";
        if ("login".equals(method)) {
            if (password == null || !password.equals(accounts.get(user))) {
                code = 1;
                reason = "wrong user name or password";
            }
        } else if ("register".equals(method)) {
            if (user.isEmpty() || accounts.containsKey(user)) {
                code = 1;
                reason = "user exists";
            } else {
                accounts.put(user, password);
            }
        } else if ("reset_password".equals(method)) {
            if (!accounts.containsKey(user)) {
                code = 1;
                reason = "unknown user";
            } else {
                accounts.put(user, password);
            }
        } else if ("check_update".equals(method)) {
            result.addProperty("update", newer(data.get("appVersion").getAsString(), params.getOrDefault("version", "0")));
        } else if (!"update_user_info".equals(method) && !"update_device".equals(method)) {
            code = 1;
            reason = "unknown method";
        }
        result.addProperty("code", code);
        result.addProperty("reason", reason);
        return result;
    }

    /** Dotted version numbers, compared part by part. */
    static boolean newer(String latest, String current) {
        String[] a = latest.split("\\."), b = current.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? Integer.parseInt(a[i]) : 0, y = i < b.length ? Integer.parseInt(b[i]) : 0;
            if (x != y) {
                return x > y;
            }
        }
        return false;
    }

    /** A city by "lng,lat" (the nearest one) or by name. */
    private JsonObject searchCity(String location) {
        String[] lngLat = location.split(",");
        JsonObject best = null;
        double bestDistance = Double.MAX_VALUE;
        for (JsonElement e : data.getAsJsonArray("cities")) {
            JsonObject city = e.getAsJsonObject();
            double d = lngLat.length < 2 ? (city.get("location").getAsString().equalsIgnoreCase(location.trim()) ? 0 : -1)
                    : Math.pow(city.get("lon").getAsDouble() - Double.parseDouble(lngLat[0]), 2)
                    + Math.pow(city.get("lat").getAsDouble() - Double.parseDouble(lngLat[1]), 2);
            if (d >= 0 && d < bestDistance) {
                bestDistance = d;
                best = city;
            }
        }
        JsonObject result = new JsonObject();
        JsonArray basic = new JsonArray();
        if (best != null) {
            basic.add(best);
        }
        result.add("basic", basic);
        return result;
    }

    private JsonObject forecast(String cityId) {
        JsonObject result = new JsonObject();
        JsonElement days = data.getAsJsonObject("forecasts").get(cityId);
        result.addProperty("code", days == null ? 1 : 0);
        if (days != null) {
            JsonObject forecast = new JsonObject();
            forecast.add("daily_forecast", days);
            result.add("data", forecast);
        }
        return result;
    }

    private static JsonObject content(JsonElement content) {
        if (content == null || content.isJsonNull()) {
            return new JsonObject();
        }
        JsonElement parsed = content.isJsonPrimitive() ? JsonParser.parseString(content.getAsString()) : content;
        if (parsed.isJsonObject()) {
            return parsed.getAsJsonObject();
        }
        JsonObject rows = new JsonObject();
        rows.add("rows", parsed);
        return rows;
    }

    static Map<String, String> form(String text) {
        Map<String, String> map = new HashMap<>();
        if (text == null) {
            return map;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange ex, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
        ex.close();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File folder = new File(args.length > 1 ? args[1] : "stubs/server");
        System.out.println("Backend replacement listening on 127.0.0.1:" + new BackendServer(folder).start(port));
    }
}
