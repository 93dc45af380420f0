/*
 * Runs the API call classes directly against the test server, outside any screen: each test logs
 * users in, performs calls in order and checks the answers against the server's fixed data. Calls
 * go through send() from the base class, so each one runs as the app runs it and the answer
 * delivered to its listener is captured. run keeps that answer in a field so that code(), data()
 * and items() can read the status and payload of the same answer. text() flattens objects and
 * arrays into strings, so a single assertEquals checks several fields and the order of a list.
 * Later calls in a test depend on state changed by earlier ones.
 */
package com.galmebex.android.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galmebex.android.StandInTestCase;
import com.galmebex.android.api.activity.*;
import com.galmebex.android.api.auth.*;
import com.galmebex.android.api.bets.*;
import com.galmebex.android.api.main.*;
import com.galmebex.android.api.match.GetMatchesMatchDay;
import com.galmebex.android.api.match.GetStatusMatch;
import com.galmebex.android.api.profile.*;
import com.galmebex.android.api.profile.DeleteComment;
import com.galmebex.android.api.profile.GetComments;
import com.galmebex.android.api.profile.GetSubComments;
import com.galmebex.android.api.profile.InsertComment;
import com.galmebex.android.api.profile.InsertSubComment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The api calls no screen makes, run as a new caller would against the stand-in. */
public class ApiCallsTest extends StandInTestCase {

	/**
	 * The last answer received; data and items read it after their single call, so no request is
	 * sent twice.
	 */
	private JSONObject answer;
	private final Method.OnMethodResponseListener l = null; // send() listens

	private JSONObject run(Method m) {
		return answer = send(m);
	}

	private int code(Method m) {
		return ResponseParser.getStatusCode(run(m));
	}

	/**
	 * Fails the test unless the status is 200; when the data is an array, this returns null.
	 */
	private JSONObject data(Method m) {
		assertEquals(200, code(m));
		return answer.optJSONObject("data");
	}

	private JSONArray items(Method m) {
		// data(m) both sends the call and checks for 200; when the data is an object its list sits
		// under collection, otherwise the data itself is taken as the array, as for countries.
		Object d = data(m) == null ? answer.opt("data") : answer.optJSONObject("data").opt("collection");
		return (JSONArray) d;
	}

	/** The keys' values, joined; for an array, each item's. */
	private static String text(Object o, String... keys) {
		// Recurses once per item: items are joined by commas and keys within an item by spaces; a
		// missing key or a JSON null appends "null", and an empty array gives "".
		StringBuilder b = new StringBuilder();
		if (o instanceof JSONArray)
			for (int i = 0; i < ((JSONArray) o).length(); i++)
				b.append(i > 0 ? "," : "").append(text(((JSONArray) o).opt(i), keys));
		else
			for (String k : keys)
				b.append(b.length() > 0 ? " " : "").append(((JSONObject) o).opt(k));
		return b.toString();
	}

	private String login(String name) {
		// Each test user's password is the name plus a fixed suffix, on team 1; the token from the
		// answer is what the token-based calls take.
		return data(new Login(l, name, name + "1234", "1")).optString("token");
	}

	@Test
	public void feeds() {
		String maria = login("maria");
		data(new InsertShout(l, maria, "Vamos"));
		data(new com.galmebex.android.api.photos.InsertComment(l, maria, "1013", "Nice one"));
		// The feed lists newest first, so the comment inserted second comes before the shout.
		assertTrue(text(items(new GetMyFeed(l, maria, 1)), "type", "text").startsWith("comment Nice one,shout Vamos,"));
		// With a null token, the site id alone is enough for the site feed.
		assertEquals("maria Nice one", text(items(new GetSiteFeed(l, null, "1", 1)).opt(0), "user_name", "text"));
		assertEquals(20, data(new GetFriendsFeed(l, login("pepe"), 1)).optInt("records"));
		// On page 2 of user 3's feed, records counts the whole feed (13), while collection holds
		// only this page's items (3).
		JSONObject lucas = data(new GetUserFeed(l, null, "1", "3", 2));
		assertEquals("13 3 Ready for Saturday", lucas.optInt("records") + " " + lucas.optJSONArray("collection").length() + " "
				+ text(lucas.optJSONArray("collection").opt(2), "text"));
	}

