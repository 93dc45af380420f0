/*
 * Builds a token-carrying "videos"/"getSubAlbumsVideos" request that lists the sub-albums under
 * one album of a site. The constructor rejects a null album id. getParams adds it as "album_id" to
 * the parent's parameters.
 */
package com.galmebex.android.api.videos;

import com.galmebex.android.api.Method;
import com.galmebex.android.api.TokenMethod;

import java.util.Map;

public final class GetSubAlbumsVideos extends TokenMethod {
	private String albumId;

	public GetSubAlbumsVideos(Method.OnMethodResponseListener listener, String token, String siteId, String albumId) {
		super(listener, token, siteId);
		if(albumId == null) {
			throw new IllegalArgumentException();
		}
		this.albumId = albumId;
	}
	
	@Override
	public String getMethod() {
		return "videos";
	}

	@Override
	public String getSubMethod() {
		return "getSubAlbumsVideos";
	}
	
	@Override
	protected Map<String, String> getParams() {
		Map<String, String> params = super.getParams();
		params.put("album_id", albumId);
		return params;
	}
}
