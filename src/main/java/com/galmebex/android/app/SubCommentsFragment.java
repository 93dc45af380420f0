/*
 * Shows one comment as a header with its replies below, loading the replies page by page and
 * posting new replies. Requests come from the host's SubCommentsFragmentDelegate, so the fragment
 * itself does not depend on the content mode. setParams or onAttach start a load through
 * requestPage. Each SubCommentsListener response merges one page into the adapter and asks for the
 * next page until the list holds as many rows as the server's record count, then notifies the
 * OnUpdateListener. The updating flag allows one load at a time, and a posted reply starts a fresh
 * load from page 1.
 */
package com.galmebex.android.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galmebex.android.R;
import com.galmebex.android.api.GetSubComments;
import com.galmebex.android.api.InsertSubComment;
import com.galmebex.android.api.Method;
import com.galmebex.android.api.ResponseParser;
import com.galmebex.android.widget.SubCommentsAdapter;

import es.projectfarm.android.graphics.BitmapDownloadManager;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubCommentsFragment extends GalmebexFragment {
	
	public interface SubCommentsFragmentDelegate {
		
		public GetSubComments createGetSubCommentsMethod(Method.OnMethodResponseListener listener, String token, String siteId, String commentId, int page);
		public InsertSubComment createInsertSubCommentMethod(Method.OnMethodResponseListener listener, String token, String itemId, String commentId, String body);
		
		public void onSubCommentInserted();
	}
	
	public interface OnUpdateListener {
		public void onUpdate(SubCommentsFragment fragment);
	}
	
	private SubCommentsFragmentDelegate subCommentsFragmentDelegate;
	
	private String itemId = null;
	private JSONObject comment = null;
	/**
	 * Total reply count from the last response, and loading continues while the adapter holds
	 * fewer rows than this.
	 */
	private int records = 0;
	/**
	 * Highest page merged so far, and a response is accepted only for page 1 or the page after
	 * this one.
	 */
	private int currentLastPage = 1;
	/**
	 * True from sending a page request until its response arrives, and requestPage refuses new
	 * requests meanwhile.
	 */
	private boolean updating = false;
	private long lastUpdatedTimeMillis = 0;
	private OnUpdateListener onUpdateListener;
	private SubCommentsAdapter subCommentsAdapter = new SubCommentsAdapter();
	
	private ImageView avatarImageView;
	private TextView authorTextView;
	private TextView bodyTextView;
	private TextView commentsTextView;
	private TextView dateTextView;
	private ListView listView;
	private ProgressBar progressBar;
	private EditText commentEditText;
	
	/**
	 * Posts the typed reply. Without a session token it performs ACTION_LOGIN and stops. A
	 * missing comment id, an empty body or a null request from the delegate also stops without a
	 * message.
	 */
	public void comment() {
		if (subCommentsFragmentDelegate == null) {
			return;
		}
		Session session = Session.getInstance();
		String token = session.getToken();
		if (token == null) {
			performAction(ACTION_LOGIN);
			return;
		}
		if (comment == null) {
			return;
		}
		if (itemId == null) {
			return;
		}
		String commentId = comment.optString("comment_id");
		if (commentId.equals("null") || commentId.length() == 0) {
			return;
		}
		if (commentEditText == null) {
			return;
		}
		String body = commentEditText.getText().toString();
		if (body.length() == 0) {
			return;
		}
		InsertSubComment insertSubComment = subCommentsFragmentDelegate.createInsertSubCommentMethod(new InsertSubCommentListener(), token, itemId, commentId, body);
		if (insertSubComment == null) {
			return;
		}
		// The UI stays locked until InsertSubCommentListener receives the response and unlocks it.
		performAction(ACTION_UI_LOCK);
		insertSubComment.execute();
	}
	
	public long getLastUpdatedTimeMillis() {
		return lastUpdatedTimeMillis;
	}
	public int getRecords() { return records; }
	/**
	 * Comments are compared by reference, so passing the same object again only changes the item
	 * id and keeps the loaded replies. Before onAttach the delegate is null and update sends
	 * nothing, so onAttach issues the first request.
	 */
	public void setParams(String itemId, JSONObject comment) {
		this.itemId = itemId;
		if (this.comment != comment) {
			this.comment = comment;
			subCommentsAdapter.setArray(null);
			records = 0;
			currentLastPage = 1;
			lastUpdatedTimeMillis = 0;
			updateUI();
			if (comment != null) {
				update();
			}
		}
	}
	public boolean update() {
		return requestPage(1);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			subCommentsFragmentDelegate = (SubCommentsFragmentDelegate)activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement SubCommentsFragmentDelegate");
		}
		if (activity instanceof OnUpdateListener) {
			onUpdateListener = (OnUpdateListener)activity;
		}
		// This also reloads page 1 when a retained fragment is attached to a recreated activity,
		// unless a load is still running.
		update();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.subcomments, container, false);
		avatarImageView = (ImageView)view.findViewById(R.id.avatar);
		authorTextView = (TextView)view.findViewById(R.id.author);
		bodyTextView = (TextView)view.findViewById(R.id.body);
		commentsTextView = (TextView)view.findViewById(R.id.comments);
		dateTextView = (TextView)view.findViewById(R.id.date);
		listView = (ListView)view.findViewById(R.id.list);
		listView.setAdapter(subCommentsAdapter);
		// New replies sit at the bottom, and the list scrolls to them whenever the adapter
		// changes.
		listView.setStackFromBottom(true);
		listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		progressBar = (ProgressBar)view.findViewById(R.id.progress);
		commentEditText = (EditText)view.findViewById(R.id.comment);
		Button sendButton = (Button)view.findViewById(R.id.send);
		sendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				comment();
			}
		});
		updateUI();
		return view;
	}
	
	protected void updateUI() {
		// Every view is null-checked because setParams calls this before onCreateView has inflated
		// the layout.
		if (authorTextView != null) {
			if (comment != null) {
				String author = comment.optString("comment_name_author");
				if (author.equals("null")) { author = null; }
				authorTextView.setText(author);
			} else {
				authorTextView.setText(null);
			}
		}
		if (bodyTextView != null) {
			if (comment != null) {
				String body = comment.optString("comment_body");
				if (body.equals("null")) { body = null; }
				bodyTextView.setText(body);
			} else {
				bodyTextView.setText(null);
			}
		}
		if (commentsTextView != null) {
			if (comment != null) {
				int comments = comment.optInt("num_subcomments");
				commentsTextView.setText(Integer.toString(comments));
			} else {
				commentsTextView.setText("0");
			}
		}
		if (dateTextView != null) {
			if (comment != null) {
				String date = comment.optString("comment_date");
				if (date.equals("null")) { date = null; }
				dateTextView.setText(date);
			} else {
				dateTextView.setText(null);
			}
		}
		if (comment != null) {
			try {
				// An author photo value that is not a valid URL throws MalformedURLException and
				// leaves the avatar unchanged.
				URL url = new URL(comment.optString("comment_photo_author"));
				BitmapDownloadManager.getInstance().requestBitmap(url, false, new AvatarBitmapConsumer());
			} catch (MalformedURLException e) {
			}
		}
		// This only shows the bar, and hiding it happens when SubCommentsListener receives a
		// response.
		if (updating) {
			if (progressBar != null) {
				progressBar.setVisibility(View.VISIBLE);
			}
		}
	}
	
	private class AvatarBitmapConsumer implements BitmapDownloadManager.BitmapConsumer {
		public void onBitmapAvailable(URL url, Bitmap bitmap) {
			if (avatarImageView != null) {
				if (bitmap == null) {
					// A failed download falls back to the bundled avatar drawable.
					avatarImageView.setImageResource(R.drawable.avatar);
				} else {
					avatarImageView.setImageBitmap(bitmap);
				}
			}
		}
	}
	
	private boolean requestPage(int page) {
		if (updating) {
			return false;
		}
		if (subCommentsFragmentDelegate == null) {
			return false;
		}
		if (comment == null) {
			return false;
		}
		String commentId = comment.optString("comment_id");
		if (commentId.equals("null") || commentId.length() == 0) {
			return false;
		}
		Session session = Session.getInstance();
		String token = session.getToken();
		String siteId = session.getSiteId();
		// Either a token or a site id is enough to request replies.
		if (token == null && siteId == null) {
			return false;
		}
		SubCommentsListener subCommentsListener = new SubCommentsListener();
		subCommentsListener.commentId = commentId;
		subCommentsListener.page = page;
		GetSubComments getSubComments = subCommentsFragmentDelegate.createGetSubCommentsMethod(subCommentsListener, token, siteId, commentId, page);
		if (getSubComments == null) {
			return false;
		}
		updating = true;
		if (progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
		}
		getSubComments.execute();
		return true;
	}
	
	private class SubCommentsListener implements Method.OnMethodResponseListener {
		/**
		 * These record which comment and page the request was for, so a late response can be
		 * checked against the current state.
		 */
		String commentId;
		int page;
		public void onMethodResponse(Method method, JSONObject response) {
			// Cleared first so that the requestPage call for the next page, further down, is not
			// refused.
			updating = false;
			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
			Context context = getActivity();
			if (context == null) { return; }
			if (comment == null) { return; }
			// Ignores responses for a comment that setParams has since replaced, and loads that
			// comment's replies, which setParams could not request while this one was running.
			if (!commentId.equals(comment.optString("comment_id"))) { update(); return; }
			// Any other page is stale or out of order and is dropped without changing anything.
			if (page == 1 || page == (currentLastPage + 1)) {
				JSONObject data = ResponseParser.getJSONObjectDataOrToastError(context, response);
				if (data != null) {
					records = data.optInt("records");
					currentLastPage = page;
					JSONArray collection = data.optJSONArray("collection");
					if (collection != null) {
						int collectionLength = collection.length();
						// Each page is reversed, then the rows already shown are appended after
						// it, so older pages end up above newer ones. For example, if page 1
						// returns [a, b, c], the adapter holds [c, b, a]. If page 2 then returns
						// [d, e], it holds [e, d, c, b, a].
						JSONArray reversedCollection = new JSONArray();
						for (int i = collectionLength - 1; i >= 0; i--) {
							reversedCollection.put(collection.optJSONObject(i));
						}
						if (page == 1) {
							subCommentsAdapter.setArray(null);
						}
						if (page > 1) {
							JSONArray array = subCommentsAdapter.getArray();
							int arrayLength = array.length();
							for (int i = 0; i < arrayLength; i++) {
								reversedCollection.put(array.optJSONObject(i));
							}
						}
						subCommentsAdapter.setArray(reversedCollection);
						lastUpdatedTimeMillis = System.currentTimeMillis();
						// With records 5 and three rows per page, page 1 leaves 3 rows, so page 2
						// is requested. After page 2 the adapter holds 5 rows, and the listener is
						// told the load has finished.
						if (reversedCollection.length() < records) {
							requestPage(page + 1);
						} else {
							if (onUpdateListener != null) {
								onUpdateListener.onUpdate(SubCommentsFragment.this);
							}
						}
					} else {
						lastUpdatedTimeMillis = System.currentTimeMillis();
						if (onUpdateListener != null) {
							onUpdateListener.onUpdate(SubCommentsFragment.this);
						}
					}
				}
			}
		}
	}
	
	private class InsertSubCommentListener implements Method.OnMethodResponseListener {
		public void onMethodResponse(Method method, JSONObject response) {
			// Unlocking comes before any other check, so the lock taken in comment() is always
			// released.
			performAction(ACTION_UI_UNLOCK);
			int statusCode = ResponseParser.getStatusCode(response);
			Context context = getActivity();
			if (context == null) {
				return;
			}
			if (statusCode != HttpStatus.SC_OK) {
				Toast.makeText(context, ResponseParser.getStatusCodeString(context, statusCode), Toast.LENGTH_LONG).show();
			} else {
				if (comment != null) {
					// The header count is raised locally on the stored comment object, so updateUI
					// shows the new total without fetching the comment again.
					int subcomments = comment.optInt("num_subcomments");
					subcomments++;
					try {
						comment.put("num_subcomments", subcomments);
					} catch (JSONException e) {}
				}
				if (commentEditText != null) {
					commentEditText.setText(null);
				}
				if (subCommentsFragmentDelegate != null) {
					subCommentsFragmentDelegate.onSubCommentInserted();
				}
				// Reloads from page 1 to show the new reply, but if a load is already running this
				// request is refused and the running load's result stays.
				update();
				updateUI();
			}
		}
	}
}