	@Test
	public void bets() {
		String pepe = login("pepe");
		// This GetCurrent comes from bets.*; my_bet holds the caller's own bet.
		JSONObject current = data(new GetCurrent(l, pepe, "1"));
		assertEquals("903 Union Galmebex 2 0 2", text(current, "bet_id", "team_home", "num_bets") + " "
				+ text(current.opt("my_bet"), "result_home", "result_away"));
		assertEquals("3 1 0 3 1-0", text(data(new GetBetStats(l, pepe, "1", "901")), "home_wins", "draws", "away_wins", "num_hits", "top_score"));
		assertEquals("5 2", text(data(new GetRules(l, null, "2")), "points_exact", "points_winner"));
		// A site without rules answers 404 rather than empty data.
		assertEquals(404, code(new GetRules(l, null, "3")));
		// The classification is ordered by points, highest first.
		assertEquals("pepe 4,lucas 3,maria 2,carmen 1", text(items(new GetClassification(l, null, "1", 1)), "user_name", "points"));
		JSONObject record = data(new GetMyRecord(l, pepe));
		// A bet that has no points yet prints as null, as bet 903 does here.
		assertEquals("4 1 903 null,902 1,901 3", text(record, "points", "position") + " " + text(record.opt("collection"), "bet_id", "points"));
	}

	@Test
	public void directoryAndAlerts() {
		// These directory calls take no token.
		assertEquals("1 Galmebia,2 Nortia", text(items(new GetCountries(l)), "country_id", "country_name"));
		assertEquals("Liga Galmebex 3,Segunda Galmebex 1", text(items(new GetCategories(l, "1")), "category_name", "num_teams"));
		assertEquals("Real Club Galmebex,Atletico Norte,Deportivo Sur", text(items(new GetTeams(l, "1", "11")), "team_name"));
		// The same category id under country 2 answers 404.
		assertEquals(404, code(new GetTeams(l, "2", "11")));
		assertEquals("Nortia", data(new GetNationalTeam(l, "2")).optString("team_name"));
		assertEquals("3 1.2", text(data(new GetVersionTeam(l, "1")), "version_code", "version_name"));
		assertEquals("3 1 1", text(data(new GetMyAlerts(l, login("pepe"))), "notifications", "messages", "friend_requests"));
	}

	@Test
	public void accountChecks() {
		// Email checks ignore case and are made per site: the address taken in upper case on site
		// 1 is still free on site 2.
		assertEquals("false", text(data(new CheckEmail(l, "1", "MARIA@team1.example")), "available"));
		assertEquals("true", text(data(new CheckEmail(l, "2", "maria@team1.example")), "available"));
		// Nicks follow the same rule, taken on site 1 in another case but free on site 4.
		assertEquals("false", text(data(new NickAvailable(l, "1", "Lucas")), "available"));
		assertEquals("true", text(data(new NickAvailable(l, "4", "lucas")), "available"));
		String token = login("carmen");
		assertEquals("4", data(new CheckToken(l, token)).optString("user_id"));
		data(new Logout(l, token));
		// After Logout, the same token is rejected with 401.
		assertEquals(401, code(new CheckToken(l, token)));
	}

