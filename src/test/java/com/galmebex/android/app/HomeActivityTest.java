/*
 * Checks that the package's launch intent names HomeActivity and that, started with that intent
 * for site 1, Home shows a grid of five launcher cells.
 */
package com.galmebex.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.GridView;

import com.galmebex.android.R;
import com.galmebex.android.StandInTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class HomeActivityTest extends StandInTestCase {

	@Test
	public void launcherIntentOpensHomeWithItsGrid() {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(HomeActivity.class.getName(), launch.getComponent().getClassName());
		Session.getInstance().setSiteId("1");
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
		GridView grid = (GridView) home.findViewById(R.id.grid);
		assertNotNull(grid);
		// Five cells; the other tests in this package open Match, Multimedia and News from cells
		// 0, 2 and 4.
		assertEquals(5, grid.getAdapter().getCount());
		// The test ends only once Session reports a non-null headers colour.
		waitFor(() -> Session.getInstance().getHeadersColor() != null);
	}
}
