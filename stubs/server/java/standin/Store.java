// Stand-in for the app server's database: the seed's tables kept in memory, with the lookups the calls share.
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

/** Tables of JSON rows read from seed.json; images are stored as paths relative to the server URL. */
final class Store {

    static final int PAGE_SIZE = 10;

    final Map<String, byte[]> uploads = new HashMap<>();
    private final Map<String, List<JSONObject>> tables = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final String base;
    private long nextId = 100000;

    Store(String seed, String base) throws JSONException {
        this.base = base;
        JSONObject db = new JSONObject(seed);
        for (Iterator<String> names = db.keys(); names.hasNext(); ) {
            String name = names.next();
            JSONArray rows = db.getJSONArray(name);
            List<JSONObject> list = new ArrayList<>();
            for (int i = 0; i < rows.length(); i++)
                list.add(rows.getJSONObject(i));
            tables.put(name, list);
        }
    }

    List<JSONObject> rows(String table) {
        return tables.computeIfAbsent(table, t -> new ArrayList<>());
    }

    List<JSONObject> where(String table, String key, String value) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject row : rows(table))
            if (value != null && value.equals(text(row, key)))
                found.add(row);
        return found;
    }

    JSONObject row(String table, String key, String value) {
        List<JSONObject> found = where(table, key, value);
        return found.isEmpty() ? null : found.get(0);
    }

    JSONObject need(String table, String key, String value) throws Server.Fail {
        JSONObject row = row(table, key, value);
        if (row == null)
            throw new Server.Fail(404, "Unknown " + key);
        return row;
    }

    String newId() {
        return Long.toString(nextId++);
    }

    String mintToken(JSONObject user) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, user.optString("user_id"));
        return token;
    }

    boolean dropToken(String token) {
        return tokens.remove(token) != null;
    }

    JSONObject userOfToken(String token) {
        return row("users", "user_id", tokens.get(token));
    }

    /** The absolute URL of a stored path (e.g. "images/x.png"), or JSON null. */
    Object url(String path) {
        return path == null || path.isEmpty() ? JSONObject.NULL : base + path;
    }

    String base() {
        return base;
    }

    /** A field as text; JSON null and missing give null. */
    static String text(JSONObject row, String key) {
        return row.isNull(key) ? null : row.optString(key);
    }

    /** The user's name, or null for an unknown user id. */
    String userName(String userId) {
        JSONObject u = row("users", "user_id", userId);
        return u == null ? null : u.optString("username");
    }

    static boolean hasVoter(JSONObject row, String userId) {
        JSONArray voters = row.optJSONArray("voters");
        for (int i = 0; voters != null && userId != null && i < voters.length(); i++)
            if (userId.equals(voters.optString(i)))
                return true;
        return false;
    }

    /** Adds the voter once; false if the user was already there. */
    static boolean addVoter(JSONObject row, String userId) throws JSONException {
        if (hasVoter(row, userId))
            return false;
        if (row.optJSONArray("voters") == null)
            row.put("voters", new JSONArray());
        row.getJSONArray("voters").put(userId);
        return true;
    }

    /** Rows sorted by their numeric id, highest (newest) first. */
    static List<JSONObject> newestFirst(List<JSONObject> rows, String idKey) {
        List<JSONObject> sorted = new ArrayList<>(rows);
        sorted.sort(Comparator.comparingLong((JSONObject o) -> Long.parseLong(o.optString(idKey, "0"))).reversed());
        return sorted;
    }

    /** {"records": all, "collection": page pag (1-based) of the views of the rows}. */
    static JSONObject page(List<JSONObject> rows, int pag, Function<JSONObject, JSONObject> view) {
        JSONArray collection = new JSONArray();
        int from = (int) Math.min((long) (pag - 1) * PAGE_SIZE, rows.size());
        for (int i = from; i < rows.size() && i < from + PAGE_SIZE; i++)
            collection.put(view.apply(rows.get(i)));
        return Server.obj("records", rows.size(), "collection", collection);
    }

    static String now() {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date());
    }
}
