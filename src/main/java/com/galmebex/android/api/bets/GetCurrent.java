/*
 * Sends "bets"/"getCurrent" with a token and site id, adding no parameters beyond the superclass
 * ones.
 */
package com.galmebex.android.api.bets;

import com.galmebex.android.api.TokenMethod;

public final class GetCurrent extends TokenMethod {

	public GetCurrent(OnMethodResponseListener listener, String token,
			String siteId) {
		super(listener, token, siteId);
	}

	@Override
	public String getMethod() {
		return "bets";
	}

	@Override
	public String getSubMethod() {
		return "getCurrent";
	}

}
