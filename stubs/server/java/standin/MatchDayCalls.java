// Stand-in for the app server's match status and the matches of a match's match day.
package standin;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

final class MatchDayCalls {

    private MatchDayCalls() {
    }

    static void register(Map<String, Server.Call> calls) {
        calls.put("match/getStatusMatch", r -> {
            JSONObject m = match(r);
            return Server.obj("match_id", m.optString("match_id"), "match_status_id", m.optInt("match_status_id"),
                    "minut", m.optInt("minut"), "result_home", result(m, "result_home"), "result_away", result(m, "result_away"));
        });
        calls.put("match/getMatchesMatchDay", MatchDayCalls::matchDay);
    }

    private static JSONObject match(Server.Request r) throws Server.Fail {
        return r.store.need("matches", "match_id", r.need("match_id"));
    }

    /** A result, or JSON null before kick-off. */
    private static Object result(JSONObject m, String key) {
        return m.optInt("match_status_id") > 1 ? m.opt(key) : null;
    }

    /** The matches of the competition's match day the match belongs to, by date. */
    private static Object matchDay(Server.Request r) throws Exception {
        JSONObject match = match(r);
        List<JSONObject> day = new ArrayList<>();
        for (JSONObject m : r.store.where("matches", "competition_id", match.optString("competition_id")))
            if (m.optString("match_day_value").equals(match.optString("match_day_value")))
                day.add(Server.obj("match_id", m.optString("match_id"), "team_home", m.optString("team_home"),
                        "team_away", m.optString("team_away"), "result_home", result(m, "result_home"),
                        "result_away", result(m, "result_away"), "match_status_id", m.optInt("match_status_id"),
                        "match_date", m.optString("match_date"), "shield_home", r.store.url(Store.text(m, "shield_home")),
                        "shield_away", r.store.url(Store.text(m, "shield_away"))));
        JSONObject competition = r.store.row("competitions", "competition_id", match.optString("competition_id"));
        List<JSONObject> byDate = ActivityCalls.newestByDate(day, m -> m.optString("match_date"), m -> m.optString("match_id"));
        Collections.reverse(byDate);
        JSONObject answer = ProfileCalls.list(byDate, Integer.MAX_VALUE, m -> m);
        answer.put("competition", competition == null ? null : competition.optString("competition_name"));
        answer.put("match_day_value", match.optString("match_day_value"));
        return answer;
    }
}
