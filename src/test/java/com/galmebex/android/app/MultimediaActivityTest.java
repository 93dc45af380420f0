/*
 * Drives MultimediaActivity, opened from Home's third launcher cell, through its photo and video
 * tabs, the detail pager, likes, deletes and comment threads. The controller field holds the last
 * opened activity so a test can pause and resume it. album() picks the fragment tagged photos or
 * videos from the selected tab and waits for its progress view to go. labels() joins name, counts
 * and each gallery album into one string for compact asserts. tapItem() clicks a grid cell and
 * builds the detail from the intent that click started, and page() finds the pager child on
 * screen.
 */
package com.galmebex.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galmebex.android.R;
import com.galmebex.android.StandInTestCase;

import es.projectfarm.android.widget.TouchImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MultimediaActivityTest extends StandInTestCase {

	/**
	 * Set by each open() call; the delete test pauses and resumes it to reload the album.
	 */
	private ActivityController<MultimediaActivity> controller;

	/** Opens Multimedia from Home's launcher, logged in when a user is given, on the tab shown. */
	private MultimediaActivity open(String user, int tab) {
		// Cell 2 of Home's grid; the password is the user name followed by 1234, as in the login
		// calls below.
		controller = launch(home("1", user, user + "1234"), 2, MultimediaActivity.class);
		MultimediaActivity media = controller.get();
		media.getActionBar().getTabAt(tab).select();
		return media;
	}

	/** The tab's album view once its requests are answered. */
	private static View album(MultimediaActivity media) {
		waitFor(() -> true);
		// Navigation index 0 is the photos tab; any other index reads the videos fragment.
		String tag = media.getActionBar().getSelectedNavigationIndex() == 0 ? "photos" : "videos";
		View album = media.getSupportFragmentManager().findFragmentByTag(tag).getView();
		// The album counts as answered once its progress view is GONE.
		waitFor(() -> album.findViewById(R.id.progress).getVisibility() == View.GONE);
		return album;
	}

	/** Name, sub-albums, items and the gallery's albums with their counts, as shown. */
	private static String labels(View album) {
		StringBuilder s = new StringBuilder(text(album, R.id.name) + ": " + text(album, R.id.subalbums, R.id.albums) + ", "
				+ text(album, R.id.records, R.id.items));
		Gallery gallery = (Gallery) album.findViewById(R.id.gallery);
		// A hidden gallery adds nothing, so a leaf album gives only its name and counts.
		for (int i = 0; gallery.getVisibility() == View.VISIBLE && i < gallery.getCount(); i++) {
			// Each item view is built straight from the adapter, so albums that are not drawn are
			// listed too.
			View item = gallery.getAdapter().getView(i, null, gallery);
			s.append("; ").append(text(item, R.id.album)).append(" ").append(text(item, R.id.count));
		}
		return s.toString();
	}

	private static void tapAlbum(View album, int position) {
		Gallery gallery = (Gallery) album.findViewById(R.id.gallery);
		// With a null view only the position reaches the gallery's listener.
		gallery.performItemClick(null, position, 0);
	}

	/** Taps the grid's item and opens the detail it starts. */
	private static MultimediaDetailActivity tapItem(MultimediaActivity media, int position) {
		GridView grid = (GridView) album(media).findViewById(R.id.grid);
		grid.performItemClick(null, position, 0);
		return Robolectric.buildActivity(MultimediaDetailActivity.class, shadowOf(media).getNextStartedActivity()).setup().get();
	}

	/** The page the pager shows. */
	private static View page(MultimediaDetailActivity detail) {
		ViewPager pager = (ViewPager) detail.findViewById(R.id.pager);
		// Pages are laid side by side, one pager width each, so the shown page starts at
		// currentItem times width: item 2 on a 480-pixel pager starts at 960. Null comes back when
		// no child starts there.
		for (int i = 0; i < pager.getChildCount(); i++)
			if (pager.getChildAt(i).getLeft() == pager.getCurrentItem() * pager.getWidth())
				return pager.getChildAt(i);
		return null;
	}

	/** Title, votes and comments on the detail's toolbar. */
	private static String toolbar(MultimediaDetailActivity detail) {
		View v = detail.getWindow().getDecorView();
		return text(v, R.id.title, R.id.votes, R.id.comments);
	}

	@Test
	public void albumsSubAlbumsAndPagedItemsWithBackOneLevelAtATime() {
		MultimediaActivity media = open(null, 0);
		View album = album(media);
		GridView grid = (GridView) album.findViewById(R.id.grid);
		// The root holds 18 photos: 16 in the season album plus 2 in the supporters album.
		assertEquals("Photo gallery: 2 albums, 18 photos; Season 2011/12 16 photos; Supporters 2 photos", labels(album));
		assertEquals(18, grid.getCount());
		// Season 2011/12 splits its 16 photos into 13 and 3.
		tapAlbum(album, 0);
		album(media);
		assertEquals("Season 2011/12: 2 albums, 16 photos; Real Club - Norte (match day 2) 13 photos; Real Club - Sur (match day 1) 3 photos", labels(album));
		waitFor(() -> grid.getCount() == 16);
		tapAlbum(album, 0);
		album(media);
		// A leaf album has no sub-albums, so that part is blank and no gallery entries follow.
		assertEquals("Real Club - Norte (match day 2):  , 13 photos", labels(album));
		waitFor(() -> grid.getCount() == 13);
		// Back goes up one album at a time, from 13 to 16 to 18 photos; the third back press
		// finishes the screen.
		media.onBackPressed();
		assertEquals("Season 2011/12: 2 albums, 16 photos; Real Club - Norte (match day 2) 13 photos; Real Club - Sur (match day 1) 3 photos", labels(album));
		media.onBackPressed();
		assertEquals(18, grid.getCount());
		media.onBackPressed();
		assertTrue(media.isFinishing());
		media = open(null, 1);
		// The video tab opens at its own root: 4 + 1 = 5 videos.
		assertEquals("Video gallery: 2 albums, 5 videos; Goals 4 videos; Interviews 1 video", labels(album(media)));
	}

	@Test
	public void detailShowsTheItemLikesOnceAndRemembersTheToolbar() {
		MultimediaActivity media = open(null, 0);
		MultimediaDetailActivity detail = tapItem(media, 5);
		// Title, votes and comments for grid cell 5.
		assertEquals("Real Club - Norte, picture 13 4 2", toolbar(detail));
		ImageView image = (ImageView) page(detail).findViewById(R.id.image);
		// The page's image is the zooming TouchImageView.
		assertTrue(image instanceof TouchImageView);
		waitFor(() -> image.getDrawable() != null);
		// A like before login changes nothing; after login both toolbar counts rise by one.
		detail.findViewById(R.id.like).performClick();
		login("pepe", "pepe1234");
		detail.findViewById(R.id.like).performClick();
		waitFor(() -> toolbar(detail).equals("Real Club - Norte, picture 13 5 3"));
		// A second like from the same user leaves the counts unchanged.
		detail.findViewById(R.id.like).performClick();
		waitFor(() -> true);
		assertEquals("Real Club - Norte, picture 13 5 3", toolbar(detail));
		// The switcher hides the toolbar, and a detail opened afterwards starts with it hidden
		// until switched back.
		detail.findViewById(R.id.switcher).performClick();
		assertEquals(View.GONE, detail.findViewById(R.id.toolbar).getVisibility());
		MultimediaDetailActivity again = tapItem(media, 0);
		assertEquals(View.GONE, again.findViewById(R.id.toolbar).getVisibility());
		again.findViewById(R.id.switcher).performClick();
		assertEquals(View.VISIBLE, again.findViewById(R.id.toolbar).getVisibility());
		media.getActionBar().getTabAt(1).select();
		MultimediaDetailActivity video = tapItem(media, 1);
		assertEquals("Mario scores against Norte 5 1", toolbar(video));
		// The play button shows once the page has loaded; it starts ACTION_VIEW on the video's
		// address on the test server.
		View play = page(video).findViewById(R.id.play);
		waitFor(() -> play.getVisibility() == View.VISIBLE);
		play.performClick();
		Intent view = shadowOf(video).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " " + server.url() + "images/video-2.png", view.getAction() + " " + view.getDataString());
		// Without an app for the address the screen stays and says so.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		play.performClick();
		assertTrue(ShadowToast.showedToast(video.getString(R.string.unable_to_start_the_task)));
	}

	/** Deletes the detail's item through its menu, confirming the question asked. */
	private static void delete(MultimediaDetailActivity detail) {
		// Delete is enabled only on an item the logged-in user owns; after the confirmation, the
		// helper waits for the dialog to close.
		assertTrue(shadowOf(detail).getOptionsMenu().findItem(R.id.delete).isEnabled());
		shadowOf(detail).clickMenuItem(R.id.delete);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete this photo?", shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void deleteTakesOnlyTheOwnItemFromPagerAndAlbum() {
		MultimediaActivity media = open("carmen", 0);
		// Cell 0 is the logged-in user's own photo.
		MultimediaDetailActivity detail = tapItem(media, 0);
		assertEquals("New flag 2 0", toolbar(detail));
		View deleted = page(detail);
		delete(detail);
		// After the delete, the pager shows the next item and the deleted page is detached.
		assertEquals("Supporters club dinner 0 0", toolbar(detail));
		assertNull(deleted.getParent());
		detail.findViewById(R.id.next).performClick();
		assertEquals("Real Club - Sur, picture 3 1 0", toolbar(detail));
		waitFor(() -> true);
		// The next item belongs to someone else, so its delete item is disabled.
		assertFalse(shadowOf(detail).getOptionsMenu().findItem(R.id.delete).isEnabled());
		// Resuming reloads the album: 18 - 1 = 17 photos.
		controller.pause().resume();
		View album = album(media);
		assertEquals(17, ((GridView) album.findViewById(R.id.grid)).getCount());
		assertEquals("17 photos", text(album, R.id.records, R.id.items));
		tapAlbum(album, 1);
		tapAlbum(album(media), 0);
		detail = tapItem(media, 0);
		delete(detail);
		// Here the confirmed delete ends with the detail finishing instead of moving to another
		// page.
		assertTrue(detail.isFinishing());
	}

	@Test
	public void commentsAndRepliesShowOnTheItemAndItsCounts() {
		// Cell 5 again, with a user already logged in; the comment button starts the comments
		// screen for a result.
		MultimediaDetailActivity detail = tapItem(open("pepe", 0), 5);
		detail.findViewById(R.id.comment).performClick();
		ShadowActivity.IntentForResult started = shadowOf(detail).getNextStartedActivityForResult();
		MultimediaCommentsActivity comments = Robolectric.buildActivity(MultimediaCommentsActivity.class, started.intent).setup().get();
		TextView title = (TextView) comments.findViewById(R.id.title);
		assertEquals("Real Club - Norte, picture 13", title.getText().toString());
		waitFor(() -> title.getCompoundDrawables()[0] != null);
		ListView list = (ListView) comments.findViewById(R.id.list);
		// Two comments at first; the new one is drawn as row 0, which makes three.
		waitFor(() -> list.getChildCount() == 2);
		((EditText) comments.findViewById(R.id.comment)).setText("Great shot");
		comments.findViewById(R.id.send).performClick();
		waitFor(() -> list.getChildCount() == 3);
		assertEquals("Great shot", text(list.getChildAt(0), R.id.body));
		// Row 2 opens the reply thread, whose header repeats the parent comment above its one
		// reply.
		list.performItemClick(list.getChildAt(2), 2, 0);
		ShadowActivity.IntentForResult thread = shadowOf(comments).getNextStartedActivityForResult();
		SubCommentsActivity replies = Robolectric.buildActivity(SubCommentsActivity.class, thread.intent).setup().get();
		ListView replyList = (ListView) replies.findViewById(R.id.list);
		waitFor(() -> replyList.getChildCount() == 1);
		assertEquals("Nice picture Thanks!", text(replies.findViewById(android.R.id.content), R.id.body) + " " + text(replyList.getChildAt(0), R.id.body));
		((EditText) replies.findViewById(R.id.comment)).setText("Me too");
		replies.findViewById(R.id.send).performClick();
		waitFor(() -> replyList.getChildCount() == 2);
		// The replies' result raises the parent's reply count to 2, and the comments' result then
		// updates the detail's toolbar counts.
		shadowOf(comments).receiveResult(thread.intent, shadowOf(replies).getResultCode(), null);
		waitFor(() -> list.getChildCount() == 3 && text(list.getChildAt(2), R.id.comments).equals("2"));
		shadowOf(detail).receiveResult(started.intent, shadowOf(comments).getResultCode(), null);
		waitFor(() -> toolbar(detail).equals("Real Club - Norte, picture 13 4 5"));
	}
}
