/*
 * Reuses the shared GetSubComments request with the same comment, page, token and site arguments,
 * and only changes the method name to "profile".
 */
package com.galmebex.android.api.profile;

import com.galmebex.android.api.Method;

public class GetSubComments extends com.galmebex.android.api.GetSubComments {
	public GetSubComments(Method.OnMethodResponseListener listener, String token, String siteId, String commentId, int page) {
		super(listener, token, siteId, commentId, page);
	}

	@Override
	public String getMethod() {
		return "profile";
	}
}
