// Stand-in for the app server's friends and notifications calls.
package standin;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Friend requests live in "friendships" ({request_id, from_id, to_id, accepted, date}). Notifications are not
 * stored: they are the requests a user got and the others' comments on his photos, videos and profile, with their
 * id; reading or deleting one marks its source row (notice_read, notice_deleted).
 */
final class SocialCalls {

    private SocialCalls() {
    }

    static void register(Map<String, Server.Call> calls) {
        calls.put("profile/sendFriendRequest", SocialCalls::sendRequest);
        calls.put("profile/getFriendRequests", r -> ProfileCalls.list(requests(r.store, r.user().optString("user_id")), Integer.MAX_VALUE,
                f -> requester(r.store, f)));
        calls.put("profile/setFriendRequest", SocialCalls::answerRequest);
        calls.put("profile/getFriends", r -> ProfileCalls.list(friends(r.store, ProfileCalls.user(r).optString("user_id")), Integer.MAX_VALUE,
                u -> ProfileCalls.userView(r.store, u)));
        calls.put("profile/getNotifications", r -> {
            String me = r.user().optString("user_id");
            return Store.page(notices(r.store, me), r.page(), n -> notice(r.store, me, n));
        });
        calls.put("profile/readNotification", r -> mark(r, "notice_read"));
        calls.put("profile/deleteNotification", r -> mark(r, "notice_deleted"));
    }

    /** The users the user is friends with (accepted requests either way). */
    static List<JSONObject> friends(Store store, String userId) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject f : store.rows("friendships"))
            if (f.optBoolean("accepted") && (userId.equals(f.optString("from_id")) || userId.equals(f.optString("to_id"))))
                found.add(store.row("users", "user_id", userId.equals(f.optString("from_id")) ? f.optString("to_id") : f.optString("from_id")));
        return found;
    }

    /** The requests waiting for the user's answer, newest first. */
    static List<JSONObject> requests(Store store, String userId) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject f : store.where("friendships", "to_id", userId))
            if (!f.optBoolean("accepted"))
                found.add(f);
        return Store.newestFirst(found, "request_id");
    }

    private static JSONObject requester(Store store, JSONObject f) {
        JSONObject o = ProfileCalls.userView(store, store.row("users", "user_id", f.optString("from_id")));
        try {
            return o.put("request_id", f.optString("request_id")).put("request_date", f.optString("date"));
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject between(Store store, String a, String b) {
        for (JSONObject f : store.rows("friendships"))
            if (a.equals(f.optString("from_id")) && b.equals(f.optString("to_id")) || b.equals(f.optString("from_id")) && a.equals(f.optString("to_id")))
                return f;
        return null;
    }

    private static Object sendRequest(Server.Request r) throws Exception {
        String me = r.user().optString("user_id");
        String other = r.store.need("users", "user_id", r.need("user_id")).optString("user_id");
        if (me.equals(other))
            throw new Server.Fail(400, "Invalid user_id");
        if (between(r.store, me, other) != null)
            throw new Server.Fail(409, "Already friends or asked");
        String id = r.store.newId();
        r.store.rows("friendships").add(Server.obj("request_id", id, "from_id", me, "to_id", other, "accepted", false, "date", Store.now()));
        return Server.obj("request_id", id);
    }

    /** validated "1" accepts the request from user_id, "2" refuses it (it goes away). */
    private static Object answerRequest(Server.Request r) throws Exception {
        String me = r.user().optString("user_id");
        JSONObject f = between(r.store, me, r.need("user_id"));
        if (f == null || f.optBoolean("accepted") || !me.equals(f.optString("to_id")))
            throw new Server.Fail(404, "No request from user_id");
        String validated = r.need("validated");
        if (validated.equals("1"))
            f.put("accepted", true);
        else if (validated.equals("2"))
            r.store.rows("friendships").remove(f);
        else
            throw new Server.Fail(400, "Invalid validated");
        return new JSONObject();
    }

    /** The source rows of the user's notifications, newest first. */
    static List<JSONObject> notices(Store store, String me) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject f : store.where("friendships", "to_id", me))
            found.add(f);
        for (JSONObject c : store.rows("comments"))
            if (c.isNull("parent_id") && !me.equals(c.optString("user_id")) && type(store, me, c) != null)
                found.add(c);
        found.removeIf(n -> n.optBoolean("notice_deleted"));
        return ActivityCalls.newestByDate(found, n -> n.has("request_id") ? n.optString("date") : n.optString("comment_date"),
                n -> n.has("request_id") ? n.optString("request_id") : n.optString("comment_id"));
    }

    static int unread(Store store, String me) {
        int n = 0;
        for (JSONObject row : notices(store, me))
            if (!row.optBoolean("notice_read"))
                n++;
        return n;
    }

    /** The notification type of a friend request or of a comment on the user's item; null when it is not his. */
    private static String type(Store store, String me, JSONObject row) {
        if (row.has("request_id"))
            return "ADD_FRIEND";
        String section = row.optString("section");
        String item = row.optString("item_id");
        if (section.equals("profile"))
            return me.equals(item) ? "ADD_COMMENT_PROFILE" : null;
        if (!section.equals("photos") && !section.equals("videos"))
            return null;
        JSONObject it = store.row(section, section.equals("photos") ? "photo_id" : "video_id", item);
        return it == null || !me.equals(it.optString("user_id")) ? null : section.equals("photos") ? "ADD_COMMENT_PHOTO" : "ADD_COMMENT_VIDEO";
    }

    private static JSONObject notice(Store store, String me, JSONObject row) {
        boolean request = row.has("request_id");
        JSONObject from = store.row("users", "user_id", row.optString(request ? "from_id" : "user_id"));
        return Server.obj("notification_id", row.optString(request ? "request_id" : "comment_id"), "type", type(store, me, row),
                "user_id", from.optString("user_id"), "user_name", from.optString("username"),
                "item_id", request ? from.optString("user_id") : row.optString("item_id"),
                "body", request ? null : row.optString("comment_body"),
                "date", row.optString(request ? "date" : "comment_date"), "read", row.optBoolean("notice_read"));
    }

    private static Object mark(Server.Request r, String flag) throws Exception {
        String me = r.user().optString("user_id");
        String id = r.need("notification_id");
        for (JSONObject row : notices(r.store, me))
            if (id.equals(row.optString(row.has("request_id") ? "request_id" : "comment_id"))) {
                row.put(flag, true);
                return new JSONObject();
            }
        throw new Server.Fail(404, "Unknown notification_id");
    }
}
