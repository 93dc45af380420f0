/*
 * Drives MatchActivity under Robolectric, opened from Home's first launcher cell, and checks its
 * score board and its four pager pages (comments, information with the lineup, events, multimedia)
 * as responses arrive. The helpers open the screen, wait until the comments list holds a given
 * number of data rows, and read a row's comment_body from its JSONObject. The tests cover paging,
 * sending only after login, reply threads that return a count through an activity result,
 * refreshes that put new rows above old ones, replacing rows when another match or album is handed
 * over, and a site without a current match closing the screen.
 */
package com.galmebex.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galmebex.android.R;
import com.galmebex.android.StandInTestCase;
import com.galmebex.android.api.auth.Login;
import com.galmebex.android.api.match.InsertComment;
import com.galmebex.android.api.photos.UploadPhoto;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

public class MatchActivityTest extends StandInTestCase {

	/** Opens the match from Home's Match launcher on that site. */
	private static MatchActivity open(String site) {
		return launch(home(site, null, null), 0, MatchActivity.class).get();
	}

	/** The comments list once it holds that many rows and has drawn them. */
	private static ListView comments(MatchActivity match, int rows) {
		// Page 0 is the comments page; its rows are counted without footer views, so a loading
		// footer is not taken for a data row.
		ListView list = (ListView) page(match, 0).findViewById(R.id.list);
		// A last-updated time above zero shows the match has loaded, so the row count is not read
		// from an empty list before that.
		waitFor(() -> match.getLastUpdatedTimeMillis() > 0);
		// No tick: a comments page built after the match arrived loads at once.
		waitFor(() -> list.getAdapter().getCount() - list.getFooterViewsCount() == rows && list.getChildCount() > 0);
		return list;
	}

	private static String body(ListView list, int row) {
		// optString gives an empty string when the row has no comment_body, so a missing field
		// fails the caller's equals instead of throwing.
		return ((JSONObject) list.getAdapter().getItem(row)).optString("comment_body");
	}

