// Stand-in for the app server's match calls: current match, its details, competitions, results, table and calendar.
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class MatchCalls {

    static final int FINISHED = 3;

    private MatchCalls() {
    }

    static void register(Map<String, Server.Call> calls) {
        calls.put("match/getMatch", MatchCalls::current);
        calls.put("match/getDataMatch", r -> dataMatch(r.store, match(r)));
        calls.put("match/getExtraInfoMatch", MatchCalls::extraInfo);
        calls.put("match/getLineup", MatchCalls::lineup);
        calls.put("match/getEvents", MatchCalls::events);
        calls.put("match/getCompetitions", MatchCalls::competitions);
        calls.put("match/getResultsMatches", MatchCalls::results);
        calls.put("match/getClassification", MatchCalls::classification);
        calls.put("match/getCalendar", MatchCalls::calendar);
    }

    private static JSONObject match(Server.Request r) throws Server.Fail {
        return r.store.need("matches", "match_id", r.need("match_id"));
    }

    private static Object current(Server.Request r) throws Exception {
        String id = Store.text(r.store.row("teams", "team_id", r.site()), "current_match_id");
        JSONObject m = r.store.row("matches", "match_id", id);
        return m == null ? Server.obj("match_id", null) : header(r.store, m);
    }

    private static JSONObject header(Store store, JSONObject m) throws Exception {
        return Server.obj("match_id", m.optString("match_id"), "team_home", m.optString("team_home"),
                "team_away", m.optString("team_away"), "result_home", m.opt("result_home"),
                "result_away", m.opt("result_away"), "shield_home", store.url(Store.text(m, "shield_home")),
                "shield_away", store.url(Store.text(m, "shield_away")), "match_status_id", m.optInt("match_status_id"),
                "minut", m.optInt("minut"));
    }

    private static Object dataMatch(Store store, JSONObject m) throws Exception {
        JSONObject o = header(store, m);
        o.put("album_id_photos", m.isNull("album_id_photos") ? JSONObject.NULL : m.optString("album_id_photos"));
        return o;
    }

    private static Object extraInfo(Server.Request r) throws Exception {
        JSONObject m = match(r);
        JSONArray tvs = new JSONArray();
        JSONArray stored = m.optJSONArray("tvs");
        for (int i = 0; stored != null && i < stored.length(); i++)
            tvs.put(Server.obj("logo", r.store.url(Store.text(stored.getJSONObject(i), "logo"))));
        return Server.obj("competition", competitionName(r.store, m), "stadium", m.optString("stadium"),
                "match_date", m.optString("match_date"), "tvs", tvs);
    }

    private static Object lineup(Server.Request r) throws Exception {
        JSONObject m = match(r);
        JSONArray home = m.optJSONArray("players_home");
        JSONArray away = m.optJSONArray("players_away");
        return Server.obj("players_home", home == null ? new JSONArray() : home, "players_away", away == null ? new JSONArray() : away);
    }

    /** Events newest first: by minute, then by the order they were stored. */
    private static Object events(Server.Request r) throws Exception {
        JSONArray stored = match(r).optJSONArray("events");
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; stored != null && i < stored.length(); i++)
            list.add(0, stored.getJSONObject(i));
        list.sort(Comparator.comparingInt((JSONObject e) -> e.optInt("event_min")).reversed());
        return Server.obj("records", list.size(), "collection", Server.array(list));
    }

    private static Object competitions(Server.Request r) throws Exception {
        JSONArray found = new JSONArray();
        for (JSONObject c : r.store.where("competitions", "site_id", r.site()))
            found.put(Server.obj("competition_id", c.optString("competition_id"), "competition_name", c.optString("competition_name")));
        return found;
    }

    /** The matches of the site's competitions, played or not, latest first. */
    private static Object results(Server.Request r) throws Exception {
        List<JSONObject> matches = new ArrayList<>();
        for (JSONObject c : r.store.where("competitions", "site_id", r.site()))
            for (JSONObject m : r.store.where("matches", "competition_id", c.optString("competition_id")))
                matches.add(row(r.store, m));
        matches.sort(Comparator.comparing((JSONObject m) -> dateKey(m.optString("match_date"))).reversed());
        return Server.obj("records", matches.size(), "collection", Server.array(matches));
    }

    /** The table worked out from the competition's finished matches: 3 points a win, 1 a draw. */
    private static Object classification(Server.Request r) throws Exception {
        JSONObject c = r.store.need("competitions", "competition_id", r.need("competition_id"));
        Map<String, int[]> table = new LinkedHashMap<>();
        for (JSONObject m : r.store.where("matches", "competition_id", c.optString("competition_id"))) {
            int[] home = table.computeIfAbsent(m.optString("team_home"), t -> new int[6]);
            int[] away = table.computeIfAbsent(m.optString("team_away"), t -> new int[6]);
            if (m.optInt("match_status_id") == FINISHED) {
                tally(home, m.optInt("result_home"), m.optInt("result_away"));
                tally(away, m.optInt("result_away"), m.optInt("result_home"));
            }
        }
        List<Map.Entry<String, int[]>> rows = new ArrayList<>(table.entrySet());
        rows.sort(Comparator.comparingInt((Map.Entry<String, int[]> e) -> points(e.getValue()))
                .thenComparingInt(e -> e.getValue()[4] - e.getValue()[5])
                .thenComparingInt(e -> e.getValue()[4]).reversed()
                .thenComparing(Map.Entry::getKey));
        JSONArray answer = new JSONArray();
        for (Map.Entry<String, int[]> e : rows) {
            int[] t = e.getValue();
            answer.put(Server.obj("position", answer.length() + 1, "team_name", e.getKey(), "played", t[0], "win", t[1],
                    "drawn", t[2], "lost", t[3], "goals_scored", t[4], "goals_against", t[5], "points", points(t)));
        }
        return answer;
    }

    /** Team counts: played, won, drawn, lost, goals for, goals against. */
    private static void tally(int[] t, int scored, int against) {
        t[0]++;
        t[scored > against ? 1 : scored == against ? 2 : 3]++;
        t[4] += scored;
        t[5] += against;
    }

    private static int points(int[] t) {
        return 3 * t[1] + t[2];
    }

    private static Object calendar(Server.Request r) throws Exception {
        JSONArray days = new JSONArray();
        for (JSONObject c : r.store.where("competitions", "site_id", r.site())) {
            JSONArray stored = c.getJSONArray("match_days");
            for (int i = 0; i < stored.length(); i++) {
                JSONObject day = stored.getJSONObject(i);
                List<JSONObject> matches = new ArrayList<>();
                for (JSONObject m : r.store.where("matches", "competition_id", c.optString("competition_id")))
                    if (m.optString("match_day_value").equals(day.optString("match_day_value")))
                        matches.add(row(r.store, m));
                matches.sort(Comparator.comparing((JSONObject m) -> dateKey(m.optString("match_date"))));
                days.put(Server.obj("match_day_value", day.optString("match_day_value"),
                        "match_day_current", day.optBoolean("match_day_current"), "matches", Server.array(matches)));
            }
        }
        return days;
    }

    /** A results or calendar row; an unplayed match has JSON null results. */
    private static JSONObject row(Store store, JSONObject m) {
        boolean played = m.optInt("match_status_id") > 1;
        return Server.obj("match_id", m.optString("match_id"), "team_home", m.optString("team_home"),
                "team_away", m.optString("team_away"), "result_home", played ? m.opt("result_home") : null,
                "result_away", played ? m.opt("result_away") : null, "match_date", m.optString("match_date"),
                "competition", competitionName(store, m), "shield_home", store.url(Store.text(m, "shield_home")),
                "shield_away", store.url(Store.text(m, "shield_away")));
    }

    private static String competitionName(Store store, JSONObject m) {
        JSONObject c = store.row("competitions", "competition_id", m.optString("competition_id"));
        return c == null ? null : c.optString("competition_name");
    }

    /** "dd/MM/yyyy HH:mm" as a sortable "yyyyMMddHH:mm". */
    private static String dateKey(String date) {
        return date.length() < 10 ? date : date.substring(6, 10) + date.substring(3, 5) + date.substring(0, 2) + date.substring(10);
    }
}
