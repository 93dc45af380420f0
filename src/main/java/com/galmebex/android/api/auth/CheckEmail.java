/*
 * Builds an "auth"/"checkEmail" request without a token, sending only a team id and an email
 * address in a parameter map it creates itself.
 */
package com.galmebex.android.api.auth;

import com.galmebex.android.api.Method;

import java.util.HashMap;
import java.util.Map;

public final class CheckEmail extends Method {

    String teamId;
    String email;

    public CheckEmail(OnMethodResponseListener listener, String teamId, String email) {
        super(listener);
        
        // Both values must be non-null, which keeps null values out of the map that getParams
        // builds.
        if (teamId == null || email == null)
            throw new IllegalArgumentException();
        
        this.teamId = teamId;
        this.email = email;
    }

    @Override
    public String getMethod() {
        return "auth";
    }

    @Override
    public String getSubMethod() {
        return "checkEmail";
    }

    @Override
    protected Map<String, String> getParams() {
        // A fresh map is built here instead of calling super.getParams(), so this request carries
        // only these two entries.
        Map<String, String> map = new HashMap<String, String>();
        map.put("team_id", teamId);
        map.put("email", email);
        return map;
    }
}
