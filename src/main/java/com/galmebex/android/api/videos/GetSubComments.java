/*
 * Reuses the parent class's paged sub-comment listing for a comment, with the same arguments, and
 * only sends it under the "videos" method.
 */
package com.galmebex.android.api.videos;

import com.galmebex.android.api.Method;

public class GetSubComments extends com.galmebex.android.api.GetSubComments {

	public GetSubComments(Method.OnMethodResponseListener listener, String token, String siteId, String commentId, int page) {
		super(listener, token, siteId, commentId, page);
	}

	@Override
	public String getMethod() {
		return "videos";
	}
}
