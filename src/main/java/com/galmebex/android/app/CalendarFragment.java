package com.galmebex.android.app;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galmebex.android.R;
import com.galmebex.android.api.Method;
import com.galmebex.android.api.ResponseParser;
import com.galmebex.android.api.match.GetCalendar;
import com.galmebex.android.widget.MatchesDayAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

/** A fragment that shows the match day calendar. */
public class CalendarFragment extends GalmebexFragment
{
	/** Click listener for the previous and next match day buttons. */
	private class MatchDayClickListener implements android.view.View.OnClickListener
	{
		/** Whether or not the next match day button was clicked, otherwise the previous. */
		boolean next;
		
		/** 
		 * Constructs an instance with the given next indicator.
		 * 
		 * @param next whether or not the next match day button was clicked, otherwise the previous.
		 */
		public MatchDayClickListener(boolean next)
		{
			this.next = next;
		}
		
		@Override
		public void onClick(View v)
		{
			// Clicks before any calendar has loaded do nothing. At the first or last day the click
			// returns early instead of clamping, so no change is reported.
			if (calendar != null)
			{
				int matchDay;
				
				if (next)
				{
					matchDay = CalendarFragment.this.matchDay + 1;
					if (matchDay >= calendar.length())
						return;
				}
				else
				{
					matchDay = CalendarFragment.this.matchDay - 1;
					if (matchDay < 0)
						return;
				}
				
				// setMatchDay also updates the button icons, so a click lands on the same state as
				// a programmatic change.
				setMatchDay(matchDay);
				// Tracks the page view of the match day shown
				performAction(ACTION_TRACK_PAGE_VIEW);
			}			
		}
	}

	/** Event listener for method responses. */
	private class CalendarListener implements Method.OnMethodResponseListener
	{
		@Override
		public void onMethodResponse(Method method, JSONObject responseData)
		{
			// The flag is cleared first so that another update can start even when the response is
			// an error. The views are null while the fragment has no view, hence the checks.
			updating = false;

			if (progressBar != null)
				progressBar.setVisibility(View.GONE);
			if (listView != null)
				listView.getEmptyView().setVisibility(View.VISIBLE);

			// Null on an error, after a toast. The list is then emptied, but matchDay keeps its
			// previous index.
			calendar = ResponseParser.getJSONArrayDataOrToastError(getActivity(), responseData);

			if (calendar != null)
				setMatchDayCurrent();
			else
			{
				// Clear
				matchesDayAdapter.setArray(null);
			}
		}
	}
	
	/** Whether or not the data set is being updated. */
	boolean updating = false;
	
	private MatchesDayAdapter matchesDayAdapter;
	private JSONArray calendar = null;
	private int matchDay = 0;
	private String day;
	private TextView dayTextView;
	private ProgressBar progressBar;
	private ListView listView;
	private ImageButton previousImageButton;
	private ImageButton nextImageButton;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Created once and reused by each new view, so loaded matches survive the view being
		// rebuilt.
		matchesDayAdapter = new MatchesDayAdapter(false, null);		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Manually inflate the view
		View view = inflater.inflate(R.layout.calendar, container, false);
		
		dayTextView = (TextView)view.findViewById(R.id.day);
		// Restores the title computed by setMatchDay, which can run while there is no view.
		dayTextView.setText(day);
		
		listView = (ListView)view.findViewById(R.id.list);
		// Set basic empty view
		listView.setEmptyView(view.findViewById(R.id.empty));
		listView.setAdapter(matchesDayAdapter);
		listView.setOnScrollListener(matchesDayAdapter);

		progressBar = (ProgressBar)view.findViewById(R.id.progress);
		
		previousImageButton = (ImageButton)view.findViewById(R.id.previous);
		previousImageButton.setOnClickListener(new MatchDayClickListener(false));
		
		nextImageButton = (ImageButton)view.findViewById(R.id.next);
		nextImageButton.setOnClickListener(new MatchDayClickListener(true));
		
		// If a request is still running when the view is rebuilt, show the progress bar instead of
		// the empty view.
		if (updating)
		{
			progressBar.setVisibility(View.VISIBLE);
			listView.getEmptyView().setVisibility(View.GONE);
		}
	
