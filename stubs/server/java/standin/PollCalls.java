// Stand-in for the app server's poll calls: the site's current poll and one vote per user.
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

final class PollCalls {

    private PollCalls() {
    }

    static void register(Map<String, Server.Call> calls) {
        calls.put("poll/getCurrent", PollCalls::current);
        calls.put("poll/sendVote", PollCalls::vote);
    }

    /** The site's current poll; poll_id and question are JSON null when it has none. */
    private static Object current(Server.Request r) throws Exception {
        for (JSONObject p : r.store.where("polls", "site_id", r.site())) {
            if (!p.optBoolean("current"))
                continue;
            JSONArray options = new JSONArray();
            int total = 0;
            JSONArray stored = p.getJSONArray("options");
            for (int i = 0; i < stored.length(); i++) {
                JSONObject o = stored.getJSONObject(i);
                total += o.optInt("num_votes");
                options.put(Server.obj("answer_id", o.optString("answer_id"), "answer", o.optString("answer"), "num_votes", o.optInt("num_votes")));
            }
            return Server.obj("poll_id", p.optString("poll_id"), "question", p.optString("question"), "options", options,
                    "num_votes", total, "already_voted", Store.hasVoter(p, r.userId()));
        }
        return Server.obj("poll_id", null, "question", null, "options", new JSONArray(), "num_votes", 0, "already_voted", false);
    }

    private static Object vote(Server.Request r) throws Exception {
        JSONObject user = r.user();
        JSONObject poll = r.store.need("polls", "poll_id", r.need("poll_id"));
        String answer = r.need("answer_id");
        JSONArray options = poll.getJSONArray("options");
        for (int i = 0; i < options.length(); i++) {
            JSONObject o = options.getJSONObject(i);
            if (answer.equals(o.optString("answer_id"))) {
                if (!Store.addVoter(poll, user.optString("user_id")))
                    throw new Server.Fail(409, "Already voted");
                o.put("num_votes", o.optInt("num_votes") + 1);
                return new JSONObject();
            }
        }
        throw new Server.Fail(404, "Unknown answer_id");
    }
}
