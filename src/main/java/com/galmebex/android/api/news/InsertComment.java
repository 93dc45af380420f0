/*
 * Reuses the inherited comment insertion and forwards the news id and body unchanged; only the API
 * method group becomes "news".
 */
package com.galmebex.android.api.news;

import com.galmebex.android.api.Method;

public class InsertComment extends com.galmebex.android.api.InsertComment {
	
	
	public InsertComment(Method.OnMethodResponseListener listener, String token, String newsId, String body) {
		super(listener, token, newsId, body);
	}
	
	
	@Override
	public String getMethod() {
		return "news";
	}
	
	
}
