/*
 * Shows the comments of one item and posts new ones, using request objects built by the hosting
 * activity, which must implement CommentsFragmentDelegate. update() requests page 1, and
 * UpdateCommentsListener merges that page in front of the rows already shown. Reaching the last
 * row makes CommentsAdapterBoundsListener request page currentLastPage + 1, which
 * LastPageCommentsListener appends. The listeners share itemId, records, currentLastPage and
 * updating with the fragment. Each page listener remembers the item it was created for, so a
 * response for another item is not shown. A successful post clears the input and calls update()
 * again.
 */
package com.galmebex.android.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.galmebex.android.R;
import com.galmebex.android.api.GetComments;
import com.galmebex.android.api.InsertComment;
import com.galmebex.android.api.Method;
import com.galmebex.android.api.ResponseParser;
import com.galmebex.android.widget.CommentsAdapter;
import com.galmebex.android.widget.OnAdapterBoundsListener;

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONObject;

public class CommentsFragment extends GalmebexFragment
{
	private static final boolean DEBUG = false;
	private static final String TAG = CommentsFragment.class.getSimpleName();
	/**
	 * Set from the activity in onAttach; until then update() returns false and comment() does
	 * nothing.
	 */
	private CommentsFragmentDelegate commentsFragmentDelegate;
	/**
	 * True from the start of a page-1 request until its response. While true, update() returns
	 * false, so only one page-1 load runs at a time; later-page requests never set it.
	 */
	private boolean updating = false;
	/**
	 * Stays zero until a page-1 response is merged or confirmed; onAttach treats zero as "never
	 * loaded".
	 */
	private long lastUpdatedTimeMillis = 0;
	/**
	 * Total comment count reported by the server. onLastItemView compares it with the adapter
	 * count to decide whether more pages exist, and update() shows the spinner while it is zero.
	 */
	private int records = 0;
	private EditText commentEditText;
	private CommentsAdapter commentsAdapter = new CommentsAdapter();
	private ListView listView;
	private View listFooterView;
	private String itemId = null;
	private ProgressBar progressBar;
	/**
	 * Highest page merged so far. Only a response for page currentLastPage + 1 is appended, so a
	 * repeated page is ignored: with 2 here, a second page-3 response after the first is dropped.
	 */
	private int currentLastPage = 1;
	/**
	 * Set only when the activity implements OnUpdateListener, so it may stay null.
	 */
	private OnUpdateListener onUpdateListener;

	public static interface OnUpdateListener
	{
		public void onUpdate(CommentsFragment self);
	}

	public static interface CommentsFragmentDelegate
	{
		public InsertComment createInsertCommentMethod(Method.OnMethodResponseListener listener, String token, String itemId, String comment);

		public GetComments createGetCommentsMethod(Method.OnMethodResponseListener listener, String token, String siteId, String itemId, int page);

		public void onCommentClick(JSONObject comment);

		public void onInsertComment();
	}

	/**
	 * Posts the input text for the current item. Empty text, a missing item id or input, a missing
	 * delegate, or a null request from the delegate leaves the UI unchanged.
	 */
	public void comment()
	{
		if (commentsFragmentDelegate != null)
		{
			Session session = Session.getInstance();
			String token = session.getToken();

			// Without a token nothing is posted, and the login action runs instead.
			if (token == null)
			{
				this.performAction(ACTION_LOGIN);
			}
			else if (this.itemId != null && this.commentEditText != null)
			{
				String comment = this.commentEditText.getText().toString();

				if (comment.length() != 0)
				{
					InsertComment method = commentsFragmentDelegate.createInsertCommentMethod(new InsertCommentListener(), token, this.itemId, comment);

					if (method != null)
					{
						// Remove soft keyboard in phone.
						if (this.commentEditText != null)
						{
							Activity activity = getActivity();
							if (activity != null)
							{
								InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(this.commentEditText.getWindowToken(), 0);
							}
						}

						// The UI is locked before the request and unlocked on every response,
						// including errors.
						this.performAction(ACTION_UI_LOCK);
						method.execute();
					}
				}
			}
		}
	}

