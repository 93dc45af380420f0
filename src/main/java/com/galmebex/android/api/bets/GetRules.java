/*
 * Sends "bets"/"getRules" with a token and site id, adding no parameters beyond the superclass
 * ones.
 */
package com.galmebex.android.api.bets;

import com.galmebex.android.api.TokenMethod;

public final class GetRules extends TokenMethod {

	public GetRules(OnMethodResponseListener listener, String token,
			String siteId) {
		super(listener, token, siteId);
	}

	@Override
	public String getMethod() {
		return "bets";
	}

	@Override
	public String getSubMethod() {
		return "getRules";
	}

}
