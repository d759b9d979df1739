// Stand-in for the Fingerprint server (the SDK vendor's, which can't be had here). It runs on
// 127.0.0.1 with a free port, inside the JVM that starts it, and answers from the data that its
// starter gives it: a game catalog and content packages. POST /api/v2 takes {"action", "data"}
// (Catalog, GetUpdates, RegisterPushNotification, Upload); a POST to any other path is a file
// upload; GET serves the update zips and the uploads.
package fpserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class FingerprintServer implements HttpHandler {

    private final HttpServer server;
    private final JSONObject games = new JSONObject();                         // androidPackage -> {appId, localytics}
    private final Map<String, String> packages = new ConcurrentHashMap<String, String>(); // name -> version
    private final Map<String, byte[]> served = new ConcurrentHashMap<String, byte[]>();   // path -> bytes
    private final Map<String, JSONObject> registrations = new ConcurrentHashMap<String, JSONObject>();
    private int uploads = 0;

    public FingerprintServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this);
        server.setExecutor(Executors.newCachedThreadPool());
    }

    public FingerprintServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized void addGame(String androidPackage, String appId, String localytics) throws Exception {
        games.put(androidPackage, new JSONObject().put("appId", appId).put("localytics", localytics));
    }

    // A content package: its files (path -> text) under a top folder named after it, with <name>/version.txt.
    public void addPackage(String name, String version, Map<String, String> files) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry(name + "/version.txt"));
        zip.write(version.getBytes("UTF-8"));
        for (Map.Entry<String, String> file : files.entrySet()) {
            zip.putNextEntry(new ZipEntry(name + "/" + file.getKey()));
            zip.write(file.getValue().getBytes("UTF-8"));
        }
        zip.close();
        served.put(zipPath(name, version), bytes.toByteArray());
        packages.put(name, version);
    }

    // The push token registered for this game and device, or null.
    public String pushToken(String gameId, String deviceId) {
        JSONObject record = registrations.get(gameId + "/" + deviceId);
        return record == null ? null : record.optString("token");
    }

    private static String zipPath(String name, String version) {
        return "/updates/" + name + "-" + version + ".zip";
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (exchange.getRequestMethod().equals("GET")) {
                byte[] body = served.get(path);
                respond(exchange, body == null ? 404 : 200, body == null ? "not found".getBytes() : body);
                return;
            }
            byte[] body = readAll(exchange.getRequestBody());
            if (!path.equals("/api/v2")) {
                answer(exchange, upload(body, ""));
                return;
            }
            // An Upload is a first line of arguments followed by the bytes.
            int newline = indexOf(body, (byte) '\n');
            String head = new String(body, 0, newline == -1 ? body.length : newline, "UTF-8");
            JSONObject request = new JSONObject(head);
            String action = request.optString("action");
            JSONObject data = request.optJSONObject("data");
            if (data == null) data = new JSONObject();
            if (action.equals("Catalog")) {
                answer(exchange, catalog(data));
            } else if (action.equals("GetUpdates")) {
                answer(exchange, getUpdates(data).toString());
            } else if (action.equals("RegisterPushNotification")) {
                answer(exchange, register(data).toString());
            } else if (action.equals("Upload")) {
                byte[] bytes = newline == -1 ? new byte[0] : Arrays.copyOfRange(body, newline + 1, body.length);
                answer(exchange, upload(bytes, "." + data.optString("fileSuffix")));
            } else {
                respond(exchange, 400, ("unknown action " + action).getBytes());
            }
        } catch (Exception e) {
            respond(exchange, 400, String.valueOf(e.getMessage()).getBytes());
        }
    }

    private synchronized String catalog(JSONObject data) {
        JSONObject game = games.optJSONObject(data.optString("androidPackage"));
        return (game == null ? new JSONObject() : game).toString();
    }

    private JSONObject getUpdates(JSONObject data) throws Exception {
        JSONObject versions = data.optJSONObject("versions");
        if (versions == null) versions = new JSONObject();
        JSONArray updates = new JSONArray();
        for (Map.Entry<String, String> p : packages.entrySet()) {
            String name = p.getKey();
            String version = p.getValue();
            String client = newestClientVersion(versions, name);
            if (compare(client, version) < 0) {
                updates.put(new JSONObject()
                        .put("action", "replace")
                        .put("layer", part(client, 0) != part(version, 0) ? "major" : "minor")
                        .put("name", name)
                        .put("url", url() + zipPath(name, version)));
            }
        }
        return new JSONObject().put("bNeedUpdate", updates.length() > 0).put("updates", updates);
    }

    private static String newestClientVersion(JSONObject versions, String name) {
        String newest = "0.0";
        Iterator<String> locations = versions.keys();
        while (locations.hasNext()) {
            JSONObject location = versions.optJSONObject(locations.next());
            String v = location == null ? "" : location.optString(name);
            if (!v.isEmpty() && compare(newest, v) < 0) newest = v;
        }
        return newest;
    }

    // Compares "major.minor" versions.
    private static int compare(String a, String b) {
        int c = part(a, 0) - part(b, 0);
        return c != 0 ? c : part(a, 1) - part(b, 1);
    }

    private static int part(String version, int index) {
        String[] parts = version.trim().split("\\.");
        try {
            return parts.length > index ? Integer.parseInt(parts[index]) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private JSONObject register(JSONObject data) throws Exception {
        if (data.optString("token").isEmpty()) throw new IllegalArgumentException("no token");
        JSONObject record = new JSONObject()
                .put("game_id", data.optString("game_id"))
                .put("device_id", data.optString("device_id"))
                .put("token", data.optString("token"));
        registrations.put(record.getString("game_id") + "/" + record.getString("device_id"), record);
        return record;
    }

    // Keeps the bytes and answers the URL where they are served.
    private synchronized String upload(byte[] bytes, String suffix) {
        if (bytes.length == 0) throw new IllegalArgumentException("nothing to upload");
        String path = "/uploads/" + (++uploads) + suffix;
        served.put(path, bytes);
        return url() + path;
    }

    private static int indexOf(byte[] bytes, byte b) {
        for (int i = 0; i < bytes.length; i++)
            if (bytes[i] == b) return i;
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[32 * 1024];
        for (int len; (len = in.read(buffer)) != -1;)
            out.write(buffer, 0, len);
        return out.toByteArray();
    }

    private static void answer(HttpExchange exchange, String text) throws IOException {
        respond(exchange, 200, text.getBytes("UTF-8"));
    }

    private static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
