/*
 * Asks the "bets" endpoint for "getClassification", passing token and site id to the superclass
 * and adding a page number to its parameters.
 */
package com.galmebex.android.api.bets;

import com.galmebex.android.api.TokenMethod;

import java.util.Map;

public final class GetClassification extends TokenMethod {

	private int page;

	public GetClassification(OnMethodResponseListener listener, String token,
			String siteId, int page) {
		super(listener, token, siteId);

		// Page 0 is allowed, and any negative page throws at construction.
		if (page < 0)
			throw new IllegalArgumentException();

		this.page = page;
	}

	@Override
	public String getMethod() {
		return "bets";
	}

	@Override
	public String getSubMethod() {
		return "getClassification";
	}
	
	@Override
	protected Map<String, String> getParams() {
		Map<String, String> map = super.getParams();
		// Page 5 is sent as "pag"="5".
		map.put("pag", Integer.toString(page));
		return map;
	}

}
