/*
 * Asks the "activity" endpoint for "getMyFeed", using a token and no site id, and adds a page
 * number to the parameters that the token-based superclass builds.
 */
package com.galmebex.android.api.activity;

import com.galmebex.android.api.TokenMethod;

import java.util.Map;

public final class GetMyFeed extends TokenMethod {

	private int page;

	public GetMyFeed(OnMethodResponseListener listener, String token, int page) {
		super(listener, token, null);

		// Page 0 is allowed, and negative pages throw at construction.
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
		return "getMyFeed";
	}
	
    @Override
    protected Map<String, String> getParams() {
    	Map<String, String> map = super.getParams();
        // Page 2 is sent as "pag"="2", alongside the superclass entries.
        map.put("pag", Integer.toString(page));
        return map;
    }

}
