/*
 * Builds the "photos deletePhoto" request. The constructor keeps a required photo id, and
 * getParams adds it as photo_id to the inherited parameter map.
 */
package com.galmebex.android.api.photos;

import com.galmebex.android.api.Method;
import com.galmebex.android.api.TokenMethod;

import java.util.Map;

/**
 * Método: photos deletePhoto
 * 
 * <p>Elimina una foto.</p>
 */
public class DeletePhoto extends TokenMethod {
	
	private String photoId;
	
	
	public DeletePhoto(Method.OnMethodResponseListener listener, String token, String photoId) {
		// Only the token and photo id are taken, so the site id is passed as null.
		super(listener, token, null);
		// A null id fails here rather than when the parameters are built.
		if (photoId == null)
			throw new IllegalArgumentException();
		this.photoId = photoId;
	}
	
	
	public String getPhotoId() {
		return photoId;
	}
	
	
	@Override
	public String getMethod() {
		return "photos";
	}
	
	
	@Override
	public String getSubMethod() {
		return "deletePhoto";
	}
	
	
	@Override
	protected Map<String, String> getParams() {
		Map<String, String> params = super.getParams();
		params.put("photo_id", photoId);
		return params;
	}
	
	
}
