/*
 * Token-carrying "profile"/"insertShout" request that sends one text body. It passes null to the
 * parent as the site id.
 */
package com.galmebex.android.api.profile;

import com.galmebex.android.api.Method;
import com.galmebex.android.api.TokenMethod;

import java.util.Map;

public class InsertShout extends TokenMethod {
	private String body;
	
	public InsertShout(Method.OnMethodResponseListener listener, String token, String body) {
		super(listener, token, null);
		
		// A null body throws IllegalArgumentException; an empty string is still accepted.
		if(body == null)
			throw new IllegalArgumentException();
		
		this.body = body;
	}

	@Override
	public String getMethod() {
		return "profile";
	}

	@Override
	public String getSubMethod() {
		return "insertShout";
	}
	
	@Override
	protected Map<String, String> getParams() {
		Map<String, String> params = super.getParams();
		// The body is added to the parent's map under the key "body".
		params.put("body", body);
		return params;
	}
}
