// Stand-in for the app server's profile calls: a user's data, numbers, media, shouts and space, the supporters, search and rating.
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

/** Ratings live in "valorations" ({user_id, voter_id, valoration}), one per voter and rated user. */
final class ProfileCalls {

    private ProfileCalls() {
    }

    static void register(Map<String, Server.Call> calls) {
        calls.put("profile/getDataProfile", r -> profile(r.store, byName(r)));
        calls.put("profile/getDataProfileId", r -> profile(r.store, user(r)));
        calls.put("profile/getMediaStats", r -> mediaStats(r.store, id(r)));
        calls.put("profile/getNumFriends", r -> Server.obj("num_friends", SocialCalls.friends(r.store, id(r)).size()));
        calls.put("profile/getNumVotes", r -> votes(r.store, id(r)));
        calls.put("profile/getPhotosUser", r -> Store.page(items(r.store, "photos", id(r)), r.page(), p -> media(r.store, "photos", p)));
        calls.put("profile/getVideosUser", r -> list(items(r.store, "videos", id(r)), Integer.MAX_VALUE, v -> media(r.store, "videos", v)));
        calls.put("profile/getShoutUser", r -> list(shouts(r.store, id(r)), Integer.MAX_VALUE, ProfileCalls::shout));
        calls.put("profile/getSpace", ProfileCalls::space);
        calls.put("profile/getSupportersList", r -> Store.page(supporters(r.store, r.site(), null), r.page(), u -> userView(r.store, u)));
        calls.put("profile/searchUsers", r -> list(supporters(r.store, r.site(), r.need("user_name")), Integer.MAX_VALUE, u -> userView(r.store, u)));
        calls.put("profile/setValoration", ProfileCalls::rate);
    }

    /** The user named by user_id; with a site_id, the user must support that site. */
    static JSONObject user(Server.Request r) throws Server.Fail {
        JSONObject u = r.store.need("users", "user_id", r.need("user_id"));
        String site = r.opt("site_id");
        if (site != null && !site.equals(u.optString("team_id")))
            throw new Server.Fail(404, "Unknown user_id");
        return u;
    }

    private static String id(Server.Request r) throws Server.Fail {
        return user(r).optString("user_id");
    }

    private static JSONObject byName(Server.Request r) throws Server.Fail {
        String name = r.need("user_name");
        for (JSONObject u : r.store.where("users", "team_id", r.site()))
            if (u.optString("username").equalsIgnoreCase(name))
                return u;
        throw new Server.Fail(404, "Unknown user_name");
    }

    static JSONObject userView(Store store, JSONObject u) {
        return Server.obj("user_id", u.optString("user_id"), "username", u.optString("username"), "name", u.optString("name"),
                "surnames", u.optString("surnames"), "avatar", store.url(Store.text(u, "avatar")));
    }

    static JSONObject list(List<JSONObject> rows, int max, Function<JSONObject, JSONObject> view) {
        JSONArray collection = new JSONArray();
        for (int i = 0; i < rows.size() && i < max; i++)
            collection.put(view.apply(rows.get(i)));
        return Server.obj("records", rows.size(), "collection", collection);
    }

    private static JSONObject profile(Store store, JSONObject u) throws Exception {
        String id = u.optString("user_id");
        JSONObject o = userView(store, u);
        JSONObject votes = votes(store, id);
        o.put("team_id", u.optString("team_id")).put("num_friends", SocialCalls.friends(store, id).size())
                .put("num_votes", votes.get("num_votes")).put("valoration", votes.get("valoration"))
                .put("num_photos", items(store, "photos", id).size()).put("num_videos", items(store, "videos", id).size())
                .put("num_shouts", shouts(store, id).size()).put("num_comments", CommentCalls.count(store, "profile", id));
        return o;
    }

