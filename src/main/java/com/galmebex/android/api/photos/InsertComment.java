/*
 * Reuses the inherited comment insertion and forwards the photo id and body unchanged; only the
 * API method group becomes "photos".
 */
package com.galmebex.android.api.photos;

import com.galmebex.android.api.Method;

public class InsertComment extends com.galmebex.android.api.InsertComment {
	
	
	public InsertComment(Method.OnMethodResponseListener listener, String token, String photoId, String body) {
		super(listener, token, photoId, body);
	}
	
	
	@Override
	public String getMethod() {
		return "photos";
	}
	
	
}
