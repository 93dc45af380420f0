/*
 * Hosts a photos tab and a videos tab in the action bar, each showing a retained
 * MultimediaAlbumFragment found by its tag, the videos one set to video mode. Selecting a tab adds
 * its fragment the first time or re-attaches it, and unselecting detaches it, each in its own
 * support-library transaction. The selected tab's fragment receives back presses first through
 * onBackPressedDelegate, and the selected index survives instance-state saves. Fragments report
 * page views through onFragmentAction, which builds a tracking path from the site id and class
 * names.
 */
package com.galmebex.android.app;

import android.os.Bundle;
import android.app.ActionBar;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.galmebex.android.R;

public class MultimediaActivity extends GalmebexActivity {

	/**
	 * Action codes fragments pass to onFragmentAction to log a page view; the four share one path
	 * scheme and differ only in the last segment.
	 */
	public static final int ACTION_TRACK_PAGE_VIEW_PHOTOS = 0x83;

	public static final int ACTION_TRACK_PAGE_VIEW_PHOTOS_HOME = 0x84;

	public static final int ACTION_TRACK_PAGE_VIEW_VIDEOS = 0x85;

	public static final int ACTION_TRACK_PAGE_VIEW_VIDEOS_HOME = 0x86;

	private static final String TAG_PHOTOS = "photos";

	private static final String TAG_VIDEOS = "videos";

	/**
	 * Lets the selected tab's fragment handle the back button before the activity does.
	 */
	public static interface OnBackPressedDelegate {

		/**
		 * Callback to handle the back button press event.
		 *
		 * @return <code>true</code> if the event is consumed, otherwise <code>false</code>.
		 */
		public boolean onBackPressed();
	}

	/**
	 * Index of the selected tab, 0 for photos and 1 for videos, saved and restored across
	 * instance-state saves.
	 */
	private int selectedTab = 0;

	/**
	 * Set to the fragment of the tab being selected and cleared when a tab is unselected.
	 */
	private OnBackPressedDelegate onBackPressedDelegate = null;

