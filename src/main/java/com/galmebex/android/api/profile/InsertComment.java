/*
 * Reuses the shared InsertComment request with the same item id and body, and only changes the
 * method name to "profile".
 */
package com.galmebex.android.api.profile;

import com.galmebex.android.api.Method;

public class InsertComment extends com.galmebex.android.api.InsertComment {
	public InsertComment(Method.OnMethodResponseListener listener, String token, String itemId, String body) {
		super(listener, token, itemId, body);
	}

	@Override
	public String getMethod() {
		return "profile";
	}
}
