package com.galmebex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.galmebex.android.api.Method;
import com.galmebex.android.app.HomeActivity;
import com.galmebex.android.app.Session;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Server;

/** Runs each test against a fresh stand-in server, with a fresh session as on a first start. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class StandInTestCase {

	protected Server server;

	@Before
	public void startServer() throws Exception {
		server = Server.start(0);
		System.setProperty("galmebex.api.url", server.url());
		System.setProperty("galmebex.youtube.url", server.url() + "youtube/");
		Session session = Session.getInstance();
		session.clean();
		Field modified = Session.class.getDeclaredField("modified");
		modified.setAccessible(true);
		modified.setLong(session, 0);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs the main looper until the condition holds, as the app's answers arrive. */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Home on the site, logged in through its own login when a user is given. */
	protected static HomeActivity home(String site, String user, String password) {
		Session.getInstance().setSiteId(site);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.login(user, password);
		waitFor(() -> user == null || Session.getInstance().getToken() != null);
		return home;
	}

	/** Taps Home's launcher cell, checks the screen it starts and opens that screen. */
	protected static <T extends Activity> ActivityController<T> launch(HomeActivity home, int cell, Class<T> type) {
		((GridView) home.findViewById(R.id.grid)).getChildAt(cell).performClick();
		Intent started = shadowOf(home).getNextStartedActivity();
		assertEquals(type.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(type, started).setup();
	}

	/** Fills the login dialog shown (a null user keeps the one in it), logs in and waits for the token. */
	protected static void login(String user, String password) {
		AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(login.isShowing());
		if (user != null)
			((EditText) login.findViewById(R.id.user)).setText(user);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> Session.getInstance().getToken() != null);
	}

	/** The views' texts, joined by spaces. */
	protected static String text(View view, int... ids) {
		StringJoiner s = new StringJoiner(" ");
		for (int id : ids)
			s.add(((TextView) view.findViewById(id)).getText());
		return s.toString();
	}

	/** Swipes the pager to the page and returns the page's view. */
	protected static View page(FragmentActivity activity, int position) {
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(position);
		waitFor(() -> true);
		return fragment(activity, position).getView();
	}

	/** The pager's fragment at the position. */
	@SuppressWarnings("unchecked")
	protected static <T extends Fragment> T fragment(FragmentActivity activity, int position) {
		return (T) activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
	}

	/** Executes the call as the app does and returns its answer. */
	protected static JSONObject send(Method call) {
		AtomicReference<JSONObject> answer = new AtomicReference<>();
		call.setOnMethodResponseListener((m, r) -> answer.set(r));
		call.execute();
		waitFor(() -> answer.get() != null);
		return answer.get();
	}

	protected static byte[] fetch(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}
}
