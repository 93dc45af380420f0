/*
 * Shows one news item at a time from a paged collection shared through a CollectionInfo, with
 * previous and next paging, a like action and a link to the item's comments. The position field
 * indexes that collection: showItem clamps it, and updateDisplay copies the item's fields into the
 * views and asks BitmapDownloadManager for its photo. Detail, like and next-page requests run
 * asynchronously. Their listeners write results into the shared JSON objects and then call
 * performAction(ACTION_DETAIL_UPDATE). Until setCollectionInfo is called, getItem returns null and
 * getCollectionCount returns 0, so nothing is drawn and the paging methods do nothing.
 */
package com.galmebex.android.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galmebex.android.R;
import com.galmebex.android.api.Method;
import com.galmebex.android.api.ResponseParser;
import com.galmebex.android.api.news.GetDetail;
import com.galmebex.android.api.news.GetList;
import com.galmebex.android.api.news.LikeIT;

import es.projectfarm.android.graphics.BitmapDownloadManager;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsDetailFragment extends GalmebexFragment {
	
	private static final String JSON_CUSTOM_IS_VOTED_KEY = "is_voted";
	/**
	 * Action code passed to performAction after a listener has changed the shared collection,
	 * either refreshed counts on an item or an appended page.
	 */
	public static final int ACTION_DETAIL_UPDATE = 151;
	
	private ImageButton nextImageButton;
	private ImageButton previousImageButton;
	private TextView votesTextView;
	private TextView commentsTextView;
	private ImageView photoImageView;
	private TextView titleTextView;
	private TextView byTextView;
	private TextView userTextView;
	private TextView dateTextView;
	private TextView bodyTextView;
	/**
	 * URL of the photo last requested for the shown item. PhotoBitmapConsumer compares each
	 * delivered URL with it, so a late bitmap for an item no longer shown is not displayed.
	 */
	private URL photoURL = null;
	/**
	 * Index of the shown item in collectionInfo's collection. showItem keeps it within 0..size-1
	 * whenever the collection is non-empty.
	 */
	private int position = 0;
	/**
	 * The collection is shared with whoever called setCollectionInfo. Items and pages are edited
	 * in place, so every holder of the same JSONArray sees the changes.
	 */
	private CollectionInfo collectionInfo;

	public NewsDetailFragment() {
		super();
	}
	
	/**
	 * Writes refreshed vote and comment counts from a GetDetail response into the item at
	 * position. The news_id comparison means that if that index now holds a different item,
	 * nothing is written. The views change only when the updated item is the one currently shown.
	 */
	private class DetailListener implements Method.OnMethodResponseListener {
		/**
		 * Index of the item the request was sent for. The caller sets it before execute.
		 */
		int position = 0;
		@Override
		public void onMethodResponse(Method method, JSONObject response) {
			// Null here means the response carried no usable data, and the helper has already
			// shown a toast.
			JSONObject data = ResponseParser.getJSONObjectDataOrToastError(getActivity(), response);
			if (data != null) {
				if (position < getCollectionCount()) {
					JSONObject item = getItem(position);
					if (item != null) {
						if (item.optString("news_id").equals(((GetDetail) method).getNewsId())) {
							int nvotes = data.optInt("news_votes");
							try {
								item.put("news_votes", nvotes);
							}
							catch (JSONException e){}
							int ncomments = data.optInt("news_num_comments");
							try {
								item.put("news_num_comments", ncomments);
							}
							catch (JSONException e){}
							// Reference comparison: true only when the refreshed object is the one
							// at the current position.
							if (item == getCurrentItem()) {
								if (votesTextView != null) {
									votesTextView.setText(Integer.toString(nvotes));
								}
								if (commentsTextView != null) {
									commentsTextView.setText(Integer.toString(ncomments));
								}
							}
							performAction(ACTION_DETAIL_UPDATE);
						}
					}
				}
			}
		}
	};
	
	// Appends the next page of news to the shared collection
	private class LastPageListener implements Method.OnMethodResponseListener {
		
		@Override
		public void onMethodResponse(Method method, JSONObject response) {
			if (collectionInfo != null) {
				Context context = getActivity();
				if (context != null) {
					final int page = ((GetList) method).getPage();
					// Accepts only the page right after the last one appended. If the last page is
					// already 3, a second response for page 3 is dropped, so repeated requests
					// from next() cannot append a page twice.
					if (page == collectionInfo.getCurrentLastPage() + 1) {
						final JSONArray currentCollection = collectionInfo.getCollection();
						if (currentCollection != null) {
							final JSONObject data = ResponseParser.getJSONObjectDataOrToastError(context, response);
							if (data != null) {
								// The last page and record total are updated before appending.
								// requestLastPage compares these values with the collection
								// length.
								collectionInfo.setCurrentLastPage(page);
								collectionInfo.setRecords(data.optInt("records", 0));
								final JSONArray lastPage = data.optJSONArray("collection");
								if (lastPage != null) {
									final int lastPageLength = lastPage.length();
									for (int i = 0; i < lastPageLength; i++) {
										currentCollection.put(lastPage.optJSONObject(i));
									}
									if (nextImageButton != null) {
										// The next button shows the "none" image only if the
										// current item is still the last one, for example when the
										// new page came back empty.
										if (position == getCollectionCount() - 1) {
											nextImageButton.setImageResource(R.drawable.ic_content_none);
										}
										else {
											nextImageButton.setImageResource(R.drawable.ic_content_next);
										}
									}
									performAction(ACTION_DETAIL_UPDATE);
								}
							}
						}
					}
				}
			}
		}
	};
	
	/**
	 * On a successful like, flags the item as voted locally and refetches its detail so the counts
	 * come from the server. ACTION_UI_UNLOCK is performed first, whatever the status.
	 */
	private class LikeListener implements Method.OnMethodResponseListener {
		/**
		 * Index of the liked item, set before execute. It is checked against the current count
		 * before use.
		 */
		int position = 0;
		@Override
		public void onMethodResponse(Method method, JSONObject response) {
			performAction(ACTION_UI_UNLOCK);
			final Context context = getActivity();
			if (context != null) {
				final int statusCode = ResponseParser.getStatusCode(response);
				if (statusCode != HttpStatus.SC_OK) {
					Toast.makeText(context, ResponseParser.getStatusCodeString(context, statusCode), Toast.LENGTH_LONG).show();
				}
				else {
					if (position < getCollectionCount()) {
						final JSONObject item = getItem(position);
						if (item != null) {
							final String newsId = item.optString("news_id");
							// For a JSON null value, optString yields the text "null", so that
							// case is rejected along with an empty id.
							if (!newsId.equals("null") && newsId.length() != 0) {
								try {
									item.put(JSON_CUSTOM_IS_VOTED_KEY, true);
								}
								catch (JSONException e) {
									// If the flag cannot be stored, no detail refetch is sent.
									return;
								}
								final Session session = Session.getInstance();
								final String token = session.getToken();
								final String siteId = session.getSiteId();
								// The refetch is sent when either a token or a site id is present,
								// the same rule updateItem uses.
								if (token != null || siteId != null) {
									final DetailListener detailListener = new DetailListener();
									detailListener.position = position;
									final GetDetail getDetail = new GetDetail(detailListener, token, siteId, newsId);
									getDetail.execute();
								}
							}
						}
					}
				}
			}
		}
	};
	
	/**
	 * Shows a delivered bitmap only while a current item exists and the URL matches photoURL. A
	 * null bitmap hides the image view.
	 */
	private class PhotoBitmapConsumer implements BitmapDownloadManager.BitmapConsumer {
		@Override
		public void onBitmapAvailable(URL url, Bitmap bitmap) {
			final JSONObject item = getCurrentItem();
			if (item != null) {
				if (url.equals(photoURL) && photoImageView != null) {
					if (bitmap != null) {
						photoImageView.setImageBitmap(bitmap);
						photoImageView.setVisibility(View.VISIBLE);
					}
					else {
						photoImageView.setVisibility(View.GONE);
					}
				}
			}
		}
	};
	
	/**
	 * Hands the current item to NewsCommentsActivity through its static newsParameter field rather
	 * than the intent, then starts it for a result with NewsActivity.REQUEST_COMMENTS. Does
	 * nothing without a current item or an attached activity.
	 */
	public void startNewsCommentsActivity() {
		JSONObject item = getCurrentItem();
		if (item != null) {
			Activity activity = getActivity();
			if (activity != null) {
				Intent intent = new Intent(activity, NewsCommentsActivity.class);
				NewsCommentsActivity.newsParameter = item;
				activity.startActivityForResult(intent, NewsActivity.REQUEST_COMMENTS);
			}
		}
	}
	
	/**
	 * Moves back one item and stops at 0. At position 0, newPosition is -1 and is clamped to 0, so
	 * the same item is redrawn and a page view is still tracked. The photo is cleared first so the
	 * old image does not stay up while the new one loads.
	 */
	public void previous() {
		int size = getCollectionCount();
		if (size != 0) {
			int newPosition = position - 1;
			if (newPosition <= 0) {
				newPosition = 0;
			}
			if (newPosition < size) {
				if (photoImageView != null) {
					photoImageView.setImageBitmap(null);
				}
				performAction(ACTION_TRACK_PAGE_VIEW);
				showItem(newPosition);
			}
		}
	}
	
	/**
	 * Does nothing if the item is already flagged is_voted. That flag is client-side, set only by
	 * LikeListener. With no token, ACTION_LOGIN is performed instead of the request.
	 */
	public void like() {
		if (collectionInfo != null) {
			final JSONArray collection = collectionInfo.getCollection();
			if (collection != null) {
				// optJSONObject returns null for an index past the end, so a position beyond the
				// collection makes like() do nothing.
				final JSONObject item = collection.optJSONObject(position);
				if (item != null) {
					final Session session = Session.getInstance();
					final String token = session.getToken();
					if (token == null) {
						performAction(ACTION_LOGIN);
					}
					else {
						final boolean isVoted = item.optBoolean(JSON_CUSTOM_IS_VOTED_KEY);
						if (!isVoted) {
							final String newsId = item.optString("news_id");
							// Unlike LikeListener and updateItem, an empty id is not rejected
							// here.
							if (!newsId.equals("null")) {
								performAction(ACTION_UI_LOCK);
								final LikeListener likeListener = new LikeListener();
								likeListener.position = position;
								final LikeIT likeIt = new LikeIT(likeListener, token, newsId);
								likeIt.execute();
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Moves forward one item and stops at the last. When the target is the last index,
	 * requestLastPage is called first; for example, from position 8 with size 10 the target is 9.
	 * Pressing next again on the last item repeats that request, and LastPageListener drops a
	 * second response for the same page.
	 */
	public void next() {
		int size = getCollectionCount();
		if (size != 0) {
			int newPosition = position + 1;
			if (newPosition >= size) {
				newPosition = size - 1;
			}
			if (newPosition == size -1) {
				requestLastPage();
			}
			if (photoImageView != null) {
				photoImageView.setImageBitmap(null);
			}
			performAction(ACTION_TRACK_PAGE_VIEW);
			showItem(newPosition);
		}
	}
	
	/**
	 * Clamps i into 0..size-1 (i=12 with size 10 gives 9) and redraws. An empty collection leaves
	 * position and the views unchanged. The previous button image set here is set again by
	 * updateDisplay.
	 */
	public void showItem(int i) {
		int size = getCollectionCount();
		if (size != 0) {
			position = i;
			if (position <= 0) {
				position = 0;
				if (previousImageButton != null) {
					previousImageButton.setImageResource(R.drawable.ic_content_none);
				}
			}
			else {
				if (previousImageButton != null) {
					previousImageButton.setImageResource(R.drawable.ic_content_prev);
				}
			}
			if (position >= size) {
				position = size - 1;
			}
			updateDisplay();
		}
	}
	
	/**
	 * Sends a GetDetail for item i and returns true only if a request went out. It returns false
	 * when the item is missing, its id is empty or "null", or the session has neither a token nor
	 * a site id. DetailListener handles the reply.
	 */
	public boolean updateItem(int i) {
		boolean sent = false;
		JSONObject item = getItem(i);
		if (item != null) {
			String newsId = item.optString("news_id");
			if (!newsId.equals("null") && newsId.length() != 0) {
				Session session = Session.getInstance();
				String token = session.getToken();
				String siteId = session.getSiteId();
				if (token != null || siteId != null) {
					DetailListener detailListener = new DetailListener();
					detailListener.position = i;
					GetDetail getDetail = new GetDetail(detailListener, token, siteId, newsId);
					getDetail.execute();
					sent = true;
				}
			}
		}
		return sent;
	}
	
	public boolean updateCurrentItem() {
		return updateItem(position);
	}

	public CollectionInfo getCollectionInfo() {
		return collectionInfo;
	}

	public void setCollectionInfo(CollectionInfo collectionInfo) {
		this.collectionInfo = collectionInfo;
	}

	/**
	 * Binds the views and click handlers. The votes, comments and comment views all open the
	 * comments screen. Before this runs, every view field is null, which is why the listeners and
	 * updateDisplay check each view before using it.
	 */
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.news_detail, container, false);
        previousImageButton = (ImageButton) v.findViewById(R.id.previous);
        previousImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				previous();
			}
		});
        votesTextView = (TextView) v.findViewById(R.id.votes);
        votesTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startNewsCommentsActivity();
			}
		});
        commentsTextView = (TextView) v.findViewById(R.id.comments);
        commentsTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startNewsCommentsActivity();
			}
		});
        View like = v.findViewById(R.id.like);
        like.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				like();
			}
		});
        View comment = v.findViewById(R.id.comment);
        comment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startNewsCommentsActivity();
			}
		});
        nextImageButton = (ImageButton) v.findViewById(R.id.next);
        nextImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				next();
			}
		});
        photoImageView = (ImageView) v.findViewById(R.id.photo);
        titleTextView = (TextView) v.findViewById(R.id.title);
        byTextView = (TextView) v.findViewById(R.id.by);
        userTextView = (TextView) v.findViewById(R.id.user);
        dateTextView = (TextView) v.findViewById(R.id.date);
        bodyTextView = (TextView) v.findViewById(R.id.body);
        // Draws whatever item position already points to, so a collection and position set before
        // the view exists show up immediately.
        updateDisplay();
        requestPhoto();
        return v;
    }
	
	/**
	 * Copies the current item's fields into the views and turns the text "null" into empty text.
	 * Comments are the exception and fall back to "0". Votes default to "0" only when the key is
	 * absent; a JSON null clears the view. A missing author hides both the user and "by" views
	 * with INVISIBLE, which keeps their layout space. A missing or unparsable full_photo sets
	 * photoURL to null, so no photo is requested.
	 */
	private void updateDisplay() {
		final JSONObject item = getCurrentItem();
		if (item != null) {
			if (votesTextView != null) {
				String s = item.optString("news_votes", "0");
				if (s.equals("null")) {
					s = null;
				}
				votesTextView.setText(s);
			}
			if (commentsTextView != null) {
				String s = item.optString("news_num_comments", "0");
				if (s.equals("null")) {
					s = "0";
				}
				commentsTextView.setText(s);
			}
			if (titleTextView != null) {
				String s = item.optString("news_title");
				if (s.equals("null")) {
					s = null;
				}
				titleTextView.setText(s);
			}
			if (userTextView != null) {
				String s = item.optString("news_user_name");
				if (!s.equals("null")) {
					userTextView.setText(s);
					userTextView.setVisibility(View.VISIBLE);
					// byTextView is used without its own null check. It is bound in onCreateView
					// together with userTextView.
					byTextView.setVisibility(View.VISIBLE);
				}
				else {
					userTextView.setText(null);
					userTextView.setVisibility(View.INVISIBLE);
					byTextView.setVisibility(View.INVISIBLE);
				}
			}
			if (dateTextView != null) {
				String s = item.optString("news_date");
				if (s.equals("null")) {
					s = null;
				}
				dateTextView.setText(s);
			}
			if (bodyTextView != null) {
				String s = item.optString("news_body");
				if (s.equals("null")) {
					s = null;
				}
				bodyTextView.setText(s);
			}
			if (photoImageView != null) {
				try {
					photoURL = new URL(item.optString("full_photo"));
				}
				catch (MalformedURLException e) {
					photoURL = null;
				}
				requestPhoto();
			}
			if (previousImageButton != null) {
				if (position == 0) {
					previousImageButton.setImageResource(R.drawable.ic_content_none);
				}
				else {
					previousImageButton.setImageResource(R.drawable.ic_content_prev);
				}
			}
			if (nextImageButton != null) {
				if (position == getCollectionCount() - 1) {
					nextImageButton.setImageResource(R.drawable.ic_content_none);
				}
				else {
					nextImageButton.setImageResource(R.drawable.ic_content_next);
				}
			}
		}
	}
	
	/**
	 * Requests the page after the current last one unless the collection already holds as many
	 * items as records reports. For example, 20 items of 45 records with last page 2 requests page
	 * 3. It needs a last page above 0 and a token or site id, and it returns whether a request was
	 * sent.
	 */
	private boolean requestLastPage() {
		boolean sent = false;
		if (collectionInfo != null) {
			final int size = getCollectionCount();
			if (size != collectionInfo.getRecords()) {
				final int requestPage = collectionInfo.getCurrentLastPage();
				if (requestPage > 0) {
					final Session session = Session.getInstance();
					final String token = session.getToken();
					final String siteId = session.getSiteId();
					if (token != null || siteId != null) {
						final LastPageListener lastPageListener = new LastPageListener();
						final GetList getList = new GetList(lastPageListener, session.getToken(), session.getSiteId(), requestPage + 1);
						getList.execute();
						sent = true;
					}
				}
			}
		}
		return sent;
	}
	
	private void requestPhoto() {
		if (photoURL != null) {
			BitmapDownloadManager bitmapDownloadManager = BitmapDownloadManager.getInstance();
			// A new consumer is created per request. Each one checks photoURL at delivery time,
			// not at request time.
			bitmapDownloadManager.requestBitmap(photoURL, true, new PhotoBitmapConsumer());
		}
	}
	
	private JSONObject getCurrentItem() {
		return getItem(position);
	}
	
	/**
	 * optJSONObject returns null for an out-of-range index or a non-object entry, so callers get
	 * null instead of an exception.
	 */
	private JSONObject getItem(int index) {
		JSONObject item = null;
		if (collectionInfo != null) {
			JSONArray collection = collectionInfo.getCollection();
			if (collection != null) {
				item = collection.optJSONObject(index);
			}
		}
		return item;
	}
	
	private int getCollectionCount() {
		int size = 0;
		if (collectionInfo != null) {
			JSONArray collection = collectionInfo.getCollection();
			if (collection != null) {
				size = collection.length();
			}
		}
		return size;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Tracks a page view each time the fragment starts, in addition to the tracking done by
		// previous and next.
		performAction(ACTION_TRACK_PAGE_VIEW);
	}
}
