// Stand-in for the app server's auth calls: login, logout and signUp.
package standin;

import org.json.JSONObject;

import java.util.Calendar;
import java.util.Map;

final class AuthCalls {

    private AuthCalls() {
    }

    static void register(Map<String, Server.Call> calls) {
        calls.put("auth/login", AuthCalls::login);
        calls.put("auth/logout", AuthCalls::logout);
        calls.put("auth/signUp", AuthCalls::signUp);
    }

    private static Object login(Server.Request r) throws Exception {
        String username = r.need("username");
        String password = r.need("password");
        String team = r.need("team_id");
        for (JSONObject u : r.store.where("users", "team_id", team))
            if (u.optString("username").equalsIgnoreCase(username) && u.optString("password").equals(password))
                return Server.obj("token", r.store.mintToken(u), "user_id", u.optString("user_id"));
        throw new Server.Fail(401, "Wrong username or password");
    }

    private static Object logout(Server.Request r) throws Exception {
        if (!r.store.dropToken(r.need("token")))
            throw new Server.Fail(401, "Invalid token");
        return new JSONObject();
    }

    private static Object signUp(Server.Request r) throws Exception {
        String team = r.need("team_id");
        r.store.need("teams", "team_id", team);
        String name = r.need("name");
        String surnames = r.need("surnames");
        String username = r.need("username");
        String email = r.need("email");
        String password = r.need("password");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
            throw new Server.Fail(400, "Invalid email");
        if (password.length() < 6 || password.length() > 14)
            throw new Server.Fail(400, "Invalid password");
        if (!password.equals(r.need("password2")))
            throw new Server.Fail(400, "Passwords differ");
        String sex = r.need("sex");
        if (!sex.equals("1") && !sex.equals("2"))
            throw new Server.Fail(400, "Invalid sex");
        if (!"1".equals(r.opt("terms")))
            throw new Server.Fail(400, "Terms not accepted");
        int day = range(r, "birth_date_day", 1, 31);
        int month = range(r, "birth_date_month", 1, 12);
        int year = range(r, "birth_date_year", 1900, Calendar.getInstance().get(Calendar.YEAR));
        for (JSONObject u : r.store.where("users", "team_id", team))
            if (u.optString("username").equalsIgnoreCase(username) || u.optString("email").equalsIgnoreCase(email))
                throw new Server.Fail(409, "Username or email already taken");
        String id = r.store.newId();
        r.store.rows("users").add(Server.obj("user_id", id, "team_id", team, "username", username, "password", password,
                "email", email, "name", name, "surnames", surnames, "sex", sex,
                "birth_date", day + "/" + month + "/" + year, "avatar", "images/avatar-default.png"));
        return Server.obj("user_id", id);
    }

    private static int range(Server.Request r, String key, int min, int max) throws Server.Fail {
        try {
            int n = Integer.parseInt(r.need(key));
            if (n >= min && n <= max)
                return n;
        } catch (NumberFormatException e) {
        }
        throw new Server.Fail(400, "Invalid " + key);
    }
}
