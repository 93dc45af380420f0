// Stand-in for the app server's bets: the site's current bet, a bet's stats, the rules, the classification and one's record.
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * "bets" ({bet_id, site_id, match_id, closes, current}) are guesses of a match's score, "bet_entries" ({bet_id,
 * user_id, result_home, result_away}) the users' guesses and "bet_rules" ({site_id, rules, points_exact,
 * points_winner}) what a guess earns once the match is finished: the exact score, else the right winner or draw.
 */
final class BetsCalls {

    private BetsCalls() {
    }

    static void register(Map<String, Server.Call> calls) {
        calls.put("bets/getCurrent", BetsCalls::current);
        calls.put("bets/getBetStats", BetsCalls::stats);
        calls.put("bets/getRules", r -> {
            JSONObject rules = rules(r.store, r.site());
            return Server.obj("rules", rules.optString("rules"), "points_exact", rules.optInt("points_exact"), "points_winner", rules.optInt("points_winner"));
        });
        calls.put("bets/getClassification", r -> Store.page(classification(r.store, r.site()), r.page(), o -> o));
        calls.put("bets/getMyRecord", BetsCalls::record);
    }

    private static JSONObject rules(Store store, String site) throws Server.Fail {
        JSONObject rules = store.row("bet_rules", "site_id", site);
        if (rules == null)
            throw new Server.Fail(404, "No bets on this site");
        return rules;
    }

    private static JSONObject match(Store store, JSONObject bet) {
        return store.row("matches", "match_id", bet.optString("match_id"));
    }

    /** The points a guess earns; null while the match is not finished. */
    private static Integer points(Store store, JSONObject entry) throws Server.Fail {
        JSONObject bet = store.row("bets", "bet_id", entry.optString("bet_id"));
        JSONObject m = match(store, bet);
        if (m.optInt("match_status_id") != MatchCalls.FINISHED)
            return null;
        JSONObject rules = rules(store, bet.optString("site_id"));
        int home = entry.optInt("result_home");
        int away = entry.optInt("result_away");
        int realHome = m.optInt("result_home");
        int realAway = m.optInt("result_away");
        if (home == realHome && away == realAway)
            return rules.optInt("points_exact");
        return Integer.signum(home - away) == Integer.signum(realHome - realAway) ? rules.optInt("points_winner") : 0;
    }

    private static JSONObject guess(JSONObject entry) {
        return entry == null ? null : Server.obj("result_home", entry.optInt("result_home"), "result_away", entry.optInt("result_away"));
    }

    private static JSONObject entry(Store store, String betId, String userId) {
        for (JSONObject e : store.where("bet_entries", "bet_id", betId))
            if (e.optString("user_id").equals(userId))
                return e;
        return null;
    }

    /** The site's open bet with the match, the number of guesses and the user's own guess (null without one); bet_id null when none. */
    private static Object current(Server.Request r) throws Exception {
        for (JSONObject bet : r.store.where("bets", "site_id", r.site())) {
            if (!bet.optBoolean("current"))
                continue;
            JSONObject m = match(r.store, bet);
            String id = bet.optString("bet_id");
            String me = r.userId();
            return Server.obj("bet_id", id, "match_id", m.optString("match_id"), "team_home", m.optString("team_home"),
                    "team_away", m.optString("team_away"), "match_date", m.optString("match_date"), "closes", bet.optString("closes"),
                    "num_bets", r.store.where("bet_entries", "bet_id", id).size(), "my_bet", me == null ? null : guess(entry(r.store, id, me)));
        }
        return Server.obj("bet_id", null);
    }

    /** How the guesses split (home win, draw, away win), the most guessed score and, once played, how many got points. */
    private static Object stats(Server.Request r) throws Exception {
        JSONObject bet = r.store.need("bets", "bet_id", r.need("bet_id"));
        int[] split = new int[3];
        Map<String, Integer> scores = new HashMap<>();
        int hits = 0;
        List<JSONObject> entries = r.store.where("bet_entries", "bet_id", bet.optString("bet_id"));
        for (JSONObject e : entries) {
            split[1 - Integer.signum(e.optInt("result_home") - e.optInt("result_away"))]++;
            scores.merge(e.optInt("result_home") + "-" + e.optInt("result_away"), 1, Integer::sum);
            Integer points = points(r.store, e);
            if (points != null && points > 0)
                hits++;
        }
        String top = null;
        for (Map.Entry<String, Integer> s : scores.entrySet())
            if (top == null || s.getValue() > scores.get(top) || s.getValue().equals(scores.get(top)) && s.getKey().compareTo(top) < 0)
                top = s.getKey();
        boolean played = match(r.store, bet).optInt("match_status_id") == MatchCalls.FINISHED;
        return Server.obj("bet_id", bet.optString("bet_id"), "num_bets", entries.size(), "home_wins", split[0], "draws", split[1],
                "away_wins", split[2], "top_score", top, "finished", played, "num_hits", played ? hits : null);
    }

    /** The users who guessed on the site's bets, by points, then exact scores, then name. */
    private static List<JSONObject> classification(Store store, String site) throws Server.Fail {
        Map<String, int[]> totals = new HashMap<>();
        int exact = rules(store, site).optInt("points_exact");
        for (JSONObject bet : store.where("bets", "site_id", site))
            for (JSONObject e : store.where("bet_entries", "bet_id", bet.optString("bet_id"))) {
                int[] t = totals.computeIfAbsent(e.optString("user_id"), u -> new int[3]);
                Integer points = points(store, e);
                t[0] += points == null ? 0 : points;
                t[1] += points != null && points == exact ? 1 : 0;
                t[2]++;
            }
        List<String> users = new ArrayList<>(totals.keySet());
        users.sort(Comparator.comparingInt((String u) -> -totals.get(u)[0]).thenComparingInt(u -> -totals.get(u)[1])
                .thenComparing(store::userName));
        List<JSONObject> rows = new ArrayList<>();
        for (String u : users)
            rows.add(Server.obj("position", rows.size() + 1, "user_id", u, "user_name", store.userName(u),
                    "points", totals.get(u)[0], "exact", totals.get(u)[1], "num_bets", totals.get(u)[2]));
        return rows;
    }

    /** The user's guesses on his site's bets, newest first, with the result and points, his total and position. */
    private static Object record(Server.Request r) throws Exception {
        JSONObject me = r.user();
        String id = me.optString("user_id");
        JSONArray bets = new JSONArray();
        for (JSONObject bet : Store.newestFirst(r.store.where("bets", "site_id", me.optString("team_id")), "bet_id")) {
            JSONObject e = entry(r.store, bet.optString("bet_id"), id);
            if (e == null)
                continue;
            JSONObject m = match(r.store, bet);
            Integer points = points(r.store, e);
            bets.put(Server.obj("bet_id", bet.optString("bet_id"), "team_home", m.optString("team_home"), "team_away", m.optString("team_away"),
                    "my_bet", guess(e), "result_home", points == null ? null : m.opt("result_home"),
                    "result_away", points == null ? null : m.opt("result_away"), "points", points));
        }
        for (JSONObject row : classification(r.store, me.optString("team_id")))
            if (row.optString("user_id").equals(id))
                return Server.obj("points", row.optInt("points"), "position", row.optInt("position"), "collection", bets);
        return Server.obj("points", 0, "position", null, "collection", bets);
    }
}
