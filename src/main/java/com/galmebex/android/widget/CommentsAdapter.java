package com.galmebex.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmebex.android.R;

import es.projectfarm.android.graphics.BitmapDownloadManager;
import es.projectfarm.android.widget.JSONArrayAdapter;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommentsAdapter extends JSONArrayAdapter implements AbsListView.OnScrollListener {
	/**
	 * Non-static so it can reach the adapter's placeholder avatarDrawable when a download yields
	 * no bitmap.
	 */
	private class ViewHolder implements BitmapDownloadManager.BitmapConsumer {
		ImageView avatarImageView;
		TextView userTextView;
		TextView bodyTextView;
		TextView commentsCountTextView;
		TextView datetimeTextView;

		/**
		 * URL the row is currently waiting for; null when the row's address could not be parsed,
		 * which also keeps the idle pass from requesting it.
		 */
		URL avatarURL = null;
		/**
		 * Reset to false whenever the row gets a new URL, and set once a result for that URL
		 * arrives.
		 */
		boolean avatarDownloaded = false;

		@Override
		public void onBitmapAvailable(URL url, Bitmap bitmap) {
			// Ignores results for a URL the row no longer shows, for example after it was recycled
			// for another comment, and repeated results for the same URL. A null bitmap falls back
			// to the placeholder avatar.
			if (url.equals(avatarURL) && !avatarDownloaded) {
				avatarDownloaded = true;
				if (bitmap == null) {
					avatarImageView.setImageDrawable(avatarDrawable);
				} else {
					avatarImageView.setImageBitmap(bitmap);
				}
			}
		}
	}

	private Context context;
	private LayoutInflater inflater;
	/**
	 * Placeholder avatar, reloaded together with the inflater whenever the Context changes.
	 */
	private Drawable avatarDrawable;
	/**
	 * True from a touch-scroll or fling until the list reports idle; only onScrollStateChanged
	 * changes it.
	 */
	private boolean scrolling = false;

	private OnAdapterBoundsListener onAdapterBoundsListener;
	private BitmapDownloadManager bitmapDownloadManager;

	public CommentsAdapter() {
		super();
		bitmapDownloadManager = BitmapDownloadManager.getInstance();
	}

	public OnAdapterBoundsListener getOnAdapterBoundsListener() {
		return onAdapterBoundsListener;
	}

	public void setOnAdapterBoundsListener(OnAdapterBoundsListener onAdapterBoundsListener) {
		this.onAdapterBoundsListener = onAdapterBoundsListener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		JSONObject item;

		Context context = parent.getContext();
		if (context != this.context) {
			this.context = context;
			inflater = LayoutInflater.from(context);
			avatarDrawable = context.getResources().getDrawable(R.drawable.avatar);
		}

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.comments_item, null);

			viewHolder = new ViewHolder();
			viewHolder.avatarImageView = (ImageView) convertView.findViewById(R.id.avatar);
			viewHolder.userTextView = (TextView) convertView.findViewById(R.id.user);
			viewHolder.bodyTextView = (TextView) convertView.findViewById(R.id.body);
			viewHolder.commentsCountTextView = (TextView) convertView.findViewById(R.id.comments);
			viewHolder.datetimeTextView = (TextView) convertView.findViewById(R.id.datetime);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		JSONArray array = getArray();
		item = array.optJSONObject(position);
		String text;

		text = item.optString("comment_name_author");
		if (text.equals("null")) {
			text = null;
		}

		// Author, body and date each map the JSON null text "null" to an empty view.
		viewHolder.userTextView.setText(text);

		text = item.optString("comment_body");
		if (text.equals("null")) {
			text = null;
		}

		viewHolder.bodyTextView.setText(text);

		// optInt returns 0 when the key is missing or not numeric, so such a comment shows "0".
		int comments = item.optInt("num_subcomments");
		viewHolder.commentsCountTextView.setText(Integer.toString(comments));

		text = item.optString("comment_date");
		if (text.equals("null")) {
			text = null;
		}

		viewHolder.datetimeTextView.setText(text);

		try {
			// An empty or unparsable address throws MalformedURLException and goes to the
			// placeholder branch.
			URL url = new URL(item.optString("comment_photo_author"));
			// Rebinding the same URL does nothing, so an avatar already shown is neither cleared
			// nor requested again.
			if (!url.equals(viewHolder.avatarURL)) {
				viewHolder.avatarURL = url;
				viewHolder.avatarDownloaded = false;
				// Cleared so a recycled row does not show the previous comment's avatar while the
				// new one loads.
				viewHolder.avatarImageView.setImageDrawable(null);
				// Avatars are requested later, once scrolling stops
				if (!scrolling) {
					bitmapDownloadManager.requestBitmap(viewHolder.avatarURL, true, viewHolder);
				}
			}
		} catch (MalformedURLException e) {
			// With a null URL, late results for the old URL fail the check in onBitmapAvailable,
			// and the idle pass skips the row.
			viewHolder.avatarURL = null;
			viewHolder.avatarImageView.setImageDrawable(avatarDrawable);
		}

		// A one-item list reports its only item as both the first and the last.
		if (onAdapterBoundsListener != null) {
			// Fires on every bind of these positions, so a listener can be called many times as
			// the user scrolls back and forth.
			if (position == 0) {
				onAdapterBoundsListener.onFirstItemView(this);
			}
			if (position == array.length() - 1) {
				onAdapterBoundsListener.onLastItemView(this);
			}
		}

		return convertView;
	}

	/**
	 * Left empty; only changes of scroll state affect avatar loading.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				scrolling = true;
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				scrolling = true;
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				scrolling = false;
				// Only the rows currently attached to the list are checked; rows bound later are
				// requested in getView, because scrolling is then false.
				int viewChildCount = view.getChildCount();
				for (int i = 0; i < viewChildCount; ++i) {
					View childView = view.getChildAt(i);
					Object tag = childView.getTag();
					// The tag check skips any child that was not built by this adapter.
					if (tag instanceof ViewHolder) {
						ViewHolder viewHolder = (ViewHolder) tag;
						// Skips rows whose avatar already arrived or whose address was invalid.
						if (viewHolder.avatarURL != null && !viewHolder.avatarDownloaded) {
							bitmapDownloadManager.requestBitmap(viewHolder.avatarURL, true, viewHolder);
						}
					}
				}
				break;
		}
	}
}
