/*
 * Builds an "auth"/"nickAvailable" request without a token, sending a team id and a candidate
 * nickname in a parameter map built from scratch.
 */
package com.galmebex.android.api.auth;

import com.galmebex.android.api.Method;

import java.util.HashMap;
import java.util.Map;

public final class NickAvailable extends Method {

    private String teamId;
    private String nickname;

    public NickAvailable(OnMethodResponseListener listener, String teamId, String nickname) {
        super(listener);
        
        // Both arguments must be non-null, so the map below never holds null values.
        if (teamId == null || nickname == null)
            throw new IllegalArgumentException();
    	
    	this.teamId = teamId;
        this.nickname = nickname;
    }

    @Override
    public String getMethod() {
        return "auth";
    }

    @Override
    public String getSubMethod() {
        return "nickAvailable";
    }

    @Override
    protected Map<String, String> getParams() {
        // The map is new rather than taken from super.getParams(), so only "team_id" and
        // "nickname" are sent.
        Map<String, String> map = new HashMap<String, String>();
        map.put("team_id", teamId);
        map.put("nickname", nickname);
        return map;
    }
}
