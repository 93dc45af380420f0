package com.galmebex.android.api.videos;

import com.galmebex.android.api.Method;

/**
 * Shared paged comment listing sent under the "videos" method.
 */
public class GetComments extends com.galmebex.android.api.GetComments {

	public GetComments(Method.OnMethodResponseListener listener, String token, String siteId, String videoId, int page) {
		super(listener, token, siteId, videoId, page);
	}
	
	@Override
	public String getMethod() {
		return "videos";
	}
}
