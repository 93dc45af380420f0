/*
 * Reuses the inherited sub-comment insertion and forwards the item id, comment id and body
 * unchanged; only the API method group becomes "news".
 */
package com.galmebex.android.api.news;

import com.galmebex.android.api.Method;

public class InsertSubComment extends com.galmebex.android.api.InsertSubComment {
	
	
	public InsertSubComment(Method.OnMethodResponseListener listener, String token, String itemId, String commentId, String body) {
		super(listener, token, itemId, commentId, body);
	}
	
	
	@Override
	public String getMethod() {
		return "news";
	}
	
	
}
