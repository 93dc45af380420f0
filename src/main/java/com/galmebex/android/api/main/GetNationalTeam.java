/*
 * Describes the "main"/"getNationalTeam" request. The constructor requires a country id, and
 * getParams sends it as the single country_id parameter; the field is private and never
 * reassigned, so each instance asks about the country it was built with.
 */
package com.galmebex.android.api.main;

import com.galmebex.android.api.Method;

import java.util.HashMap;
import java.util.Map;

public final class GetNationalTeam extends Method {

	private String countryId;

	public GetNationalTeam(OnMethodResponseListener listener, String countryId) {
		super(listener);
		if (countryId == null) {
			throw new IllegalArgumentException();
		}
		this.countryId = countryId;
	}

	@Override
	public String getMethod() {
		return "main";
	}

	@Override
	public String getSubMethod() {
		return "getNationalTeam";
	}

	@Override
	protected Map<String, String> getParams() {
		final Map<String, String> params = new HashMap<String, String>();
		params.put("country_id", countryId);
		return params;
	}

}
