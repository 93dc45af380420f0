/*
 * Robolectric tests of uploading a photo or video into a chosen album. A test logs in on Home and
 * picks a menu item, then answers the picker or camera intent the upload screen starts. It walks
 * the album list by the names shown, types a title and taps Upload. The new item is then read back
 * from its album through the photos or videos API call. Media answers the screen's media lookup
 * from a static path that each test sets before registering it.
 */
package com.galmebex.android.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galmebex.android.R;
import com.galmebex.android.StandInTestCase;
import com.galmebex.android.api.Method;
import com.galmebex.android.api.photos.GetPhotosAlbum;
import com.galmebex.android.api.videos.GetVideosAlbum;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class UploadActivityTest extends StandInTestCase {

	/** The system's media store, answering the DATA path of the one item picked, or no row for a null path. */
	public static class Media extends ContentProvider {
		/**
		 * Static and shared by every registration of the provider. Each test that registers Media
		 * sets it first, so no earlier value is left over.
		 */
		static String path;

		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			// The requested projection becomes the columns, and the row holds one value.
			// MatrixCursor.addRow throws unless exactly one column is asked for.
			MatrixCursor c = new MatrixCursor(p);
			if (path != null)
				c.addRow(new Object[] {path});
			return c;
		}
		@Override public String getType(Uri u) { return null; }
		@Override public Uri insert(Uri u, ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/** Chooses the menu item on Home and opens the screen it starts, which must be in the mode given. */
	private static UploadActivity open(HomeActivity home, int item, int mode) {
		shadowOf(home).clickMenuItem(item);
		Intent started = shadowOf(home).getNextStartedActivity();
		// The mode each menu item starts with: pick_photo gives 2, take_video 3 and pick_video 4.
		assertEquals(mode, started.getIntExtra("mode", 0));
		return Robolectric.buildActivity(UploadActivity.class, started).setup().get();
	}

	/** Answers the picker or camera the screen started. */
	private static void answer(UploadActivity upload, int result, Uri uri) {
		Intent picker = shadowOf(upload).getNextStartedActivityForResult().intent;
		shadowOf(upload).receiveResult(picker, result, uri == null ? null : new Intent().setData(uri));
	}

	private static String names(ListView list) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++)
			b.append(i > 0 ? ", " : "").append(((TextView) list.getChildAt(i)).getText());
		return b.toString();
	}

	/** Waits for the list to show the names, then taps the one at position. */
	private static void tap(ListView list, String names, int position) {
		// Compares the whole comma-joined text of the visible rows, so it waits until the list has
		// moved to the expected level. A negative position only waits.
		waitFor(() -> names(list).equals(names));
		if (position >= 0)
			shadowOf(list).performItemClick(position);
	}

	/** Types the title, taps Upload and waits for the uploaded-to dialog. */
	private static String upload(UploadActivity upload, String title) {
		((EditText) upload.findViewById(R.id.title)).setText(title);
		((ViewGroup) upload.findViewById(R.id.list).getParent()).getChildAt(2).performClick();
		// The upload first shows a ProgressDialog. The test waits until another dialog is the
		// latest and returns that dialog's message.
		waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** The newest item of the album, as Multimedia gets it. */
	private static JSONObject newest(Method call) {
		// Reads data.collection[0] of the call's JSON reply, which the assertions treat as the
		// newest item.
		return send(call).optJSONObject("data").optJSONArray("collection").optJSONObject(0);
	}

	@Test
	public void aPickedPhotoGoesIntoTheChosenSubAlbum() throws Exception {
		File jpeg = File.createTempFile("picked", ".jpg");
		// A real 8×8 JPEG, so the uploaded bytes can be compared with the file afterwards.
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		Media.path = jpeg.getPath();
		Robolectric.setupContentProvider(Media.class, "media");
		UploadActivity upload = open(home("1", "maria", "maria1234"), R.id.pick_photo, 2);
		// This content uri is under the media authority, so its path comes from Media, which holds
		// the temp file's path.
		answer(upload, Activity.RESULT_OK, Uri.parse("content://media/external/images/media/7"));
		ListView list = upload.findViewById(R.id.list);
		// Tapping Supporters lists its sub-albums. Index 2 there is Away trips, album 212 in the
		// check below.
		tap(list, "Season 2011/12, Supporters", 1);
		tap(list, "Supporters, Supporters clubs, Away trips", 2);
		assertEquals("The photo was uploaded to Away trips", upload(upload, "On the road"));
		JSONObject photo = newest(new GetPhotosAlbum(null, null, "1", "212", 1));
		assertEquals("On the road maria", photo.getString("photo_title") + " " + photo.getString("photo_author_name"));
		assertArrayEquals(Files.readAllBytes(jpeg.toPath()), fetch(photo.getString("photo_original")));
	}

	@Test
	public void aPickedVideoGoesToYoutubeAndIntoTheChosenSubAlbum() throws Exception {
		File video = File.createTempFile("picked", ".mp4");
		Files.write(video.toPath(), "a short clip".getBytes());
		UploadActivity upload = open(home("1", "maria", "maria1234"), R.id.pick_video, 4);
		// A file uri, not one under the media authority, so Media is not queried.
		answer(upload, Activity.RESULT_OK, Uri.fromFile(video));
		ListView list = upload.findViewById(R.id.list);
		tap(list, "Goals, Interviews", 1);
		tap(list, "Previews", 0);
		assertEquals("The video was uploaded to Previews", upload(upload, "Before the derby"));
		JSONObject item = newest(new GetVideosAlbum(null, null, "1", "311", 1));
		assertEquals("Before the derby", item.getString("video_title"));
		// Reading the bytes back from video_url shows the clip reached the server unchanged.
		assertArrayEquals(Files.readAllBytes(video.toPath()), fetch(item.getString("video_url")));
	}

	@Test
	public void errorPaths() {
		HomeActivity home = home("1", null, null);
		// Without a login, every upload menu item opens the login dialog with its user field and
		// starts no screen.
		for (int item : new int[] {R.id.take_photo, R.id.pick_photo, R.id.take_video, R.id.pick_video}) {
			shadowOf(home).clickMenuItem(item);
			AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(login.isShowing() && login.findViewById(R.id.user) != null);
			login.dismiss();
		}
		assertNull(shadowOf(home).getNextStartedActivity());
		home = home("1", "maria", "maria1234");
		UploadActivity cancelled = open(home, R.id.pick_photo, 2);
		// A cancelled pick closes the upload screen.
		answer(cancelled, Activity.RESULT_CANCELED, null);
		assertTrue(cancelled.isFinishing());
		UploadActivity upload = open(home, R.id.take_video, 3);
		ListView list = upload.findViewById(R.id.list);
		// Waits for the top-level albums without tapping one.
		tap(list, "Goals, Interviews", -1);
		View button = ((ViewGroup) list.getParent()).getChildAt(2);
		button.performClick();
		assertEquals(upload.getString(R.string.provide_a_title), ShadowToast.getTextOfLatestToast());
		((EditText) upload.findViewById(R.id.title)).setText("Derby");
		button.performClick();
		assertEquals(upload.getString(R.string.select_an_album), ShadowToast.getTextOfLatestToast());
		// Tapping Goals opens its sub-albums rather than choosing it, so Upload still asks for an
		// album.
		shadowOf(list).performItemClick(0);
		tap(list, "Match day 1, Match day 2", -1);
		// Clears the earlier select_an_album toast, so the next check can only pass on a new one.
		ShadowToast.reset();
		button.performClick();
		assertEquals(upload.getString(R.string.select_an_album), ShadowToast.getTextOfLatestToast());
		// Back from a sub-album level returns to the top level and keeps the screen open.
		upload.onBackPressed();
		tap(list, "Goals, Interviews", -1);
		assertFalse(upload.isFinishing());
	}

	@Test
	public void aPickTheMediaStoreDoesNotKnowFinishesWithAnError() {
		// With a null path the cursor has no rows. The screen then closes with the internal-error
		// message.
		Media.path = null;
		Robolectric.setupContentProvider(Media.class, "media");
		UploadActivity upload = open(home("1", "maria", "maria1234"), R.id.pick_photo, 2);
		answer(upload, Activity.RESULT_OK, Uri.parse("content://media/external/images/media/8"));
		assertTrue(upload.isFinishing());
		assertEquals(upload.getString(R.string.api_status_code_internal), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void recreatedAfterTappingAnAlbumWithoutSubAlbumsTheAlbumsCanBeChosenAgain() {
		home("1", "maria", "maria1234");
		Bundle saved = new Bundle();
		saved.putInt("mode", 3);
		saved.putString("albumId", "311");
		// The restored state has mode 3 and album 311, the Previews leaf under Interviews. The
		// list must still open on the top-level albums and let Interviews be chosen again.
		ListView list = Robolectric.buildActivity(UploadActivity.class).setup(saved).get().findViewById(R.id.list);
		tap(list, "Goals, Interviews", 1);
		tap(list, "Previews", -1);
	}
}
