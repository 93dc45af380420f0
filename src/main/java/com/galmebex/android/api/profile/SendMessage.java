/*
 * Token-carrying "profile"/"sendMessage" request that sends a message body to one receiver id. It
 * passes null to the parent as the site id.
 */
package com.galmebex.android.api.profile;

import com.galmebex.android.api.Method;
import com.galmebex.android.api.TokenMethod;

import java.util.Map;

public class SendMessage extends TokenMethod {
	
	private String body;
	private String receiverId;
	
	public SendMessage(Method.OnMethodResponseListener listener, String token, String body, String receiverId) {
		super(listener, token, null);
		
		// Both values are required, and either being null throws before any field is set.
		if(body == null || receiverId == null)
			throw new IllegalArgumentException();

		this.receiverId = receiverId;
		this.body = body;
	}

	@Override
	public String getMethod() {
		return "profile";
	}

	@Override
	public String getSubMethod() {
		return "sendMessage";
	}
	
	@Override
	protected Map<String, String> getParams() {
		Map<String, String> params = super.getParams();
		// Adds "body" and "receiver_id" to the parent's map. Their order in this method does not
		// matter, since they use distinct keys.
		params.put("body", body);
		params.put("receiver_id", receiverId);
		return params;
	}
}
