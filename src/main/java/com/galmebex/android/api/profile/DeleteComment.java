package com.galmebex.android.api.profile;

import com.galmebex.android.api.Method;

/**
 * Shared DeleteComment request for one comment id, sent under the "profile" method.
 */
public class DeleteComment extends com.galmebex.android.api.DeleteComment {
	public DeleteComment(Method.OnMethodResponseListener listener, String token, String commentId) {
		super(listener, token, commentId);
	}

	@Override
	public String getMethod() {
		return "profile";
	}
}