		return view;
	}

	/**
	 * Gets the calendar data for the given token or site ID and updates the match day list view.
	 * 
	 * @param token the token to request the data with or null.
	 * @param siteId the ID of the site to show the data of or null.
	 * @return whether or not the update was started.
	 */
	public boolean update(String token, String siteId)
	{		
		// Test if it is already updating
		if (!updating && (token != null || siteId != null))
		{
			updating = true;
			
			if (progressBar != null)
				progressBar.setVisibility(View.VISIBLE);
			if (listView != null)
				listView.getEmptyView().setVisibility(View.GONE);
			
			// Start method
			GetCalendar method = new GetCalendar(new CalendarListener(), token, siteId);
			method.execute();

			return true;
		}

		return false;
	}
	
	/** 
	 * Gets whether or not the calendar is actually updating.
	 * 
	 * @return whether or not the calendar is actually updating.
	 */
	public boolean isUpdating()
	{
		return updating;
	}
	
	/** 
	 * Gets the number of available match days.
	 * 
	 * @return the number of available match days.
	 */
	public int getMatchDayCount()
	{
		return calendar == null ? 0 : calendar.length();
	}
	
	/** 
	 * Sets the given match day.
	 *  
	 * @param matchDay the match day.
	 */
	public void setMatchDay(int matchDay)
	{
		// Does nothing without a calendar or with an empty one. The index is clamped to
		// 0..count-1; e.g. with 5 days a request for 7 shows day 4 with the next icon blanked. The
		// blank icon only marks the ends, and the buttons stay clickable.
		if (calendar != null)
		{
			int matchDayCount = calendar.length();
			if (matchDayCount != 0)
			{
				if (matchDay <= 0)
				{
					matchDay = 0;
				
					// Disable previous button
					if (previousImageButton != null)
						previousImageButton.setImageResource(R.drawable.ic_content_none);
				}
				else
				{
					// Enable previous button
					if (previousImageButton != null)
						previousImageButton.setImageResource(R.drawable.ic_content_prev);
				}

				if (matchDay >= matchDayCount)
					matchDay = matchDayCount - 1;
				
				if (matchDay == matchDayCount - 1)
				{
					// Disable next button
					if (nextImageButton != null)
						nextImageButton.setImageResource(R.drawable.ic_content_none);
				}
				else
				{
					// Enable next button
					if (nextImageButton != null)
						nextImageButton.setImageResource(R.drawable.ic_content_next);
				}
				
				// If this entry is not an object, the list, the title and matchDay keep their old
				// values.
				JSONObject calendarMatchday = calendar.optJSONObject(matchDay);
	
				if (calendarMatchday != null)
				{
					// Update the matches
					JSONArray jsonMatches = calendarMatchday.optJSONArray("matches");					
					matchesDayAdapter.setArray(jsonMatches);
					
					// Update the name
					String matchDayValue = calendarMatchday.optString("match_day_value");
					// Correct some errors in match_day_value
					if (matchDayValue.equals("null"))
						matchDayValue = "";
					
					// getActivity is null while detached; day is then null and the title is left
					// blank.
					Context context = getActivity();
					if (context != null)
						day = String.format(context.getString(R.string.match_day), matchDayValue);
					else
						day = null;
					
					if (dayTextView != null)
						dayTextView.setText(day);
					
					this.matchDay = matchDay;
				}
			}
		}
	}
	
	/**
	 * Sets the current match day.
	 */
	public void setMatchDayCurrent()
	{
		if (calendar != null)
		{
			int matchDayCount = calendar.length(); 
			
			// Falls back to the first day when no entry is flagged current; the first flagged
			// entry wins.
			int currentMatchDay = 0;
			for (int i = 0; i < matchDayCount; i++)
			{
				JSONObject calendarMatchday = calendar.optJSONObject(i);
				
				if (calendarMatchday != null)
				{
					boolean matchDayCurrent = calendarMatchday.optBoolean("match_day_current", false);
					
					if (matchDayCurrent)
					{
						currentMatchDay = i;
						break;
					}
				}
			}
			
			setMatchDay(currentMatchDay);
		}
	}
}
