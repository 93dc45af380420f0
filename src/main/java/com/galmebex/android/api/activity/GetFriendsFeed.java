/*
 * Asks the "activity" endpoint for "getFriendsFeed", using a token and no site id, and adds a page
 * number to the parameters that the token-based superclass builds.
 */
package com.galmebex.android.api.activity;

import com.galmebex.android.api.TokenMethod;

import java.util.Map;

public final class GetFriendsFeed extends TokenMethod {

	private int page;

	public GetFriendsFeed(OnMethodResponseListener listener, String token, int page) {
		super(listener, token, null);

		// Page 0 is accepted, and any negative page is rejected before the object is made.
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
		return "getFriendsFeed";
	}
	
    @Override
    protected Map<String, String> getParams() {
    	Map<String, String> map = super.getParams();
        // The page is sent as decimal text, so page 3 becomes "pag"="3".
        map.put("pag", Integer.toString(page));
        return map;
    }
}
