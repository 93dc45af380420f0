/*
 * Describes the token-based "main"/"SearchTeam" request: the team string is required, while the
 * country and category ids are optional.
 */
package com.galmebex.android.api.main;

import com.galmebex.android.api.Method;
import com.galmebex.android.api.TokenMethod;

import java.util.Map;

public final class SearchTeam extends TokenMethod {

	String team;
	String countryId;
	String categoryId;

	public SearchTeam(Method.OnMethodResponseListener listener, String token,
			String siteId, String team, String countryId, String categoryId) {
		super(listener, token, siteId);
		if (team == null) {
			throw new IllegalArgumentException();
		}
		this.team = team;
		this.countryId = countryId;
		this.categoryId = categoryId;
	}

	@Override
	public String getMethod() {
		return "main";
	}

	@Override
	public String getSubMethod() {
		return "SearchTeam";
	}
	
	@Override
	protected Map<String, String> getParams() {
		// Adds to the map that TokenMethod produces, so those entries stay in the request. The
		// optional ids are put only when they are non-null, so a search with neither sends just
		// the base entries plus team.
		Map<String, String> params = super.getParams();
		params.put("team", team);
		if (countryId != null) {
			params.put("country_id", countryId);
		}
		if (categoryId != null) {
			params.put("category_id", categoryId);
		}
		return params;
	}

}
