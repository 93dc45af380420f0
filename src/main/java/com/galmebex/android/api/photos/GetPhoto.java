/*
 * Builds the "photos getPhoto" request for one photo. The constructor passes the token and site id
 * to TokenMethod, and getParams adds the required photo id as photo_id.
 */
package com.galmebex.android.api.photos;

import com.galmebex.android.api.Method;
import com.galmebex.android.api.TokenMethod;

import java.util.Map;

/**
 * Método: photos getPhoto
 * 
 * <p>Devuelve el detalle de una foto.</p>
 */
public final class GetPhoto extends TokenMethod {
	
	
	private String photoId;

	
	public GetPhoto(Method.OnMethodResponseListener listener, String token, String siteId, String photoId) {
		super(listener, token, siteId);
		// Because null is rejected here, getParams never puts a null photo_id.
		if (photoId == null)
			throw new IllegalArgumentException();
		this.photoId = photoId;
	}
	
	
	@Override
	public String getMethod() {
		return "photos";
	}

	
	@Override
	public String getSubMethod() {
		return "getPhoto";
	}
	
	
	@Override
	protected Map<String, String> getParams() {
		Map<String, String> params = super.getParams();
		params.put("photo_id", photoId);
		return params;
	}
	
	
}
