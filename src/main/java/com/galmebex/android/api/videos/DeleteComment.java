/*
 * Reuses the parent class's comment-deletion request unchanged and only sends it under the
 * "videos" method.
 */
package com.galmebex.android.api.videos;

import com.galmebex.android.api.Method;

public class DeleteComment extends com.galmebex.android.api.DeleteComment {

	public DeleteComment(Method.OnMethodResponseListener listener, String token, String commentId) {
		super(listener, token, commentId);
	}

	@Override
	public String getMethod() {
		return "videos";
	}
}
