/*
 * Keeps the most recent shouts text fetched with GetShouts and the time it arrived, and passes
 * each result to a single registered listener.
 */
package com.galmebex.android.app;

import com.galmebex.android.api.main.GetShouts;

public class Shouts {
	public interface OnShoutsListener {
		public void onShouts(Shouts sender, CharSequence formattedText);
	}
	
	/**
	 * Resetting updating makes any response still in flight be ignored.
	 */
	public void clear() {
		formattedText = null;
		receivedTimeMillis = 0;
		updating = false;
	}
	
	public OnShoutsListener getOnShoutsListener() { return onShoutsListener; }
	
	public void setOnShoutsListener(OnShoutsListener listener) {
		onShoutsListener = listener;
	}
	
	public CharSequence getFormattedText() { return formattedText; }
	
	public long getReceivedTimeMillis() { return receivedTimeMillis; }
	
	public boolean isUpdating() { return updating; }
	
	public void update(String token, String siteId) {
		// With both token and site id null, nothing is fetched and the listener receives the
		// cached text at once, which may be null.
		if(token != null || siteId != null) {
			updating = true;
			GetShouts getShouts = new GetShouts(onGetShoutsListener, token, siteId);
			getShouts.execute();
		} else if(onShoutsListener != null) {
			onShoutsListener.onShouts(this, formattedText);
		}
	}
	
	private GetShouts.OnGetShoutsResponseListener onGetShoutsListener = new GetShouts.OnGetShoutsResponseListener() {
		@Override
		public void onGetShoutsResponse(GetShouts sender, CharSequence formattedText) {
			// Responses that arrive after clear, or when no update is pending, are dropped.
			if(updating) {
				updating = false;
				Shouts.this.formattedText = formattedText;
				receivedTimeMillis = System.currentTimeMillis();
				if(onShoutsListener != null) {
					onShoutsListener.onShouts(Shouts.this, formattedText);
				}
			}
		}
	};
	
	private OnShoutsListener onShoutsListener = null;	
	private CharSequence formattedText = null;
	private long receivedTimeMillis = 0;
	boolean updating = false;
}
