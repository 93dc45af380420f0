/*
 * Requests "main"/"GetMyAlerts" through TokenMethod with the given token and inherits its
 * parameters; it passes null where other token requests pass a site id.
 */
package com.galmebex.android.api.main;

import com.galmebex.android.api.Method;
import com.galmebex.android.api.TokenMethod;

public final class GetMyAlerts extends TokenMethod {

	public GetMyAlerts(Method.OnMethodResponseListener listener, String token) {
		super(listener, token, null);
	}

	@Override
	public String getMethod() {
		return "main";
	}

	@Override
	public String getSubMethod() {
		return "GetMyAlerts";
	}

}
