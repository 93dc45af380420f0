// Stand-in for the app server's team directory (countries, categories, teams, national team, team version) and alerts.
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

/**
 * "countries" ({country_id, country_name, national_team, national_shield}), "categories" ({category_id, country_id,
 * category_name, team_ids}) and "team_versions" ({team_id, version_code, version_name}).
 */
final class DirectoryCalls {

    private DirectoryCalls() {
    }

    static void register(Map<String, Server.Call> calls) {
        calls.put("main/getCountries", r -> {
            JSONArray found = new JSONArray();
            for (JSONObject c : r.store.rows("countries"))
                found.put(Server.obj("country_id", c.optString("country_id"), "country_name", c.optString("country_name")));
            return found;
        });
        calls.put("main/getCategories", r -> {
            JSONArray found = new JSONArray();
            for (JSONObject c : r.store.where("categories", "country_id", country(r).optString("country_id")))
                found.put(Server.obj("category_id", c.optString("category_id"), "category_name", c.optString("category_name"),
                        "num_teams", c.getJSONArray("team_ids").length()));
            return found;
        });
        calls.put("main/getTeams", DirectoryCalls::teams);
        calls.put("main/getNationalTeam", r -> {
            JSONObject c = country(r);
            return Server.obj("country_id", c.optString("country_id"), "team_name", c.optString("national_team"),
                    "shield", r.store.url(Store.text(c, "national_shield")));
        });
        calls.put("main/getVersionTeam", r -> {
            String team = r.store.need("teams", "team_id", r.need("team_id")).optString("team_id");
            JSONObject v = r.store.row("team_versions", "team_id", team);
            return Server.obj("team_id", team, "version_code", v == null ? 1 : v.optInt("version_code"),
                    "version_name", v == null ? "1.0" : v.optString("version_name"));
        });
        calls.put("main/GetMyAlerts", r -> {
            String me = r.user().optString("user_id");
            return Server.obj("notifications", SocialCalls.unread(r.store, me), "messages", MessageCalls.unread(r.store, me),
                    "friend_requests", SocialCalls.requests(r.store, me).size());
        });
    }

    private static JSONObject country(Server.Request r) throws Server.Fail {
        return r.store.need("countries", "country_id", r.need("country_id"));
    }

    /** The teams of a category of the country, as main/SearchTeam shows them. */
    private static Object teams(Server.Request r) throws Exception {
        String country = country(r).optString("country_id");
        JSONObject category = r.store.need("categories", "category_id", r.need("category_id"));
        if (!country.equals(category.optString("country_id")))
            throw new Server.Fail(404, "Unknown category_id");
        JSONArray ids = category.getJSONArray("team_ids");
        JSONArray found = new JSONArray();
        for (int i = 0; i < ids.length(); i++) {
            JSONObject t = r.store.need("teams", "team_id", ids.getString(i));
            found.put(Server.obj("team_id", t.optString("team_id"), "team_name", t.optString("team_name"),
                    "team_alias", t.optString("team_alias"), "shield", r.store.url(Store.text(t, "shield"))));
        }
        return found;
    }
}
