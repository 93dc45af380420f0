/*
 * Token-carrying "profile"/"getDataProfileId" request that looks up a profile by user id within
 * the given site. It is the id-keyed counterpart of GetDataProfile.
 */
package com.galmebex.android.api.profile;

import com.galmebex.android.api.Method;
import com.galmebex.android.api.TokenMethod;

import java.util.Map;

public final class GetDataProfileId extends TokenMethod
{
	private String userId;
	
	public GetDataProfileId(Method.OnMethodResponseListener listener, String token, String siteId, String userId) {
		super(listener, token, siteId);
		
		// A null id throws IllegalArgumentException, so user_id is always set when getParams runs.
		if(userId == null)
			throw new IllegalArgumentException();
		
		this.userId = userId;
	}

	@Override
	public String getMethod() {
		return "profile";
	}

	@Override
	public String getSubMethod() {
		return "getDataProfileId";
	}
	
	@Override
	protected Map<String, String> getParams() {
		Map<String, String> params = super.getParams();

		params.put("user_id", userId);
		
		return params;
	}
}
