/*
 * Builds a token-carrying "videos"/"getAlbumsVideos" request for a site that sends no parameters
 * beyond those the TokenMethod parent supplies.
 */
package com.galmebex.android.api.videos;

import com.galmebex.android.api.Method;
import com.galmebex.android.api.TokenMethod;

public final class GetAlbumsVideos extends TokenMethod {

	public GetAlbumsVideos(Method.OnMethodResponseListener listener, String token, String siteId) {
		super(listener, token, siteId);
	}

	@Override
	public String getMethod() {
		return "videos";
	}

	@Override
	public String getSubMethod() {
		return "getAlbumsVideos";
	}
}
