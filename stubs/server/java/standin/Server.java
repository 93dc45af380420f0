// Stand-in for the app's server: a small working HTTP server that answers the app's API calls from in-memory data.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * POST (form-encoded or multipart) or GET to /<method>/<subMethod> answers HTTP 200 with
 * {"status":{"code":N,"message":"..."},"data":...}; GET /images/<name> serves images; /youtube/ is YoutubeStandIn.
 */
public final class Server {

    public static final Path IMAGES = Paths.get("stubs", "server", "images");
    public static final Path SEED = Paths.get("stubs", "server", "seed.json");

    /** One API call: returns the "data" of the answer or throws Fail. */
    interface Call {
        Object answer(Request r) throws Exception;
    }

    /** An API status other than 200. */
    static final class Fail extends Exception {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** An uploaded file part. */
    static final class Part {
        final String fileName;
        final String contentType;
        final byte[] bytes;

        Part(String fileName, String contentType, byte[] bytes) {
            this.fileName = fileName;
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    /** The fields and file parts of a request (query string, form-encoded or multipart body). */
    static final class Form {
        final Map<String, String> fields = new HashMap<>();
        final Map<String, Part> files = new HashMap<>();
    }

    /** One API request, with helpers for the params every call checks. */
    static final class Request {
        final Store store;
        final Form form;

        Request(Store store, Form form) {
            this.store = store;
            this.form = form;
        }

        /** The value, or null when missing or blank. */
        String opt(String key) {
            String v = form.fields.get(key);
            return v == null || v.trim().isEmpty() ? null : v.trim();
        }

        String need(String key) throws Fail {
            String v = opt(key);
            if (v == null)
                throw new Fail(400, "Missing " + key);
            return v;
        }

        int page() throws Fail {
            return number("pag", 1);
        }

        int number(String key, int fallback) throws Fail {
            String v = opt(key);
            if (v == null)
                return fallback;
            try {
                int n = Integer.parseInt(v);
                if (n >= 1)
                    return n;
            } catch (NumberFormatException e) {
            }
            throw new Fail(400, "Invalid " + key);
        }

        /** The user of a valid token, or null. */
        JSONObject userOrNull() {
            String token = opt("token");
            return token == null ? null : store.userOfToken(token);
        }

        JSONObject user() throws Fail {
            JSONObject u = userOrNull();
            if (u == null)
                throw new Fail(401, "Invalid token");
            return u;
        }

        String userId() {
            JSONObject u = userOrNull();
            return u == null ? null : u.optString("user_id");
        }

        /** The site id: site_id, else the token user's team; it must name a team. */
        String site() throws Fail {
            String site = opt("site_id");
            if (site == null) {
                JSONObject u = userOrNull();
                if (u == null)
                    throw new Fail(400, "Missing site_id");
                site = u.optString("team_id");
            }
            if (store.row("teams", "team_id", site) == null)
                throw new Fail(404, "Unknown site");
            return site;
        }

        Part file(String name) throws Fail {
            Part p = form.files.get(name);
            if (p == null || p.bytes.length == 0)
                throw new Fail(400, "Missing " + name);
            return p;
        }
    }

    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Store store;
    private final Map<String, Call> calls = new HashMap<>();

    private Server(int port) throws IOException, JSONException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        store = new Store(new String(Files.readAllBytes(SEED), StandardCharsets.UTF_8), url());
        MainCalls.register(calls);
        AuthCalls.register(calls);
        MatchCalls.register(calls);
        NewsCalls.register(calls);
        new MediaCalls("photos").register(calls);
        new MediaCalls("videos").register(calls);
        for (String ns : CommentCalls.NAMESPACES)
            new CommentCalls(ns).register(calls);
        PollCalls.register(calls);
        for (String ns : CommentCalls.NAMESPACES)
            new SingleCommentCalls(ns).register(calls);
        ActivityCalls.register(calls);
        AccountCalls.register(calls);
        BetsCalls.register(calls);
        DirectoryCalls.register(calls);
        MatchDayCalls.register(calls);
        MessageCalls.register(calls);
        ProfileCalls.register(calls);
        SocialCalls.register(calls);
        http.createContext("/", this::handle);
        http.createContext("/youtube/", new YoutubeStandIn());
        http.setExecutor(executor);
        http.start();
    }

