/*
 * Token-carrying "profile"/"readNotification" request for one notification id. It passes null to
 * the parent as the site id.
 */
package com.galmebex.android.api.profile;

import com.galmebex.android.api.Method;
import com.galmebex.android.api.TokenMethod;

import java.util.Map;

public class ReadNotification extends TokenMethod {

	private String notificationId;
	
	public ReadNotification(Method.OnMethodResponseListener listener, String token, String notificationId) {
		super(listener, token, null);
		// Stored as given and sent under notification_id by getParams.
		this.notificationId = notificationId;
	}

	@Override
	public String getMethod() {
		return "profile";
	}

	@Override
	public String getSubMethod() {
		return "readNotification";
	}
	
	@Override
	protected Map<String, String> getParams() {
		// Builds on the parent's map so its entries are kept alongside notification_id.
		Map<String, String> params = super.getParams();
		params.put("notification_id", notificationId);
		return params;
	}
}
