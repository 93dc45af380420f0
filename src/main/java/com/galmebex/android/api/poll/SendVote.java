/*
 * Token-carrying "poll"/"sendVote" request that sends one answer id for one poll id. It passes
 * null to the parent as the site id.
 */
package com.galmebex.android.api.poll;

import com.galmebex.android.api.Method;
import com.galmebex.android.api.TokenMethod;

import java.util.Map;

public final class SendVote extends TokenMethod {
	private String pollId;
	private String answerId;
	
	public SendVote(Method.OnMethodResponseListener listener, String token, String pollId, String answerId) {
		super(listener, token, null);
		
		// Both ids are required because getParams puts them straight into the request map, so a
		// missing one fails here with IllegalArgumentException instead.
		if(pollId == null || answerId == null)
			throw new IllegalArgumentException();

		this.pollId = pollId;
		this.answerId = answerId;
	}
	
	public String getPollId() {
		return pollId;
	}

	public String getAnswerId() {
		return answerId;
	}
	
	@Override
	public String getMethod() {
		return "poll";
	}

	@Override
	public String getSubMethod() {
		return "sendVote";
	}

	@Override
	protected Map<String, String> getParams() {
		// Adds poll_id and answer_id on top of the map the parent builds, so the parent's entries
		// are kept.
		Map<String, String> params = super.getParams();

		params.put("poll_id", pollId);
		params.put("answer_id", answerId);
		
		return params;
	}
}
