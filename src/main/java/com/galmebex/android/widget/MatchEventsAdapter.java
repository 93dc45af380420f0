/*
 * Binds a match's event timeline from a JSON array. Each row shows the minute and a text with a
 * 20dp icon on its left. The numeric event_action_id picks both a string resource and an icon, and
 * the string is used as a format into which the player name is put. Icon size and padding are
 * converted to pixels from the screen density and recomputed, together with the inflater, whenever
 * the parent Context changes. Rows are disabled, and an id of 0 yields an empty row.
 */
package com.galmebex.android.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galmebex.android.R;

import es.projectfarm.android.widget.JSONArrayAdapter;

import org.json.JSONObject;

public class MatchEventsAdapter extends JSONArrayAdapter {
	private static class ViewHolder {
		TextView minuteTextView;
		TextView eventTextView;
	}

	private Context context;
	private LayoutInflater inflater;
	/**
	 * Square bounds given to every icon, in pixels: at density 2.0 it is 40x40, with 16px of
	 * padding.
	 */
	private Rect eventDrawableBounds;
	private int eventDrawablePadding;
	/**
	 * One shared solid light-gray square drawn for events that have no icon of their own, and for
	 * unknown ids.
	 */
	private ColorDrawable noEventImageDrawable = new ColorDrawable(0xFFF2F2F2);

	@Override
	public boolean isEnabled(int position) {
		// No event row can be selected or clicked.
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		JSONObject item;

		Context context = parent.getContext();
		if (context != this.context) {
			this.context = context;
			inflater = LayoutInflater.from(context);
			float density = context.getResources().getDisplayMetrics().density;
			// The cast truncates: at density 1.5 the icon is 30px, and the padding (8 × 1.5 =
			// 12.0) is 12px.
			int eventDrawableSize = (int) (20f * density);
			eventDrawableBounds = new Rect(0, 0, eventDrawableSize, eventDrawableSize);
			eventDrawablePadding = (int) (8f * density);
		}

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.match_events_item, null);

			viewHolder = new ViewHolder();
			viewHolder.minuteTextView = (TextView) convertView.findViewById(R.id.minute);
			viewHolder.eventTextView = (TextView) convertView.findViewById(R.id.event);
			// The padding does not change from row to row, so it is set only once, when the row is
			// inflated.
			viewHolder.eventTextView.setCompoundDrawablePadding(eventDrawablePadding);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		item = getArray().optJSONObject(position);

		// optInt returns 0 for a missing or non-numeric id, which sends the row to the blank
		// branch below.
		int event = item.optInt("event_action_id");

		if (event != 0) {
			String eventString;
			Drawable eventDrawable;

			switch (event) {
				// Match end (-2) and match start (-1) share the e0 icon.
				case -2:
					eventString = context.getString(R.string.match_end);
					eventDrawable = context.getResources().getDrawable(R.drawable.e0);
					break;
				case -1:
					eventString = context.getString(R.string.match_start);
					eventDrawable = context.getResources().getDrawable(R.drawable.e0);
					break;
				case 1:
					eventString = context.getString(R.string.goal);
					eventDrawable = context.getResources().getDrawable(R.drawable.e1);
					break;
				case 2:
					eventString = context.getString(R.string.own_goal);
					eventDrawable = context.getResources().getDrawable(R.drawable.e2);
					break;
				case 3:
					eventString = context.getString(R.string.penalty_goal);
					eventDrawable = context.getResources().getDrawable(R.drawable.e3);
					break;
				case 4:
					eventString = context.getString(R.string.yellow_card);
					eventDrawable = context.getResources().getDrawable(R.drawable.e4);
					break;
				case 5:
					eventString = context.getString(R.string.red_card);
					eventDrawable = context.getResources().getDrawable(R.drawable.e5);
					break;
				case 6:
					eventString = context.getString(R.string.double_warning);
					eventDrawable = context.getResources().getDrawable(R.drawable.e6);
					break;
				case 7:
					eventString = context.getString(R.string.starter);
					eventDrawable = noEventImageDrawable;
					break;
				case 8:
					eventString = context.getString(R.string.gets_out);
					eventDrawable = context.getResources().getDrawable(R.drawable.e8);
					break;
				case 9:
					eventString = context.getString(R.string.gets_in);
					eventDrawable = context.getResources().getDrawable(R.drawable.e9);
					break;
				case 10:
					eventString = context.getString(R.string.yellow_card_and_sendingoff);
					eventDrawable = noEventImageDrawable;
					break;
				case 11:
					eventString = context.getString(R.string.penalty_missed);
					eventDrawable = noEventImageDrawable;
					break;
				case 12:
					eventString = context.getString(R.string.assist);
					eventDrawable = context.getResources().getDrawable(R.drawable.e12);
					break;
				default:
					// An unrecognised id formats as just the player name, with the placeholder
					// icon.
					eventString = "%s";
					eventDrawable = noEventImageDrawable;
			}

			String text = item.optString("event_min");
			// A minute of "45" is shown as "45'"; an empty value or a JSON null ("null") clears
			// the cell.
			if (!text.equals("null") && text.length() != 0) {
				viewHolder.minuteTextView.setText(text + "'");
			} else {
				viewHolder.minuteTextView.setText(null);
			}

			text = item.optString("event_player_name");
			if (!text.equals("null") && text.length() > 0) {
				// String.format puts the player name into the chosen string; with no usable name
				// an empty string is put in its place.
				viewHolder.eventTextView.setText(String.format(eventString, text));
			} else {
				viewHolder.eventTextView.setText(String.format(eventString, ""));
			}

			// setCompoundDrawables draws a drawable only at the bounds already set on it, so the
			// bounds must be applied first.
			eventDrawable.setBounds(eventDrawableBounds);
			viewHolder.eventTextView.setCompoundDrawables(eventDrawable, null, null, null);
		} else {
			// The minute, text and icon are all cleared so a recycled row shows nothing from the
			// event it showed before.
			viewHolder.minuteTextView.setText(null);
			viewHolder.eventTextView.setText(null);
			viewHolder.eventTextView.setCompoundDrawables(null, null, null, null);
		}

		return convertView;
	}
}
