// Stand-in for the app server's activity feeds, made from what users did: shouts, comments, photo and video uploads.
package standin;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

final class ActivityCalls {

    private ActivityCalls() {
    }

    static void register(Map<String, Server.Call> calls) {
        calls.put("activity/getSiteFeed", r -> {
            Set<String> users = new HashSet<>();
            for (JSONObject u : r.store.where("users", "team_id", r.site()))
                users.add(u.optString("user_id"));
            return Store.page(feed(r.store, users), r.page(), e -> e);
        });
        calls.put("activity/getMyFeed", r -> Store.page(feed(r.store, Set.of(r.user().optString("user_id"))), r.page(), e -> e));
        calls.put("activity/getFriendsFeed", r -> {
            Set<String> users = new HashSet<>();
            for (JSONObject u : SocialCalls.friends(r.store, r.user().optString("user_id")))
                users.add(u.optString("user_id"));
            return Store.page(feed(r.store, users), r.page(), e -> e);
        });
        calls.put("activity/getUserFeed", r -> Store.page(feed(r.store, Set.of(ProfileCalls.user(r).optString("user_id"))), r.page(), e -> e));
    }

    /** What the users did, newest first. */
    private static List<JSONObject> feed(Store store, Set<String> users) {
        List<JSONObject> events = new ArrayList<>();
        for (JSONObject s : store.rows("shouts"))
            add(store, users, events, "shout", s, "shout_id", null, s.optString("shout_id"), s.optString("shout_body"), s.optString("shout_date"));
        for (JSONObject c : store.rows("comments"))
            add(store, users, events, "comment", c, "comment_id", c.optString("section"), c.optString("item_id"), c.optString("comment_body"),
                    c.optString("comment_date"));
        for (String kind : new String[]{"photos", "videos"}) {
            String one = kind.substring(0, kind.length() - 1);
            for (JSONObject m : store.rows(kind))
                add(store, users, events, one, m, one + "_id", kind, m.optString(one + "_id"), m.optString(one + "_title"), m.optString(one + "_date"));
        }
        return newestByDate(events, e -> e.optString("date"), e -> e.optString("activity_id"));
    }

    private static void add(Store store, Set<String> users, List<JSONObject> events, String type, JSONObject row, String idKey,
                            String section, String itemId, String text, String date) {
        String userId = row.optString("user_id");
        if (!users.contains(userId))
            return;
        JSONObject u = store.row("users", "user_id", userId);
        events.add(Server.obj("activity_id", row.optString(idKey), "type", type, "user_id", userId, "user_name", u.optString("username"),
                "user_avatar", store.url(Store.text(u, "avatar")), "section", section, "item_id", itemId, "text", text, "date", date));
    }

    /** Rows by their "dd/MM/yyyy HH:mm" date, then by their numeric id, newest first. */
    static List<JSONObject> newestByDate(List<JSONObject> rows, Function<JSONObject, String> date, Function<JSONObject, String> id) {
        List<JSONObject> sorted = new ArrayList<>(rows);
        sorted.sort(Comparator.comparing((JSONObject o) -> sortable(date.apply(o))).thenComparingLong(o -> Long.parseLong(id.apply(o))).reversed());
        return sorted;
    }

    /** "dd/MM/yyyy HH:mm" as "yyyyMMddHH:mm". */
    private static String sortable(String date) {
        return date.length() < 10 ? date : date.substring(6, 10) + date.substring(3, 5) + date.substring(0, 2) + date.substring(10);
    }
}
