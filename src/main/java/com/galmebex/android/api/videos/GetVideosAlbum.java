/*
 * Builds a token-carrying "videos"/"getVideosAlbum" request for one page of the videos in an album
 * of a site. The constructor validates and stores the album id and page. getParams adds both to
 * the parameters returned by the TokenMethod parent.
 */
package com.galmebex.android.api.videos;

import com.galmebex.android.api.Method;
import com.galmebex.android.api.TokenMethod;

import java.util.Map;

public final class GetVideosAlbum extends TokenMethod {
	private String albumId;
	private int page;

	public GetVideosAlbum(Method.OnMethodResponseListener listener, String token, String siteId, String albumId, int page) {
		super(listener, token, siteId);
		// A null album id or a negative page throws, while page 0 is accepted.
		if(albumId == null || page < 0) {
			throw new IllegalArgumentException();
		}
		this.albumId = albumId;
		this.page = page;
	}
	
	@Override
	public String getMethod() {
		return "videos";
	}

	@Override
	public String getSubMethod() {
		return "getVideosAlbum";
	}
	
	public String getAlbumId() {
		return albumId;
	}
	
	public int getPage() {
		return page;
	}
	
	@Override
	protected Map<String, String> getParams() {
		Map<String, String> params = super.getParams();
		params.put("album_id", albumId);
		// The page goes out as decimal text under the key "pag", so page 2 sends "2".
		params.put("pag", Integer.toString(page));
		return params;
	}
}
