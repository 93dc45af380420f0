/*
 * Always shows five slots. Positions covered by the team array are drawn by the parent
 * TeamsAdapter, and the remaining positions show an "add" row. Two view types keep the list from
 * handing a team row to an add slot or the other way round.
 */
package com.galmebex.android.widget;

import android.view.View;
import android.view.ViewGroup;

import com.galmebex.android.R;

public class FavoriteTeamsAdapter extends TeamsAdapter {
	private static final int COUNT = 5;
	private static final int VIEW_ITEM = 1;
	private static final int VIEW_ADD = 0;

	@Override
	public int getCount() {
		return COUNT;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		int length = getArray().length();
		return position < length ? VIEW_ITEM : VIEW_ADD;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		updateContext(parent.getContext());

		int length = getArray().length();
		// With two teams, positions 0–1 are team rows and 2–4 are add rows. Add rows ignore
		// convertView and are inflated fresh each time.
		return position >= length ? getInflater().inflate(R.layout.teams_add_item, null) : super.getView(position, convertView, parent);
	}
}
