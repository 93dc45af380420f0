/*
 * Describes the "main"/"getCountries" request, which takes no parameters and needs only a response
 * listener.
 */
package com.galmebex.android.api.main;

import com.galmebex.android.api.Method;

import java.util.HashMap;
import java.util.Map;

/**
 * Method "main getCountries"
 * 
 * Obtains the countries
 */
public final class GetCountries extends Method {

	public GetCountries(OnMethodResponseListener listener) {
		super(listener);
	}

	@Override
	public String getMethod() {
		return "main";
	}

	@Override
	public String getSubMethod() {
		return "getCountries";
	}

	@Override
	protected Map<String, String> getParams() {
		// A fresh, empty map is built on every call, so the request carries no parameters.
		final Map<String, String> params = new HashMap<String, String>();
		return params;
	}

}
