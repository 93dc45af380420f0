package com.galmebex.android.api.photos;

import com.galmebex.android.api.Method;
import com.galmebex.android.api.TokenMethod;

import java.util.Map;

/**
 * Método: photos getLastPhotosUploaded
 * 
 * <p>Devuelve las últimas fotos subidas en el site especificado.
 * Se puede especificar la cantidad de fotos a devolver.</p>
 */
public final class GetLastPhotosUploaded extends TokenMethod {
	
	
	private int numPhotos;

	
	/**
	 * Defaults to 20 photos when no count is given.
	 */
	public GetLastPhotosUploaded(Method.OnMethodResponseListener listener, String token, String siteId) {
		this(listener, token, siteId, 20);
	}
	
	
	public GetLastPhotosUploaded(Method.OnMethodResponseListener listener, String token, String siteId, int numPhotos) {
		super(listener, token, siteId);
		// Zero or negative counts are rejected, so at least one photo is always requested.
		if (numPhotos <= 0)
			throw new IllegalArgumentException();
		this.numPhotos = numPhotos;
	}
	
	
	@Override
	public String getMethod() {
		return "photos";
	}

	
	@Override
	public String getSubMethod() {
		return "getLastPhotosUploaded";
	}
	
	
	@Override
	protected Map<String, String> getParams() {
		Map<String, String> params = super.getParams();
		// Sent as decimal text, so the default count becomes "20".
		params.put("num_photos", Integer.toString(numPhotos));
		return params;
	}
	
	
}
