/*
 * Hosts a single SubCommentsFragment that shows one comment's replies and lets the user post a
 * reply, building the API requests for one of five content modes. A caller fills the static
 * parameters before starting the activity, and onCreate reads and clears them. It keeps the mode
 * and hands the item id and comment to a new retained fragment. The fragment calls the delegate
 * methods to get a mode-specific GetSubComments or InsertSubComment request, and reports a posted
 * reply so the activity can set its result. On recreation the mode comes back from the saved
 * state, and the retained fragment is found again by its container id.
 */
package com.galmebex.android.app;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.galmebex.android.api.GetSubComments;
import com.galmebex.android.api.InsertSubComment;
import com.galmebex.android.api.Method;

import org.json.JSONObject;

public class SubCommentsActivity extends GalmebexActivity implements SubCommentsFragment.SubCommentsFragmentDelegate, SubCommentsFragment.OnUpdateListener {

	/**
	 * Set as the activity result once a reply is posted, so the caller can tell that the comment's
	 * replies changed.
	 */
	public static final int RESULT_SUBCOMMENTS_INSERTED = Activity.RESULT_FIRST_USER;
	
	public static final int MODE_MATCH = 1;
	public static final int MODE_NEWS = 2;
	public static final int MODE_PHOTOS = 3;
	public static final int MODE_PROFILE = 4;
	public static final int MODE_VIDEOS = 5;
	/**
	 * Chooses which API package the two factory methods build requests from, and is restored from
	 * saved state under the key "mode".
	 */
	private int mode = MODE_MATCH;
	
	/**
	 * Handoff values the caller writes before the activity starts. onCreate copies them and resets
	 * them to 0 or null, so each start uses them only once.
	 */
	public static int modeParameter = 0;
	public static String itemIdParameter = null;
	public static JSONObject commentParameter = null;
	
	/**
	 * Returns null when mode matches none of the five cases, and the fragment then sends no
	 * request. For example, mode MODE_NEWS (2) yields the news package's GetSubComments.
	 */
	public GetSubComments createGetSubCommentsMethod(Method.OnMethodResponseListener listener, String token, String siteId, String commentId, int page) {
		GetSubComments getSubComments = null;
		switch (mode) {
		case MODE_MATCH:
			getSubComments = new com.galmebex.android.api.match.GetSubComments(listener, token, siteId, commentId, page);
			break;
		case MODE_NEWS:
			getSubComments = new com.galmebex.android.api.news.GetSubComments(listener, token, siteId, commentId, page);
			break;
		case MODE_PHOTOS:
			getSubComments = new com.galmebex.android.api.photos.GetSubComments(listener, token, siteId, commentId, page);
			break;
		case MODE_PROFILE:
			getSubComments = new com.galmebex.android.api.profile.GetSubComments(listener, token, siteId, commentId, page);
			break;
		case MODE_VIDEOS:
			getSubComments = new com.galmebex.android.api.videos.GetSubComments(listener, token, siteId, commentId, page);
			break;
		}
		return getSubComments;
	}
	
	public InsertSubComment createInsertSubCommentMethod(Method.OnMethodResponseListener listener, String token, String itemId, String commentId, String body) {
		InsertSubComment insertSubComment = null;
		switch (mode) {
		case MODE_MATCH:
			insertSubComment = new com.galmebex.android.api.match.InsertSubComment(listener, token, itemId, commentId, body);
			break;
		case MODE_NEWS:
			insertSubComment = new com.galmebex.android.api.news.InsertSubComment(listener, token, itemId, commentId, body);
			break;
		case MODE_PHOTOS:
			insertSubComment = new com.galmebex.android.api.photos.InsertSubComment(listener, token, itemId, commentId, body);
			break;
		case MODE_PROFILE:
			insertSubComment = new com.galmebex.android.api.profile.InsertSubComment(listener, token, itemId, commentId, body);
			break;
		case MODE_VIDEOS:
			insertSubComment = new com.galmebex.android.api.videos.InsertSubComment(listener, token, itemId, commentId, body);
			break;
		}
		return insertSubComment;
	}
	
	public void onSubCommentInserted() {
		setResult(RESULT_SUBCOMMENTS_INSERTED);
	}

	public void onUpdate(SubCommentsFragment fragment) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		FragmentManager fragmentManager = getSupportFragmentManager();
		SubCommentsFragment subCommentsFragment = null;
				
		if (savedInstanceState == null) {
			switch (modeParameter) {
			case MODE_MATCH:
			case MODE_NEWS:
			case MODE_PHOTOS:
			case MODE_PROFILE:
			case MODE_VIDEOS:
				// Each parameter is cleared as soon as it is read, so an early finish for a
				// missing item id or comment leaves nothing behind for the next start.
				mode = modeParameter;
				modeParameter = 0;
				String itemId = itemIdParameter;
				itemIdParameter = null;
				if (itemId == null) {
					itemIdParameter = null;
					commentParameter = null;
					finish();
					return;
				}
				JSONObject comment = commentParameter;
				commentParameter = null;
				if (comment == null) {
					finish();
					return;
				}
				String commentId = comment.optString("comment_id");
				// A comment whose id is empty or the text "null" cannot be loaded or answered, so
				// the screen closes.
				if (commentId.equals("null") || commentId.length() == 0) {
					finish();
					return;
				}
				subCommentsFragment = new SubCommentsFragment();
				// Retaining the fragment keeps its loaded replies and running requests across
				// recreation, and the saved-state branch below finds it again by container id.
				subCommentsFragment.setRetainInstance(true);
				subCommentsFragment.setParams(itemId, comment);
				break;
			default:
				// Any mode other than the five constants also clears every handoff value before
				// finishing.
				modeParameter = 0;
				itemIdParameter = null;
				commentParameter = null;
				finish();
				return;
			}
		} else {
			mode = savedInstanceState.getInt("mode");
			subCommentsFragment = (SubCommentsFragment)fragmentManager.findFragmentById(android.R.id.content);
			if (subCommentsFragment == null) {
				finish();
				return;
			}
		}
		
		// The container gets android.R.id.content so that the fragment added under that id matches
		// the lookup used after recreation.
		FrameLayout containerGroup = new FrameLayout(this);
		containerGroup.setId(android.R.id.content);
		
		// A fragment found again after recreation is already added.
		if (!subCommentsFragment.isAdded()) {
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.add(android.R.id.content, subCommentsFragment);
			fragmentTransaction.commit();
		}
		
		setContentView(containerGroup, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		trackActivityAsGoogleAnalyticsPageView();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("mode", mode);
	}
}
