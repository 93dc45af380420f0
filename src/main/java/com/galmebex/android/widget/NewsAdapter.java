/*
 * Binds each news entry of the JSON array to a recycled news_item row and loads its thumbnail
 * through the shared BitmapDownloadManager. The row's ViewHolder caches the child views and also
 * receives the downloaded bitmap. getView requests a thumbnail only while the list is not
 * scrolling. onScrollStateChanged tracks that flag and, on returning to idle, requests the
 * thumbnails that were deferred. The adapter therefore has to be registered as the list's scroll
 * listener for the deferral to happen at all. An optional bounds listener is told when the first
 * or last entry is bound.
 */
package com.galmebex.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmebex.android.R;

import es.projectfarm.android.graphics.BitmapDownloadManager;
import es.projectfarm.android.graphics.BitmapDownloadManager.BitmapConsumer;
import es.projectfarm.android.widget.JSONArrayAdapter;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Adapter que conecta una colección de datos JSON con una vista
 * 
 */
public class NewsAdapter extends JSONArrayAdapter implements OnScrollListener {

    private Context context;
    private LayoutInflater inflater;
    /**
     * Only onScrollStateChanged changes this flag. While it is true, getView records the thumbnail
     * URL but does not request it.
     */
    private boolean scrolling = false;
	private BitmapDownloadManager bitmapDownloadManager;
	OnAdapterBoundsListener onAdapterBoundsListener;

	private class ViewHolder implements BitmapConsumer {
    	
        ImageView imageView;
        TextView titleTextView;
        TextView bodyTextView;
        TextView votesTextView;
        TextView commentsTextView;
        
        URL thumbnailURL = null;
        boolean thumbnailDownloaded = false;
        
		@Override
		public void onBitmapAvailable(URL urlBitmap, Bitmap bitmap) {
			// Rows are recycled, so a late callback for a URL the row no longer shows is dropped,
			// and the flag ignores a second delivery. Any delivery, even a null bitmap, marks the
			// thumbnail as done, so the idle pass will not ask for it again.
			if ( urlBitmap.equals(thumbnailURL) && ! thumbnailDownloaded ) {
				thumbnailDownloaded = true;
				imageView.setImageBitmap(bitmap);
			}
		}
    }

	public NewsAdapter() {
		
		bitmapDownloadManager = BitmapDownloadManager.getInstance();
	}
	
    public View getView(int position, View convertView, ViewGroup parent) { 
    	
        final Context context = parent.getContext(); 
        if ( context != this.context ) {
        	this.context = context;
        	inflater = LayoutInflater.from(this.context); 
        }
        
        ViewHolder viewHolder;
        
        if ( convertView == null ) {
        	
            convertView = inflater.inflate(R.layout.news_item, null);
            viewHolder = new ViewHolder();
            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.photo);
            viewHolder.titleTextView = (TextView) convertView.findViewById(R.id.title);
            viewHolder.bodyTextView = (TextView) convertView.findViewById(R.id.body);
            viewHolder.votesTextView = (TextView) convertView.findViewById(R.id.votes);
            viewHolder.commentsTextView = (TextView) convertView.findViewById(R.id.comments);
            convertView.setTag(viewHolder);
            
        } else {
        	
        	viewHolder = (ViewHolder) convertView.getTag();
        }
        
        JSONArray news = getArray();
        
        JSONObject item = news.optJSONObject(position);       
        
        // A JSON null comes back as the text "null" and is mapped to null, which clears the text
        // view; a missing key gives "" instead.
        String title = item.optString("news_title");
        if ( title.equals("null") ) {
        	title = null;        	
        }
        viewHolder.titleTextView.setText(title);
     
        String body = item.optString("news_body");
        if ( body.equals("null") ) {
        	body = null;        	
        }
        viewHolder.bodyTextView.setText(body);

        String votes = item.optString("news_votes");
        // Only a JSON null shows as "0"; an absent news_votes key yields "" and an empty label.
        if ( votes.equals("null") ) {
        	votes = "0";        	
        }
        viewHolder.votesTextView.setText(votes);
        
        String comments = item.optString("news_num_comments");
        if ( comments.equals("null") ) {
        	comments = "0";        	
        }
        viewHolder.commentsTextView.setText(comments);
        
        try {
        	URL URLthumbnail = new URL(item.optString("thumbnail"));          	
        	// The work runs only when the URL differs from the one already bound, so rebinding the
        	// same entry keeps its image. The image is blanked first so a recycled row does not
        	// show the previous entry's picture.
        	if ( ! URLthumbnail.equals(viewHolder.thumbnailURL) ) {       		
        		viewHolder.thumbnailURL = URLthumbnail;
        		viewHolder.thumbnailDownloaded = false;
        		viewHolder.imageView.setImageBitmap(null);
        		if ( ! scrolling ) {
        			bitmapDownloadManager.requestBitmap(viewHolder.thumbnailURL, true, viewHolder);
        		}
        	}
        } catch (MalformedURLException e) {
        	// A missing or malformed thumbnail leaves the row with no image and no URL, so the
        	// idle pass skips it.
        	viewHolder.thumbnailURL = null;
        	viewHolder.imageView.setImageBitmap(null);
        }
          
        // With a single item both onFirstItemView and onLastItemView fire.
        if ( onAdapterBoundsListener != null ) {
        	// These callbacks fire every time the row at that position is bound, so listeners see
        	// repeats when the list scrolls back.
        	if ( position == 0 ) {
        		onAdapterBoundsListener.onFirstItemView(this);
        	}
        	if ( position == (news.length() - 1) ) {
        		onAdapterBoundsListener.onLastItemView(this);
        	}
        }
        
        return convertView; 
    }

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// NOOP
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

		switch ( scrollState ) {

		case OnScrollListener.SCROLL_STATE_IDLE:

			scrolling = false;
			
			// Only rows currently attached to the list are visited. A row skipped while scrolling
			// still holds its URL with the flag false and is requested here.
			final int count = view.getChildCount();
			for ( int i = 0; i < count; ++i ) {
				
				final View child = view.getChildAt(i);
				final Object tagObj = child.getTag();
				if ( tagObj instanceof ViewHolder ) {
					final ViewHolder viewHolder = (ViewHolder) tagObj;
					if ( viewHolder.thumbnailURL != null && ! viewHolder.thumbnailDownloaded ) {
		    			bitmapDownloadManager.requestBitmap(viewHolder.thumbnailURL, true, viewHolder);						
					}
				}
			}
						
			break;
			
		case OnScrollListener.SCROLL_STATE_FLING:
			
			scrolling = true;
			
			break;
			
		case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:

			scrolling = true;
			
			break;
			
		default:

			break;			
		}
	}

	public OnAdapterBoundsListener getOnAdapterBoundsListener() {
		
		return onAdapterBoundsListener;
	}

	public void setOnAdapterBoundsListener(
			OnAdapterBoundsListener onAdapterBoundsListener) {
		
		this.onAdapterBoundsListener = onAdapterBoundsListener;
	}	
}
