// Stand-in for the app server's single-comment calls: photos|videos|profile/getComment and <ns>/deleteComment.
package standin;

import org.json.JSONObject;

import java.util.Map;

/** One comment of a namespace, in the "comments" table that CommentCalls lists. */
final class SingleCommentCalls {

    private final String ns;

    SingleCommentCalls(String ns) {
        this.ns = ns;
    }

    void register(Map<String, Server.Call> calls) {
        if (ns.equals("photos") || ns.equals("videos") || ns.equals("profile"))
            calls.put(ns + "/getComment", this::get);
        calls.put(ns + "/deleteComment", this::delete);
    }

    private JSONObject comment(Server.Request r) throws Server.Fail {
        JSONObject c = r.store.need("comments", "comment_id", r.need("comment_id"));
        if (!ns.equals(c.optString("section")))
            throw new Server.Fail(404, "Unknown comment_id");
        return c;
    }

    private Object get(Server.Request r) throws Exception {
        JSONObject c = comment(r);
        String id = c.optString("comment_id");
        JSONObject author = r.store.row("users", "user_id", c.optString("user_id"));
        return Server.obj("comment_id", id, "item_id", c.optString("item_id"), "parent_id", Store.text(c, "parent_id"),
                "comment_name_author", author == null ? null : author.optString("username"),
                "comment_body", c.optString("comment_body"), "num_subcomments", r.store.where("comments", "parent_id", id).size(),
                "comment_date", c.optString("comment_date"),
                "comment_photo_author", r.store.url(author == null ? null : Store.text(author, "avatar")));
    }

    /** Only the author deletes a comment; its replies go with it. */
    private Object delete(Server.Request r) throws Exception {
        JSONObject user = r.user();
        JSONObject c = comment(r);
        if (!user.optString("user_id").equals(c.optString("user_id")))
            throw new Server.Fail(403, "Not the author");
        String id = c.optString("comment_id");
        r.store.rows("comments").removeIf(x -> x == c || id.equals(Store.text(x, "parent_id")));
        return new JSONObject();
    }
}
