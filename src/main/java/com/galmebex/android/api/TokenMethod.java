package com.galmebex.android.api;

import java.util.HashMap;
import java.util.Map;

/**
 * A call made on behalf of a user (token) and/or a site; sends "token" and "site_id", leaving out
 * nulls.
 */
public abstract class TokenMethod extends Method {

    private String token;
    private String siteId;

    public TokenMethod(OnMethodResponseListener listener, String token, String siteId) {
        super(listener);
        // Either one may be null, not both.
        if (token == null && siteId == null)
            throw new IllegalArgumentException();
        this.token = token;
        this.siteId = siteId;
    }

    public String getToken() {
        return token;
    }

    public String getSiteId() {
        return siteId;
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> params = new HashMap<String, String>();
        if (token != null)
            params.put("token", token);
        if (siteId != null)
            params.put("site_id", siteId);
        return params;
    }
}
