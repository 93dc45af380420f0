/*
 * Binds each JSON match object from the adapter's array into a row showing the home team, the
 * score or VS, the date, the competition and the two team shields. getView fills a reused row
 * through its ViewHolder and asks BitmapDownloadManager for the shields. onScrollStateChanged
 * keeps the scrolling flag that getView reads: during a fling or touch scroll no shield requests
 * are sent, and when the list goes idle each visible row still missing a shield is requested. Each
 * holder's two consumers draw a shield only for the URL the row currently shows, so late answers
 * for recycled rows are dropped.
 */
package com.galmebex.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.TextView;

import com.galmebex.android.R;

import es.projectfarm.android.graphics.BitmapDownloadManager;
import es.projectfarm.android.widget.JSONArrayAdapter;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

public class MatchesDayAdapter extends JSONArrayAdapter implements OnScrollListener {

	private static final String TAG = MatchesDayAdapter.class.getSimpleName();
	private static final boolean DEBUG = false;

	/**
	 * Shield height in density-independent pixels; getView scales it, so at density 2.0 shields
	 * are 80 pixels tall.
	 */
	private static final int SHIELD_HEIGHT_DPI = 40;

	private Context context;
	private LayoutInflater inflater;
	private int shieldHeightPixels;

	/**
	 * When true, rows show the header with competition and date, and the secondary view holds
	 * secondaryString; when false, the header is hidden and the secondary view shows the date
	 * instead.
	 */
	private boolean showHeader;

	private String secondaryString = null;

	/**
	 * Both isEnabled methods return this, so all rows are enabled or disabled together; it stays
	 * false until setEnabled is called.
	 */
	private boolean enabled = false;

	/**
	 * True while the list is flung or touch-scrolled; getView then leaves shield requests to the
	 * idle handler.
	 */
	private boolean scrolling = false;

	private BitmapDownloadManager bitmapDownloadManager = BitmapDownloadManager.getInstance();

