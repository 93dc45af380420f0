/*
 * Token-carrying "profile"/"getFriendRequests" request that passes null as the site id and adds no
 * parameters of its own.
 */
package com.galmebex.android.api.profile;

import com.galmebex.android.api.Method;
import com.galmebex.android.api.TokenMethod;

public final class GetFriendRequests extends TokenMethod 
{
	public GetFriendRequests(Method.OnMethodResponseListener listener, String token) {
		super(listener, token, null);
	}
	
	@Override
	public String getMethod() {
		return "profile";
	}

	@Override
	public String getSubMethod() {
		return "getFriendRequests";
	}
}
