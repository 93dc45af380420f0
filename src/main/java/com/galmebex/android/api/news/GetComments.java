/*
 * Reuses the inherited comment listing and forwards the token, site id, news id and page
 * unchanged; only the method group becomes "news".
 */
package com.galmebex.android.api.news;

import com.galmebex.android.api.Method;

public class GetComments extends com.galmebex.android.api.GetComments {
	
	
	public GetComments(Method.OnMethodResponseListener listener, String token, String siteId, String newsId, int page) {
		super(listener, token, siteId, newsId, page);
	}
	
	
	@Override
	public String getMethod() {
		return "news";
	}
	
	
}
