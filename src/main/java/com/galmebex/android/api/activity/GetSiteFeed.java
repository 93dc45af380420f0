/*
 * Asks the "activity" endpoint for "getSiteFeed" for the given site, passing the token and site id
 * to the superclass and adding a page number to its parameters.
 */
package com.galmebex.android.api.activity;

import com.galmebex.android.api.TokenMethod;

import java.util.Map;

public final class GetSiteFeed extends TokenMethod {

	private int page;

	public GetSiteFeed(OnMethodResponseListener listener, String token,
			String siteId, int page) {
		super(listener, token, siteId);

		// Only the page is checked here, and a negative value throws; the site id is handed on
		// unchecked.
		if (page < 0)
			throw new IllegalArgumentException();

		this.page = page;
	}
	
	@Override
	public String getMethod() {
		return "activity";
	}
	
	@Override
	public String getSubMethod() {
		return "getSiteFeed";
	}
	
    @Override
    protected Map<String, String> getParams() {
    	Map<String, String> map = super.getParams();
        // Page 1 becomes "pag"="1".
        map.put("pag", Integer.toString(page));
        return map;
    }

}
