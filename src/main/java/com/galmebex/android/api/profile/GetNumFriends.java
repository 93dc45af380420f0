/*
 * Token-carrying "profile"/"getNumFriends" request that asks about one user id within the site id
 * given to the parent.
 */
package com.galmebex.android.api.profile;

import com.galmebex.android.api.Method;
import com.galmebex.android.api.TokenMethod;

import java.util.Map;

public final class GetNumFriends extends TokenMethod 
{
	private String userId;
	
	public GetNumFriends(Method.OnMethodResponseListener listener, String token, String siteId, String userId) {
		super(listener, token, siteId);
		
		// A null id throws IllegalArgumentException, so the user_id sent by getParams is always
		// set.
		if(userId == null)
			throw new IllegalArgumentException();
		
		this.userId = userId;
	}
	
	@Override
	public String getMethod() {
		return "profile";
	}

	@Override
	public String getSubMethod() {
		return "getNumFriends";
	}

	@Override
	protected Map<String, String> getParams() {
		Map<String, String> params = super.getParams();

		// Added to the parent's map under user_id.
		params.put("user_id", userId);
		
		return params;
	}
}
