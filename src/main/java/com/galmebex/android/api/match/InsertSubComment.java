/*
 * Passes the token, item id, comment id and body straight to the api package's InsertSubComment
 * and sets the method name to "match".
 */
package com.galmebex.android.api.match;

import com.galmebex.android.api.Method;

public class InsertSubComment extends
		com.galmebex.android.api.InsertSubComment {

	public InsertSubComment(Method.OnMethodResponseListener listener, String token,
			String itemId, String commentId, String body) {
		super(listener, token, itemId, commentId, body);
	}
	
	@Override
	public String getMethod() {
		return "match";
	}

}