	public void setItemId(String itemId)
	{
		this.itemId = itemId;
	}

	/**
	 * A null id keeps the rows shown, and update() then returns false.
	 */
	public boolean update(String itemId)
	{
		// Another item's rows are cleared, so its first page replaces them instead of merging.
		if (itemId != null && !itemId.equals(this.itemId))
			commentsAdapter.setArray(new JSONArray());
		this.itemId = itemId;
		return this.update();
	}

	/**
	 * Returns true only when a page-1 request was started. It returns false when a load is already
	 * running, when there is no delegate or item id, when both token and site id are null, or when
	 * the delegate returns no request.
	 */
	public boolean update()
	{
		boolean result = true;

		if (this.updating)
		{
			if (DEBUG)
				Log.d(TAG, "update() ignored, already updating.");

			result = false;
		}
		else if (this.commentsFragmentDelegate == null)
		{
			if (DEBUG)
				Log.d(TAG, "update(), no delegate set");

			result = false;
		}
		else if (this.itemId == null)
		{
			if (DEBUG)
				Log.d(TAG, "update(), no item id set");

			result = false;
		}
		else
		{
			Session session = Session.getInstance();
			String token = session.getToken();
			String siteId = session.getSiteId();
			// Either value is enough, so the delegate may receive a null token or a null site id.
			if (token != null || siteId != null)
			{
				UpdateCommentsListener listener = new UpdateCommentsListener();
				listener.requestItemId = this.itemId;
				GetComments method = commentsFragmentDelegate.createGetCommentsMethod(listener, token, siteId, this.itemId, 1);

				if (method != null)
				{
					this.updating = true;

					// The empty view is hidden and the spinner shown only for a first load;
					// UpdateCommentsListener reverses this.
					if (this.records == 0)
					{
						if (this.listView != null)
							this.listView.getEmptyView().setVisibility(View.GONE);
						if (progressBar != null)
							progressBar.setVisibility(View.VISIBLE);
					}

					method.execute();
				}
				else
					result = false;
			}
			else
				result = false;
		}

		return result;
	}

	public boolean isUpdating()
	{
		return updating;
	}

	public long getLastUpdatedTimeMillis()
	{
		return this.lastUpdatedTimeMillis;
	}

	public int getRecords()
	{
		return this.records;
	}

