/*
 * Token-carrying "profile"/"getNotifications" request for one page of notifications, with null
 * passed as the site id. It also exposes notification type names as string constants.
 */
package com.galmebex.android.api.profile;

import com.galmebex.android.api.Method;
import com.galmebex.android.api.TokenMethod;

import java.util.Map;

public class GetNotifications extends TokenMethod {

	/**
	 * Public type names, each equal to its own constant name, for callers to compare against. This
	 * class does not send them itself.
	 */
	public final static String ADD_FRIEND = "ADD_FRIEND"; 
	public final static String ADD_COMMENT_PHOTO = "ADD_COMMENT_PHOTO"; 
	public final static String ADD_COMMENT_VIDEO = "ADD_COMMENT_VIDEO"; 
	public final static String ADD_COMMENT_PROFILE = "ADD_COMMENT_PROFILE"; 
	public final static String PROMO = "PROMO"; 
	
	private int page;
	
	/**
	 * The page is stored as given.
	 */
	public GetNotifications(Method.OnMethodResponseListener listener, String token, int page) {
		super(listener, token, null);
		this.page = page;
	}
	
	@Override
	public String getMethod() {
		return "profile";
	}

	@Override
	public String getSubMethod() {
		return "getNotifications";
	}

	@Override
	protected Map<String, String> getParams() {
		Map<String, String> params = super.getParams();

		// Sent as decimal text under "pag"; page 4, for example, becomes "4".
		params.put("pag", Integer.toString(page));
		
		return params;
	}
	
}
