/*
 * Gives pager access to the fields of video entries in the inherited collection: title, vote and
 * comment counts, and a preview image URL taken from the thumbnail key. It works the same way as
 * the photo adapter, with the same null, zero and empty fallbacks for positions without an object.
 * It differs in reporting its pages as not scrollable but clickable. The count setters update the
 * shared JSON entry in place and skip negative values.
 */
package com.galmebex.android.widget;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter que conecta datos JSON con vistas que representan videos del Multimedia para cada página del ViewPager
 *
 */
public class MultimediaVideoCollectionPagerAdapter extends MultimediaCollectionPagerAdapter {

	public String getTitle(int position) {

		String title;
		JSONObject page = getCollection().optJSONObject(position);
		
		if ( page == null ) {
			title = "";
		} else {

			// A JSON null arrives from optString as the text "null" and is turned into an empty
			// title, while a missing key already gives "".
			title = page.optString("video_title");
			if ( title.equals("null") ) {
				title = "";
			}
		}
		
		return title;
	}	
	
	public int getVotesCount(int position) {
		
		int votes;
		JSONObject page =getCollection().optJSONObject(position);
		
		if ( page == null ) {
			votes = 0;
		} else {
			// optInt gives 0 when the key is missing or not numeric, the same result as an absent
			// page.
			votes = page.optInt("video_num_votes");
		}
		
		return votes;
	}

	public void setVotesCount(int position, int value) {
		
		if ( value >= 0 ) {
			
			JSONObject page = getCollection().optJSONObject(position);
			if ( page != null ) {
				try {
					page.put("video_num_votes", value);
				} catch (JSONException e) {
				}
			}
		}
	}	

	public int getCommentsCount(int position) {
		
		int comments;
		JSONObject page = getCollection().optJSONObject(position);
		
		if ( page == null ) {
			comments = 0;
		} else {
			comments = page.optInt("video_num_comments");
		}
		
		return comments;
	}
	
	public void setCommentsCount(int position, int value) {
		
		if ( value >= 0 ) {
		
			JSONObject page = getCollection().optJSONObject(position);
			if ( page != null ) {
				try {
					page.put("video_num_comments", value);
				} catch (JSONException e) {
				}
			}
		}
	}	

	public URL getImageURL(int position) {
		
		URL imageURL;
		
		JSONObject page = getCollection().optJSONObject(position);
		if ( page == null ) {
			imageURL = null;
		} else {
			try {
				// The page image is the video's thumbnail; an absent or malformed value ends in
				// the catch and a null URL.
				imageURL = new URL(page.optString("thumbnail"));
			} catch (MalformedURLException e) {
				imageURL = null;
			}
		}					
		
		return imageURL;
	}

	public boolean isScrollable(int position) {
		
		return false;
	}

	public boolean isClickable(int position) {
		
		return true;
	}
}
