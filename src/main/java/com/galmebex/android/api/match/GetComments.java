/*
 * Passes the token, site id, item id and page straight to the api package's GetComments and sets
 * the method name to "match".
 */
package com.galmebex.android.api.match;

import com.galmebex.android.api.Method;

public class GetComments extends
		com.galmebex.android.api.GetComments {

	public GetComments(Method.OnMethodResponseListener listener, String token,
			String siteId, String itemId, int page) {
		super(listener, token, siteId, itemId, page);
	}

	@Override
	public String getMethod() {
		return "match";
	}

}