	@Override
	public void onAttach(Activity activity)
	{
		if (DEBUG)
			Log.d(TAG, "onAttach");
		super.onAttach(activity);

		try
		{
			// A host that does not implement the delegate fails here with a message naming the
			// activity.
			this.commentsFragmentDelegate = (CommentsFragmentDelegate) activity;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement CommentsFragmentDelegate");
		}

		if (activity instanceof OnUpdateListener)
		{
			this.onUpdateListener = (OnUpdateListener) activity;
		}

		// An item id given before the delegate was set is loaded now, once.
		if (this.itemId != null && this.lastUpdatedTimeMillis == 0)
			update();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		if (DEBUG)
			Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		this.commentsAdapter.setOnAdapterBoundsListener(new CommentsAdapterBoundsListener());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		if (DEBUG)
			Log.d(TAG, "onCreateView");
		View frame = inflater.inflate(R.layout.comments, container, false);

		this.commentEditText = (EditText) frame.findViewById(R.id.comment);
		Button sendButton = (Button) frame.findViewById(R.id.send);

		// Bind
		sendButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				comment();
			}
		});

		// Inflated with no parent; onLastItemView adds and removes this footer while pages are
		// loading.
		this.listFooterView = inflater.inflate(R.layout.list_footer_progress, null);

		this.listView = (ListView) frame.findViewById(R.id.list);
		this.listView.setEmptyView(frame.findViewById(R.id.empty));
		// Adding the footer before setAdapter and removing it right after prepares the list to
		// take the footer that onLastItemView adds later.
		this.listView.addFooterView(this.listFooterView, null, false);
		this.listView.setAdapter(this.commentsAdapter);
		this.listView.removeFooterView(this.listFooterView);
		// The adapter also receives scroll events.
		this.listView.setOnScrollListener(this.commentsAdapter);
		this.listView.setFooterDividersEnabled(false);

		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				if (commentsFragmentDelegate != null)
				{
					JSONObject comment = (JSONObject) commentsAdapter.getItem(position);
					if (comment != null)
						commentsFragmentDelegate.onCommentClick(comment);
				}
			}
		});

		this.progressBar = (ProgressBar) frame.findViewById(R.id.progress);

		return frame;
	}

	private class InsertCommentListener implements Method.OnMethodResponseListener
	{
		@Override
		public void onMethodResponse(Method method, JSONObject response)
		{
			// Unlocking comes before any other step, so it runs even when the activity is gone or
			// the post failed.
			performAction(ACTION_UI_UNLOCK);
			int statusCode = ResponseParser.getStatusCode(response);
			Context context = getActivity();
			if (context != null)
			{
				// A failed post keeps the typed text and shows a toast for the status code.
				if (statusCode != HttpStatus.SC_OK)
					Toast.makeText(context, ResponseParser.getStatusCodeString(context, statusCode), Toast.LENGTH_LONG).show();
				else
				{
					if (commentEditText != null)
						commentEditText.setText(null);

					if (commentsFragmentDelegate != null)
						commentsFragmentDelegate.onInsertComment();

					if (listView != null)
						listView.smoothScrollToPosition(0);

					// Page 1 is reloaded so the new comment is merged into the rows shown.
					update();
				}
			}
		}
	}

	private class LastPageCommentsListener implements Method.OnMethodResponseListener
	{
		String requestItemId;

		@Override
		public void onMethodResponse(Method method, JSONObject response)
		{
			// A response for an item other than the one now shown is ignored.
			if (this.requestItemId.equals(itemId))
			{
				Context context = getActivity();
				if (context != null)
				{
					JSONObject data = ResponseParser.getJSONObjectDataOrToastError(context, response);

					if (data != null)
					{
						// The total count is updated even when this page is then ignored.
						records = data.optInt("records");

						GetComments getCommentsMethod = (GetComments) method;
						int page = getCommentsMethod.getPage();
						// With currentLastPage 2, only a page-3 response is appended and raises it
						// to 3. Responses for page 2, or a second one for page 3, change no rows.
						if (page == currentLastPage + 1)
						{
							currentLastPage = page;

							JSONArray arrayToInsert = data.optJSONArray("collection");
							if (arrayToInsert != null)
							{
								JSONArray oldArray = commentsAdapter.getArray();
								int length = arrayToInsert.length();
								// Rows are appended in place to the adapter's current array, but not
								// those already shown: rows added since page 1 was merged push the
								// first rows of this page into the ones shown.
								for (int i = 0; i < length; i++)
								{
									JSONObject o = arrayToInsert.optJSONObject(i);
									if (!isShown(oldArray, "comment_id", o.optInt("comment_id", -1)))
										oldArray.put(o);
								}
								commentsAdapter.notifyDataSetChanged();
							}
						}
					}
				}
			}
		}
	}

	private class UpdateCommentsListener implements Method.OnMethodResponseListener
	{
		String requestItemId;

		@Override
		public void onMethodResponse(Method method, JSONObject response)
		{
			// Cleared first, so the update() call below can start a new load.
			updating = false;

			// A response for an item no longer shown is dropped, and the item shown is loaded.
			if (this.requestItemId.equals(itemId) == false)
			{
				update();
				return;
			}

			Context context = getActivity();
			if (context != null)
			{
				// This runs before records is overwritten below, so the spinner shown by update()
				// is hidden only for the load that started with no records, also when it failed.
				if (records == 0)
				{
					if (listView != null)
						listView.getEmptyView().setVisibility(View.VISIBLE);
					if (progressBar != null)
						progressBar.setVisibility(View.GONE);
				}

				JSONObject data = ResponseParser.getJSONObjectDataOrToastError(context, response);

				if (data != null)
				{
					// The count is taken from every valid response, including one with no
					// collection.
					records = data.optInt("records");

					JSONArray collection = data.optJSONArray("collection");

					if (collection == null)
					{
						if (onUpdateListener != null)
							onUpdateListener.onUpdate(CommentsFragment.this);
					}
					else
					{
						JSONArray oldArray = commentsAdapter.getArray();
						int oldLength = oldArray.length();
						// The whole list is replaced when nothing is shown yet or there is no view.
						if (oldLength == 0 || listView == null)
						{
							commentsAdapter.setArray(collection);
							// The list was replaced, so later paging continues from page 2.
							currentLastPage = 1;
							lastUpdatedTimeMillis = System.currentTimeMillis();
							if (onUpdateListener != null)
								onUpdateListener.onUpdate(CommentsFragment.this);
						}
						else
						{
							int collectionLength = collection.length();
							// An empty page 1 leaves the rows shown unchanged, and the time is
							// still recorded.
							if (collectionLength == 0)
							{
								lastUpdatedTimeMillis = System.currentTimeMillis();
								if (onUpdateListener != null)
									onUpdateListener.onUpdate(CommentsFragment.this);
							}
							else
							{
								JSONObject collectionLastObject = collection.optJSONObject(collectionLength - 1);

								int collectionLastId = collectionLastObject.optInt("comment_id", -1);
								// A last row without an id cannot be matched, so the rows shown
								// stay as they were.
								if (collectionLastId == -1)
								{
									lastUpdatedTimeMillis = System.currentTimeMillis();
									if (onUpdateListener != null)
										onUpdateListener.onUpdate(CommentsFragment.this);
								}
								else
								{
									// Find the same id referred as collectionLastId in
									// oldArray.

									int loopLimit = oldLength;
									if (collectionLength < oldLength)
										loopLimit = collectionLength;

									int j = -1;
									for (int i = 0; i < loopLimit; i++)
									{
										JSONObject o = oldArray.optJSONObject(i);

										if (o != null)
										{
											int oId = o.optInt("comment_id", -1);

											if (collectionLastId == oId)
											{
												j = i;
												break;
											}
										}
									}

									// Append the rows of oldArray that follow the
									// matched one. Without a match none of page 1 was
									// shown, so page 1 alone is shown and paging
									// starts over.
									if (j == -1)
										currentLastPage = 1;
									else
										for (int i = j + 1; i < oldLength; i++)
											collection.put(oldArray.optJSONObject(i));

									// The merged array replaces the adapter's array; on a match,
									// currentLastPage is kept.
									commentsAdapter.setArray(collection);
									lastUpdatedTimeMillis = System.currentTimeMillis();
									commentsAdapter.notifyDataSetChanged();
									if (onUpdateListener != null)
										onUpdateListener.onUpdate(CommentsFragment.this);
								}
							}
						}
					}
				}
			}
		}
	}

	private class CommentsAdapterBoundsListener implements OnAdapterBoundsListener
	{
		@Override
		public void onFirstItemView(BaseAdapter adapter)
		{

		}

		@Override
		public void onLastItemView(BaseAdapter adapter)
		{
			// When the adapter already holds every row reported, there is nothing left to load and
			// the footer is removed.
			int count = commentsAdapter.getCount();
			if (count >= records)
			{
				if (listView != null)
					listView.removeFooterView(listFooterView);
			}
			else
			{
				Session session = Session.getInstance();
				String token = session.getToken();
				String siteId = session.getSiteId();
				if (token != null || siteId != null)
				{
					if (itemId != null)
					{
						// The footer is added only when none is present, so repeated calls do not
						// stack it.
						if (listView != null && listView.getFooterViewsCount() == 0)
							listView.addFooterView(listFooterView);
						LastPageCommentsListener listener = new LastPageCommentsListener();
						listener.requestItemId = itemId;
						// No flag blocks a repeated call while a page is loading. Each such call
						// asks for the same page number, and LastPageCommentsListener appends only
						// the first response for it.
						GetComments method = commentsFragmentDelegate.createGetCommentsMethod(listener, token, siteId, itemId, currentLastPage + 1);
						method.execute();
						performAction(ACTION_TRACK_PAGE_VIEW);
					}
				}
			}
		}
	}
}
