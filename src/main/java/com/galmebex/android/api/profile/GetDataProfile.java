/*
 * Token-carrying "profile"/"getDataProfile" request that looks up a profile by user name within
 * the site id given to the parent.
 */
package com.galmebex.android.api.profile;

import com.galmebex.android.api.Method;
import com.galmebex.android.api.TokenMethod;

import java.util.Map;

public final class GetDataProfile extends TokenMethod 
{
	private String username;
	
	public GetDataProfile(Method.OnMethodResponseListener listener, String token, String siteId, String username) {
		super(listener, token, siteId);
		
		// A null name throws here, so getParams always has a value for user_name.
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
		return "getDataProfile";
	}
	
	@Override
	protected Map<String, String> getParams() {
		Map<String, String> params = super.getParams();

		// The name is sent under user_name, whereas GetDataProfileId sends a user_id instead.
		params.put("user_name", username);
		
		return params;
	}
}
