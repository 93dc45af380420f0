/*
 * Describes the "main"/"getVersionTeam" request. Its sole team_id parameter comes from the id that
 * the constructor checks for null; apart from the sub-method name, it is built the same way as the
 * getConfigTeam request.
 */
package com.galmebex.android.api.main;

import com.galmebex.android.api.Method;

import java.util.HashMap;
import java.util.Map;

public final class GetVersionTeam extends Method {

	private String teamId;
	
	public GetVersionTeam(OnMethodResponseListener listener, String teamId) {
		super(listener);
		if (teamId == null) {
			throw new IllegalArgumentException();
		}
		this.teamId = teamId;
	}

	@Override
	public String getMethod() {
		return "main";
	}

	@Override
	public String getSubMethod() {
		return "getVersionTeam";
	}
	
	@Override
	protected Map<String, String> getParams() {
		final Map<String, String> params = new HashMap<String, String>();
		params.put("team_id", teamId);
		return params;
	}

}
