/*
 * Requests "match"/"getCompetitions" with a token and site id; it adds no parameters of its own,
 * so the request carries only what TokenMethod builds.
 */
package com.galmebex.android.api.match;

import com.galmebex.android.api.Method;
import com.galmebex.android.api.TokenMethod;

public final class GetCompetitions extends TokenMethod {

	public GetCompetitions(Method.OnMethodResponseListener listener, String token,
			String siteId) {
		super(listener, token, siteId);
	}

	@Override
	public String getMethod() {
		return "match";
	}

	@Override
	public String getSubMethod() {
		return "getCompetitions";
	}

}
