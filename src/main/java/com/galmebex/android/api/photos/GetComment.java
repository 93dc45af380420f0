/*
 * Builds the "photos getComment" request for one comment. getParams adds the required comment id
 * as comment_id to the inherited parameter map.
 */
package com.galmebex.android.api.photos;

import com.galmebex.android.api.Method;
import com.galmebex.android.api.TokenMethod;

import java.util.Map;

public class GetComment extends TokenMethod {
	
	private String commentId;
	
	
	public GetComment(Method.OnMethodResponseListener listener, String token, String siteId, String commentId) {
		super(listener, token, siteId);
		// Because null is rejected at construction, getParams never puts a null comment_id.
		if (commentId == null)
			throw new IllegalArgumentException();
		this.commentId = commentId;
	}
	
	
	@Override
	public String getMethod() {
		return "photos";
	}
	
	
	@Override
	public String getSubMethod() {
		return "getComment";
	}
	
	
	@Override
	protected Map<String, String> getParams() {
		Map<String, String> params = super.getParams();
		params.put("comment_id", commentId);
		return params;
	}
	
	
}
