/*
 * Builds the "photos getAlbumsPhotos" request. getParams is not overridden, so the request adds no
 * parameters of its own and uses exactly what TokenMethod builds from the token and site id.
 */
package com.galmebex.android.api.photos;

import com.galmebex.android.api.Method;
import com.galmebex.android.api.TokenMethod;

/**
 * Método: photos getAlbumsPhotos
 * 
 * <p>Devuelve los álbumes de fotos.</p>
 */
public final class GetAlbumsPhotos extends TokenMethod {
	
	
	public GetAlbumsPhotos(Method.OnMethodResponseListener listener, String token, String siteId) {
		super(listener, token, siteId);
	}
	
	
	@Override
	public String getMethod() {
		return "photos";
	}
	
	
	@Override
	public String getSubMethod() {
		return "getAlbumsPhotos";
	}
	
	
}