    /** The number of ratings the user got and their mean, to one decimal (0 with none). */
    private static JSONObject votes(Store store, String id) {
        List<JSONObject> rows = store.where("valorations", "user_id", id);
        int sum = 0;
        for (JSONObject v : rows)
            sum += v.optInt("valoration");
        return Server.obj("num_votes", rows.size(), "valoration", rows.isEmpty() ? 0.0 : Math.round(10.0 * sum / rows.size()) / 10.0);
    }

    private static JSONObject mediaStats(Store store, String id) {
        int photoVotes = 0;
        int videoVotes = 0;
        for (JSONObject p : items(store, "photos", id))
            photoVotes += p.optInt("photo_num_votes");
        for (JSONObject v : items(store, "videos", id))
            videoVotes += v.optInt("video_num_votes");
        return Server.obj("num_photos", items(store, "photos", id).size(), "num_videos", items(store, "videos", id).size(),
                "photo_num_votes", photoVotes, "video_num_votes", videoVotes,
                "num_comments", store.where("comments", "user_id", id).size());
    }

    private static List<JSONObject> items(Store store, String kind, String userId) {
        return Store.newestFirst(store.where(kind, "user_id", userId), kind.equals("photos") ? "photo_id" : "video_id");
    }

    static JSONObject media(Store store, String kind, JSONObject it) {
        String one = kind.substring(0, kind.length() - 1);
        String link = kind.equals("photos") ? "photo_original" : "video_url";
        return Server.obj(one + "_id", it.optString(one + "_id"), "thumbnail", store.url(Store.text(it, "thumbnail")),
                link, store.url(Store.text(it, link)), one + "_title", it.optString(one + "_title"),
                one + "_num_votes", it.optInt(one + "_num_votes"), one + "_date", it.optString(one + "_date"));
    }

    private static List<JSONObject> shouts(Store store, String userId) {
        return Store.newestFirst(store.where("shouts", "user_id", userId), "shout_id");
    }

    private static JSONObject shout(JSONObject s) {
        return Server.obj("shout_id", s.optString("shout_id"), "shout_body", s.optString("shout_body"), "shout_date", s.optString("shout_date"));
    }

    /** The profile, the newest shout (or null) and the four newest photos and videos. */
    private static Object space(Server.Request r) throws Exception {
        JSONObject u = user(r);
        String id = u.optString("user_id");
        List<JSONObject> shouts = shouts(r.store, id);
        return Server.obj("profile", profile(r.store, u), "last_shout", shouts.isEmpty() ? null : shout(shouts.get(0)),
                "photos", list(items(r.store, "photos", id), 4, p -> media(r.store, "photos", p)).get("collection"),
                "videos", list(items(r.store, "videos", id), 4, v -> media(r.store, "videos", v)).get("collection"));
    }

    /** The site's users by name; with a text, only those whose user name or name holds it. */
    private static List<JSONObject> supporters(Store store, String site, String text) {
        List<JSONObject> found = new ArrayList<>();
        String t = text == null ? "" : text.toLowerCase(Locale.ROOT);
        for (JSONObject u : store.where("users", "team_id", site))
            if (u.optString("username").toLowerCase(Locale.ROOT).contains(t) || u.optString("name").toLowerCase(Locale.ROOT).contains(t))
                found.add(u);
        found.sort(Comparator.comparing((JSONObject u) -> u.optString("username").toLowerCase(Locale.ROOT)));
        return found;
    }

    /** One rating per voter (a new one replaces the old); nobody rates himself. Answers the new numbers. */
    private static Object rate(Server.Request r) throws Exception {
        JSONObject me = r.user();
        String id = id(r);
        if (id.equals(me.optString("user_id")))
            throw new Server.Fail(403, "Cannot rate yourself");
        String value = r.need("valoration");
        if (!value.matches("[1-5]"))
            throw new Server.Fail(400, "Invalid valoration");
        r.store.rows("valorations").removeIf(v -> id.equals(v.optString("user_id")) && me.optString("user_id").equals(v.optString("voter_id")));
        r.store.rows("valorations").add(Server.obj("user_id", id, "voter_id", me.optString("user_id"), "valoration", Integer.parseInt(value)));
        return votes(r.store, id);
    }
}
