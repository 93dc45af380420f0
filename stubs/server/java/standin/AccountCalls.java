// Stand-in for the app server's account checks: is an email or a nickname free on a team, is a token still good.
package standin;

import org.json.JSONObject;

import java.util.Map;

final class AccountCalls {

    private AccountCalls() {
    }

    static void register(Map<String, Server.Call> calls) {
        calls.put("auth/checkEmail", r -> {
            String email = r.need("email");
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
                throw new Server.Fail(400, "Invalid email");
            return Server.obj("available", free(r, "email", email));
        });
        calls.put("auth/nickAvailable", r -> Server.obj("available", free(r, "username", r.need("nickname"))));
        calls.put("auth/checkToken", r -> {
            JSONObject u = r.user();
            return Server.obj("user_id", u.optString("user_id"), "team_id", u.optString("team_id"));
        });
    }

    /** True when no registered user of the team has that value (ignoring case), as auth/signUp checks it. */
    private static boolean free(Server.Request r, String key, String value) throws Server.Fail {
        String team = r.store.need("teams", "team_id", r.need("team_id")).optString("team_id");
        for (JSONObject u : r.store.where("users", "team_id", team))
            if (u.optString(key).equalsIgnoreCase(value))
                return false;
        return true;
    }
}
