/*
 * Reuses the shared GetComments request with the same item, page, token and site arguments, and
 * only changes the method name to "profile".
 */
package com.galmebex.android.api.profile;

import com.galmebex.android.api.Method;

public class GetComments extends com.galmebex.android.api.GetComments {
	public GetComments(Method.OnMethodResponseListener listener, String token, String siteId, String itemId, int page) {
		super(listener, token, siteId, itemId, page);
	}

	@Override
	public String getMethod() {
		return "profile";
	}
}
