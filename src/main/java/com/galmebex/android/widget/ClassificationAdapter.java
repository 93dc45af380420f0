/*
 * Binds each JSON object in the adapter's array to one row of a league table: position, team,
 * played, won, drawn, lost, goals scored, goals against and points. Rows are recycled, and a
 * ViewHolder kept in the row's tag saves the child views so they are looked up only once per
 * inflated row. The inflater is cached for the parent's Context and rebuilt only when that Context
 * changes. Backgrounds alternate by row parity.
 */
package com.galmebex.android.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galmebex.android.R;

import es.projectfarm.android.widget.JSONArrayAdapter;

import org.json.JSONObject;

public class ClassificationAdapter extends JSONArrayAdapter {
	/**
	 * Holds the nine child views found when a row is first inflated, so a recycled row is rebound
	 * without calling findViewById again.
	 */
	private static class ViewHolder {
		LinearLayout containerLayout;
		TextView positionTextView;
		TextView teamTextView;
		TextView playedTextView;
		TextView winTextView;
		TextView drawnTextView;
		TextView lostTextView;
		TextView scoredTextView;
		TextView againstTextView;
		TextView pointsTextView;
	}

	/**
	 * Context of the last parent seen, compared by identity to decide when the cached inflater
	 * must be rebuilt; it is null before the first call, so the first call always builds one.
	 */
	private Context context;
	private LayoutInflater inflater;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		JSONObject item;

		Context context = parent.getContext();
		if (context != this.context) {
			this.context = context;
			inflater = LayoutInflater.from(context);
		}

		if (convertView == null) {
			// Inflated with no parent; the list attaches the returned view itself after getView
			// returns.
			convertView = inflater.inflate(R.layout.classification_item, null);

			viewHolder = new ViewHolder();
			viewHolder.containerLayout = (LinearLayout) convertView.findViewById(R.id.container);
			viewHolder.positionTextView = (TextView) convertView.findViewById(R.id.position);
			viewHolder.teamTextView = (TextView) convertView.findViewById(R.id.team);
			viewHolder.playedTextView = (TextView) convertView.findViewById(R.id.played);
			viewHolder.winTextView = (TextView) convertView.findViewById(R.id.win);
			viewHolder.drawnTextView = (TextView) convertView.findViewById(R.id.drawn);
			viewHolder.lostTextView = (TextView) convertView.findViewById(R.id.lost);
			viewHolder.scoredTextView = (TextView) convertView.findViewById(R.id.scored);
			viewHolder.againstTextView = (TextView) convertView.findViewById(R.id.against);
			viewHolder.pointsTextView = (TextView) convertView.findViewById(R.id.points);

			convertView.setTag(viewHolder);
		} else {
			// A recycled row already carries the holder stored by setTag when it was inflated.
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// The row's data comes straight from the backing array at the same index as the list
		// position.
		item = getArray().optJSONObject(position);
		String text;

		// Alternate row backgrounds
		if ((position & 1) == 1) {
			// Odd positions get light gray and even ones white; for example position 3 & 1 is 1,
			// so it is gray, and position 4 & 1 is 0, so it is white. Both branches set a
			// background, so a recycled row never keeps the colour of its previous position.
			viewHolder.containerLayout.setBackgroundResource(R.color.light_gray);
		} else {
			viewHolder.containerLayout.setBackgroundResource(android.R.color.white);
		}

		// optString returns "" for a missing key and the text "null" for a JSON null value. The
		// literal "null" is mapped to an empty cell rather than shown, and the same rule is
		// applied to every column below.
		text = item.optString("position");
		if (!text.equals("null")) {
			viewHolder.positionTextView.setText(text);
		} else {
			// Setting null also clears text left over from the row this view showed before.
			viewHolder.positionTextView.setText(null);
		}

		text = item.optString("team_name");
		if (!text.equals("null")) {
			viewHolder.teamTextView.setText(text);
		} else {
			viewHolder.teamTextView.setText(null);
		}

		text = item.optString("played");
		if (!text.equals("null")) {
			viewHolder.playedTextView.setText(text);
		} else {
			viewHolder.playedTextView.setText(null);
		}

		text = item.optString("win");
		if (!text.equals("null")) {
			viewHolder.winTextView.setText(text);
		} else {
			viewHolder.winTextView.setText(null);
		}

		text = item.optString("drawn");
		if (!text.equals("null")) {
			viewHolder.drawnTextView.setText(text);
		} else {
			viewHolder.drawnTextView.setText(null);
		}

		text = item.optString("lost");
		if (!text.equals("null")) {
			viewHolder.lostTextView.setText(text);
		} else {
			viewHolder.lostTextView.setText(null);
		}

		text = item.optString("goals_scored");
		if (!text.equals("null")) {
			viewHolder.scoredTextView.setText(text);
		} else {
			viewHolder.scoredTextView.setText(null);
		}

		text = item.optString("goals_against");
		if (!text.equals("null")) {
			viewHolder.againstTextView.setText(text);
		} else {
			viewHolder.againstTextView.setText(null);
		}

		text = item.optString("points");
		if (!text.equals("null")) {
			viewHolder.pointsTextView.setText(text);
		} else {
			viewHolder.pointsTextView.setText(null);
		}

		return convertView;
	}
}
