/*
 * Sends "auth"/"checkToken" with only a token and no site id, adding nothing to the superclass
 * parameters.
 */
package com.galmebex.android.api.auth;

import com.galmebex.android.api.TokenMethod;

public final class CheckToken extends TokenMethod {

    public CheckToken(OnMethodResponseListener listener, String token) {
        super(listener, token, null);
    }

    @Override
    public String getMethod() {
        return "auth";
    }

    @Override
    public String getSubMethod() {
        return "checkToken";
    }
}
