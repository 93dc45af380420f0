// Stand-in for the app server's news calls: the paged list, one item's counts and the like.
package standin;

import org.json.JSONObject;

import java.util.Map;

final class NewsCalls {

    private NewsCalls() {
    }

    static void register(Map<String, Server.Call> calls) {
        calls.put("news/getList", r -> Store.page(Store.newestFirst(r.store.where("news", "site_id", r.site()), "news_id"),
                r.page(), n -> view(r, n)));
        calls.put("news/getDetail", r -> view(r, item(r)));
        calls.put("news/likeIT", NewsCalls::like);
    }

    private static JSONObject item(Server.Request r) throws Server.Fail {
        return r.store.need("news", "news_id", r.need("news_id"));
    }

    private static JSONObject view(Server.Request r, JSONObject n) {
        String id = n.optString("news_id");
        return Server.obj("news_id", id, "news_title", n.optString("news_title"), "news_body", n.optString("news_body"),
                "news_votes", n.optInt("news_votes"), "news_num_comments", CommentCalls.count(r.store, "news", id),
                "thumbnail", r.store.url(Store.text(n, "thumbnail")), "full_photo", r.store.url(Store.text(n, "full_photo")),
                "news_user_name", Store.text(n, "news_user_name"), "news_date", n.optString("news_date"),
                "is_voted", Store.hasVoter(n, r.userId()));
    }

    private static Object like(Server.Request r) throws Exception {
        JSONObject user = r.user();
        JSONObject n = item(r);
        if (!Store.addVoter(n, user.optString("user_id")))
            throw new Server.Fail(409, "Already liked");
        n.put("news_votes", n.optInt("news_votes") + 1);
        return new JSONObject();
    }
}
