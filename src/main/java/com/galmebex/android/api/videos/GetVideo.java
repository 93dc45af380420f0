/*
 * Builds a token-carrying "videos"/"getVideo" request that fetches one video of a site. The
 * constructor rejects a null video id, which callers can read back through getVideoId. getParams
 * sends it as "video_id" with the parent's parameters.
 */
package com.galmebex.android.api.videos;

import com.galmebex.android.api.Method;
import com.galmebex.android.api.TokenMethod;

import java.util.Map;

public final class GetVideo extends TokenMethod {
	private String videoId;

	public GetVideo(Method.OnMethodResponseListener listener, String token, String siteId, String videoId) {
		super(listener, token, siteId);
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
		return "getVideo";
	}

	@Override
	protected Map<String, String> getParams() {
		Map<String, String> params = super.getParams();
		params.put("video_id", videoId);
		return params;
	}
}
