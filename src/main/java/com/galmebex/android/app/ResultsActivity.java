/*
 * Shows a three-page pager of results, classification and calendar for the first competition the
 * server returns for the session's site. onCreate connects a ViewPager and a title indicator to
 * one provider that builds the pages and logs page views. Unless a competition id was restored
 * from saved state, onCreate then starts a GetCompetitions request. The adapter creates each page
 * fragment on demand, stores it in a field and fills it at once through the matching update
 * method. The classification page also needs the competition id, so it is filled either when its
 * page is created or when the competition response arrives, whichever happens second.
 */
package com.galmebex.android.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.Toast;

import com.galmebex.android.R;
import com.galmebex.android.api.Method;
import com.galmebex.android.api.ResponseParser;
import com.galmebex.android.api.match.GetCompetitions;
import com.galmebex.android.widget.SectionsFragmentPagerAdapter;
import com.jakewharton.android.viewpagerindicator.TitlePageIndicator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResultsActivity extends GalmebexActivity {
	/**
	 * Id of the competition whose classification is shown. It stays null until the competition
	 * response supplies it or saved state restores it, and while it is null the classification
	 * update does nothing.
	 */
	private String competitionId = null;
	private String competitionName = null;
	
	public void updateResultsMatchesFragment() {
		// Does nothing until the pager has created the results page; getFragment calls this again
		// when it does.
		if(resultsMatchesFragment != null) {
			Session session = getSession();
			resultsMatchesFragment.update(session.getToken(), session.getSiteId(), competitionName);
		}
	}
	
	public void updateClassificationFragment() {
		// Both checks are needed because the competition request and the page creation can finish
		// in either order, and each path calls this once its own half is ready.
		if(competitionId != null && classificationFragment != null) {
			Session session = getSession();
			classificationFragment.update(session.getToken(), session.getSiteId(), competitionId, competitionName);
		}
	}
	
	public void updateCalendarFragment() {
		if(calendarFragment != null) {
			Session session = getSession();
			calendarFragment.update(session.getToken(), session.getSiteId());
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.results);
		titlePageIndicator = (TitlePageIndicator)findViewById(R.id.indicator);
		viewPager = (ViewPager)findViewById(R.id.pager);
		ResultsFragmentProvider fragmentProvider = new ResultsFragmentProvider();
        titlePageIndicator.setOnPageChangeListener(fragmentProvider);
        viewPager.setAdapter(new SectionsFragmentPagerAdapter(getSupportFragmentManager(), fragmentProvider));
        titlePageIndicator.setViewPager(viewPager);
        // Track the page view of the initially shown page.
        fragmentProvider.onPageSelected(0);
        Session session = getSession();
        String token = session.getToken();
        String siteId = session.getSiteId();
        // The screen closes only when the session has neither a token nor a site id; either one is
        // enough for the requests.
        if(token == null && siteId == null) {
        	finish();
        } else {
        	if(savedInstanceState != null) {
        		competitionId = savedInstanceState.getString("competitionId");
        		competitionName = savedInstanceState.getString("competitionName");
            }
        	// A restored id means the competitions were already fetched, so the request is skipped
        	// and the classification page is filled when the pager creates it.
        	if(competitionId == null) {
	            setProgressBarIndeterminateVisibility(true);
	            GetCompetitions getCompetitions = new GetCompetitions(new CompetitionsListener(), token, siteId);
	            getCompetitions.execute();
        	}
        }
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("competitionId", competitionId);
		outState.putString("competitionName", competitionName);
	}
	
	private class CompetitionsListener implements Method.OnMethodResponseListener {
		@Override
		public void onMethodResponse(Method method, JSONObject jsonResponse) {
			// The response can arrive after the user has left the screen; a finishing activity is
			// not updated.
			if(!isFinishing()) {
				setProgressBarIndeterminateVisibility(false);
				// A null array makes the screen close without reading further.
				JSONArray competitionArray = ResponseParser.getJSONArrayDataOrToastError(ResultsActivity.this, jsonResponse);
				if(competitionArray == null) {
					finish();
				} else if(competitionArray.length() == 0) {
					Toast.makeText(ResultsActivity.this, R.string.no_competition, Toast.LENGTH_LONG).show();
					finish();
				} else {
					// Only the first competition in the list is used; any others are ignored.
					JSONObject competition = competitionArray.optJSONObject(0);
					if(competition == null) {
						Toast.makeText(ResultsActivity.this, R.string.no_competition, Toast.LENGTH_LONG).show();
						finish();
					} else {
						competitionId = competition.optString("competition_id", null);
						if(competitionId == null) {
							Toast.makeText(ResultsActivity.this, R.string.no_match, Toast.LENGTH_LONG).show();
							finish();
						} else {
							// org.json's optString turns a JSON null value into the text "null",
							// so that string is treated like a missing id.
							if(competitionId.equals("null")) {
								Toast.makeText(ResultsActivity.this, R.string.no_match, Toast.LENGTH_LONG).show();
								finish();
							} else {
								competitionName = competition.optString("competition_name");
								if(competitionName == null) {
									competitionName = "";
								}
								// Fills the classification page if the pager has already created
								// it; otherwise getFragment does it later.
								updateClassificationFragment();
							}
						}
					}
				}
			}
		}
	}
	
	private class ResultsFragmentProvider implements FragmentProvider, ViewPager.OnPageChangeListener {
		@Override
		public int getCount() {
			// Must match the cases in getTitle, getFragment and onPageSelected: 0 is results, 1 is
			// classification and 2 is calendar.
			return 3;
		}
		
		@Override
		public String getTitle(int position) {
			String title = "";
			switch(position) {
			case 0:
				title = getString(R.string.results).toUpperCase();
				break;
			case 1:
				title = getString(R.string.classification).toUpperCase();
				break;
			case 2:
				title = getString(R.string.calendar).toUpperCase();
				break;
			}
			return title;
		}
		
		@Override
		public Fragment getFragment(int position) {
			GalmebexFragment fragment = null;
			// Each call builds a new fragment and replaces the field, so the update methods reach
			// the most recently created page of each kind.
			switch(position) {
			case 0:
				resultsMatchesFragment = new ResultsMatchesFragment();
				resultsMatchesFragment.setRetainInstance(true);
				updateResultsMatchesFragment();
				fragment = resultsMatchesFragment;
				break;
			case 1:
				classificationFragment = new ClassificationFragment();
				classificationFragment.setRetainInstance(true);
				updateClassificationFragment();
				fragment = classificationFragment;
				break;
			case 2:
				calendarFragment = new CalendarFragment();
				calendarFragment.setRetainInstance(true);
				updateCalendarFragment();
				fragment = calendarFragment;
				break;
			}
			return fragment;
		}
		
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}
		
		@Override
		public void onPageSelected(int position) {
			String siteId = getSession().getSiteId();
			// Without a site id, no page view is logged.
			if(siteId != null) {
				// For example, site id "7" on position 1 gives
				// "com.galmebex.android/7/ResultsActivity/ClassificationFragment".
				String gaActivityPage = R.class.getPackage().getName() + "/" + siteId + "/" + ResultsActivity.class.getSimpleName() + "/";
				switch(position) {
				case 0:
					gaActivityPage += ResultsMatchesFragment.class.getSimpleName();
					break;
				case 1:
					gaActivityPage += ClassificationFragment.class.getSimpleName();
					break;
				case 2:
					gaActivityPage += CalendarFragment.class.getSimpleName();
					break;
				default:
					// Positions outside the three pages log nothing.
					return;
				}
				trackGoogleAnalyticsPageView(gaActivityPage);
			}
		}
		
		@Override
		public void onPageScrollStateChanged(int state) {
		}
	}
	
	private TitlePageIndicator titlePageIndicator;
    private ViewPager viewPager;

	private ResultsMatchesFragment resultsMatchesFragment = null;
	private ClassificationFragment classificationFragment = null;
	private CalendarFragment calendarFragment = null;
}
