/*
 * Token-carrying "profile"/"getInbox" request for one inbox page. It passes null to the parent as
 * the site id.
 */
package com.galmebex.android.api.profile;

import com.galmebex.android.api.Method;
import com.galmebex.android.api.TokenMethod;

import java.util.Map;

public final class GetInbox extends TokenMethod
{
	private int page;
	
	public GetInbox(Method.OnMethodResponseListener listener, String token, int page) {
		super(listener, token, null);
		
		// Zero is a valid page, and any negative value throws IllegalArgumentException.
		if(page < 0)
			throw new IllegalArgumentException();

		this.page = page;
	}
	
	@Override
	public String getMethod() {
		return "profile";
	}

	@Override
	public String getSubMethod() {
		return "getInbox";
	}

	@Override
	protected Map<String, String> getParams() {
		Map<String, String> params = super.getParams();

		// Sent as text under "pag"; page 2, for example, becomes "2".
		params.put("pag", Integer.toString(page));
		
		return params;
	}
}
