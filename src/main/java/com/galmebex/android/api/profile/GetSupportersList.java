/*
 * Token-carrying "profile"/"getSupportersList" request for one page of the list, scoped by the
 * site id given to the parent.
 */
package com.galmebex.android.api.profile;

import com.galmebex.android.api.Method;
import com.galmebex.android.api.TokenMethod;

import java.util.Map;

public final class GetSupportersList extends TokenMethod
{
	private int page;
	
	public GetSupportersList(Method.OnMethodResponseListener listener, String token, String siteId, int page) {
		super(listener, token, siteId);
		
		// Zero is a valid page, and only negative values throw IllegalArgumentException.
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
		return "getSupportersList";
	}

	@Override
	protected Map<String, String> getParams() {
		Map<String, String> params = super.getParams();

		// The page is the only added entry and is sent as text under "pag"; page 5, for example,
		// becomes "5".
		params.put("pag", Integer.toString(page));
		
		return params;
	}
}