	public MatchesDayAdapter(boolean showHeader, String secondaryString) {
		this.showHeader = showHeader;
		this.secondaryString = secondaryString;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Context context = parent.getContext();
		ViewHolder viewHolder;
		// The inflater and pixel height are rebuilt only when the list's context changes. Holders
		// made earlier keep the height they were built with.
		if (context != this.context) {
			this.context = context;
			shieldHeightPixels = (int) (SHIELD_HEIGHT_DPI * context.getResources().getDisplayMetrics().density);
			inflater = LayoutInflater.from(context);
		}
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.matches_day_item, null /* parent */);
			viewHolder = new ViewHolder(shieldHeightPixels);
			viewHolder.homeTextView = (TextView) convertView.findViewById(R.id.home);
			viewHolder.resultTextView = (TextView) convertView.findViewById(R.id.result);
			viewHolder.secondaryTextView = (TextView) convertView.findViewById(R.id.secondary);
			viewHolder.awayTextView = (TextView) convertView.findViewById(R.id.away);
			if (showHeader) {
				viewHolder.competitionTextView = (TextView) convertView.findViewById(R.id.competition);
				viewHolder.dateTextView = (TextView) convertView.findViewById(R.id.date);
				viewHolder.secondaryTextView.setText(secondaryString);
			} else {
				convertView.findViewById(R.id.header).setVisibility(View.GONE);
			}
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// optString turns a JSON null into the text null, so each field is checked against that
		// string and shown as empty.
		JSONObject json = getArray().optJSONObject(position);
		String value;
		value = json.optString("team_home");
		if (value.equals("null")) {
			value = null;
		}
		viewHolder.homeTextView.setText(value);
		String homeResult = json.optString("result_home");
		String awayResult = json.optString("result_away");
		// Both scores must be present, so 2 and 1 give 2 - 1; if either is null the row shows VS.
		if (!homeResult.equals("null") && !awayResult.equals("null")) {
			value = homeResult + " - " + awayResult;
		} else {
			value = "VS";
		}
		viewHolder.resultTextView.setText(value);
		value = json.optString("match_date");
		// Text that contains 00:00 loses its last five characters, which drops a trailing midnight
		// time and leaves the date part.
		if (!value.equals("null") && value.contains("00:00")) {
			value = value.substring(0, value.length() - 5);
		}
		if (showHeader) {
			String competition = json.optString("competition");
			if (!competition.equals("null")) {
				viewHolder.competitionTextView.setText(competition);
			} else {
				viewHolder.competitionTextView.setText(null);
			}
			viewHolder.dateTextView.setText(value);
		} else {
			viewHolder.secondaryTextView.setText(value);
		}
		value = json.optString("team_away");
		if (value.equals("null")) {
			value = null;
		}
		viewHolder.awayTextView.setText(value);
		try {
			URL url = new URL(json.optString("shield_home"));
			// A row rebound to the same shield URL keeps its drawn shield and sends no new
			// request.
			if (!url.equals(viewHolder.homeURL)) {
				viewHolder.homeURL = url;
				viewHolder.homeDownloaded = false;
				// The old shield is cleared; while scrolling, the new one is requested once
				// scrolling stops.
				viewHolder.homeTextView.setCompoundDrawables(null, null, null, null);
				if (!scrolling) {
					bitmapDownloadManager.requestBitmap(viewHolder.homeURL, true, viewHolder.homeBitmapConsumer);
				}
			}
		} catch (MalformedURLException e) {
			// Invalid URL: remove the drawable.
			viewHolder.homeURL = null;
			viewHolder.homeTextView.setCompoundDrawables(null, null, null, null);
		}
		try {
			URL url = new URL(json.optString("shield_away"));
			if (!url.equals(viewHolder.awayURL)) {
				viewHolder.awayURL = url;
				viewHolder.awayDownloaded = false;
				// The old shield is cleared; while scrolling, the new one is requested once
				// scrolling stops.
				viewHolder.awayTextView.setCompoundDrawables(null, null, null, null);
				if (!scrolling) {
					bitmapDownloadManager.requestBitmap(viewHolder.awayURL, true, viewHolder.awayBitmapConsumer);
				}
			}
		} catch (MalformedURLException e) {
			// Invalid URL: remove the drawable.
			viewHolder.awayURL = null;
			viewHolder.awayTextView.setCompoundDrawables(null, null, null, null);
		}
		return convertView;
	}

	@Override
	public boolean isEnabled(int position) {
		return enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Fling and touch scroll both set the flag; only the idle state clears it and catches up
		// on deferred shields.
		switch (scrollState) {
		case OnScrollListener.SCROLL_STATE_FLING:
			scrolling = true;
			break;
		case OnScrollListener.SCROLL_STATE_IDLE:
			scrolling = false;
			int count = view.getChildCount();
			View child;
			ViewHolder viewHolder;
			// Only rows attached to the list are visited, and each must carry the ViewHolder tag
			// that getView sets.
			for (int i = 0; i < count; i++) {
				child = view.getChildAt(i);
				viewHolder = (ViewHolder) child.getTag();
				// A row with a known URL whose shield has not been drawn is requested again. Rows
				// whose URL was malformed hold null and are skipped.
				if (viewHolder.homeURL != null && !viewHolder.homeDownloaded) {
					bitmapDownloadManager.requestBitmap(viewHolder.homeURL, true, viewHolder.homeBitmapConsumer);
				}
				if (viewHolder.awayURL != null && !viewHolder.awayDownloaded) {
					bitmapDownloadManager.requestBitmap(viewHolder.awayURL, true, viewHolder.awayBitmapConsumer);
				}
			}
			break;
		case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			scrolling = true;
			break;
		}
	}

	static class ViewHolder {

		int shieldHeightPixels;
		TextView homeTextView;
		TextView resultTextView;
		TextView secondaryTextView;
		TextView awayTextView;
		TextView competitionTextView;
		TextView dateTextView;

		URL homeURL = null;
		boolean homeDownloaded = false;
		URL awayURL = null;
		boolean awayDownloaded = false;

		BitmapDownloadManager.BitmapConsumer homeBitmapConsumer = new BitmapDownloadManager.BitmapConsumer() {

			@Override
			public void onBitmapAvailable(URL url, Bitmap bitmap) {
				// Answers for a URL the row no longer shows, repeat answers and null bitmaps are
				// ignored. A null bitmap leaves homeDownloaded false, so the next idle state asks
				// again.
				if (url.equals(homeURL) && !homeDownloaded && bitmap != null) {
					// The width keeps the bitmap's aspect ratio at the fixed height. With a height
					// of 60 pixels, a 100 by 80 bitmap gets 60 * 100 / 80 = 75 pixels, rounded
					// down by integer division.
					int viewWidth = shieldHeightPixels * bitmap.getWidth() / bitmap.getHeight();
					BitmapDrawable drawable = new BitmapDrawable(bitmap);
					// setCompoundDrawables needs explicit bounds; the shield is placed above the
					// team name.
					drawable.setBounds(0, 0, viewWidth, shieldHeightPixels);
					homeTextView.setCompoundDrawables(null, drawable, null, null);
					homeDownloaded = true;
				}
			}
		};

		BitmapDownloadManager.BitmapConsumer awayBitmapConsumer = new BitmapDownloadManager.BitmapConsumer() {

			@Override
			public void onBitmapAvailable(URL url, Bitmap bitmap) {
				// Same checks and sizing as the home consumer, applied to the away side.
				if (url.equals(awayURL) && !awayDownloaded && bitmap != null) {
					int viewWidth = shieldHeightPixels * bitmap.getWidth() / bitmap.getHeight();
					BitmapDrawable drawable = new BitmapDrawable(bitmap);
					drawable.setBounds(0, 0, viewWidth, shieldHeightPixels);
					awayTextView.setCompoundDrawables(null, drawable, null, null);
					awayDownloaded = true;
				}
			}
		};

		ViewHolder(int shieldHeightPixels) {
			this.shieldHeightPixels = shieldHeightPixels;
		}
	}
}
