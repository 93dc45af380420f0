/*
 * Tests the YouTube upload client against server.url(). A successful upload returns an id whose
 * last part locates both the stored clip and its feed entry. A refused sign-in or an empty
 * developer key makes uploadVideo throw.
 */
package com.galmebex.android.google;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.galmebex.android.StandInTestCase;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class YoutubeServiceTest extends StandInTestCase {

	private static final byte[] CLIP = "a short clip".getBytes(StandardCharsets.UTF_8);

	private static YoutubeService.Video send(String devKey, String password) throws Exception {
		return new YoutubeService(devKey, "galmebex/1.0", "fan@example.com", password).uploadVideo(
				new ByteArrayInputStream(CLIP), "clip.mp4", "Derby", "From the stands", "Sports", new String[] {"galmebex", "derby"});
	}

	@Test
	public void theVideoGoesWithItsDetailsAndComesBackAsItsId() throws Exception {
		// The id reads tag:youtube.com,2008:video: and then the video's own id, four parts split
		// on colons.
		String[] id = send("dev-key", "secret").getId().split(":");
		String youtube = server.url() + "youtube/";
		assertEquals("tag youtube.com,2008 video", id[0] + " " + id[1] + " " + id[2]);
		assertEquals(4, id.length);
		assertArrayEquals(CLIP, fetch(youtube + "videos/" + id[3]));
		// Keeps the text from the last <author> to </media:group>, turns tags into spaces and
		// collapses repeated spaces. What remains is the author, the title twice, the description,
		// the category and the comma-joined tags.
		String entry = new String(fetch(youtube + "feeds/api/videos/" + id[3]), StandardCharsets.UTF_8)
				.replaceAll(".*<author>|</media:group>.*|<[^>]*>", " ").replaceAll(" +", " ");
		assertEquals(" fan@example.com Derby Derby From the stands Sports galmebex,derby ", entry);
	}

	@Test
	public void aRefusedSignInOrAMissingDeveloperKeyThrows() {
		for (String[] keyAndPassword : new String[][] {{"dev-key", ""}, {"", "secret"}}) {
			try {
				send(keyAndPassword[0], keyAndPassword[1]);
				// fail() throws an AssertionError, which is an Error rather than an Exception, so
				// the catch below does not swallow it.
				fail();
			} catch (Exception expected) {
			}
		}
	}
}
