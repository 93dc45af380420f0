/*
 * Drives account flows through the real activities under Robolectric: logging in and out from
 * Home's menu, automatic login with the stored user on a later start or after a favourite team is
 * picked, posting a shout, registering, and the register form's checks. Each test begins with the
 * base class's fresh session, and chooseTeam then sets site 1 and its team name before any
 * activity is built. Dialogs are found through ShadowAlertDialog's latest dialog, and press and
 * waitFor idle the main looper, so posted work and server answers are handled before each
 * assertion.
 */
package com.galmebex.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galmebex.android.R;
import com.galmebex.android.StandInTestCase;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class AccountTest extends StandInTestCase {

	/**
	 * The singleton session shared with the activities; the tests read the token from it.
	 */
	private final Session session = Session.getInstance();

	@Test
	public void loginFromMenuStoredUserAndFavouriteThenLogout() {
		// The favourite is saved before Home starts, so the Teams screen later lists this team
		// first.
		RuntimeEnvironment.getApplication().getSharedPreferences("teams", Context.MODE_PRIVATE).edit()
				.putString("favorites", "[{\"team_id\":\"1\",\"team_name\":\"Real Club Galmebex\"}]").commit();
		ActivityController<HomeActivity> controller = home();
		HomeActivity home = controller.get();
		shadowOf(home).clickMenuItem(R.id.login);
		// Each bad entry toasts and closes the dialog, so the menu is clicked again before every
		// attempt.
		enter("", "pepe1234");
		assertEquals(home.getString(R.string.user_field_is_empty), ShadowToast.getTextOfLatestToast());
		shadowOf(home).clickMenuItem(R.id.login);
		enter("pepe", "");
		assertEquals(home.getString(R.string.password_field_is_empty), ShadowToast.getTextOfLatestToast());
		shadowOf(home).clickMenuItem(R.id.login);
		// A wrong password gets 401 from the server, and the test then waits for a new login
		// dialog.
		AlertDialog first = enter("pepe", "wrong");
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != first && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.user) != null); // the login shown again, not the progress
		assertEquals(home.getString(R.string.api_status_code_unauthorized), ShadowToast.getTextOfLatestToast());
		// The retry dialog keeps the typed username, which login(null, ...) below relies on.
		assertEquals("pepe", ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.user)).getText().toString());
		login(null, "pepe1234");
		// After login, the title shows the username and the menu swaps login for logout.
		assertEquals("pepe", home.getActionBar().getTitle());
		assertMenu(home, true);

		// A second start logs in again with the stored user.
		String token = session.getToken();
		// Cleaning the session and zeroing modified repeats the base setup, so only the stored
		// user can produce the new token waited for below.
		controller.pause().stop().destroy();
		session.clean();
		ReflectionHelpers.setField(session, "modified", 0L);
		controller = home();
		home = controller.get();
		waitFor(() -> !token.equals(session.getToken()) && session.getToken() != null);

		// Choosing the favourite that holds the saved user logs in with it.
		shadowOf(home).clickMenuItem(R.id.team);
		// Choosing Team shows no dialog and starts Teams for a result.
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		IntentForResult toTeams = shadowOf(home).getNextStartedActivityForResult();
		controller.pause().stop();
		TeamsActivity teams = Robolectric.buildActivity(TeamsActivity.class, toTeams.intent).setup().get();
		ListView favourites = (ListView) teams.findViewById(R.id.favoritesList);
		// Picking the favourite clears the session token before Home comes back.
		favourites.performItemClick(favourites.getChildAt(0), 0, 0);
		Intent toHome = shadowOf(teams).getNextStartedActivity();
		assertEquals(null, session.getToken());
		controller.restart(); // singleTop: the system clears Teams and brings this Home back
		// Home first gets a cancelled result for Teams and then the new intent, after which it
		// logs in again with the stored user.
		shadowOf(home).receiveResult(toTeams.intent, Activity.RESULT_CANCELED, null);
		controller.newIntent(toHome).resume();
		waitFor(() -> session.getToken() != null);
		assertEquals("pepe", home.getActionBar().getTitle());
		assertMenu(home, true);

		shadowOf(home).clickMenuItem(R.id.logout);
		// Logout puts the team name back as the title.
		assertEquals("Real Club Galmebex", home.getActionBar().getTitle());
		assertMenu(home, false);
	}

	@Test
	public void shoutNeedsLoginThenShowsFirstInTicker() {
		HomeActivity home = home().get();
		TextView ticker = (TextView) home.findViewById(R.id.shouts);
		// Waits for the ticker to load before tapping.
		waitFor(() -> ticker.getText().length() > 0);
		// Tapping while logged out opens the login dialog that login() fills, not the shout
		// dialog.
		home.findViewById(R.id.insertShout).performClick();
		login("pepe", "pepe1234");
		home.findViewById(R.id.insertShout).performClick();
		// An empty shout only toasts.
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(home.getString(R.string.shout_field_is_empty), ShadowToast.getTextOfLatestToast());
		home.findViewById(R.id.insertShout).performClick();
		AlertDialog shout = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shout.findViewById(R.id.body)).setText("Vamos!");
		press(shout, DialogInterface.BUTTON_POSITIVE);
		// The new shout leads the ticker as "user: text".
		waitFor(() -> ticker.getText().toString().startsWith("pepe: Vamos!"));
	}

	@Test
	public void registerFromLoginDialogThenLogInAsTheNewUser() {
		HomeActivity home = home().get();
		RegisterActivity register = register(home);
		// The nick of an existing user makes the server answer 409.
		fill(register, "Ana", "Lopez", "pepe", "ana@example.com", "secret1", "secret1", true);
		((DatePicker) register.findViewById(R.id.birthday)).updateDate(1990, 0, 15);
		submit(register);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(register.getString(R.string.api_status_code_conflict), ShadowToast.getTextOfLatestToast());
		((EditText) register.findViewById(R.id.nick)).setText("ana");
		submit(register);
		// Registration is done once the progress dialog is gone.
		waitFor(() -> !register.isActionProgresDialog());
		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(register.getString(R.string.registration_done), shadowOf(done).getTitle());
		// The negative button closes the register screen.
		press(done, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(register.isFinishing());

		shadowOf(home).clickMenuItem(R.id.login);
		// The new account can log in right away.
		login("ana", "secret1");
		assertEquals("ana", home.getActionBar().getTitle());
	}

	@Test
	public void formChecksToastAndShakeTheFieldInOrder() {
		RegisterActivity register = register(home().get());
		// Each row breaks one rule, in the order the rules are checked; fill always leaves the
		// terms box unchecked, so the last row, valid otherwise, fails only on that.
		String[][] forms = {
				{"", "Lopez", "ana", "ana@example.com", "secret1", "secret1"},
				{"Ana", "", "ana", "ana@example.com", "secret1", "secret1"},
				{"Ana", "Lopez", "", "ana@example.com", "secret1", "secret1"},
				{"Ana", "Lopez", "ana", "ana@example", "secret1", "secret1"},
				{"Ana", "Lopez", "ana", "ana@example.com", "12345", "12345"},
				{"Ana", "Lopez", "ana", "ana@example.com", "123456789012345", "123456789012345"},
				{"Ana", "Lopez", "ana", "ana@example.com", "secret1", "secret2"},
				{"Ana", "Lopez", "ana", "ana@example.com", "secret1", "secret1"}};
		// The field expected to shake for each row; both length rows shake password1.
		int[] fields = {R.id.name, R.id.surname, R.id.nick, R.id.email, R.id.password1, R.id.password1, R.id.password2,
				R.id.accept};
		int[] toasts = {R.string.name_is_empty, R.string.surname_is_empty, R.string.nickname_is_empty,
				R.string.invalid_email, R.string.password_length_should_be_between_int_and_int_characters,
				R.string.password_length_should_be_between_int_and_int_characters, R.string.passwords_are_different,
				R.string.to_register_an_account_you_should_agree_to_the_terms_of_service_};
		for (int i = 0; i < forms.length; i++) {
			// Rows 5 and 6 use 5 and 15 characters, both outside the 6 to 14 range that the
			// message states.
			String[] f = forms[i];
			fill(register, f[0], f[1], f[2], f[3], f[4], f[5], false);
			submit(register);
			assertEquals(register.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
			assertNotNull(register.findViewById(fields[i]).getAnimation());
			// Clearing the animation lets the next row show that a fresh one was started.
			register.findViewById(fields[i]).clearAnimation();
		}
		assertTrue(register.getString(toasts[4]).contains("between 6 and 14"));
		// No row reached the server, so no progress dialog is showing.
		assertFalse(register.isActionProgresDialog());
	}

	@Before
	public void chooseTeam() {
		session.setSiteId("1");
		session.setTeam("Real Club Galmebex");
	}

	private static ActivityController<HomeActivity> home() {
		return Robolectric.buildActivity(HomeActivity.class).setup();
	}

	/** Fills the latest login dialog and presses Log in, for a login that fails. */
	private static AlertDialog enter(String user, String password) {
		// The latest dialog is the one the menu just opened.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.user)).setText(user);
		((EditText) dialog.findViewById(R.id.password)).setText(password);
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		// Returned so that a caller can wait for a different dialog to appear.
		return dialog;
	}

	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling runs the work that the click posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void assertMenu(HomeActivity home, boolean loggedIn) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the menu is rebuilt on the next frame
		Menu menu = shadowOf(home).getOptionsMenu();
		assertEquals(!loggedIn, menu.findItem(R.id.login).isVisible());
		assertEquals(loggedIn, menu.findItem(R.id.logout).isVisible());
	}

	private static RegisterActivity register(HomeActivity home) {
		shadowOf(home).clickMenuItem(R.id.login);
		// The login dialog's neutral button starts registration.
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);
		Intent intent = shadowOf(home).getNextStartedActivity();
		return Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
	}

	private static void fill(RegisterActivity r, String name, String surname, String nick, String email, String p1,
			String p2, boolean accept) {
		int[] ids = {R.id.name, R.id.surname, R.id.nick, R.id.email, R.id.password1, R.id.password2};
		String[] values = {name, surname, nick, email, p1, p2};
		for (int i = 0; i < ids.length; i++)
			((EditText) r.findViewById(ids[i])).setText(values[i]);
		((CheckBox) r.findViewById(R.id.accept)).setChecked(accept);
	}

	private static void submit(RegisterActivity r) {
		// Resetting makes the latest toast belong to this submit.
		ShadowToast.reset();
		ViewGroup form = (ViewGroup) r.findViewById(R.id.name).getParent();
		// The submit button is the form's last child.
		form.getChildAt(form.getChildCount() - 1).performClick();
	}
}
