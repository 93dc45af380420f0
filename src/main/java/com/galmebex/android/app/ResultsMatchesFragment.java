/*
 * Lists result matches through a day-grouping adapter and opens the match screen when a row is
 * tapped. update starts one GetResultsMatches request at a time, guarded by the updating flag, and
 * shows the progress bar in place of the empty view. The listener clears the flag, shows the empty
 * view again and hands the collection array, or null, to the adapter. Because update may run
 * before onCreateView, the update code null-checks the widgets, and onCreateView re-applies the
 * loading state.
 */
package com.galmebex.android.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.galmebex.android.R;
import com.galmebex.android.api.Method;
import com.galmebex.android.api.ResponseParser;
import com.galmebex.android.api.match.GetResultsMatches;
import com.galmebex.android.widget.MatchesDayAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResultsMatchesFragment extends GalmebexFragment {
	/**
	 * True from the start of a request until its response arrives; update calls made in that time
	 * are ignored.
	 */
	private boolean updating = false;
	
	/**
	 * Does nothing without a match id or when the fragment is no longer attached to an activity.
	 * With finishCurrentActivity set, the hosting screen is finished before the match screen
	 * starts, so Back does not return to it.
	 */
	public void startMatchActivity(String matchId, boolean finishCurrentActivity) {
		if(matchId != null) {
			Activity activity = getActivity();
			if(activity != null) {
				Intent intent = new Intent(activity, MatchActivity.class);
				intent.putExtra(MatchActivity.INTENT_EXTRAS_STRING_MATCHID, matchId);
				if(finishCurrentActivity) {
					activity.finish();
				}
				startActivity(intent);
			}
		}
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context =getActivity();
        // Built in onCreate rather than onCreateView, so each new view reuses the same adapter and
        // the data it has loaded.
        matchesDayAdapter = new MatchesDayAdapter(true, context.getString(R.string.access_to_match));
        matchesDayAdapter.setEnabled(true);
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.results_matches, container, false);
		listView = (ListView)view.findViewById(R.id.list);
		listView.setEmptyView(view.findViewById(R.id.empty));
		listView.setAdapter(matchesDayAdapter);
		listView.setOnScrollListener(matchesDayAdapter);
		listView.setOnItemClickListener(new MatchDayItemClicked());
		progressBar = (ProgressBar)view.findViewById(R.id.progress);
		// A request started before the view existed only set the flag; its loading state is shown
		// here.
		if(updating) {
			progressBar.setVisibility(View.VISIBLE);
			listView.getEmptyView().setVisibility(View.GONE);
		}
		return view;
	}
	
	public void update(String token, String siteId, String competitionName) {
		// Either a token or a site id is enough; with both null, nothing is fetched.
		if(!updating && (token != null || siteId != null)) { 
			updating = true;
			if(progressBar != null) {
				progressBar.setVisibility(View.VISIBLE);
			}
			if(listView != null) {
				listView.getEmptyView().setVisibility(View.GONE);
			}
			GetResultsMatches getResultsMatches = new GetResultsMatches(new ResultsMatchesListener(), token, siteId);
			getResultsMatches.execute();
		}
	}
	
	private class ResultsMatchesListener implements Method.OnMethodResponseListener {
		@Override
		public void onMethodResponse(Method method, JSONObject jsonResponse) {
			updating = false;
			if(progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
			if(listView != null) {
				listView.getEmptyView().setVisibility(View.VISIBLE);
			}
			JSONObject dataObject = ResponseParser.getJSONObjectDataOrToastError(getActivity(), jsonResponse);
			if(dataObject == null) {
				// A null result clears the list, so matches from an earlier load are not kept.
				matchesDayAdapter.setArray(null);
			} else {
				JSONArray array = dataObject.optJSONArray("collection");
				matchesDayAdapter.setArray(array);
			}
		}
	}
	
	private class MatchDayItemClicked implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			JSONObject jsonObject = (JSONObject)matchesDayAdapter.getItem(position);
			if(jsonObject != null) {
				String matchId = jsonObject.optString("match_id");
				// optString gives "null" for a JSON null match id, and such a row opens nothing.
				if(!matchId.equals("null")) {
					startMatchActivity(matchId, true);
				}
			}
		}
	}
	
	private ListView listView;
	private MatchesDayAdapter matchesDayAdapter;
	private ProgressBar progressBar;
}
