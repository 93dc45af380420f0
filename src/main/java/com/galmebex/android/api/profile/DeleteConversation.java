/*
 * Token-carrying "profile"/"deleteConversation" request that names one conversation by id. It
 * passes null to the parent as the site id.
 */
package com.galmebex.android.api.profile;

import com.galmebex.android.api.Method;
import com.galmebex.android.api.TokenMethod;

import java.util.Map;

public final class DeleteConversation extends TokenMethod 
{
	private String conversationId;
	
	public DeleteConversation(Method.OnMethodResponseListener listener, String token, String conversationId) {
		super(listener, token, null);
		
		// A null id is rejected here, so getParams never puts a null value under conversation_id.
		if(conversationId == null)
			throw new IllegalArgumentException();

		this.conversationId = conversationId;
	}

	@Override
	public String getMethod() {
		return "profile";
	}

	@Override
	public String getSubMethod() {
		return "deleteConversation";
	}
	
	@Override
	protected Map<String, String> getParams() {
		// Starts from the parent's map so its entries travel with the conversation id.
		Map<String, String> params = super.getParams();

		params.put("conversation_id", conversationId);
		
		return params;
	}

}