	@Test
	public void boardAndPagesFollowTheCurrentMatch() {
		// The controller is kept so the same instance can save its state for the rebuilt activity
		// below.
		ActivityController<MatchActivity> controller = launch(home("1", null, null), 0, MatchActivity.class);
		MatchActivity match = controller.get();
		View board = match.getSupportFragmentManager().findFragmentById(R.id.board).getView();
		// Index 1 of getCompoundDrawables is the top drawable; the board is read only once both
		// team images are set.
		waitFor(() -> ((TextView) board.findViewById(R.id.away)).getCompoundDrawables()[1] != null
				&& ((TextView) board.findViewById(R.id.home)).getCompoundDrawables()[1] != null);
		assertEquals("Real Club Galmebex 2 - 1 Atletico Norte", text(board, R.id.home, R.id.result, R.id.away));
		ViewPager pager = (ViewPager) match.findViewById(R.id.pager);
		// Titles of pages 0 to 3, in pager order.
		assertEquals("COMMENTS INFORMATION EVENTS MULTIMEDIA", String.join(" ", pager.getAdapter().getPageTitle(0),
				pager.getAdapter().getPageTitle(1), pager.getAdapter().getPageTitle(2), pager.getAdapter().getPageTitle(3)));

		View info = page(match, 1);
		ListView lineup = (ListView) info.findViewById(R.id.list);
		// The info page counts as ready once the lineup has drawn rows and the tv image has a
		// drawable.
		waitFor(() -> lineup.getChildCount() > 0 && ((ImageView) info.findViewById(R.id.tv)).getDrawable() != null);
		// Each lineup row pairs a home number and name with an away name and number.
		assertEquals("Liga Galmebex|Estadio Galmebex|19/05/2012 18:00|1 Hugo Mar Gorka Uria 1", text(info, R.id.competition) + "|"
				+ text(info, R.id.stadium) + "|" + text(info, R.id.date) + "|"
				+ text(lineup.getChildAt(0), R.id.homeNumber, R.id.homeName, R.id.awayName, R.id.awayNumber));
		assertEquals(11, lineup.getCount());
		// Rebuilt after the process was gone, the page shows what it saved.
		Bundle saved = new Bundle();
		controller.saveInstanceState(saved);
		// setup(saved) passes the bundle into creation, so the new instance's info page must fill
		// from the saved state.
		MatchActivity again = Robolectric.buildActivity(MatchActivity.class, match.getIntent()).setup(saved).get();
		assertEquals("Liga Galmebex Estadio Galmebex 19/05/2012 18:00", text(page(again, 1), R.id.competition, R.id.stadium, R.id.date));

		ListView events = (ListView) page(match, 2).findViewById(R.id.list);
		// Fourteen events, listed newest first: the 61st-minute card is row 0 and kick-off is the
		// last row.
		waitFor(() -> events.getCount() == 14 && events.getChildCount() > 0);
		// The newest event has no player: its text shows no "null".
		assertEquals("61' Yellow card: ", text(events.getChildAt(0), R.id.minute, R.id.event));
		// Selecting the last of the 14 rows scrolls to the end, so the oldest events become the
		// last drawn children.
		events.setSelection(13);
		waitFor(() -> true);
		View start = events.getChildAt(events.getChildCount() - 1);
		assertEquals("Kick-off", text(start, R.id.event));
		assertEquals("1' Starter: Hugo Mar", text(events.getChildAt(events.getChildCount() - 2), R.id.minute, R.id.event));

		View photos = page(match, 3);
		GridView grid = (GridView) photos.findViewById(R.id.grid);
		// All ten cells of the first page fit, so drawing the last one loads the second page.
		waitFor(() -> grid.getCount() == 13 && grid.getChildCount() > 0);
		// Album name, its record label and the photo count; 13 is the ten of the first page plus
		// three from the second.
		assertEquals("Real Club - Norte (match day 2) 13 photos", text(photos, R.id.name, R.id.records, R.id.photos));
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		assertEquals(MultimediaDetailActivity.class.getName(), shadowOf(match).getNextStartedActivity().getComponent().getClassName());
		// The detail gets its start index and the whole 13-item collection through static fields
		// set when the cell is tapped.
		assertEquals(0, MultimediaDetailActivity.startAtIndexParameter);
		assertEquals(13, MultimediaDetailActivity.collectionInfoParameter.getCollection().length());
	}

	@Test
	public void commentsPageAndSendOnceLoggedIn() {
		MatchActivity match = open("1");
		ListView list = comments(match, 10);
		// Selecting row 9, the last of the first ten, brings in the second page: 10 + 3 = 13 rows.
		list.setSelection(9);
		comments(match, 13);
		// Sending before login goes nowhere; after login an empty field still starts no progress
		// dialog.
		match.findViewById(R.id.send).performClick();
		login("pepe", "pepe1234");
		match.findViewById(R.id.send).performClick();
		assertFalse(match.isActionProgresDialog());
		EditText field = (EditText) match.findViewById(R.id.comment);
		field.setText("Vamos");
		match.findViewById(R.id.send).performClick();
		// The new comment is listed first, so row 0 is checked; the count rises from 13 to 14 and
		// the field is cleared.
		waitFor(() -> body(list, 0).equals("Vamos"));
		assertEquals(14, list.getAdapter().getCount() - list.getFooterViewsCount());
		assertEquals("", field.getText().toString());
	}

