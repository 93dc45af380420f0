/*
 * Token-carrying "profile"/"getPhotosUser" request for one page of one user's photos, scoped by
 * the site id given to the parent.
 */
package com.galmebex.android.api.profile;

import com.galmebex.android.api.Method;
import com.galmebex.android.api.TokenMethod;

import java.util.Map;

public final class GetPhotosUser extends TokenMethod
{
	private String userId;
	private int page;
	
	public GetPhotosUser(Method.OnMethodResponseListener listener, String token, String siteId, String userId, int page) 
	{
		super(listener, token, siteId);
		
		// A null user id or a negative page throws IllegalArgumentException; page 0 is allowed.
		if(userId == null || page < 0)
			throw new IllegalArgumentException();

		this.userId = userId;
		this.page = page;
	}

	@Override
	public String getMethod() {
		return "profile";
	}

	@Override
	public String getSubMethod() {
		return "getPhotosUser";
	}
	
	@Override
	protected Map<String, String> getParams() {
		Map<String, String> params = super.getParams();

		params.put("user_id", userId);
		// The page is sent as text under "pag" next to user_id; page 1, for example, becomes "1".
		params.put("pag", Integer.toString(page));
		
		return params;
	}
}
