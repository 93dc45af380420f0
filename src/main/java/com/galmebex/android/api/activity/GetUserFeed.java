/*
 * Asks the "activity" endpoint for "getUserFeed", passing token and site id to the superclass and
 * adding the target user id and a page number to its parameters.
 */
package com.galmebex.android.api.activity;

import com.galmebex.android.api.TokenMethod;

import java.util.Map;

public final class GetUserFeed extends TokenMethod {

	private String userId;
	private int page;

	public GetUserFeed(OnMethodResponseListener listener, String token,
			String siteId, String userId, int page) {
		super(listener, token, siteId);

		// A null user id or a negative page throws, so getParams never stores a null "user_id".
		if (userId == null || page < 0)
			throw new IllegalArgumentException();

		this.userId = userId;
		this.page = page;
	}
	
	@Override
	public String getMethod() {
		return "activity";
	}
	
	@Override
	public String getSubMethod() {
		return "getUserFeed";
	}
	
    @Override
    protected Map<String, String> getParams() {
    	Map<String, String> map = super.getParams();
    	// Both entries go on top of the superclass map, so page 4 for user "u1" adds
    	// "user_id"="u1" and "pag"="4".
    	map.put("user_id", userId);
    	map.put("pag", Integer.toString(page));
        return map;
    }

}
