/*
 * Reuses the shared InsertSubComment request with the same item id, comment id and body, and only
 * changes the method name to "profile".
 */
package com.galmebex.android.api.profile;

import com.galmebex.android.api.Method;

public class InsertSubComment extends com.galmebex.android.api.InsertSubComment {
	public InsertSubComment(Method.OnMethodResponseListener listener, String token, String itemId, String commentId, String body) {
		super(listener, token, itemId, commentId, body);
	}

	@Override
	public String getMethod() {
		return "profile";
	}
}