	@Test
	public void profiles() {
		String pepe = login("pepe");
		assertEquals("2 2 4.5 5 2 2", text(data(new GetDataProfile(l, pepe, "1", "maria")),
				"user_id", "num_votes", "valoration", "num_photos", "num_videos", "num_friends"));
		// The same nick on site 2 belongs to a different user, id 10.
		assertEquals("10", data(new GetDataProfile(l, null, "2", "pepe")).optString("user_id"));
		data(new SetValoration(l, pepe, "1", "2", SetValoration.Valoration.TWO_STARS));
		// The vote count stays at 2 while the mean drops from 4.5 to 3.5: the sum goes from 9 to
		// 7, so the caller's earlier vote of 4 is replaced by the 2 rather than added.
		assertEquals("2 3.5", text(data(new GetNumVotes(l, pepe, "1", "2")), "num_votes", "valoration"));
		assertEquals("3.5", text(data(new GetDataProfileId(l, pepe, "1", "2")), "valoration"));
		assertEquals("5 4", text(data(new GetMediaStats(l, pepe, "1", "2")), "num_photos", "photo_num_votes"));
		assertEquals(2, data(new GetNumFriends(l, pepe, "1", "2")).optInt("num_friends"));
		// Page 2 holds only the last photo.
		assertEquals("1006", text(items(new GetPhotosUser(l, pepe, "1", "1", 2)), "photo_id"));
		assertEquals("2003,2001", text(items(new GetVideosUser(l, pepe, "1", "2")), "video_id"));
		assertEquals("811,807,803", text(items(new GetShoutUser(l, pepe, "1", "3")), "shout_id"));
		JSONObject space = data(new GetSpace(l, pepe, "1", "2"));
		assertEquals("Second half starts now 4", text(space.opt("last_shout"), "shout_body") + " " + space.optJSONArray("photos").length());
		assertEquals("carmen,lucas,maria,pepe", text(items(new GetSupportersList(l, pepe, "1", 1)), "username"));
		// The search matches the text anywhere in the username, regardless of case.
		assertEquals("carmen,maria", text(items(new SearchUsers(l, pepe, "1", "AR")), "username"));
	}

	@Test
	public void friends() {
		String carmen = login("carmen");
		data(new SendFriendRequest(l, carmen, "3", false));
		// Repeating a request to the same user answers 409.
		assertEquals(409, code(new SendFriendRequest(l, carmen, "3", false)));
		String lucas = login("lucas");
		assertEquals("carmen", text(items(new GetFriendRequests(l, lucas)), "username"));
		// Accepting with true makes the friendship appear in the accepter's list.
		data(new SetFriendRequest(l, lucas, "4", true));
		assertEquals("carmen", text(items(new GetFriends(l, lucas, "1", "3")), "username"));
		String pepe = login("pepe");
		data(new SetFriendRequest(l, pepe, "3", false));
		// Rejecting with false removes the request without adding a friend; the empty list prints
		// as "".
		assertEquals("", text(items(new GetFriendRequests(l, pepe)), "username"));
		assertEquals("maria", text(items(new GetFriends(l, pepe, "1", "1")), "username"));
	}

	@Test
	public void messages() {
		String pepe = login("pepe");
		data(new SendMessage(l, pepe, "Tickets?", "3"));
		String lucas = login("lucas");
		// The newest conversation comes first and carries the last message and the unread count.
		JSONObject inbox = items(new GetInbox(l, lucas, 1)).optJSONObject(0);
		assertEquals("Tickets? 1 pepe", text(inbox, "last_message", "num_unread") + " " + text(inbox.opt("user"), "username"));
		String id = inbox.optString("conversation_id");
		assertEquals("pepe Tickets?", text(items(new GetConversation(l, lucas, id, 1)), "sender_name", "body"));
		// Reading the conversation marks it read, so the inbox now shows 0 unread.
		assertEquals("0", text(items(new GetInbox(l, lucas, 1)), "num_unread"));
		// An unknown conversation id answers 404.
		assertEquals(404, code(new GetConversation(l, lucas, "980", 1)));
		data(new DeleteConversation(l, lucas, id));
		// Deleting removes the conversation only from the deleter's inbox; the sender still has 2.
		assertEquals("0 2", data(new GetInbox(l, lucas, 1)).opt("records") + " " + data(new GetInbox(l, pepe, 1)).opt("records"));
	}

