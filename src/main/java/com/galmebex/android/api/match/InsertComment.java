/*
 * Passes the token, item id and body to the api package's InsertComment and sets the method name
 * to "match".
 */
package com.galmebex.android.api.match;

import com.galmebex.android.api.Method;

public class InsertComment extends
		com.galmebex.android.api.InsertComment {

	public InsertComment(Method.OnMethodResponseListener listener, String token,
			String itemId, String body) {
		super(listener, token, itemId, body);
	}
	
	@Override
	public String getMethod() {
		return "match";
	}

}
