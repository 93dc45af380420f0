package com.galmebex.android.api.videos;

import com.galmebex.android.api.Method;

/**
 * Shared paged comment listing sent under the "videos" method, with pag as the page.
 */
public class GetComments extends com.galmebex.android.api.GetComments {

	public GetComments(Method.OnMethodResponseListener listener, String token, String siteId, String videoId, int pag) {
		super(listener, token, siteId, videoId, pag);
	}
	
	@Override
	public String getMethod() {
		return "videos";
	}
}
