// Stand-in for the app server's comment calls, alike for match, news, photos, videos and profile.
package standin;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** getComments, insertComment, getSubComments and insertSubComment of one namespace; newest first. */
final class CommentCalls {

    static final String[] NAMESPACES = {"match", "news", "photos", "videos", "profile"};

    private final String ns;

    CommentCalls(String ns) {
        this.ns = ns;
    }

    void register(Map<String, Server.Call> calls) {
        calls.put(ns + "/getComments", r -> Store.page(comments(r.store, ns, item(r).optString(itemKey(ns)), null), r.page(), c -> view(r.store, c)));
        calls.put(ns + "/getSubComments", r -> Store.page(comments(r.store, ns, null, parent(r).optString("comment_id")), r.page(), c -> view(r.store, c)));
        calls.put(ns + "/insertComment", this::insert);
        calls.put(ns + "/insertSubComment", this::insertSub);
    }

    /** The number of top-level comments on an item. */
    static int count(Store store, String ns, String itemId) {
        return comments(store, ns, itemId, null).size();
    }

    /** The number of replies to all the comments on an item. */
    static int replies(Store store, String ns, String itemId) {
        int n = 0;
        for (JSONObject c : comments(store, ns, itemId, null))
            n += comments(store, ns, null, c.optString("comment_id")).size();
        return n;
    }

    /** The comments on an item (parentId null) or the replies to a comment (itemId null), newest first. */
    private static List<JSONObject> comments(Store store, String ns, String itemId, String parentId) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject c : store.where("comments", "section", ns))
            if ((itemId == null || itemId.equals(c.optString("item_id"))) && Objects.equals(parentId, Store.text(c, "parent_id")))
                found.add(c);
        return Store.newestFirst(found, "comment_id");
    }

    private static String itemKey(String ns) {
        return ns.equals("profile") ? "user_id" : ns.equals("photos") ? "photo_id" : ns.equals("videos") ? "video_id" : ns + "_id";
    }

    private static String itemTable(String ns) {
        return ns.equals("profile") ? "users" : ns.equals("match") ? "matches" : ns;
    }

    private JSONObject item(Server.Request r) throws Server.Fail {
        return r.store.need(itemTable(ns), itemKey(ns), r.need("item_id"));
    }

    private JSONObject parent(Server.Request r) throws Server.Fail {
        JSONObject c = r.store.need("comments", "comment_id", r.need("comment_id"));
        if (!ns.equals(c.optString("section")) || !c.isNull("parent_id"))
            throw new Server.Fail(404, "Unknown comment_id");
        return c;
    }

    private JSONObject view(Store store, JSONObject c) {
        JSONObject author = store.row("users", "user_id", c.optString("user_id"));
        return Server.obj("comment_id", c.optString("comment_id"),
                "comment_name_author", author == null ? null : author.optString("username"),
                "comment_body", c.optString("comment_body"),
                "num_subcomments", comments(store, ns, null, c.optString("comment_id")).size(),
                "comment_date", c.optString("comment_date"),
                "comment_photo_author", store.url(author == null ? null : Store.text(author, "avatar")));
    }

    private Object insert(Server.Request r) throws Exception {
        JSONObject user = r.user();
        String body = r.need("body");
        return add(r.store, item(r).optString(itemKey(ns)), null, user, body);
    }

    private Object insertSub(Server.Request r) throws Exception {
        JSONObject user = r.user();
        String body = r.need("body");
        JSONObject parent = parent(r);
        return add(r.store, parent.optString("item_id"), parent.optString("comment_id"), user, body);
    }

    private JSONObject add(Store store, String itemId, String parentId, JSONObject user, String body) {
        String id = store.newId();
        store.rows("comments").add(Server.obj("comment_id", id, "section", ns, "item_id", itemId, "parent_id", parentId,
                "user_id", user.optString("user_id"), "comment_body", body, "comment_date", Store.now()));
        return Server.obj("comment_id", id);
    }
}
