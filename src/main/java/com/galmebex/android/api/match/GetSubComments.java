/*
 * Passes the token, site id, comment id and page straight to the api package's GetSubComments and
 * sets the method name to "match".
 */
package com.galmebex.android.api.match;

import com.galmebex.android.api.Method;

public class GetSubComments extends
		com.galmebex.android.api.GetSubComments {

	public GetSubComments(Method.OnMethodResponseListener listener, String token,
			String siteId, String commentId, int page) {
		super(listener, token, siteId, commentId, page);
	}
	
	@Override
	public String getMethod() {
		return "match";
	}

}