	@Test
	public void repliesReadOldestFirstAndRaiseTheCountOnReturn() {
		MatchActivity match = open("1");
		ListView list = comments(match, 10);
		// Tapping a comment starts the replies screen for a result, which is built here from the
		// captured intent.
		list.performItemClick(list.getChildAt(0), 0, 0);
		IntentForResult started = shadowOf(match).getNextStartedActivityForResult();
		SubCommentsActivity replies = Robolectric.buildActivity(SubCommentsActivity.class, started.intent).setup().get();
		ListView thread = (ListView) replies.findViewById(R.id.list);
		waitFor(() -> thread.getCount() == 12);
		// Replies run oldest first, so the first of the twelve is row 0 and the new one lands at
		// row 12.
		assertEquals("Reply number 1", body(thread, 0));
		replies.findViewById(R.id.send).performClick();
		login("pepe", "pepe1234");
		((EditText) replies.findViewById(R.id.comment)).setText("Reply from pepe");
		replies.findViewById(R.id.send).performClick();
		waitFor(() -> thread.getCount() == 13);
		assertEquals("Reply from pepe 13", body(thread, 12) + " " + text(replies.getWindow().getDecorView(), R.id.comments));
		// Handing the replies' result code back to the match makes the first comment's reply count
		// read 13.
		shadowOf(match).receiveResult(started.intent, shadowOf(replies).getResultCode(), null);
		waitFor(() -> text(list.getChildAt(0), R.id.comments).equals("13"));
	}

	@Test
	public void refreshesKeepEveryOlderRowBelowTheNewOnes() {
		MatchActivity match = open("1");
		comments(match, 10);
		GridView grid = (GridView) page(match, 3).findViewById(R.id.grid);
		waitFor(() -> grid.getCount() == 13);
		// send() calls the API outside the UI: a login for a second user yields the token used to
		// add a comment to match 501 and a photo to album 201.
		String token = send(new Login(null, "maria", "maria1234", "1")).optJSONObject("data").optString("token");
		send(new InsertComment(null, token, "501", "New from maria"));
		send(new UploadPhoto(null, token, new File("stubs/server/images/photo-1.png"), "New photo", "201"));
		// Photos refresh on the five-minute tick, which calls this: thirteen shown, a page of ten with one new.
		((MatchPhotosFragment) fragment(match, 3)).update("201");
		waitFor(() -> grid.getCount() == 14);
		// The menu reload is clicked only after the photo refresh has finished updating.
		waitFor(() -> !match.isUpdating());
		shadowOf(match).clickMenuItem(R.id.update);
		// The update menu item reloads the pages. Ten shown and a first page of ten with one new: the tenth old row is kept.
		ListView list = comments(match, 11);
		// The new comment is row 0, and the old row still at index 10 is the tenth one shown
		// before the reload.
		assertEquals("New from maria", text(list.getChildAt(0), R.id.body));
		assertEquals("Referee! (4)", body(list, 10));
		// Page 2 now starts with that kept row: it is not listed again, and the three older rows follow it.
		list.setSelection(10);
		comments(match, 14);
		// 11 + 3 = 14 rows, and the oldest comment is last.
		assertEquals("Come on! (1)", body(list, 13));
	}

	@Test
	public void anotherMatchOrAlbumReplacesTheRowsShown() {
		MatchActivity match = open("1");
		ListView list = comments(match, 10);
		CommentsFragment comments = fragment(match, 0);
		// Kept to tell when the next load has finished.
		long loaded = comments.getLastUpdatedTimeMillis();
		// A refresh is still on its way when the next current match, with no comments yet, is handed over.
		comments.update("501");
		comments.update("502");
		waitFor(() -> comments.getLastUpdatedTimeMillis() > loaded && !comments.isUpdating());
		// Match 502 has no comments, and none of match 501's rows remain once both updates are
		// done.
		assertEquals(0, list.getAdapter().getCount() - list.getFooterViewsCount());
		GridView grid = (GridView) page(match, 3).findViewById(R.id.grid);
		waitFor(() -> grid.getCount() == 13);
		MatchPhotosFragment photos = fragment(match, 3);
		long shown = photos.getLastUpdatedTimeMillis();
		photos.update("212");
		waitFor(() -> photos.getLastUpdatedTimeMillis() > shown);
		// After album 212 loads, the grid holds no cells, so the thirteen earlier ones were
		// replaced, not kept.
		assertEquals(0, grid.getCount());
	}

	@Test
	public void aSiteWithoutACurrentMatchLeaves() {
		MatchActivity match = open("2");
		// Site 2 has no current match: the screen finishes and shows the no_match toast.
		waitFor(match::isFinishing);
		assertTrue(ShadowToast.showedToast(match.getString(R.string.no_match)));
	}
}
