/*
 * Shows each object of the adapter's JSON array as a square, center-cropped thumbnail, with a gray
 * placeholder until the image arrives. getView binds the thumbnail URL into a reusable ViewHolder
 * that is itself the download consumer, and asks BitmapDownloadManager for the image unless the
 * list is scrolling. onScrollStateChanged sets that flag and, once idle, requests each visible
 * thumbnail not yet loaded. getView also tells an optional listener when the view for the first or
 * last item is built.
 */
package com.galmebex.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ImageView;

import es.projectfarm.android.graphics.BitmapDownloadManager;
import es.projectfarm.android.widget.JSONArrayAdapter;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

public class MultimediaCollectionAdapter extends JSONArrayAdapter implements OnScrollListener {

	/**
	 * Side of each thumbnail in density-independent pixels; at density 1.5 the constructor makes
	 * it 108 pixels.
	 */
	public static final int VIEW_SIDE = 72;

	private boolean scrolling = false;

	private OnAdapterBoundsListener onAdapterBoundsListener;

	private BitmapDownloadManager bitmapDownloadManager = BitmapDownloadManager.getInstance();

	/**
	 * One shared placeholder, shown before a thumbnail loads, for malformed URLs and when a
	 * download returns no bitmap.
	 */
	private ColorDrawable placeHolder = new ColorDrawable(0xffe5e5e5);

	private int side;

	public MultimediaCollectionAdapter(Context context) {
		side = (int) (VIEW_SIDE * context.getResources().getDisplayMetrics().density);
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
		// A new cell is a bare ImageView with its holder as tag; a reused cell keeps its holder
		// and URL state.
		if (convertView == null) {
			Context context = parent.getContext();
			viewHolder = new ViewHolder();
			viewHolder.imageView = new ImageView(context);
			viewHolder.imageView.setLayoutParams(new AbsListView.LayoutParams(side, side));
			viewHolder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			convertView = viewHolder.imageView;
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		JSONObject json = getArray().optJSONObject(position);
		try {
			URL url = new URL(json.optString("thumbnail"));
			// An unchanged URL keeps the current image and sends no request; a new URL resets the
			// cell to the placeholder first.
			if (!url.equals(viewHolder.thumbnailURL)) {
				viewHolder.thumbnailURL = url;
				viewHolder.thumbnailDownloaded = false;
				viewHolder.imageView.setImageDrawable(placeHolder);
				if (!scrolling) {
					bitmapDownloadManager.requestBitmap(viewHolder.thumbnailURL, true, viewHolder);
				}
			}
		} catch (MalformedURLException e) {
			viewHolder.thumbnailURL = null;
			viewHolder.imageView.setImageDrawable(placeHolder);
		}
		// Fires every time the first or last view is built, so it can repeat. With only one item,
		// both fire.
		if (onAdapterBoundsListener != null) {
			if (position == 0) {
				onAdapterBoundsListener.onFirstItemView(this);
			}
			if (position == getCount() - 1) {
				onAdapterBoundsListener.onLastItemView(this);
			}
		}
		return convertView;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		case OnScrollListener.SCROLL_STATE_FLING:
			scrolling = true;
			break;
		case OnScrollListener.SCROLL_STATE_IDLE:
			scrolling = false;
			int count = view.getChildCount();
			View child;
			Object tag;
			for (int i = 0; i < count; i++) {
				child = view.getChildAt(i);
				tag = child.getTag();
				// Children whose tag is not a ViewHolder are skipped.
				if (tag instanceof ViewHolder) {
					ViewHolder viewHolder = (ViewHolder) tag;
					if (viewHolder.thumbnailURL != null && !viewHolder.thumbnailDownloaded) {
						bitmapDownloadManager.requestBitmap(viewHolder.thumbnailURL, true, viewHolder);
					}
				}
			}
			break;
		case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			scrolling = true;
			break;
		}
	}

	/**
	 * Non-static, so it can reach the shared placeholder.
	 */
	private class ViewHolder implements BitmapDownloadManager.BitmapConsumer {

		ImageView imageView;
		URL thumbnailURL = null;
		boolean thumbnailDownloaded = false;

		@Override
		public void onBitmapAvailable(URL url, Bitmap bitmap) {
			// Answers for a URL this cell no longer shows are ignored. Any matching answer, even a
			// null bitmap, marks the cell done, so a failed thumbnail keeps the placeholder and is
			// not requested again when the list goes idle.
			if (url.equals(thumbnailURL)) {
				thumbnailDownloaded = true;
				if (bitmap == null) {
					imageView.setImageDrawable(placeHolder);
				} else {
					imageView.setImageBitmap(bitmap);
				}
			}
		}
	}
}
