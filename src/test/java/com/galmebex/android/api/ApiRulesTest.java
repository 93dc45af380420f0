/*
 * Checks the shared response handling in ResponseParser and the params built by TokenMethod,
 * calling most methods synchronously through callAPI and using send() only where the listener path
 * matters. The class sits in the api package, so the protected getParams can be called directly.
 * The toast assertions rely on ShadowToast recording every toast shown during the test.
 */
package com.galmebex.android.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.galmebex.android.R;
import com.galmebex.android.StandInTestCase;
import com.galmebex.android.api.auth.Login;
import com.galmebex.android.api.main.GetConfigTeam;
import com.galmebex.android.api.main.SearchTeam;
import com.galmebex.android.api.poll.GetCurrent;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The rules every request rests on: status handling, the answer to a failed call, TokenMethod's params. */
public class ApiRulesTest extends StandInTestCase {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void statusHandlingGivesDataOnlyOn200AndToastsTheStatusOtherwise() throws Exception {
		// For 200 answers, both object and array data come back and no toast is shown.
		JSONObject config = ResponseParser.getJSONObjectDataOrToastError(context, new GetConfigTeam(null, "1").callAPI());
		assertEquals("Real Club Galmebex", config.getString("site_name"));
		assertEquals("2", ResponseParser.getJSONArrayDataOrToastError(context,
				new SearchTeam(null, "dummyToken", null, "atletico", null, null).callAPI()).getJSONObject(0).getString("team_id"));
		assertEquals(0, ShadowToast.shownToastCount());

		// Unknown site 99 answers 404; with a null context, the object getter returns null without
		// toasting.
		JSONObject unknown = new GetConfigTeam(null, "99").callAPI();
		assertNull(ResponseParser.getJSONObjectDataOrToastError(null, unknown));
		assertEquals(0, ShadowToast.shownToastCount());
		// With a context, the array getter toasts the status text for 404.
		assertNull(ResponseParser.getJSONArrayDataOrToastError(context, unknown));
		assertEquals(context.getString(R.string.api_status_code_not_found), ShadowToast.getTextOfLatestToast());

		// Each pair maps a status to its string; 500 and the unknown 666 share the internal-error
		// string.
		int[][] strings = { { 400, R.string.api_status_code_bad_request }, { 401, R.string.api_status_code_unauthorized },
				{ 403, R.string.api_status_code_forbidden }, { 404, R.string.api_status_code_not_found },
				{ 409, R.string.api_status_code_conflict }, { 500, R.string.api_status_code_internal },
				{ 666, R.string.api_status_code_internal } };
		for (int[] s : strings)
			assertEquals(context.getString(s[1]), ResponseParser.getStatusCodeString(context, s[0]));
	}

	@Test
	public void aCallThatCannotReachTheServerAnswers666ToItsListener() throws Exception {
		// Points the API at a closed local port, so the call cannot connect.
		System.setProperty("galmebex.api.url", "http://127.0.0.1:1/");
		JSONObject answer = send(new GetCurrent(null, null, "1"));
		// The failure reaches the listener as an ordinary answer whose status code is the string
		// "666", which getStatusCode turns into the int.
		assertEquals("666", answer.getJSONObject("status").get("code"));
		assertEquals(666, ResponseParser.getStatusCode(answer));
		assertNull(ResponseParser.getJSONObjectDataOrToastError(context, answer));
		assertEquals(context.getString(R.string.api_status_code_internal), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tokenMethodSendsTokenAndSiteIdLeavingOutNulls() throws Exception {
		// Built with only a site id, so the params leave token out.
		Map<String, String> bySite = new GetCurrent(null, null, "1").getParams();
		assertEquals("1", bySite.get("site_id"));
		assertFalse(bySite.containsKey("token"));
		// A real token from login is needed for the token-only case.
		String token = new Login(null, "lucas", "lucas1234", "1").callAPI().getJSONObject("data").getString("token");
		Map<String, String> byToken = new GetCurrent(null, token, null).getParams();
		assertEquals(token, byToken.get("token"));
		assertFalse(byToken.containsKey("site_id"));
		// The server reads both: the site's poll 41, which lucas (known only by his token) has voted in.
		assertEquals("41", new GetCurrent(null, null, "1").callAPI().getJSONObject("data").getString("poll_id"));
		// Given only the token, the server still finds the site and reports that this user has
		// already voted.
		assertTrue(new GetCurrent(null, token, null).callAPI().getJSONObject("data").getBoolean("already_voted"));
	}
}