	@Test
	public void notifications() {
		String carmen = login("carmen");
		data(new com.galmebex.android.api.photos.InsertComment(l, carmen, "1001", "Great shot"));
		data(new com.galmebex.android.api.videos.InsertComment(l, carmen, "2001", "Golazo"));
		data(new InsertComment(l, carmen, "2", "Hi Maria"));
		data(new SendFriendRequest(l, login("lucas"), "2", false));
		String maria = login("maria");
		JSONArray n = items(new GetNotifications(l, maria, 1));
		// Newest first: the four new notifications appear in the reverse order of the calls above,
		// ahead of older ones, whose read flags differ.
		assertEquals("ADD_FRIEND lucas false,ADD_COMMENT_PROFILE carmen false,ADD_COMMENT_VIDEO carmen false,"
				+ "ADD_COMMENT_PHOTO carmen false,ADD_FRIEND carmen false,ADD_FRIEND pepe true", text(n, "type", "user_name", "read"));
		String id = n.optJSONObject(0).optString("notification_id");
		// Another user's token cannot mark it read and gets 404, not 403.
		assertEquals(404, code(new ReadNotification(l, login("pepe"), id)));
		data(new ReadNotification(l, maria, id));
		// Only the first item turns read.
		assertEquals("true", text(items(new GetNotifications(l, maria, 1)).opt(0), "read"));
		data(new DeleteNotification(l, maria, id));
		// Once it is deleted, the profile-comment notification leads the list.
		assertTrue(text(items(new GetNotifications(l, maria, 1)), "type").startsWith("ADD_COMMENT_PROFILE,ADD_COMMENT_VIDEO"));
	}

	@Test
	public void profileAndSingleCommentsAndDelete() {
		String pepe = login("pepe");
		String maria = login("maria");
		// InsertComment here is the profile one from profile.*; the photo and video versions are
		// written out in full.
		String id = data(new InsertComment(l, pepe, "2", "Welcome")).optString("comment_id");
		data(new InsertSubComment(l, maria, "2", id, "Thanks"));
		// num_subcomments counts the reply inserted just before.
		assertEquals("Welcome 1", text(items(new GetComments(l, pepe, "1", "2", 1)), "comment_body", "num_subcomments"));
		assertEquals("maria Thanks", text(items(new GetSubComments(l, pepe, "1", id, 1)), "comment_name_author", "comment_body"));
		assertEquals("pepe Welcome 1", text(data(new GetComment(l, pepe, "1", id)), "comment_name_author", "comment_body", "num_subcomments"));
		assertEquals("Nice picture 1", text(data(new com.galmebex.android.api.photos.GetComment(l, null, "1", "750")), "comment_body", "num_subcomments"));
		assertEquals("carmen", text(data(new com.galmebex.android.api.videos.GetComment(l, null, "1", "760")), "comment_name_author"));
		// Only the author may delete: the profile's owner, user 2, is refused with 403.
		assertEquals(403, code(new DeleteComment(l, maria, id)));
		data(new DeleteComment(l, pepe, id));
		// After the delete, the profile has no comments left.
		assertEquals(0, data(new GetComments(l, pepe, "1", "2", 1)).optInt("records"));
		data(new com.galmebex.android.api.photos.DeleteComment(l, pepe, "750"));
		assertEquals("I am in it!", text(items(new com.galmebex.android.api.photos.GetComments(l, null, "1", "1013", 1)), "comment_body"));
	}

	@Test
	public void matchStatusAndMatchDay() {
		// A running match: status 2 at minute 63.
		assertEquals("2 63 2 1", text(data(new GetStatusMatch(l, null, "1", "501")), "match_status_id", "minut", "result_home", "result_away"));
		// A match not yet started has status 1 and a null result.
		assertEquals("1 null", text(data(new GetStatusMatch(l, null, "1", "505")), "match_status_id", "result_home"));
		// The match day of 501 lists its matches, 504 before 501.
		assertEquals("504 0,501 2", text(items(new GetMatchesMatchDay(l, null, "1", "501")), "match_id", "result_home"));
	}
}
