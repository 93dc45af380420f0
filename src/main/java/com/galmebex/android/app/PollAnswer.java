package com.galmebex.android.app;

/**
 * One answer of the current poll and its vote count.
 */
public class PollAnswer {
	
	private String id;
	private String text;
	private int votes;
	
	public PollAnswer(String id, String text, int votes) {
		this.id = id;
		this.text = text;
		this.votes = votes;
	}
	
	public String getId() {
		return id;
	}
	
	public String getText() {
		return text;
	}
	
	public int getVotes() {
		return votes;
	}
	
	public void setVotes(int votes) {
		this.votes = votes;
	}
	
}
