/*
 * Asks the "bets" endpoint for "getBetStats", passing token and site id to the superclass and
 * adding the required bet id to its parameters.
 */
package com.galmebex.android.api.bets;

import com.galmebex.android.api.TokenMethod;

import java.util.Map;

public final class GetBetStats extends TokenMethod {

	String betId;
	
	public GetBetStats(OnMethodResponseListener listener, String token,
			String siteId, String betId) {
		super(listener, token, siteId);
		
		// A null bet id throws here, so getParams never stores a null "bet_id".
		if (betId == null)
            throw new IllegalArgumentException();
		
		this.betId = betId;
	}

	@Override
	public String getMethod() {
		return "bets";
	}

	@Override
	public String getSubMethod() {
		return "getBetStats";
	}
	
	@Override
    protected Map<String, String> getParams() {
    	Map<String, String> map = super.getParams();
        // The bet id is added to the superclass entries.
        map.put("bet_id", betId);
        return map;
    }

}
