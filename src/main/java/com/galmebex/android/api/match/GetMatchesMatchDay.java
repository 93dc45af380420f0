/*
 * Requests "match"/"getMatchesMatchDay" and sends a match id, which must be non-null, as match_id
 * alongside the parameters TokenMethod builds.
 */
package com.galmebex.android.api.match;

import com.galmebex.android.api.Method;
import com.galmebex.android.api.TokenMethod;

import java.util.Map;

/**
 * Unlike most request classes here, this one is not final, so a subclass may override getMethod or
 * getParams.
 */
public class GetMatchesMatchDay extends TokenMethod {

	private String matchId;

	public GetMatchesMatchDay(Method.OnMethodResponseListener listener,
			String token, String siteId, String matchId) {
		super(listener, token, siteId);
		if (matchId == null) {
			throw new IllegalArgumentException();
		}
		this.matchId = matchId;
	}

	@Override
	public String getMethod() {
		return "match";
	}

	@Override
	public String getSubMethod() {
		return "getMatchesMatchDay";
	}

	@Override
	protected Map<String, String> getParams() {
		Map<String, String> params = super.getParams();
		params.put("match_id", matchId);
		return params;
	}

}
