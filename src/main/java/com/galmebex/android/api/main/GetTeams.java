/*
 * Describes the "main"/"getTeams" request, which needs both a country id and a category id and
 * sends them as country_id and category_id.
 */
package com.galmebex.android.api.main;

import com.galmebex.android.api.Method;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * Method "main getTeams"
 * 
 * Obtains the teams included in a category of a country.
 * 
 */
public final class GetTeams extends Method {

	/**
	 * Country Id
	 */
	private String countryId;

	/**
	 * Category Id
	 */
	private String categoryId;

	public GetTeams(OnMethodResponseListener listener, String countryId,
			String categoryId) {
		super(listener);
		// If either id is null, construction fails, so getParams never puts a null value into the
		// map.
		if (countryId == null || categoryId == null) {
			throw new IllegalArgumentException();
		}
		this.countryId = countryId;
		this.categoryId = categoryId;
	}

	@Override
	public String getMethod() {
		return "main";
	}

	@Override
	public String getSubMethod() {
		return "getTeams";
	}

	@Override
	protected Map<String, String> getParams() {
		// A fresh map is built on each call and holds exactly the two ids.
		final Map<String, String> params = new HashMap<String, String>();
		params.put("country_id", this.countryId);
		params.put("category_id", this.categoryId);
		return params;
	}

}
