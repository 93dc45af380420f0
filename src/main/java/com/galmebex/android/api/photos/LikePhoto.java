/*
 * Builds the "photos likePhoto" request. The constructor requires a photo id, and getParams adds
 * it as photo_id to the inherited parameter map.
 */
package com.galmebex.android.api.photos;

import com.galmebex.android.api.Method;
import com.galmebex.android.api.TokenMethod;

import java.util.Map;

/**
 * Método: photos likePhoto
 * 
 * <p>Otorga un "LikeIT!" a la foto solicitada.</p>
 */
public final class LikePhoto extends TokenMethod {
	
	private String photoId;
	
	
	public LikePhoto(Method.OnMethodResponseListener listener, String token, String photoId) {
		// No site id is taken, so null is passed to TokenMethod in its place.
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
		return "likePhoto";
	}
	
	
	@Override
	protected Map<String, String> getParams() {
		Map<String, String> params = super.getParams();
		params.put("photo_id", photoId);
		return params;
	}
	
	
}
