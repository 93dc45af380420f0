/*
 * Builds the auth/login request from a username, password and team id, all required, and sends
 * them as the params "username", "password" and "team_id". It extends Method directly, so no token
 * or site id is added to these params.
 */
package com.galmebex.android.api.auth;

import com.galmebex.android.api.Method;

import java.util.HashMap;
import java.util.Map;

/**
 * Extends Method rather than TokenMethod: the token is what this call answers with.
 */
public final class Login extends Method {

    String username;
    String password;
    String teamId;

    public Login(OnMethodResponseListener listener, String username, String password, String teamId) {
        super(listener);

        // Any null among the three fails at construction, before a request can be built.
        if (username == null || password == null || teamId == null)
            throw new IllegalArgumentException();

        this.username = username;
        this.password = password;
        this.teamId = teamId;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getTeamId() {
        return teamId;
    }

    @Override
    public String getMethod() {
        return "auth";
    }

    @Override
    public String getSubMethod() {
        return "login";
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("username", username);
        map.put("password", password);
        map.put("team_id", teamId);
        return map;
    }
}
