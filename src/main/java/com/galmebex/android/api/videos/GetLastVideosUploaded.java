/*
 * Builds a token-carrying "videos"/"getLastVideosUploaded" request for a site that sends only the
 * parameters supplied by the TokenMethod parent.
 */
package com.galmebex.android.api.videos;

import com.galmebex.android.api.Method;
import com.galmebex.android.api.TokenMethod;

public final class GetLastVideosUploaded extends TokenMethod {

	public GetLastVideosUploaded(Method.OnMethodResponseListener listener, String token, String siteId) {
		super(listener, token, siteId);
	}

	@Override
	public String getMethod() {
		return "videos";
	}

	@Override
	public String getSubMethod() {
		return "getLastVideosUploaded";
	}
}
