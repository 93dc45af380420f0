/*
 * Reuses the inherited comment-deletion request and changes only its API method group, which
 * becomes "news".
 */
package com.galmebex.android.api.news;

import com.galmebex.android.api.Method;

public class DeleteComment extends com.galmebex.android.api.DeleteComment {
	
	
	public DeleteComment(Method.OnMethodResponseListener listener, String token, String commentId) {
		super(listener, token, commentId);
	}
	
	
	@Override
	public String getMethod() {
		return "news";
	}
	
	
}
