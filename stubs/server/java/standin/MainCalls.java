// Stand-in for the app server's main calls (team search, team config, shouts) and profile/insertShout.
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Locale;
import java.util.Map;

final class MainCalls {

    private MainCalls() {
    }

    static void register(Map<String, Server.Call> calls) {
        calls.put("main/SearchTeam", MainCalls::searchTeam);
        calls.put("main/getConfigTeam", MainCalls::configTeam);
        calls.put("main/getShouts", MainCalls::shouts);
        calls.put("profile/insertShout", MainCalls::insertShout);
    }

    /** Teams whose name or alias holds the text (3 letters at least), case-insensitive. */
    private static Object searchTeam(Server.Request r) {
        JSONArray found = new JSONArray();
        String text = r.opt("team");
        if (text == null || text.length() < 3)
            return found;
        text = text.toLowerCase(Locale.ROOT);
        for (JSONObject t : r.store.rows("teams")) {
            String name = t.optString("team_name").toLowerCase(Locale.ROOT);
            String alias = t.optString("team_alias").toLowerCase(Locale.ROOT);
            if (name.contains(text) || alias.contains(text))
                found.put(Server.obj("team_id", t.optString("team_id"), "team_name", t.optString("team_name"),
                        "team_alias", t.optString("team_alias"), "shield", r.store.url(Store.text(t, "shield"))));
        }
        return found;
    }

    private static Object configTeam(Server.Request r) throws Exception {
        JSONObject t = r.store.need("teams", "team_id", r.need("team_id"));
        return Server.obj("site_name", t.optString("site_name"), "colors", t.getJSONObject("colors"),
                "url_joinus", t.optString("url_joinus"));
    }

    private static Object shouts(Server.Request r) throws Exception {
        return Store.page(Store.newestFirst(r.store.where("shouts", "site_id", r.site()), "shout_id"), r.page(),
                s -> Server.obj("shout_id", s.optString("shout_id"), "user_name", r.store.userName(s.optString("user_id")),
                        "shout_body", s.optString("shout_body"), "shout_date", s.optString("shout_date")));
    }

    private static Object insertShout(Server.Request r) throws Exception {
        JSONObject user = r.user();
        String body = r.need("body");
        String id = r.store.newId();
        r.store.rows("shouts").add(Server.obj("shout_id", id, "site_id", user.optString("team_id"),
                "user_id", user.optString("user_id"), "shout_body", body, "shout_date", Store.now()));
        return Server.obj("shout_id", id);
    }
}
