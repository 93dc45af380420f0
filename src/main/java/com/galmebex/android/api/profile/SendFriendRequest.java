/*
 * Token-carrying "profile"/"sendFriendRequest" request that targets one user id. It passes null to
 * the parent as the site id.
 */
package com.galmebex.android.api.profile;

import com.galmebex.android.api.Method;
import com.galmebex.android.api.TokenMethod;

import java.util.Map;

public final class SendFriendRequest extends TokenMethod 
{
	private String userId;
	
	public SendFriendRequest(Method.OnMethodResponseListener listener, String token, String userId,boolean validated) {
		super(listener, token, null);
		
		// A null user id throws IllegalArgumentException before anything is stored.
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
		return "sendFriendRequest";
	}
	
	@Override
	protected Map<String, String> getParams() {
		Map<String, String> params = super.getParams();

		// The user id is the only entry this class adds to the parent's map.
		params.put("user_id", userId);
		
		return params;
	}
}
