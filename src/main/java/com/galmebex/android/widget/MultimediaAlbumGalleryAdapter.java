/*
 * Shows each album object of the adapter's JSON array as a row with the album's name and a
 * localised count of photos or videos. getView inflates a new row or reuses one through
 * ViewHolder. setMode switches the plural resource used for the count and redraws the list.
 */
package com.galmebex.android.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galmebex.android.R;

import es.projectfarm.android.widget.JSONArrayAdapter;

import org.json.JSONObject;

public class MultimediaAlbumGalleryAdapter extends JSONArrayAdapter {

	public enum Mode {
		PHOTOS,
		VIDEOS;
	}

	private static class ViewHolder {

		TextView albumTextView;
		TextView countTextView;
	}

	private Context context;
	private LayoutInflater inflater;

	/**
	 * Plural resource for the count line; it starts as photos and only setMode changes it.
	 */
	private int countStringResource = R.plurals.int_photos;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Context context = parent.getContext();
		ViewHolder viewHolder;
		// The inflater is rebuilt only when the list's context changes.
		if (context != this.context) {
			this.context = context;
			inflater = LayoutInflater.from(context);
		}
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.multimedia_album_gallery_item, null /* parent */);
			viewHolder = new ViewHolder();
			viewHolder.albumTextView = (TextView) convertView.findViewById(R.id.album);
			viewHolder.countTextView = (TextView) convertView.findViewById(R.id.count);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		JSONObject json = getArray().optJSONObject(position);
		String value;
		value = json.optString("album_name");
		if (value.equals("null")) {
			value = null;
		}
		viewHolder.albumTextView.setText(value);
		// A missing count gives 0. The count is passed twice, so it both picks the plural form and
		// fills in the number.
		int count = json.optInt("album_count_pic", 0);
		viewHolder.countTextView.setText(context.getResources().getQuantityString(countStringResource, count, count));
		return convertView;
	}

	public void setMode(Mode mode) {
		if (mode == Mode.VIDEOS) {
			countStringResource = R.plurals.int_videos;
		} else {
			countStringResource = R.plurals.int_photos;
		}
		notifyDataSetChanged();
	}
}
