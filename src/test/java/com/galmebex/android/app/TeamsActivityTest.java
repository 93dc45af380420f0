/*
 * Robolectric tests of choosing a team and keeping favourite teams. The first test follows a fresh
 * launch: Home starts TeamsActivity for a result and a searched team is picked. The test then
 * replays by hand what the system does with the returned CLEAR_TOP intent and checks Home's title,
 * colours, shouts and grid. The second test adds, deduplicates and removes favourites, reopening
 * the activity to show they persist in the "teams" preferences.
 */
package com.galmebex.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galmebex.android.R;
import com.galmebex.android.StandInTestCase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public class TeamsActivityTest extends StandInTestCase {

	@Test
	public void freshStartChoosesTeamAndLandsOnHome() {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		ActivityController<HomeActivity> homeController = Robolectric.buildActivity(HomeActivity.class, launch).setup();
		HomeActivity home = homeController.get();
		IntentForResult toTeams = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(TeamsActivity.class.getName(), toTeams.intent.getComponent().getClassName());
		homeController.pause().stop();
		TeamsActivity teams = Robolectric.buildActivity(TeamsActivity.class, toTeams.intent).setup().get();
		shadowOf(teams).clickMenuItem(R.id.search);
		ListView results = type(teams, "galm");
		assertEquals(2, results.getCount());
		waitFor(() -> ((ImageView) results.getChildAt(1).findViewById(R.id.shield)).getDrawable() != null);
		// Two letters are below SEARCH_MIN_LENGTH, so type does not wait and the list is empty.
		// Since "galm" does wait for results, this holds only when the minimum is 3 or 4.
		type(teams, "ga");
		assertEquals(0, results.getCount());
		type(teams, "galm").performItemClick(results.getChildAt(0), 0, 0);

		Intent toHome = shadowOf(teams).getNextStartedActivityForResult().intent;
		assertEquals(HomeActivity.class.getName(), toHome.getComponent().getClassName());
		assertTrue((toHome.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		homeController.restart(); // singleTop: the system clears Teams and brings this Home back
		// Home gets its Teams request back as cancelled, then receives the CLEAR_TOP intent
		// through onNewIntent and resumes; the title check below depends on this sequence.
		shadowOf(home).receiveResult(toTeams.intent, Activity.RESULT_CANCELED, null);
		homeController.newIntent(toHome).resume();
		assertEquals("Real Club Galmebex", home.getActionBar().getTitle());
		TextView shouts = (TextView) home.findViewById(R.id.shouts);
		// Waits for both the header colour on the Session singleton and the shouts text, which
		// arrive after resume.
		waitFor(() -> Session.getInstance().getHeadersColor() != null && shouts.getText().length() > 0);
		// The action bar container is a framework view found by its android id. Its mBackground
		// field is read by reflection and passed to color.
		View header = home.getWindow().getDecorView().findViewById(
				home.getResources().getIdentifier("action_bar_container", "id", "android"));
		assertEquals(Color.parseColor("#1A5FB4"), color(ReflectionHelpers.getField(header, "mBackground")));
		assertEquals(Color.parseColor("#1A5FB4"), color(home.findViewById(R.id.footer).getBackground()));
		assertTrue(shouts.getText().toString().startsWith("carmen: Up the Club!    lucas: "));
		GridView grid = (GridView) home.findViewById(R.id.grid);
		// Clicking the grid cells in order opens these five screens. PollActivityTest and
		// ResultsActivityTest launch cells 3 and 1 on this basis.
		Class<?>[] screens = {MatchActivity.class, ResultsActivity.class, MultimediaActivity.class, PollActivity.class,
				NewsActivity.class};
		for (int i = 0; i < screens.length; i++) {
			grid.getChildAt(i).performClick();
			assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivityForResult().intent.getComponent().getClassName());
		}
	}

	@Test
	public void favouritesAreAddedKeptAndRemoved() {
		assertTrue(add(open(), 0, "galm"));
		TeamsActivity teams = open();
		assertEquals("RC Galmebex", favourite(teams, 0)); // kept across a restart
		assertFalse(add(teams, 1, "galm")); // a duplicate: nothing added, the search closes
		assertEquals(View.GONE, teams.findViewById(R.id.searchList).getVisibility());
		// Four more teams go into rows 1 to 4, each on the row just after the last favourite.
		String[] queries = {"norte", "sur", "union", "oeste"};
		for (int i = 0; i < queries.length; i++)
			assertTrue(add(teams, 1 + i, queries[i]));
		teams = open();
		String[] kept = {"RC Galmebex", "Norte", "Depor Sur", "UG Galmebex", "Oeste"};
		for (int i = 0; i < 5; i++)
			assertEquals(kept[i], favourite(teams, i)); // five teams and no 'add' row left

		((ListView) teams.findViewById(R.id.favoritesList)).getChildAt(0).performLongClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		// A long-click and the dialog's first item remove Real Club Galmebex. The rest move up one
		// row, and row 4 then holds no team.
		assertEquals("Norte", favourite(teams, 0));
		assertNull(favourite(teams, 4));
		// The removal is also written to the "favorites" string in the "teams" preferences.
		assertFalse(teams.getSharedPreferences("teams", 0).getString("favorites", "").contains("Real Club"));
	}

	/**
	 * Builds the activity alone, not from Home, so its favourites come only from the preferences
	 * earlier opens in the same test wrote.
	 */
	private static TeamsActivity open() {
		TeamsActivity teams = Robolectric.buildActivity(TeamsActivity.class).setup().get();
		waitFor(() -> true);
		return teams;
	}

	/** Clicks the favourites row, searches and picks the first result; true when the team was chosen. */
	private static boolean add(TeamsActivity teams, int row, String query) {
		ListView favourites = (ListView) teams.findViewById(R.id.favoritesList);
		favourites.performItemClick(favourites.getChildAt(row), row, row);
		ListView results = type(teams, query);
		results.performItemClick(results.getChildAt(0), 0, 0);
		// Picking a new team starts Home for a result. A duplicate starts nothing, and that null
		// gives false.
		return shadowOf(teams).getNextStartedActivityForResult() != null;
	}

	private static ListView type(TeamsActivity teams, String text) {
		((EditText) teams.getActionBar().getCustomView().findViewById(R.id.search)).setText(text);
		ListView results = (ListView) teams.findViewById(R.id.searchList);
		// Only queries of at least SEARCH_MIN_LENGTH wait, and they wait until the first result's
		// team_name contains the query, so the previous query's rows are not mistaken for these.
		// The name is lowercased but the query is not, so queries must be written in lowercase.
		if (text.length() >= TeamsActivity.SEARCH_MIN_LENGTH)
			waitFor(() -> results.getCount() > 0
					&& ((JSONObject) results.getItemAtPosition(0)).optString("team_name").toLowerCase().contains(text));
		return results;
	}

	/** The team alias of a favourites row, or null for an 'add' row. */
	private static String favourite(TeamsActivity teams, int row) {
		JSONObject team = (JSONObject) ((ListView) teams.findViewById(R.id.favoritesList)).getItemAtPosition(row);
		return team == null ? null : team.optString("team_alias");
	}

	/**
	 * Takes a LayerDrawable and returns the colour of its first layer. That layer must be a
	 * ColorDrawable, or a ClassCastException fails the test.
	 */
	private static int color(Object layers) {
		return ((ColorDrawable) ((LayerDrawable) layers).getDrawable(0)).getColor();
	}
}
