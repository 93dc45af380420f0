/*
 * Drives NewsActivity, opened from Home's fifth launcher cell, checking its paged list, the detail
 * shown over the list in R.id.container, likes, and the comments and reply screens that hand
 * counts back through activity results. rows() walks down the first children of the list
 * fragment's view until it reaches a ListView, then waits for that many data rows. detail() taps
 * the first of ten rows and returns the detail fragment's view. FIRST is the newest item's title,
 * reused in several assertions.
 */
package com.galmebex.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.galmebex.android.R;
import com.galmebex.android.StandInTestCase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class NewsActivityTest extends StandInTestCase {

	private static final String FIRST = "Matchday squad announced";

	/** Opens the news of site 1 from Home's launcher. */
	private static NewsActivity open() {
		return launch(home("1", null, null), 4, NewsActivity.class).get();
	}

	/** The news list once it holds that many items. */
	private static ListView rows(NewsActivity news, int items) {
		View v = news.getSupportFragmentManager().findFragmentById(R.id.list).getView();
		// Only the first child of each group is followed, so the ListView must lie on that chain.
		while (!(v instanceof ListView))
			v = ((ViewGroup) v).getChildAt(0);
		ListView list = (ListView) v;
		// Footer views are left out of the count, so only news items are counted.
		waitFor(() -> list.getCount() - list.getFooterViewsCount() == items && list.getChildCount() > 0);
		return list;
	}

	/** Taps the first row and returns the detail shown over the list. */
	private static View detail(NewsActivity news) {
		ListView list = rows(news, 10);
		list.performItemClick(list.getChildAt(0), 0, 0);
		// The detail is added as a fragment, so the test waits for it to appear in the container.
		waitFor(() -> news.getSupportFragmentManager().findFragmentById(R.id.container) != null);
		return news.getSupportFragmentManager().findFragmentById(R.id.container).getView();
	}

	private static void waitForImage(View view, int id) {
		waitFor(() -> ((ImageView) view.findViewById(id)).getDrawable() != null);
	}

	@Test
	public void listShowsTheNewestItemsAndPagesAtItsEnd() {
		NewsActivity news = open();
		ListView list = rows(news, 10);
		View first = list.getChildAt(0);
		// Title, body, then 1 vote and 3 comments for the newest item.
		assertEquals(FIRST + " " + FIRST + ". Full story of the club news number 12, with all the details for the supporters. 1 3",
				text(first, R.id.title, R.id.body, R.id.votes, R.id.comments));
		waitForImage(first, R.id.photo);
		// Selecting row 9, the last of ten, loads the second page: 10 + 2 = 12 items.
		list.setSelection(9);
		rows(news, 12);
	}

	@Test
	public void detailWalksTheItemsLoadingTheNextPage() {
		NewsActivity news = open();
		View detail = detail(news);
		assertEquals(FIRST + " pepe 12/05/2012 10:00 " + FIRST + ". Full story of the club news number 12, with all the details for the supporters.",
				text(detail, R.id.title, R.id.user, R.id.date, R.id.body));
		waitForImage(detail, R.id.photo);
		// Nine presses move from item 0 to item 9, the last of the first page, which brings in the
		// second page.
		for (int i = 0; i < 9; i++)
			detail.findViewById(R.id.next).performClick();
		rows(news, 12);
		// Item 10 comes from the second page; previous goes back to item 9.
		detail.findViewById(R.id.next).performClick();
		assertEquals("Ticket sale for match day 3", text(detail, R.id.title));
		detail.findViewById(R.id.previous).performClick();
		assertEquals("Mario Galan renews until 2015", text(detail, R.id.title));
		news.onBackPressed();
		// Back removes the detail fragment and leaves the list.
		waitFor(() -> news.getSupportFragmentManager().findFragmentById(R.id.container) == null);
	}

	@Test
	public void likeNeedsALoginAndCountsOnce() {
		NewsActivity news = open();
		View detail = detail(news);
		// A like before login changes nothing; after login the votes go from 1 to 2.
		detail.findViewById(R.id.like).performClick();
		login("pepe", "pepe1234");
		detail.findViewById(R.id.like).performClick();
		waitFor(() -> text(detail, R.id.votes).equals("2"));
		// A repeat like counts nothing, and the list row shows the new vote count after back.
		detail.findViewById(R.id.like).performClick();
		news.onBackPressed();
		ListView list = rows(news, 10);
		waitFor(() -> text(list.getChildAt(0), R.id.votes).equals("2"));
		// In a new NewsActivity, the same user's like leaves the votes at 2, and no toast is shown
		// at any point in the test.
		View again = detail(open());
		again.findViewById(R.id.like).performClick();
		waitFor(() -> true);
		assertEquals("2", text(again, R.id.votes));
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void commentsOfAnItemNoLongerThereEndTheirSpinner() throws Exception {
		Session.getInstance().setSiteId("1");
		// The comments screen reads its item from a static field set before it is built; item 699
		// gets a not-found answer.
		NewsCommentsActivity.newsParameter = new JSONObject().put("news_id", "699");
		NewsCommentsActivity comments = Robolectric.buildActivity(NewsCommentsActivity.class).setup().get();
		waitFor(() -> ShadowToast.showedToast(comments.getString(R.string.api_status_code_not_found)));
		// The error hides the spinner and shows the empty view.
		assertEquals(View.GONE, comments.findViewById(R.id.progress).getVisibility());
		assertEquals(View.VISIBLE, comments.findViewById(R.id.empty).getVisibility());
	}

	@Test
	public void commentsAndRepliesRaiseTheCounts() {
		NewsActivity news = open();
		news.login("pepe", "pepe1234");
		// The token is awaited so the later sends go out logged in.
		waitFor(() -> Session.getInstance().getToken() != null);
		View detail = detail(news);
		detail.findViewById(R.id.comment).performClick();
		ShadowActivity.IntentForResult started = shadowOf(news).getNextStartedActivityForResult();
		NewsCommentsActivity comments = Robolectric.buildActivity(NewsCommentsActivity.class, started.intent).setup().get();
		View screen = comments.getWindow().getDecorView();
		// Header: title, author, 1 vote, 3 comments and the date.
		assertEquals(FIRST + " pepe 1 3 12/05/2012 10:00", text(screen, R.id.title, R.id.author, R.id.votes, R.id.comments, R.id.date));
		waitForImage(screen, R.id.image);
		ListView list = (ListView) comments.getSupportFragmentManager().findFragmentById(R.id.commentsFragment).getView().findViewById(R.id.list);
		waitFor(() -> list.getCount() == 3 && list.getChildCount() > 1);
		// Row 1 has one reply, opened here in the reply screen.
		assertEquals("maria Where is Diego? 1", text(list.getChildAt(1), R.id.user, R.id.body, R.id.comments));
		list.performItemClick(list.getChildAt(1), 1, 1);
		ShadowActivity.IntentForResult reply = shadowOf(comments).getNextStartedActivityForResult();
		SubCommentsActivity replies = Robolectric.buildActivity(SubCommentsActivity.class, reply.intent).setup().get();
		ListView thread = (ListView) replies.findViewById(R.id.list);
		waitFor(() -> thread.getCount() == 1 && thread.getChildCount() == 1);
		assertEquals("Where is Diego? Still injured", text(replies.getWindow().getDecorView(), R.id.body) + " " + text(thread.getChildAt(0), R.id.body));
		((EditText) replies.findViewById(R.id.comment)).setText("Back next week");
		replies.findViewById(R.id.send).performClick();
		waitFor(() -> thread.getCount() == 2 && thread.getChildCount() == 2);
		assertEquals("Back next week", text(thread.getChildAt(1), R.id.body));
		// The replies' result raises row 1's reply count from 1 to 2.
		shadowOf(comments).receiveResult(reply.intent, shadowOf(replies).getResultCode(), null);
		waitFor(() -> text(list.getChildAt(1), R.id.comments).equals("2"));
		((EditText) comments.findViewById(R.id.comment)).setText("Great news");
		comments.findViewById(R.id.send).performClick();
		// A new comment raises the header count from 3 to 4 and is drawn as row 0.
		waitFor(() -> text(screen, R.id.comments).equals("4"));
		assertEquals("pepe Great news", text(list.getChildAt(0), R.id.user, R.id.body));
		shadowOf(news).receiveResult(started.intent, shadowOf(comments).getResultCode(), null);
		// The comments screen's result carries the count of 4 back to the news detail.
		waitFor(() -> text(detail, R.id.comments).equals("4"));
	}
}
