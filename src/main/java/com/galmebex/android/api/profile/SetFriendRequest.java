/*
 * Token-carrying "profile"/"setFriendRequest" request that sends a user id together with a
 * two-valued "validated" code. It passes null to the parent as the site id.
 */
package com.galmebex.android.api.profile;

import com.galmebex.android.api.Method;
import com.galmebex.android.api.TokenMethod;

import java.util.Map;

public final class SetFriendRequest extends TokenMethod 
{
	private String userId;
	/**
	 * Kept as a boolean and turned into the API code only in getParams; false, for example, ends
	 * up as validated=2.
	 */
	private boolean validated;
	
	public SetFriendRequest(Method.OnMethodResponseListener listener, String token, String userId,boolean validated) {
		super(listener, token, null);
		
		// Only the user id needs a check, because both boolean values map to a code.
		if(userId == null)
			throw new IllegalArgumentException();

		this.userId = userId;
		this.validated = validated;
	}
	
	@Override
	public String getMethod() {
		return "profile";
	}

	@Override
	public String getSubMethod() {
		return "setFriendRequest";
	}
	
	@Override
	protected Map<String, String> getParams() {
		Map<String, String> params = super.getParams();

		params.put("user_id", userId);
		// The API encodes the answer as "1" when validated and "2" otherwise
		if (validated)
			params.put("validated", "1");
		else 
			params.put("validated", "2");	
		// The returned map always holds both user_id and validated.
		return params;
	}
}
