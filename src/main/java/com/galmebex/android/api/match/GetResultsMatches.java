/*
 * Requests "match"/"getResultsMatches" with a token and site id and adds no parameters beyond
 * those that TokenMethod supplies.
 */
package com.galmebex.android.api.match;

import com.galmebex.android.api.Method;
import com.galmebex.android.api.TokenMethod;

public final class GetResultsMatches extends TokenMethod {

	public GetResultsMatches(Method.OnMethodResponseListener listener, String token,
			String siteId) {
		super(listener, token, siteId);
	}

	@Override
	public String getMethod() {
		return "match";
	}

	@Override
	public String getSubMethod() {
		return "getResultsMatches";
	}

}
