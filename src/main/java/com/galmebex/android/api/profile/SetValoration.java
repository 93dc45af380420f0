/*
 * Builds a token-carrying request that sends a star rating for a user under the "profile" method
 * and "setValoration" sub-method. The constructor rejects a null user id and stores it with the
 * rating. getParams then adds both on top of the parameters returned by the TokenMethod parent.
 */
package com.galmebex.android.api.profile;

import com.galmebex.android.api.Method;
import com.galmebex.android.api.TokenMethod;

import java.util.Map;

public final class SetValoration extends TokenMethod {
	private String userId;
	private Valoration valoration;

	public enum Valoration {
		ONE_STAR, TWO_STARS, THREE_STARS,FOUR_STARS, FIVE_STARS
	}

	public SetValoration(Method.OnMethodResponseListener listener, String token, String siteId, String userId, Valoration valoration) {	
		super(listener, token, siteId);
		if(userId == null) {
			throw new IllegalArgumentException();
		}			
		this.userId = userId;	
		this.valoration = valoration;
	}

	@Override
	public String getMethod() {
		return "profile";
	}

	@Override
	public String getSubMethod() {
		return "setValoration";
	}
	
	@Override
	protected Map<String, String> getParams() {
		Map<String, String> params = super.getParams();
		params.put("user_id", userId);
		// Each rating maps to its digit string, so THREE_STARS sends "3". ONE_STAR has no case of
		// its own and falls to the default, which sends "1".
		switch (valoration) {
		case TWO_STARS:
			params.put("valoration", "2");
			break;
		case THREE_STARS:
			params.put("valoration", "3");
			break;
		case FOUR_STARS:
			params.put("valoration", "4");
			break;
		case FIVE_STARS:
			params.put("valoration", "5");
			break;
		default:
			params.put("valoration", "1");
			break;
		}
		return params;
	}
}
