/*
 * Uses the api package's DeleteComment as it is and only sets the method name to "match".
 */
package com.galmebex.android.api.match;

import com.galmebex.android.api.Method;

public final class DeleteComment extends
		com.galmebex.android.api.DeleteComment {

	public DeleteComment(Method.OnMethodResponseListener listener, String token,
			String commentId) {
		super(listener, token, commentId);
	}

	@Override
	public String getMethod() {
		return "match";
	}

}
