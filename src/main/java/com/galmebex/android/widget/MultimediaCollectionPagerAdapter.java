/*
 * Base pager that builds one full-size page per item of a JSON collection, showing a downloaded
 * image with a progress bar until it arrives. Subclasses decide per position whether a page is
 * zoomable or clickable and which image URL it uses, and supply the vote, comment and title data.
 * instantiateItem makes a fresh ViewHolder for each page, stores it as the page's tag and hands it
 * to BitmapDownloadManager as the consumer. Clicks on clickable pages reach onItemClickListener
 * through one shared proxy that reads the position from that tag.
 */
package com.galmebex.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.galmebex.android.R;
import com.jakewharton.android.viewpagerindicator.TitleProvider;

import es.projectfarm.android.graphics.BitmapDownloadManager;
import es.projectfarm.android.widget.TouchImageView;

import java.net.URL;

import org.json.JSONArray;

public abstract class MultimediaCollectionPagerAdapter extends PagerAdapter implements TitleProvider {

	/**
	 * Passed as the second argument of every image request this class makes.
	 */
	public static final boolean CACHE = false;

	protected Context context;
	protected LayoutInflater inflater;

	private OnItemClickListener onItemClickListener;

	/**
	 * Holds one page's views and the item and position the page was built for; getItemPosition
	 * compares that item with the collection's current contents.
	 */
	private class ViewHolder implements BitmapDownloadManager.BitmapConsumer {

		int position;

		ImageView imageView;
		ProgressBar progressBar;
		ImageButton playImageButton;

		boolean scrollable = false;

		Object item;

		@Override
		public void onBitmapAvailable(URL url, Bitmap bitmap) {
			// Scrollable pages use TouchImageView's reset call and other pages use a plain
			// setImageBitmap; either way the progress bar is hidden once an answer arrives.
			if (scrollable) {
				((TouchImageView) imageView).setImageBitmapReset(bitmap, true);
			} else {
				imageView.setImageBitmap(bitmap);
			}
			// Only clickable pages have a play button, because instantiateItem looks it up only
			// for them.
			if (isClickable(position) && playImageButton != null) {
				playImageButton.setVisibility(View.VISIBLE);
			}
			progressBar.setVisibility(View.GONE);
		}
	}

	public interface OnItemClickListener {

		public void onItemClick(int position);
	}

	protected BitmapDownloadManager bitmapDownloadManager = BitmapDownloadManager.getInstance();

	private JSONArray collection = new JSONArray();

	public JSONArray getCollection() {
		return collection;
	}

	/**
	 * A null collection is replaced by an empty array, so getCount and opt never see null; the
	 * pager is not notified here.
	 */
	public void setCollection(JSONArray collection) {
		if (collection == null) {
			this.collection = new JSONArray();
		} else {
			this.collection = collection;
		}
	}

	private View.OnClickListener onClickListenerProxy = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// With no listener set, clicks are dropped. Both the image and the play button carry
			// the page's holder as tag.
			if (onItemClickListener != null) {
				ViewHolder viewHolder = (ViewHolder) v.getTag();
				onItemClickListener.onItemClick(viewHolder.position);
			}
		}
	};

	public OnItemClickListener getOnItemClickListener() {
		return onItemClickListener;
	}

	public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}

	public abstract boolean isScrollable(int position);

	public abstract boolean isClickable(int position);

	public abstract int getVotesCount(int position);

	public abstract int getCommentsCount(int position);

	public abstract void setVotesCount(int position, int count);

	public abstract void setCommentsCount(int position, int count);

	public abstract URL getImageURL(int position);

	@Override
	public int getCount() {
		return collection.length();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public int getItemPosition(Object object) {
		// A page whose position now holds another item, as after a delete, is rebuilt; pages kept
		// by an append stay as they are.
		ViewHolder viewHolder = (ViewHolder) ((View) object).getTag();
		return viewHolder.item == collection.opt(viewHolder.position) ? POSITION_UNCHANGED : POSITION_NONE;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public Object instantiateItem(View container, int position) {
		Context context = container.getContext();
		if (this.context != context) {
			this.context = context;
			inflater = LayoutInflater.from(context);
		}
		View view;
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.position = position;
		viewHolder.item = collection.opt(position);
		viewHolder.scrollable = isScrollable(position);
		if (viewHolder.scrollable) {
			view = inflater.inflate(R.layout.multimedia_detail_scrollable_item, null /* parent */);
		} else {
			view = inflater.inflate(R.layout.multimedia_detail_item, null /* parent */);
		}
		viewHolder.imageView = (ImageView) view.findViewById(R.id.image);
		// Only clickable pages get the click proxy and the play button, so their layout must
		// contain the play view.
		if (isClickable(position)) {
			viewHolder.imageView.setTag(viewHolder);
			viewHolder.imageView.setOnClickListener(onClickListenerProxy);
			viewHolder.playImageButton = (ImageButton) view.findViewById(R.id.play);
			viewHolder.playImageButton.setTag(viewHolder);
			viewHolder.playImageButton.setOnClickListener(onClickListenerProxy);
		}
		viewHolder.progressBar = (ProgressBar) view.findViewById(R.id.progress);
		view.setTag(viewHolder);
		URL imageURL = getImageURL(position);
		// With no image URL the progress bar is hidden at once, because no answer will come to
		// hide it.
		if (imageURL != null) {
			bitmapDownloadManager.requestBitmap(imageURL, CACHE, viewHolder);
		} else {
			viewHolder.progressBar.setVisibility(View.GONE);
		}
		ViewGroup viewPager = (ViewGroup) container;
		viewPager.addView(view);
		return view;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// Delegates to getTitle, which subclasses supply for TitleProvider.
		return getTitle(position);
	}

}
