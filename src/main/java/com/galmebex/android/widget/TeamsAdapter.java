/*
 * Binds each team of the JSON array to a recycled teams_item row with the team alias, a
 * description built from the team name, and a shield image fetched through the shared
 * BitmapDownloadManager. The row's ViewHolder is both the view cache and the download callback.
 * Shield requests are made in getView only when the list is not scrolling. On reaching idle,
 * onScrollStateChanged requests the shields of visible rows that still lack one. updateContext
 * keeps the inflater in step with the parent's context.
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
 * Adapter que conecta una colección de equipos en JSON con una vista
 * 
 */
public class TeamsAdapter extends JSONArrayAdapter implements OnScrollListener {

    private Context context;
    private LayoutInflater inflater;
    
    private boolean scrolling = false;
	
	private BitmapDownloadManager bitmapDownloadManager;
	
	/**
	 * Tracks the shield URL bound to the row and whether its bitmap has arrived, so a recycled row
	 * can ignore deliveries for an entry it no longer shows.
	 */
	private class ViewHolder implements BitmapConsumer {
    	
        ImageView shieldImageView;
        TextView teamTextView;
        TextView descriptionTextView;
        
        URL shieldURL = null;
        boolean shieldDownloaded = false;

		@Override
		public void onBitmapAvailable(URL urlBitmap, Bitmap bitmap) {
			
			if ( urlBitmap.equals(shieldURL) && ! shieldDownloaded ) {
				
				// This is set even when the bitmap is null, so the idle pass does not retry that
				// delivery and the image stays empty.
				shieldDownloaded = true;				
				
				if ( bitmap == null ) {
				
					shieldImageView.setImageBitmap(null);
					
				} else {
					
					shieldImageView.setImageBitmap(bitmap);
				}
			}
		}
    }

	public TeamsAdapter() {
		
		super();
		
		bitmapDownloadManager = BitmapDownloadManager.getInstance();
	}

	/**
	 * Returns null until getView has run once, since the inflater is created from the first
	 * parent's context.
	 */
	public LayoutInflater getInflater() {
		
		return inflater;
	}
	
	@Override
	public int getViewTypeCount() {
		
		return 2;
	}
	
    public View getView(int position, View convertView, ViewGroup parent) { 
    	
    	updateContext(parent.getContext());
        
        ViewHolder viewHolder;
        
        if ( convertView == null ) {
        	
            convertView = inflater.inflate(R.layout.teams_item, null);
            viewHolder = new ViewHolder();
            viewHolder.shieldImageView = (ImageView) convertView.findViewById(R.id.shield);
            viewHolder.teamTextView = (TextView) convertView.findViewById(R.id.team);
            viewHolder.descriptionTextView = (TextView) convertView.findViewById(R.id.description);
            convertView.setTag(viewHolder);
            
        } else {
        	
        	viewHolder = (ViewHolder) convertView.getTag();
        }
        
        JSONArray teams = getArray();
        
        JSONObject currentTeamsItem = teams.optJSONObject(position);       
        
        String teamAlias = currentTeamsItem.optString("team_alias");
        if ( teamAlias.equals("null") ) {
        	teamAlias = null;       
        }
        viewHolder.teamTextView.setText(teamAlias);
        
        String teamName = currentTeamsItem.optString("team_name");
        if ( teamName.equals("null") ) {
        	teamName = null;
        }
        
        // Only a JSON null clears the description; a missing team_name key gives "", which is
        // still passed into the format string resource.
        if ( teamName != null ) {
        	viewHolder.descriptionTextView.setText(String.format(context.getString(R.string.string_social_network), teamName));
        } else {
        	viewHolder.descriptionTextView.setText(null);
        }
                
        try {
        	URL URLshield = new URL(currentTeamsItem.optString("shield"));          	
        	// An unchanged URL skips the request, so rebinding keeps the shown shield. A new URL
        	// blanks the image first so the previous team's shield does not linger.
        	if ( ! URLshield.equals(viewHolder.shieldURL) ) {       		
        		viewHolder.shieldURL = URLshield;
        		viewHolder.shieldDownloaded = false;
        		viewHolder.shieldImageView.setImageBitmap(null);
        		if ( ! scrolling ) {
        			bitmapDownloadManager.requestBitmap(viewHolder.shieldURL, true, viewHolder);
        		}
        	}
        } catch (MalformedURLException e) {
        	// With no valid shield URL, the idle pass never requests an image for this row.
        	viewHolder.shieldURL = null;
        	viewHolder.shieldImageView.setImageBitmap(null);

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

		// The flag is cleared before the loop, so rows bound from now on request their shields
		// directly in getView.
		case OnScrollListener.SCROLL_STATE_IDLE:

			scrolling = false;
			
			final int count = view.getChildCount();
			for ( int i = 0; i < count; ++i ) {
				
				final View child = view.getChildAt(i);
				final Object tagObj = child.getTag();
				if ( tagObj instanceof ViewHolder ) {
					final ViewHolder viewHolder = (ViewHolder) tagObj;
					if ( viewHolder.shieldURL != null && ! viewHolder.shieldDownloaded ) {
						bitmapDownloadManager.requestBitmap(viewHolder.shieldURL, true, viewHolder);						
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

    /**
     * The contexts are compared by identity, and the inflater is recreated only when a different
     * Context instance arrives.
     */
    protected void updateContext(final Context context) {
    	
        if ( context != this.context ) {
        	
        	this.context = context;
        	inflater = LayoutInflater.from(this.context); 
        }
    }
}
