package com.galmebex.android.api.profile;

import com.galmebex.android.api.Method;

/**
 * Shared DeleteComment request with the same itemId, sent under the "profile" method.
 */
public class DeleteComment extends com.galmebex.android.api.DeleteComment {
	public DeleteComment(Method.OnMethodResponseListener listener, String token, String itemId) {
		super(listener, token, itemId);
	}

	@Override
	public String getMethod() {
		return "profile";
	}
}
