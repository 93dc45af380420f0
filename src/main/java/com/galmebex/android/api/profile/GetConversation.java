/*
 * Token-carrying "profile"/"getConversation" request for one page of a conversation. It passes
 * null to the parent as the site id.
 */
package com.galmebex.android.api.profile;

import com.galmebex.android.api.Method;
import com.galmebex.android.api.TokenMethod;

import java.util.Map;

public final class GetConversation extends TokenMethod 
{
	private String conversationId;
	private int page;
	
	public GetConversation(Method.OnMethodResponseListener listener, String token, String conversationId, int page) {
		super(listener, token, null);
		
		// Page 0 is accepted. Only a negative page or a null id throws IllegalArgumentException.
		if(conversationId == null || page < 0)
			throw new IllegalArgumentException();

		this.conversationId = conversationId;
		this.page = page;
	}

	@Override
	public String getMethod() {
		return "profile";
	}

	@Override
	public String getSubMethod() {
		return "getConversation";
	}
	
	@Override
	protected Map<String, String> getParams() {
		Map<String, String> params = super.getParams();

		params.put("conversation_id", conversationId);
		// The page goes out as decimal text under the key "pag"; page 3, for example, becomes "3".
		params.put("pag", Integer.toString(page));
		
		return params;
	}
}
