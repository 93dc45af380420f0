/*
 * Lists album names from the adapter's JSON array as plain rows, or as single-choice rows when
 * built with CHOICE_MODE_SINGLE. The choice mode is fixed at construction and picks the platform
 * layout inflated for each new row.
 */
package com.galmebex.android.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import es.projectfarm.android.widget.JSONArrayAdapter;

import org.json.JSONObject;

public class MultimediaAlbumUploadAdapter extends JSONArrayAdapter {

	public enum ChoiceMode {
		CHOICE_MODE_NONE,
		CHOICE_MODE_SINGLE;
	}

	private Context context;
	private LayoutInflater inflater;
	private int padding;

	private ChoiceMode choiceMode;

	public MultimediaAlbumUploadAdapter(ChoiceMode choiceMode) {
		this.choiceMode = choiceMode;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Context context = parent.getContext();
		if (context != this.context) {
			this.context = context;
			inflater = LayoutInflater.from(context);
			// 16 density-independent pixels of padding, e.g. 32 pixels at density 2.0; it is
			// applied only to newly inflated rows.
			padding = (int) (16 * context.getResources().getDisplayMetrics().density);
		}
		TextView view = (TextView) convertView;
		if (convertView == null) {
			switch (choiceMode) {
			case CHOICE_MODE_SINGLE:
				view = (TextView) inflater.inflate(android.R.layout.simple_list_item_single_choice, null /* parent */);
				break;
			default:
				view = (TextView) inflater.inflate(android.R.layout.simple_list_item_1, null /* parent */);
			}
			view.setPadding(padding, padding, padding, padding);
		}
		JSONObject json = getArray().optJSONObject(position);
		String value = json.optString("album_name");
		// A JSON null album name arrives as the text null and is shown as empty.
		if (value.equals("null")) {
			value = null;
		}
		view.setText(value);
		return view;
	}
}
