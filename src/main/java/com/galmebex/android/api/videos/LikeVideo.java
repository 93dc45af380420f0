/*
 * Builds a token-carrying "videos"/"likeVideo" request for one video id. The constructor passes a
 * null site id to the parent and rejects a null video id. getParams adds the id as "video_id" to
 * the parent's parameters.
 */
package com.galmebex.android.api.videos;

import com.galmebex.android.api.Method;
import com.galmebex.android.api.TokenMethod;

import java.util.Map;

public final class LikeVideo extends TokenMethod {
	private String videoId;

	public LikeVideo(Method.OnMethodResponseListener listener, String token, String videoId) {
		super(listener, token, null);
		if(videoId == null) {
			throw new IllegalArgumentException();
		}
		this.videoId = videoId;
	}

	public String getVideoId() {
		return videoId;
	}
	
	@Override
	public String getMethod() {
		return "videos";
	}

	@Override
	public String getSubMethod() {
		return "likeVideo";
	}
	
	@Override
	protected Map<String, String> getParams() {
		Map<String, String> params = super.getParams();
		params.put("video_id", videoId);
		return params;
	}
}
