/*
 * Reads and updates the per-page fields of photo entries held in the inherited collection, indexed
 * by pager position. Each accessor looks up the entry with optJSONObject. When the position holds
 * no object, the getters fall back to an empty title, a zero count or a null URL, so callers need
 * not range-check. The setters write counts back into the same JSON objects, so later getters for
 * that position see the new value.
 */
package com.galmebex.android.widget;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter que conecta datos JSON con vistas que representan fotos del Multimedia para cada página del ViewPager
 *
 */
public class MultimediaPhotoCollectionPagerAdapter extends MultimediaCollectionPagerAdapter {

	public String getTitle(int position) {

		String title;
		JSONObject page = getCollection().optJSONObject(position);
		
		if ( page == null ) {
			title = "";
		} else {

			// optString yields the text "null" for a JSON null and "" for a missing key, so both
			// end up as an empty title.
			title = page.optString("photo_title");
			if ( title.equals("null") ) {
				title = "";
			}
		}
		
		return title;
	}	
	
	public int getVotesCount(int position) {
		
		int votes;
		JSONObject page = getCollection().optJSONObject(position);
		
		if ( page == null ) {
			votes = 0;
		} else {
			votes = page.optInt("photo_num_votes");
		}
		
		return votes;
	}

	public void setVotesCount(int position, int value) {
		
		// A negative count is ignored and the stored value is left as it was.
		if ( value >= 0 ) {
			
			JSONObject page = getCollection().optJSONObject(position);
			if ( page != null ) {
				try {
					page.put("photo_num_votes", value);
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
			comments = page.optInt("photo_num_comments");
		}
		
		return comments;
	}
	
	public void setCommentsCount(int position, int value) {
		
		if ( value >= 0 ) {
		
			JSONObject page = getCollection().optJSONObject(position);
			if ( page != null ) {
				try {
					page.put("photo_num_comments", value);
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
				// A missing photo_original gives "", which the URL constructor rejects, so the
				// method returns null instead of throwing.
				imageURL = new URL(page.optString("photo_original"));
			} catch (MalformedURLException e) {
				imageURL = null;
			}
		}					
		
		return imageURL;
	}
	
	public boolean isScrollable(int position) {
		
		return true;
	}

	public boolean isClickable(int position) {
		
		return false;
	}
}
