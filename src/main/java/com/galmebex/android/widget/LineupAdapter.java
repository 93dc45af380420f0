/*
 * Shows a match lineup as rows that pair the home and away player at the same index. The row count
 * is the longer of the two lists, and the shorter side is blank in the extra rows. setData
 * replaces both lists and refreshes the list. The rows cannot be selected, and getItem gives no
 * data, so callers read players through the index getters.
 */
package com.galmebex.android.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galmebex.android.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class LineupAdapter extends BaseAdapter {
	private static class ViewHolder {
		TextView homeNumberTextView;
		TextView homeNameTextView;
		TextView awayNumberTextView;
		TextView awayNameTextView;
	}

	private Context context;
	LayoutInflater inflater;
	/**
	 * Stays 0 until setData succeeds, so the list starts empty.
	 */
	int count = 0;
	/**
	 * Start as empty arrays so that getView and the getters work before setData is called.
	 */
	JSONArray homePlayers = new JSONArray();
	JSONArray awayPlayers = new JSONArray();

	@Override
	public boolean isEnabled(int position) {
		// Every row is disabled, so no lineup row responds to clicks.
		return false;
	}

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public Object getItem(int position) {
		// Returns no data; getHomePlayer and getAwayPlayer give the players for a row.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;

		Context context = parent.getContext();
		if (context != this.context) {
			this.context = context;
			inflater = LayoutInflater.from(context);
		}

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.lineup_item, null);

			viewHolder = new ViewHolder();
			viewHolder.homeNumberTextView = (TextView) convertView.findViewById(R.id.homeNumber);
			viewHolder.homeNameTextView = (TextView) convertView.findViewById(R.id.homeName);
			viewHolder.awayNameTextView = (TextView) convertView.findViewById(R.id.awayName);
			viewHolder.awayNumberTextView = (TextView) convertView.findViewById(R.id.awayNumber);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// optJSONObject returns null past the end of the shorter list; with 11 home and 9 away
		// players, rows 9 and 10 get null for the away side and show it blank.
		JSONObject homePlayer = homePlayers.optJSONObject(position);
		JSONObject awayPlayer = awayPlayers.optJSONObject(position);
		String text;

		if (homePlayer != null) {
			text = homePlayer.optString("dorsal_player");
			if (!text.equals("null")) {
				viewHolder.homeNumberTextView.setText(text);
			} else {
				// "null" is the text optString gives for a JSON null value, and it is shown as an
				// empty cell.
				viewHolder.homeNumberTextView.setText(null);
			}

			text = homePlayer.optString("player_name");
			if (!text.equals("null")) {
				viewHolder.homeNameTextView.setText(text);
			} else {
				viewHolder.homeNameTextView.setText(null);
			}
		} else {
			// Both home cells are cleared so a recycled row does not keep the previous player.
			viewHolder.homeNumberTextView.setText(null);
			viewHolder.homeNameTextView.setText(null);
		}

		if (awayPlayer != null) {
			text = awayPlayer.optString("dorsal_player");
			if (!text.equals("null")) {
				viewHolder.awayNumberTextView.setText(text);
			} else {
				viewHolder.awayNumberTextView.setText(null);
			}

			text = awayPlayer.optString("player_name");
			if (!text.equals("null")) {
				viewHolder.awayNameTextView.setText(text);
			} else {
				viewHolder.awayNameTextView.setText(null);
			}
		} else {
			viewHolder.awayNumberTextView.setText(null);
			viewHolder.awayNameTextView.setText(null);
		}

		return convertView;
	}

	public void setData(JSONObject data) {
		// A null argument is ignored: the previous lineup stays and no refresh is sent.
		if (data != null) {
			homePlayers = data.optJSONArray("players_home");
			awayPlayers = data.optJSONArray("players_away");

			// If either list is missing, both are reset to empty, so count becomes 0 and neither
			// side is shown.
			if (homePlayers == null || awayPlayers == null) {
				homePlayers = new JSONArray();
				awayPlayers = new JSONArray();
			}

			int homePlayersLength = homePlayers.length();
			int awayPlayersLength = awayPlayers.length();

			// count is the larger length; with 11 and 9 it is 11.
			if (homePlayersLength > awayPlayersLength) {
				count = homePlayersLength;
			} else {
				count = awayPlayersLength;
			}

			// Tells the attached list to rebind with the new count and players.
			notifyDataSetChanged();
		}
	}

	/**
	 * Returns null when position is past the end of the home list.
	 */
	public JSONObject getHomePlayer(int position) {
		return homePlayers.optJSONObject(position);
	}

	public JSONObject getAwayPlayer(int position) {
		return awayPlayers.optJSONObject(position);
	}
}
