/*
 * Builds the "photos getPhotosAlbum" request for one page of an album's photos. The constructor
 * checks the album id and page, and getParams adds them to the inherited parameter map as album_id
 * and as the decimal string pag.
 */
package com.galmebex.android.api.photos;

import com.galmebex.android.api.Method;
import com.galmebex.android.api.TokenMethod;

import java.util.Map;

/**
 * Método: photos getPhotosAlbum
 * 
 * <p>
 * Devuelve las fotos del álbum solicitado de forma paginada.
 * </p>
 */
public final class GetPhotosAlbum extends TokenMethod {
	
	private String albumId;
	private int page;
	
	
	public GetPhotosAlbum(Method.OnMethodResponseListener listener, String token, String siteId, String albumId, int page) {
		super(listener, token, siteId);
		// Page 0 is valid; a negative page or a null album id throws before any field is set.
		if (albumId == null || page < 0)
			throw new IllegalArgumentException();
		this.albumId = albumId;
		this.page = page;
	}
	
	
	@Override
	public String getMethod() {
		return "photos";
	}
	
	
	@Override
	public String getSubMethod() {
		return "getPhotosAlbum";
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
		params.put("pag", Integer.toString(page));
		return params;
	}
	
	
}
