/*
 * Sends "bets"/"getMyRecord" with a token and no site id, adding no extra parameters.
 */
package com.galmebex.android.api.bets;

import com.galmebex.android.api.TokenMethod;

public final class GetMyRecord extends TokenMethod {

	public GetMyRecord(OnMethodResponseListener listener, String token) {
		super(listener, token, null);
	}

	@Override
	public String getMethod() {
		return "bets";
	}

	@Override
	public String getSubMethod() {
		return "getMyRecord";
	}

}
