/*
 * Reuses the inherited comment listing and forwards the token, site id, photo id and page
 * unchanged; only the method group becomes "photos".
 */
package com.galmebex.android.api.photos;

import com.galmebex.android.api.Method;

public class GetComments extends com.galmebex.android.api.GetComments {
	
	
	public GetComments(Method.OnMethodResponseListener listener, String token, String siteId, String photoId, int page) {
		super(listener, token, siteId, photoId, page);
	}
	
	
	@Override
	public String getMethod() {
		return "photos";
	}
	
	
}
