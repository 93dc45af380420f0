/*
 * Builds the "main"/"getCategories" request for one country. The constructor stores the id, and
 * getParams sends it as the only parameter, country_id.
 */
package com.galmebex.android.api.main;

import com.galmebex.android.api.Method;

import java.util.HashMap;
import java.util.Map;

/**
 * Method "main getCategories"
 * 
 * Obtains the categories of a country.
 * 
 */
public final class GetCategories extends Method {

	/**
	 * Country id
	 */
	private String countryId;

	public GetCategories(OnMethodResponseListener listener, String countryId) {
		super(listener);
		// Only null is rejected here, with an exception that has no message; an empty id still
		// passes.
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
		return "getCategories";
	}

	@Override
	protected Map<String, String> getParams() {
		final Map<String, String> params = new HashMap<String, String>();
		params.put("country_id", this.countryId);
		return params;
	}

}
