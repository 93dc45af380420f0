package com.galmebex.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galmebex.android.app.Session;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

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
}
