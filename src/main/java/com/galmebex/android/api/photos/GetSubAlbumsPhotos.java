/*
 * Builds the "photos getSubAlbumsPhotos" request for an album's sub-albums. getParams sends the
 * required album id as album_id and the includeParent flag as include_parent.
 */
package com.galmebex.android.api.photos;

import com.galmebex.android.api.Method;
import com.galmebex.android.api.TokenMethod;

import java.util.Map;

/**
 * Método: photos getSubAlbumsPhotos
 * 
 * <p>Devuelve los subálbumes del álbum indicado,
 * opcionalmente incluyendo el propio álbum.</p>
 */
public final class GetSubAlbumsPhotos extends TokenMethod {
	
	private String albumId;
	private boolean includeParent;
	
	
	public GetSubAlbumsPhotos(Method.OnMethodResponseListener listener, String token, String siteId, String albumId) {
		// The four-argument form delegates with includeParent set to true.
		this(listener, token, siteId, albumId, true);
	}
	
	
	public GetSubAlbumsPhotos(Method.OnMethodResponseListener listener, String token, String siteId, String albumId, boolean includeParent) {
		super(listener, token, siteId);
		if (albumId == null)
			throw new IllegalArgumentException();
		this.albumId = albumId;
		this.includeParent = includeParent;
	}
	
	
	@Override
	public String getMethod() {
		return "photos";
	}
	
	
	@Override
	public String getSubMethod() {
		return "getSubAlbumsPhotos";
	}
	
	
	@Override
	protected Map<String, String> getParams() {
		Map<String, String> params = super.getParams();
		params.put("album_id", albumId);
		// The flag is encoded as "1" for true and "0" for false, so include_parent is always
		// present in the map.
		if (includeParent)
			params.put("include_parent", "1");
		else
			params.put("include_parent", "0");
		return params;
	}
	
	
	
}
