/*
 * Token-carrying "profile"/"getComment" request for one comment id, scoped by the site id handed
 * to the parent.
 */
package com.galmebex.android.api.profile;

import com.galmebex.android.api.Method;
import com.galmebex.android.api.TokenMethod;

import java.util.Map;

public class GetComment extends TokenMethod {
	private String commentId;
	
	public GetComment(Method.OnMethodResponseListener listener, String token, String siteId, String commentId) {
		super(listener, token, siteId);
		
		// Rejecting null here keeps comment_id present in every map getParams returns.
		if(commentId == null)
			throw new IllegalArgumentException();
		
		this.commentId = commentId;
	}
	
	@Override
	public String getMethod() {
		return "profile";
	}

	@Override
	public String getSubMethod() {
		return "getComment";
	}

	@Override
	protected Map<String, String> getParams() {
		// The parent map comes first, and comment_id is then added to it.
		Map<String, String> params = super.getParams();

		params.put("comment_id", commentId);
		
		return params;
	}
}