	@Override
	public void onBackPressed() {

		// The default back handling runs only when no delegate is set or the delegate returns
		// false.
		boolean consumed = false;

		if (this.onBackPressedDelegate != null) {
			consumed = this.onBackPressedDelegate.onBackPressed();
		}

		if (!consumed) {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onFragmentAction(GalmebexFragment caller, int action) {

		boolean ok = true;

		// A null caller is refused with false.
		if (caller == null) {
			ok = false;
		}
		else {
			Session session = getSession();
			String siteId = session.getSiteId();

			// A tracking action with no site id logs nothing yet still returns true; any other
			// action goes to the superclass.
			switch (action) {

				case ACTION_TRACK_PAGE_VIEW_PHOTOS: {
					if (siteId != null) {
						// Example: site id 12 and a MultimediaAlbumFragment caller give
						// com.galmebex.android/12/MultimediaActivity/MultimediaAlbumFragment/photos,
						// using the runtime simple class names.
						StringBuilder sb = new StringBuilder(R.class.getPackage().getName());
						sb.append("/").append(siteId).append("/").append(this.getClass().getSimpleName());
						sb.append("/").append(caller.getClass().getSimpleName());
						sb.append("/").append("photos");

						trackGoogleAnalyticsPageView(sb.toString());
					}
					break;
				}

				case ACTION_TRACK_PAGE_VIEW_PHOTOS_HOME: {
					if (siteId != null) {
						StringBuilder sb = new StringBuilder(R.class.getPackage().getName());
						sb.append("/").append(siteId).append("/").append(this.getClass().getSimpleName());
						sb.append("/").append(caller.getClass().getSimpleName());
						sb.append("/").append("photos/home");

						trackGoogleAnalyticsPageView(sb.toString());
					}
					break;
				}

				case ACTION_TRACK_PAGE_VIEW_VIDEOS: {
					if (siteId != null) {
						StringBuilder sb = new StringBuilder(R.class.getPackage().getName());
						sb.append("/").append(siteId).append("/").append(this.getClass().getSimpleName());
						sb.append("/").append(caller.getClass().getSimpleName());
						sb.append("/").append("videos");

						trackGoogleAnalyticsPageView(sb.toString());
					}
					break;
				}

				case ACTION_TRACK_PAGE_VIEW_VIDEOS_HOME: {
					if (siteId != null) {
						StringBuilder sb = new StringBuilder(R.class.getPackage().getName());
						sb.append("/").append(siteId).append("/").append(this.getClass().getSimpleName());
						sb.append("/").append(caller.getClass().getSimpleName());
						sb.append("/").append("videos/home");

						trackGoogleAnalyticsPageView(sb.toString());
					}
					break;
				}

				default: {
					ok = super.onFragmentAction(caller, action);
					break;
				}
			}

		}

		return ok;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.multimedia);

		ActionBar ab = this.getSupportActionBar();
		ab.setDisplayShowTitleEnabled(true);
		// In tab navigation mode each tab's listener gets select and unselect callbacks as the
		// user switches tabs.
		ab.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		ActionBar.Tab tab = ab.newTab();
		tab.setText(this.getString(R.string.photos).toUpperCase());
		tab.setTabListener(new PhotosTabsListener());
		ab.addTab(tab);

		tab = ab.newTab();
		tab.setText(this.getString(R.string.videos).toUpperCase());
		tab.setTabListener(new VideosTabsListener());
		ab.addTab(tab);

		// A restored index overrides the default photos tab.
		if (savedInstanceState != null) {
			this.selectedTab = savedInstanceState.getInt("selectedTab");
		}

		// Selecting the tab runs its listener, which adds or attaches that tab's fragment.
		ab.getTabAt(this.selectedTab).select();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("selectedTab", this.selectedTab);
	}

	private class PhotosTabsListener implements ActionBar.TabListener {

		@Override
		public void onTabSelected(ActionBar.Tab tab, android.app.FragmentTransaction platformTransaction) {
			// The fragments come from the support library, so the platform transaction passed in
			// is not used; a support transaction is begun and committed here instead.
			FragmentTransaction ft = null;

			selectedTab = 0;

			FragmentManager fm = getSupportFragmentManager();

			boolean ftNull = false;

			if (ft == null) {
				ft = fm.beginTransaction();
				ftNull = true;
			}

			MultimediaAlbumFragment photosFragment = (MultimediaAlbumFragment) fm.findFragmentByTag(TAG_PHOTOS);

			if (photosFragment == null) {
				photosFragment = new MultimediaAlbumFragment();
				// Retaining the instance keeps the fragment and its loaded state across
				// configuration changes.
				photosFragment.setRetainInstance(true);
				ft.add(R.id.content, photosFragment, TAG_PHOTOS);
			}
			else {
				// An existing fragment was detached when its tab was unselected; attaching
				// rebuilds its view.
				ft.attach(photosFragment);
			}

			// From now on back presses go first to this fragment.
			onBackPressedDelegate = photosFragment;

			if (ftNull) {
				ft.commit();
			}

		}

		@Override
		public void onTabUnselected(ActionBar.Tab tab, android.app.FragmentTransaction platformTransaction) {
			FragmentTransaction ft = null;

			// Cleared so back presses are not sent to a fragment that is being detached.
			onBackPressedDelegate = null;

			FragmentManager fm = getSupportFragmentManager();

			boolean ftNull = false;

			if (ft == null) {
				ft = fm.beginTransaction();
				ftNull = true;
			}

			MultimediaAlbumFragment photoFragment = (MultimediaAlbumFragment) fm.findFragmentByTag(TAG_PHOTOS);

			if (photoFragment != null) {
				// Detaching removes the view but keeps the fragment registered under its tag, so
				// the next selection finds and re-attaches it.
				ft.detach(photoFragment);
			}

			if (ftNull) {
				ft.commit();
			}

		}

		@Override
		public void onTabReselected(ActionBar.Tab tab, android.app.FragmentTransaction ft) {

		}

	}

	private class VideosTabsListener implements ActionBar.TabListener {

		@Override
		public void onTabSelected(ActionBar.Tab tab, android.app.FragmentTransaction platformTransaction) {
			FragmentTransaction ft = null;

			selectedTab = 1;

			FragmentManager fm = getSupportFragmentManager();

			boolean ftNull = false;

			if (ft == null) {
				ft = fm.beginTransaction();
				ftNull = true;
			}

			MultimediaAlbumFragment videosFragment = (MultimediaAlbumFragment) fm.findFragmentByTag(TAG_VIDEOS);

			if (videosFragment == null) {
				videosFragment = new MultimediaAlbumFragment();
				// Video mode is set before the fragment is added; the photos fragment keeps its
				// default mode.
				videosFragment.setMode(MultimediaAlbumFragment.Mode.VIDEOS);
				videosFragment.setRetainInstance(true);

				ft.add(R.id.content, videosFragment, TAG_VIDEOS);
			}
			else {
				ft.attach(videosFragment);
			}

			onBackPressedDelegate = videosFragment;

			if (ftNull) {
				ft.commit();
			}

		}

		@Override
		public void onTabUnselected(ActionBar.Tab tab, android.app.FragmentTransaction platformTransaction) {
			FragmentTransaction ft = null;

			onBackPressedDelegate = null;

			FragmentManager fm = getSupportFragmentManager();

			boolean ftNull = false;

			if (ft == null) {
				ft = fm.beginTransaction();
				ftNull = true;
			}

			MultimediaAlbumFragment videosFragment = (MultimediaAlbumFragment) fm.findFragmentByTag(TAG_VIDEOS);

			if (videosFragment != null) {
				// Kept registered under its tag, so reselecting the videos tab re-attaches this
				// same instance.
				ft.detach(videosFragment);
			}

			if (ftNull) {
				ft.commit();
			}

		}

		@Override
		public void onTabReselected(ActionBar.Tab tab, android.app.FragmentTransaction ft) {

		}

	}

}
