/*
 * Token-carrying "profile"/"searchUsers" request that sends a user name query within the site id
 * given to the parent.
 */
package com.galmebex.android.api.profile;

import com.galmebex.android.api.Method;
import com.galmebex.android.api.TokenMethod;

import java.util.Map;

public final class SearchUsers extends TokenMethod
{
	private String username;
	
	public SearchUsers(Method.OnMethodResponseListener listener, String token, String siteId, String username) {
		super(listener, token, siteId);
		
		// A null name throws, while an empty string is accepted and sent as is.
		if(username == null)
			throw new IllegalArgumentException();
		
		this.username = username;
	}

	@Override
	public String getMethod() {
		return "profile";
	}

	@Override
	public String getSubMethod() {
		return "searchUsers";
	}
	
	@Override
	protected Map<String, String> getParams() {
		Map<String, String> params = super.getParams();

		// Sent under user_name, the same key GetDataProfile uses for its name lookup.
		params.put("user_name", username);
		
		return params;
	}
}
