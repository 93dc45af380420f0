/*
 * Fetches shouts through the token-based "main"/"getShouts" request and turns them into one
 * coloured run of text. doInBackground lets the base class perform the request, then, if the
 * status is OK, appends up to MAX_SHOUTS entries to a builder owned by the instance. onPostExecute
 * hands that builder to this class's own listener rather than the base listener, which is passed
 * as null and whose setter is disabled. Colours are read while the text is built, so set them
 * before the request runs.
 */
package com.galmebex.android.api.main;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import com.galmebex.android.api.Method;
import com.galmebex.android.api.ResponseParser;
import com.galmebex.android.api.TokenMethod;

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONObject;

public final class GetShouts extends TokenMethod {

	/**
	 * Static and shared by all instances; only its characters are copied into each username
	 * string, so no span ever lands on it.
	 */
	private static SpannableString COLON = new SpannableString(": ");
	int usernameColor = 0xff2395dc;
	int bodyColor = Color.WHITE;

	private SpannableStringBuilder shoutsSpannableStringBuilder = new SpannableStringBuilder(
			"");

	public static final int MAX_SHOUTS = 10;

	public static interface OnGetShoutsResponseListener {
		public void onGetShoutsResponse(GetShouts shouts, CharSequence text);
	}

	private OnGetShoutsResponseListener onGetShoutsResponseListener;

	public GetShouts(OnGetShoutsResponseListener listener, String token,
			String siteId) {
		super(null, token, siteId);
		onGetShoutsResponseListener = listener;
	}

	@Override
	public String getMethod() {
		return "main";
	}

	@Override
	public String getSubMethod() {
		return "getShouts";
	}

	@Override
	public void setOnMethodResponseListener(
			Method.OnMethodResponseListener onMethodResponseListener) {
		// do nothing, method response listener is not used.
	}

	public OnGetShoutsResponseListener getOnGetShoutsResponseListener() {
		return onGetShoutsResponseListener;
	}

	public void setOnGetShoutsResponseListener(
			OnGetShoutsResponseListener onGetShoutsResponseListener) {
		this.onGetShoutsResponseListener = onGetShoutsResponseListener;
	}

	public int getUsernameColor() {
		return usernameColor;
	}

	public void setUsernameColor(int usernameColor) {
		this.usernameColor = usernameColor;
	}

	public int getBodyColor() {
		return bodyColor;
	}

	public void setBodyColor(int bodyColor) {
		this.bodyColor = bodyColor;
	}

	@Override
	protected JSONObject doInBackground(Void... params) {
		JSONObject data = super.doInBackground(params);
		if (ResponseParser.getStatusCode(data) == HttpStatus.SC_OK) {
			JSONArray shoutsArray = data.optJSONObject("data").optJSONArray(
					"collection");
			// With 15 shouts in the collection, max becomes 10 and only the first ten are used;
			// with 3 shouts, all three are used.
			int max = shoutsArray.length();
			if (max > MAX_SHOUTS) {
				max = MAX_SHOUTS;
			}
			JSONObject shoutJSON;
			SpannableString userName;
			SpannableString shoutBody;
			for (int i = 0; i < max; i++) {
				shoutJSON = shoutsArray.optJSONObject(i);
				// Entries that are not objects are skipped, but they still use up one of the max
				// indices.
				if (shoutJSON != null) {
					userName = new SpannableString(
							new StringBuilder().append(
									shoutJSON.optString("user_name")).append(
									COLON).toString());
					userName.setSpan(new ForegroundColorSpan(usernameColor), 0,
							userName.length(),
							Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
					shoutBody = new SpannableString(shoutJSON
							.optString("shout_body"));
					shoutBody.setSpan(new ForegroundColorSpan(bodyColor), 0,
							shoutBody.length(),
							Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
					// Each entry becomes "name: body" followed by four spaces, so consecutive
					// shouts form one line with gaps between them.
					shoutsSpannableStringBuilder.append(userName);
					shoutsSpannableStringBuilder.append(shoutBody);
					shoutsSpannableStringBuilder.append("    ");
				}
			}
		}
		return data;
	}

	@Override
	protected void onPostExecute(JSONObject data) {
		// When the status was not OK nothing was appended, so the listener receives the builder
		// unchanged.
		if (onGetShoutsResponseListener != null) {
			onGetShoutsResponseListener.onGetShoutsResponse(this,
					shoutsSpannableStringBuilder);
		}
	}

}
