/*
 * Robolectric tests of the results screen, whose pages are reached through page: page 0 lists
 * matches, page 1 is the league table and page 2 is one match day of the calendar. open sets the
 * site on the Session singleton before building the activity, so the site is known from onCreate
 * on. The first test instead comes from Home's grid cell 1. Each list is checked only after list
 * has seen its row count and rows laid out.
 */
package com.galmebex.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galmebex.android.R;
import com.galmebex.android.StandInTestCase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ResultsActivityTest extends StandInTestCase {

	private ResultsActivity open(String siteId) {
		Session.getInstance().setSiteId(siteId);
		return Robolectric.buildActivity(ResultsActivity.class).setup().get();
	}

	/**
	 * Waits for both the expected item count and at least one laid-out row, because getChildAt
	 * gives null until rows exist.
	 */
	private static ListView list(View page, int rows) {
		ListView list = (ListView) page.findViewById(R.id.list);
		waitFor(() -> list.getCount() == rows && list.getChildCount() > 0);
		return list;
	}

	@Test
	public void resultsListTheMatchesAndOpenTheTappedOne() {
		ResultsActivity activity = launch(home("1", null, null), 1, ResultsActivity.class).get();
		ListView list = list(page(activity, 0), 6);
		View unplayed = list.getChildAt(0);
		assertEquals("Liga Galmebex", text(unplayed, R.id.competition));
		assertEquals("26/05/2012 20:00", text(unplayed, R.id.date));
		assertEquals("Union Galmebex", text(unplayed, R.id.home));
		// A match without a result shows "VS" where the score would be.
		assertEquals("VS", text(unplayed, R.id.result));
		assertEquals("Real Club Galmebex", text(unplayed, R.id.away));
		assertEquals("2 - 1", text(list.getChildAt(2), R.id.result));
		// Index 1 of getCompoundDrawables is the top drawable, where each team's shield appears
		// once loaded.
		waitFor(() -> ((TextView) unplayed.findViewById(R.id.home)).getCompoundDrawables()[1] != null
				&& ((TextView) unplayed.findViewById(R.id.away)).getCompoundDrawables()[1] != null);
		// Tapping the second match opens MatchActivity with match id 505 and finishes this screen.
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent match = shadowOf(activity).getNextStartedActivity();
		assertEquals(MatchActivity.class.getName(), match.getComponent().getClassName());
		assertEquals("505", match.getStringExtra("matchId"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void tableIsWorkedOutFromThePlayedResults() {
		View page = page(open("1"), 1);
		ListView list = list(page, 4);
		assertEquals("Liga Galmebex", text(page, R.id.competition));
		// In these rows a win is worth 3 points and a draw 1: Deportivo Sur has 1 win and 3
		// points, Union Galmebex 1 draw and 1 point. Real Club Galmebex and Deportivo Sur tie on
		// 3. Real Club is listed first with goal difference +2 against +1, even though Deportivo
		// Sur scored more (3 against 2).
		int[] columns = { R.id.position, R.id.team, R.id.played, R.id.win, R.id.drawn, R.id.lost, R.id.scored, R.id.against, R.id.points };
		String[][] rows = { { "1", "Real Club Galmebex", "1", "1", "0", "0", "2", "0", "3" },
				{ "2", "Deportivo Sur", "2", "1", "0", "1", "3", "2", "3" },
				{ "3", "Atletico Norte", "1", "0", "1", "0", "1", "1", "1" },
				{ "4", "Union Galmebex", "2", "0", "1", "1", "1", "4", "1" } };
		for (int r = 0; r < rows.length; r++)
			for (int c = 0; c < columns.length; c++)
				assertEquals(rows[r][c], text(list.getChildAt(r), columns[c]));
	}

	@Test
	public void calendarOpensOnTheCurrentDayAndStepsToTheEnds() {
		View page = page(open("1"), 2);
		ListView list = list(page, 2);
		assertEquals("Match day 2", text(page, R.id.day));
		assertEquals("Union Galmebex", text(list.getChildAt(0), R.id.home));
		assertEquals("2 - 1", text(list.getChildAt(1), R.id.result));
		View next = page.findViewById(R.id.next), previous = page.findViewById(R.id.previous);
		// Two steps from match day 2 reach day 3, and the checks show day 3 is the last. Three
		// steps back stop at day 1, so stepping past either end stays on it.
		next.performClick();
		next.performClick();
		waitFor(() -> true);
		assertEquals("Match day 3", text(page, R.id.day));
		assertEquals("VS", text(list.getChildAt(0), R.id.result));
		assertEquals("Deportivo Sur", text(list.getChildAt(0), R.id.home));
		for (int i = 0; i < 3; i++)
			previous.performClick();
		waitFor(() -> true);
		assertEquals("Match day 1", text(page, R.id.day));
		assertEquals("Real Club Galmebex", text(list.getChildAt(0), R.id.home));
	}

	@Test
	public void aRecycledMatchRowDropsTheOldShieldsWhenTheNewOnesFail() throws Exception {
		ListView list = list(page(open("1"), 2), 2);
		TextView home = (TextView) list.getChildAt(0).findViewById(R.id.home), away = (TextView) list.getChildAt(0).findViewById(R.id.away);
		waitFor(() -> home.getCompoundDrawables()[1] != null && away.getCompoundDrawables()[1] != null);
		((JSONObject) list.getItemAtPosition(0)).put("shield_home", server.url() + "images/none.png").put("shield_away", server.url() + "images/none.png");
		((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
		waitFor(() -> true);
		assertNull(home.getCompoundDrawables()[1]);
		assertNull(away.getCompoundDrawables()[1]);
	}

	@Test
	public void aSiteWithNoCompetitionToastsAndLeaves() {
		// Site 3 has no competition, so a toast appears and the screen closes.
		ResultsActivity activity = open("3");
		waitFor(activity::isFinishing);
		assertNotNull(ShadowToast.getLatestToast());
		assertEquals(activity.getString(R.string.no_competition), ShadowToast.getTextOfLatestToast());
	}
}