    /** Starts a server on 127.0.0.1 (port 0 = any free port) with a fresh copy of the seed data. */
    public static Server start(int port) {
        try {
            return new Server(port);
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot start the stand-in server", e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) {
        Server server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8480);
        System.out.println(server.url());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/images/")) {
                serveImage(ex, path.substring("/images/".length()));
                return;
            }
            String[] parts = path.replaceAll("^/+|/+$", "").split("/");
            Call call = parts.length == 2 ? calls.get(parts[0] + "/" + parts[1]) : null;
            JSONObject answer;
            if (call == null) {
                answer = envelope(404, "Unknown call", null);
            } else {
                Request request = new Request(store, readForm(ex));
                synchronized (store) {
                    answer = answer(call, request);
                }
            }
            send(ex, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static JSONObject answer(Call call, Request request) {
        try {
            return envelope(200, "OK", call.answer(request));
        } catch (Fail f) {
            return envelope(f.code, f.getMessage(), null);
        } catch (Exception e) {
            return envelope(500, String.valueOf(e), null);
        }
    }

    private static JSONObject envelope(int code, String message, Object data) {
        JSONObject status = obj("code", code, "message", message);
        return data == null ? obj("status", status) : obj("status", status, "data", data);
    }

    private void serveImage(HttpExchange ex, String name) throws IOException {
        byte[] bytes;
        synchronized (store) {
            bytes = store.uploads.get(name);
        }
        Path file = IMAGES.resolve(name).normalize();
        if (bytes == null && file.startsWith(IMAGES) && Files.isRegularFile(file))
            bytes = Files.readAllBytes(file);
        if (bytes == null) {
            send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream";
        send(ex, 200, type, bytes);
    }

    static void send(HttpExchange ex, int httpStatus, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(httpStatus, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** Reads the query string and a form-encoded or multipart/form-data body. */
    static Form readForm(HttpExchange ex) throws IOException {
        Form form = new Form();
        decodeInto(form.fields, ex.getRequestURI().getRawQuery());
        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type == null ? "" : type);
        if (type != null && type.toLowerCase().startsWith("multipart/form-data") && boundary.find())
            readMultipart(form, body, boundary.group(1));
        else
            decodeInto(form.fields, new String(body, StandardCharsets.UTF_8));
        return form;
    }

    private static void decodeInto(Map<String, String> map, String encoded) {
        if (encoded == null || encoded.isEmpty())
            return;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static void readMultipart(Form form, byte[] body, String boundary) {
        byte[] all = new byte[body.length + 2];
        all[0] = '\r';
        all[1] = '\n';
        System.arraycopy(body, 0, all, 2, body.length);
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(all, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            if (start + 2 > all.length || (all[start] == '-' && all[start + 1] == '-'))
                break;
            int next = indexOf(all, delimiter, start);
            int headersEnd = indexOf(all, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || headersEnd < 0 || headersEnd > next)
                break;
            String headers = new String(all, start, headersEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(all, headersEnd + 4, next);
            String name = headerParam(headers, "name");
            String fileName = headerParam(headers, "filename");
            Matcher ct = Pattern.compile("(?i)content-type:\\s*([^\\r\\n]+)").matcher(headers);
            if (name != null) {
                if (fileName != null)
                    form.files.put(name, new Part(fileName, ct.find() ? ct.group(1).trim() : null, content));
                else
                    form.fields.put(name, new String(content, StandardCharsets.UTF_8));
            }
            at = next;
        }
    }

    private static String headerParam(String headers, String key) {
        Matcher m = Pattern.compile("[;\\s]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++)
                if (data[i + j] != pattern[j])
                    continue outer;
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0)
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /** A JSON object from key/value pairs; a Java null becomes JSON null. */
    static JSONObject obj(Object... keysAndValues) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2)
                o.put((String) keysAndValues[i], keysAndValues[i + 1] == null ? JSONObject.NULL : keysAndValues[i + 1]);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    static JSONArray array(Iterable<JSONObject> items) {
        JSONArray a = new JSONArray();
        for (JSONObject o : items)
            a.put(o);
        return a;
    }
}
