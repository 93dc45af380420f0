/*
 * Requests "match"/"getClassification" for one competition. The id, which must be non-null at
 * construction, is added as competition_id on top of the parameters TokenMethod builds.
 */
package com.galmebex.android.api.match;

import com.galmebex.android.api.Method;
import com.galmebex.android.api.TokenMethod;

import java.util.Map;

public final class GetClassification extends TokenMethod {

	private String competitionId;

	public GetClassification(Method.OnMethodResponseListener listener, String token,
			String siteId, String competitionId) {
		super(listener, token, siteId);
		// Rejecting null here keeps a null value out of competition_id.
		if (competitionId == null) {
			throw new IllegalArgumentException();
		}
		this.competitionId = competitionId;
	}

	@Override
	public String getMethod() {
		return "match";
	}

	@Override
	public String getSubMethod() {
		return "getClassification";
	}
	
	@Override
	protected Map<String, String> getParams() {
		Map<String, String> params = super.getParams();
		params.put("competition_id", competitionId);
		return params;
	}

}
