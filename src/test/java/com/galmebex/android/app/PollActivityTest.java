/*
 * Robolectric tests of voting in a poll. The screen is launched from Home with index 3, which is
 * the Poll cell in the grid order TeamsActivityTest checks, or it is built directly. Helpers wait
 * for the fragment with tag "form" or "results" to have a view, and they tick an answer and tap
 * Vote on the form. The results are read as one string: the vote total, then each answer's
 * percentage. Every result check compares that string.
 */
package com.galmebex.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import com.galmebex.android.R;
import com.galmebex.android.StandInTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class PollActivityTest extends StandInTestCase {

	/** Opens the poll from Home's launcher, after logging in on Home when a user is given. */
	private static PollActivity open(String siteId, String user, String password) {
		return launch(home(siteId, user, password), 3, PollActivity.class).get();
	}

	/**
	 * Waits until a fragment with this tag exists and has a view, then looks it up again because
	 * the lambda's local cannot be returned. If the fragment is replaced meanwhile, the one now
	 * under the tag is returned.
	 */
	private static Fragment shown(PollActivity poll, String tag) {
		waitFor(() -> {
			Fragment f = poll.getSupportFragmentManager().findFragmentByTag(tag);
			return f != null && f.getView() != null;
		});
		return poll.getSupportFragmentManager().findFragmentByTag(tag);
	}

	/** Checks the answer and taps Vote on the form shown. */
	private static void vote(Fragment form, int answer) {
		// A negative answer taps Vote with nothing ticked.
		if (answer >= 0)
			((ViewGroup) form.getView().findViewById(R.id.answers)).getChildAt(answer).performClick();
		form.getView().findViewById(R.id.vote).performClick();
	}

	/** The results' total and each answer's percentage. */
	private static String results(View results) {
		// Builds strings such as "13 votes 54% 31% 15%": the votes text, then a space and each
		// answer row's percent, in row order.
		StringBuilder s = new StringBuilder(text(results, R.id.votes));
		ViewGroup answers = (ViewGroup) results.findViewById(R.id.answers);
		for (int i = 0; i < answers.getChildCount(); i++)
			s.append(' ').append(text(answers.getChildAt(i), R.id.percent));
		return s.toString();
	}

	@Test
	public void voteAsksForLoginThenShowsTheResults() {
		PollActivity poll = open("1", null, null);
		Fragment form = shown(poll, "form");
		assertEquals("Player of the season?", text(form.getView(), R.id.question));
		assertEquals(3, ((ViewGroup) form.getView().findViewById(R.id.answers)).getChildCount());
		// Voting with no answer ticked must not open the login dialog.
		vote(form, -1);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// With an answer ticked and nobody logged in, Vote asks for a login. After the login, a
		// new form fragment replaces this one, so the vote is made again on the new form.
		vote(form, 0);
		login("pepe", "pepe1234");
		waitFor(() -> poll.getSupportFragmentManager().findFragmentByTag("form") != form);
		vote(shown(poll, "form"), 0);
		View results = shown(poll, "results").getView();
		assertEquals("Player of the season?", text(results, R.id.question));
		// aUserWhoVotedSeesTheResults shows 12 votes split 6, 4 and 2 (50/33/17%). One more vote
		// for the first answer gives 7/13 = 54%, 4/13 = 31% and 2/13 = 15%.
		assertEquals("13 votes 54% 31% 15%", results(results));
		// A PollActivity built without Home still shows the results, so the vote outlives the
		// first activity.
		PollActivity again = Robolectric.buildActivity(PollActivity.class).setup().get();
		assertEquals("13 votes 54% 31% 15%", results(shown(again, "results").getView()));
	}

	@Test
	public void aUserWhoVotedSeesTheResults() {
		assertEquals("12 votes 50% 33% 17%", results(shown(open("1", "lucas", "lucas1234"), "results").getView()));
	}

	@Test
	public void theOwnVoteOnAPollWithoutVotesIsAllOfIt() {
		PollActivity poll = open("2", "jon", "jon12345");
		vote(shown(poll, "form"), 0);
		// Poll 2 starts with no votes, so one vote is 100% and the total reads "1 vote", in the
		// singular.
		assertEquals("1 vote 100% 0%", results(shown(poll, "results").getView()));
	}

	@Test
	public void aVoteAnsweredInTheBackgroundShowsTheResultsOnReturn() {
		ActivityController<PollActivity> poll = launch(home("2", "jon", "jon12345"), 3, PollActivity.class);
		vote(shown(poll.get(), "form"), 0);
		// Stopped while the vote is still in progress. After restart the results must still
		// appear.
		poll.pause().stop();
		waitFor(() -> !poll.get().isActionProgresDialog());
		poll.restart().resume();
		assertEquals("1 vote 100% 0%", results(shown(poll.get(), "results").getView()));
	}

	@Test
	public void aSiteWithoutAPollToastsAndLeaves() {
		PollActivity poll = open("3", null, null);
		waitFor(poll::isFinishing);
		assertEquals(poll.getString(R.string.no_poll), ShadowToast.getTextOfLatestToast());
	}
}
