/*
 * Lets the user pick a team. On creation it wipes the stored session and the cached shouts, then
 * loads the saved favorite teams, a JSON array kept in shared preferences. It shows them next to a
 * search list whose query field sits in the action bar's custom view. Typing fires SearchTeam
 * requests, and each response refills the search list. Tapping a team either selects it, which
 * stores its data in Session and opens HomeActivity, or, in ADD_TO_FAVORITES mode, saves it as a
 * favorite first. teamSearchMode is shared state: favorites taps and the search controls write it,
 * and search-result taps read it.
 */
package com.galmebex.android.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.galmebex.android.R;
import com.galmebex.android.api.Method;
import com.galmebex.android.api.ResponseParser;
import com.galmebex.android.api.main.SearchTeam;
import com.galmebex.android.widget.FavoriteTeamsAdapter;
import com.galmebex.android.widget.TeamsAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeamsActivity extends BaseActivity {
	
	/**
	 * Shorter queries clear the results instead of sending a request: "ab" clears the list, while
	 * "abc" starts a search.
	 */
	public static final int SEARCH_MIN_LENGTH = 3;
	
	/**
	 * Decides what a tap on a search result does: SELECT opens the team at once, and
	 * ADD_TO_FAVORITES tries to store it as a favorite first.
	 */
	public enum TeamSearchMode {
		SELECT, ADD_TO_FAVORITES, 
	}
	
	private EditText searchEditText;
	private ListView favoritesListView;
	private ListView searchListView;
	private ProgressBar progress;
	
	/**
	 * Set to ADD_TO_FAVORITES only by tapping a favorites row past the stored array; back, the
	 * search menu item and showSearchViewInTeamSelectMode set it back to SELECT.
	 */
	private TeamSearchMode teamSearchMode = TeamSearchMode.SELECT;
	
	private TeamsAdapter searchTeamsAdapter = new TeamsAdapter();
	private FavoriteTeamsAdapter favoriteTeamsAdapter = new FavoriteTeamsAdapter();
	
	private TeamSearchListener teamSearchListener = new TeamSearchListener();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.teams);		
		
		// The in-memory session, the shouts and the persisted session preferences are all cleared,
		// so any team chosen here starts from an empty session.
		Session session = Session.getInstance();
		session.clean();
		HomeActivity.getShouts().clear();
		SharedPreferences sharedPreferences = getSharedPreferences(Session.SHARED_PREFERENCES_SESSION, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.clear();
		editor.commit();
		
		JSONArray favoriteTeams = null;
		sharedPreferences = getSharedPreferences(Session.SHARED_PREFERENCES_TEAMS, Context.MODE_PRIVATE);
		String favoriteTeamsString = sharedPreferences.getString(Session.SHARED_PREFERENCES_TEAMS_KEY_FAVORITES, null);
		if (favoriteTeamsString != null) {
			// A stored string that doesn't parse is ignored, and the adapter keeps its default
			// array.
			try {
				favoriteTeams = new JSONArray(favoriteTeamsString);
			} catch (JSONException e) {
			}
		}
		if (favoriteTeams != null) {
			favoriteTeamsAdapter.setArray(favoriteTeams);
		}
		favoritesListView = (ListView)findViewById(R.id.favoritesList);
		favoritesListView.setAdapter(favoriteTeamsAdapter);
		favoritesListView.setOnScrollListener(favoriteTeamsAdapter);
		favoritesListView.setOnItemClickListener(new FavoritesListener());
		// A long press on a favorite opens the removal menu built in onCreateContextMenu.
		registerForContextMenu(favoritesListView);
		
		searchListView = (ListView)findViewById(R.id.searchList);
		searchListView.setAdapter(searchTeamsAdapter);
		searchListView.setOnScrollListener(searchTeamsAdapter);
		searchListView.setOnItemClickListener(teamSearchListener);
		
		// The search field and progress bar come from a separate layout set as the action bar's
		// custom view; setSearchViewHidden shows or hides them by switching display options.
		View searchView = getLayoutInflater().inflate(R.layout.search, null);
		searchEditText = (EditText)searchView.findViewById(R.id.search);
		searchEditText.addTextChangedListener(teamSearchListener);
		progress = (ProgressBar)searchView.findViewById(R.id.progress);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setBackgroundDrawable(createActionBarDrawable(getResources().getColor(R.color.dim_gray)));
		actionBar.setCustomView(searchView, new ActionBar.LayoutParams(
				ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Page name is the package plus the class, e.g. "com.galmebex.android/TeamsActivity".
		trackGoogleAnalyticsPageView(R.class.getPackage().getName() + "/" + 
				getClass().getSimpleName());
	}
	
	/**
	 * Hiding returns the action bar to title mode, removes the search list and closes the
	 * keyboard. Showing switches to the custom search view, fades the list in and focuses the
	 * field with the keyboard up.
	 */
	public void setSearchViewHidden(boolean hidden) {
		ActionBar actionBar = getSupportActionBar();
		InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		if (hidden) {
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE);
			searchListView.setVisibility(View.GONE);
			inputMethodManager.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
		} else {
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			searchListView.setVisibility(View.VISIBLE);
			Animation alpha = AnimationUtils.loadAnimation(this, R.anim.alpha);		
			searchListView.startAnimation(alpha);
			searchEditText.requestFocus();
			inputMethodManager.showSoftInput(searchEditText, 0);
		}
	}
	
	/**
	 * The DISPLAY_SHOW_CUSTOM bit records whether search is currently open.
	 */
	public void toggleDisplaySearchView() {
		if ((getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_SHOW_CUSTOM) == 0) {
			setSearchViewHidden(false);
		} else {
			setSearchViewHidden(true);
		}
	}
	
	/**
	 * Opens search in SELECT mode; the view argument is not read.
	 */
	public void showSearchViewInTeamSelectMode(View view) {
		teamSearchMode = TeamSearchMode.SELECT;
		setSearchViewHidden(false);
	}
	
	@Override
	public void onBackPressed() {
		// super is never called, so back only closes an open search; with search closed the press
		// does nothing.
		if ((getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_SHOW_CUSTOM) == 
			ActionBar.DISPLAY_SHOW_CUSTOM) {
			teamSearchMode = TeamSearchMode.SELECT;
			setSearchViewHidden(true);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {		
		getMenuInflater().inflate(R.menu.teams_options, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case R.id.search:
			teamSearchMode = TeamSearchMode.SELECT;
			toggleDisplaySearchView();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (v == favoritesListView) {
	        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
	        JSONArray favoriteTeams = favoriteTeamsAdapter.getArray();
			int count = favoriteTeams.length();
            // Only real favorites get the menu; positions at or past the array length get none.
            if (info.position < count) {
            	menu.setHeaderTitle(getString(R.string.favorites));
				getMenuInflater().inflate(R.menu.favorite_teams_context, menu);
            }
	    }
	}
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		// A menu item without adapter info removes nothing.
		if (info != null) {
			JSONArray favoriteTeams = favoriteTeamsAdapter.getArray();
			int count = favoriteTeams.length();
	        if (info.position < count) {
	        	// Builds a new array without the chosen position, so removing index 1 of [A,B,C]
	        	// gives [A,C]. The adapter switches to it only if the commit succeeds.
	        	JSONArray updatedFavoriteTeams = new JSONArray();
	        	for (int i = 0; i < count; i++) {
	        		if (i != info.position) {
	        			updatedFavoriteTeams.put(favoriteTeams.opt(i));
	        		}
	        	}
	        	if (saveFavorites(updatedFavoriteTeams)) {
	        		favoriteTeamsAdapter.setArray(updatedFavoriteTeams);
	        	}
	        }
		}
		return super.onContextItemSelected(item);
	}
	
	/**
	 * Returns true only after the team is stored in Session and HomeActivity is started; a team_id
	 * whose text is "null" rejects the team.
	 */
	private boolean selectTeam(JSONObject team) {
		boolean selected = false;		
		if (team != null) {
			String siteId = team.optString("team_id");
			if (!siteId.equals("null")) {
				Session session = Session.getInstance();
				session.setSiteId(siteId);
				String teamName = team.optString("team_name");
				if (teamName.equals("null")) {
					teamName = null;
				}
				session.setTeam(teamName);
				String username = team.optString("username");
				if (username.equals("null") || username.length() == 0) {
					username = null;
				}
				String password = team.optString("password");
				if (password.equals("null") || password.length() == 0) {
					password = null;
				}
				// Credentials are stored only when both username and password are non-empty;
				// otherwise none are set here.
				if (username != null && password != null) {
					session.setUsername(username);
					session.setPassword(password);	
				}
				// The session is persisted before HomeActivity starts; CLEAR_TOP removes
				// activities above an existing HomeActivity in the task.
				session.saveToSharedPreferences(TeamsActivity.this);
				Intent goToHome = new Intent(TeamsActivity.this, HomeActivity.class);
				goToHome.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(goToHome);
				selected = true;
			}
		}
		return selected;
	}
	
	/**
	 * Adds only while the adapter reports more rows than stored favorites, and only if no favorite
	 * has the same integer team_id. A missing id reads as 0, so two teams without ids count as
	 * duplicates.
	 */
	private boolean addToFavorites(JSONObject team) {		
		boolean added = false;
		if (team != null) {
			JSONArray favoriteTeams = favoriteTeamsAdapter.getArray();
			int count = favoriteTeams.length();
			if (count < favoriteTeamsAdapter.getCount()) {
				int teamId = team.optInt("team_id");
				for (int i = 0; i < count; i++) {
					JSONObject favoriteTeam = favoriteTeams.optJSONObject(i);
					if (favoriteTeam != null && teamId == favoriteTeam.optInt("team_id")) {
						return added;
					}
				}
				// The adapter's own array is changed in place, so notifyDataSetChanged is enough
				// to refresh it.
				favoriteTeams.put(team);
				if (saveFavorites(favoriteTeams)) {
					favoriteTeamsAdapter.notifyDataSetChanged();
					added = true;
				}
			}
		}
		return added;
	}
	
	/**
	 * Rewrites the whole array as one JSON string under the favorites key and returns commit's
	 * success flag.
	 */
	private boolean saveFavorites(JSONArray favoriteTeams) {
		SharedPreferences sharedPreferences = getSharedPreferences(Session.SHARED_PREFERENCES_TEAMS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(Session.SHARED_PREFERENCES_TEAMS_KEY_FAVORITES, favoriteTeams.toString());		
		return editor.commit();
	}
	
	/**
	 * Rows inside the favorites array open that team; any row past it switches to ADD_TO_FAVORITES
	 * and opens search.
	 */
	private class FavoritesListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			JSONArray favoriteTeams = favoriteTeamsAdapter.getArray();
			int count = favoriteTeams.length();
			if (position < count) {
				selectTeam(favoriteTeams.optJSONObject(position));
			} else {
				teamSearchMode = TeamSearchMode.ADD_TO_FAVORITES;				
				setSearchViewHidden(false);
			}
		}
		
	}
	
	private class TeamSearchListener implements Method.OnMethodResponseListener, TextWatcher, AdapterView.OnItemClickListener {

		/**
		 * Counts searches still waiting for a response, and the spinner hides only at zero. Typing
		 * "abc" then "abcd" gives 2; the first response drops it to 1 and the spinner stays, the
		 * second drops it to 0.
		 */
		int searchTasksCount = 0;
		
		@Override
		public void onMethodResponse(Method method, JSONObject response) {
			// Responses that arrive once the activity is finishing are dropped. An error response
			// keeps the previous results, and each good one replaces the list in arrival order.
			if (!isFinishing()) {
				if (searchTasksCount > 0) {
					searchTasksCount--;
				}
				if (searchTasksCount == 0) {
					progress.setVisibility(View.INVISIBLE);
				}
				JSONArray teams = ResponseParser.getJSONArrayDataOrToastError(TeamsActivity.this, response);
				if (teams != null) {
					searchTeamsAdapter.setArray(teams);
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (s == null) {
				searchTeamsAdapter.setArray(null);
			} else {
				if (s.length() < SEARCH_MIN_LENGTH) {
					searchTeamsAdapter.setArray(null);
				} else {
					// Every edit of three or more characters sends its own request, and this
					// listener receives the response.
					searchTasksCount++;
					progress.setVisibility(View.VISIBLE);
					SearchTeam searchTeam = new SearchTeam(this, "dummyToken", null, s.toString(), null, null);
					searchTeam.execute();
				}
			}
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// In add mode a successful add also selects the team, while a failed add (full list,
			// duplicate or null item) just closes search. The keyboard is hidden in every case.
			switch (teamSearchMode) {
			case ADD_TO_FAVORITES:
				if (addToFavorites((JSONObject)searchTeamsAdapter.getItem(position))) {
					selectTeam((JSONObject)searchTeamsAdapter.getItem(position));
					break;
				} else {
					setSearchViewHidden(true);
					break;
				}
			case SELECT: default:
				selectTeam((JSONObject)searchTeamsAdapter.getItem(position));
				break;
			}
			InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
		}
		
	}
	
}
