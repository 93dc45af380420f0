/*
 * Token-carrying request for method "poll", sub-method "getCurrent". It adds no parameters of its
 * own beyond what the parent builds from the token and site id.
 */
package com.galmebex.android.api.poll;

import com.galmebex.android.api.Method;
import com.galmebex.android.api.TokenMethod;

public final class GetCurrent extends TokenMethod {
	public GetCurrent(Method.OnMethodResponseListener listener, String token, String siteId) {
		super(listener, token, siteId);
	}
	
	@Override
	public String getMethod() {
		return "poll";
	}

	@Override
	public String getSubMethod() {
		return "getCurrent";
	}
}
