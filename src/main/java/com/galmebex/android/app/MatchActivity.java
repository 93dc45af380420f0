/*
 * Shows one match: a board fragment with the teams, score and shields, and four paged tabs for
 * comments, extra info, events and photos. onCreate takes the match id from the intent extras or
 * saved state; with no id, GetMatch fetches one first, and then update() runs GetDataMatch, whose
 * listener fills the board and passes ids to the tabs. Between onResume and onPause an
 * UpdateContentHandler ticks and refreshes the match data and each tab whose last update is older
 * than its interval. The home, away, albumId, matchStatusId and matchMinute fields are written by
 * the listeners and read when the pager builds tab fragments.
 */
package com.galmebex.android.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;
import android.support.v4.view.ViewPager;
import android.widget.Toast;

import com.galmebex.android.R;
import com.galmebex.android.api.GetComments;
import com.galmebex.android.api.InsertComment;
import com.galmebex.android.api.Method;
import com.galmebex.android.api.ResponseParser;
import com.galmebex.android.api.match.GetDataMatch;
import com.galmebex.android.api.match.GetMatch;
import com.galmebex.android.widget.SectionsFragmentPagerAdapter;
import com.jakewharton.android.viewpagerindicator.TitlePageIndicator;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

public class MatchActivity extends GalmebexActivity implements CommentsFragment.CommentsFragmentDelegate
{
	private static final boolean DEBUG = false;
	private static final String TAG = "MatchActivity";
	
	/**
	 * Ages in milliseconds that the tick handler compares against, e.g. 60000 is one minute and
	 * 600000 is ten minutes.
	 */
	public static final long UPDATE_DATA_MATCH_INTERVAL = 60000l;
	public static final long UPDATE_COMMENTS_INTERVAL = 60000l;
	public static final long UPDATE_EXTRA_INFO_INTERVAL = 600000l;
	public static final long UPDATE_EVENTS_INTERVAL = 120000l;
	public static final long UPDATE_PHOTOS_INTERVAL = 300000l;
	/**
	 * The handler checks every 15000 ms, so data goes stale at its interval but is refreshed only
	 * at the next tick, e.g. up to 75 s after a one-minute refresh.
	 */
	public static final long UPDATE_TICK_INTERVAL = 15000l;
	
	public static final String INTENT_EXTRAS_STRING_MATCHID = "matchId";
	
	private static final int REQUEST_SUBCOMMENTS = 1;
	
	/**
	 * Stays null until an intent extra, saved state or a GetMatch response supplies it; update()
	 * and onCommentClick do nothing while it is null.
	 */
	private String matchId = null;
	private String home = null;
	private String away = null;
	private String albumId = null;
	/**
	 * Set in update() and cleared in DataMatchListener, so only one GetDataMatch request runs at a
	 * time.
	 */
	private boolean updating = false;
	/**
	 * Zero means never loaded, so the first handler tick treats the match data as stale.
	 */
	private long lastUpdatedTimeMillis = 0;
	private int matchStatusId = 0;
	private int matchMinute = 0;
	/**
	 * Non-null only while periodic refreshing runs, between startUpdatingContent and
	 * stopUpdatingContent.
	 */
	private UpdateContentHandler updateContentHandler = null;
	
	private TitlePageIndicator titlePageIndicator;
	private ViewPager viewPager;
	private CommentsFragment commentsFragment;
	private MatchExtraInfoFragment extraInfoFragment;
	private MatchEventsFragment eventsFragment;
	private MatchPhotosFragment photosFragment;
	
	public MatchActivity()
	{
		super();
	}
	
	/**
	 * Returns true only when a request was started, and false when one is already running, no
	 * match id is known, or the session has neither token nor site id. updateFragments is handed
	 * to the listener and decides whether comments, extra info and events are reloaded after the
	 * response.
	 */
	public boolean update(boolean updateFragments)
	{
		if (updating || matchId == null)
		{
			return false;
		}
		
		Session session = getSession();
		String token = session.getToken();
		String siteId = session.getSiteId();
		
		// Only both being null rejects the update; either one alone is enough.
		if (token == null && siteId == null)
		{
			return false;
		}
		
		setProgressBarIndeterminateVisibility(true);
		
		updating = true;
		DataMatchListener dataMatchListener = new DataMatchListener();
		dataMatchListener.updateFragments = updateFragments;
		GetDataMatch getDataMatch = new GetDataMatch(dataMatchListener, token, siteId, matchId);
		getDataMatch.execute();
		
		return true;
	}
	
	/**
	 * Building the handler posts its first message, so the first tick comes at once; returning
	 * false when one exists keeps a second loop from doubling the ticks.
	 */
	public boolean startUpdatingContent()
	{
		if (updateContentHandler != null)
		{
			return false;
		}
		
		updateContentHandler = new UpdateContentHandler();
		
		return true;
	}
	
	public boolean stopUpdatingContent()
	{
		if (updateContentHandler == null)
		{
			return false;
		}
		
		// A delayed message may still be queued; the flag makes it return without rescheduling,
		// which ends the loop.
		updateContentHandler.cancelled = true;
		updateContentHandler = null;
		
		return true;
	}
	
	public boolean isUpdating()
	{
		return updating;
	}
	
	public long getLastUpdatedTimeMillis()
	{
		return lastUpdatedTimeMillis;
	}
	
	@Override
	public GetComments createGetCommentsMethod(Method.OnMethodResponseListener onMethodResponseListener, String token, String siteId, String itemId, int page)
	{
		return new com.galmebex.android.api.match.GetComments(onMethodResponseListener, token, siteId, itemId, page);
	}
	
	@Override
	public InsertComment createInsertCommentMethod(Method.OnMethodResponseListener onMethodResponseListener, String token, String itemId, String body)
	{
		return new com.galmebex.android.api.match.InsertComment(onMethodResponseListener, token, itemId, body);
	}
	
	/**
	 * The mode, item id and comment are passed through static fields on SubCommentsActivity, so
	 * they must be set before startActivityForResult.
	 */
	@Override
	public void onCommentClick(JSONObject comment)
	{
		if (matchId == null || comment == null)
		{
			return;
		}
		
		Intent intent = new Intent(this, SubCommentsActivity.class);
		
		SubCommentsActivity.modeParameter = SubCommentsActivity.MODE_MATCH;
		SubCommentsActivity.itemIdParameter = matchId;
		SubCommentsActivity.commentParameter = comment;
		startActivityForResult(intent, REQUEST_SUBCOMMENTS);
	}
	
	@Override
	public void onInsertComment()
	{
		// nothing
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.match_options, menu);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		
		switch (item.getItemId())
		{
			// A manual refresh also reloads the tabs, unlike the timed refresh.
			case R.id.update:
				update(true);
				
				handled = true;
				break;
			
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		
		return handled;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case REQUEST_SUBCOMMENTS:
				// Replies inserted on the sub-comments screen trigger a comments reload.
				if (resultCode == SubCommentsActivity.RESULT_SUBCOMMENTS_INSERTED && commentsFragment != null)
				{
					commentsFragment.update();
				}
				break;
			
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.match);
		
		Bundle extras = getIntent().getExtras();
		
		// Intent extras win over saved state, so saved fields are restored only when the activity
		// was started without extras.
		if (extras != null)
		{
			matchId = extras.getString(INTENT_EXTRAS_STRING_MATCHID);
		}
		else if (savedInstanceState != null)
		{
			matchId = savedInstanceState.getString(INTENT_EXTRAS_STRING_MATCHID);
			home = savedInstanceState.getString("home");
			away = savedInstanceState.getString("away");
			albumId = savedInstanceState.getString("albumId");
			updating = savedInstanceState.getBoolean("updating", false);
			lastUpdatedTimeMillis = savedInstanceState.getLong("lastUpdatedTimeMillis", 0);
		}
		
		Session session = getSession();
		final String token = session.getToken();
		final String siteId = session.getSiteId();
		
		// Without a token or site id the activity closes and skips the rest of the setup.
		if (token == null && siteId == null)
		{
			finish();
		}
		else
		{
			MatchBoardFragment boardFragment = (MatchBoardFragment) getSupportFragmentManager().findFragmentById(R.id.board);
			boardFragment.setRetainInstance(true);
			
			titlePageIndicator = (TitlePageIndicator) findViewById(R.id.indicator);
			viewPager = (ViewPager) findViewById(R.id.pager);
			
			MatchFragmentProvider matchFragmentProvider = new MatchFragmentProvider();

			// The provider is both the pager's fragment source and, through the indicator, its
			// page listener; onPageSelected(0) is called by hand so the first page also records a
			// page view.
			titlePageIndicator.setOnPageChangeListener(matchFragmentProvider);
			viewPager.setAdapter(new SectionsFragmentPagerAdapter(getSupportFragmentManager(), matchFragmentProvider));
			titlePageIndicator.setViewPager(viewPager);

			matchFragmentProvider.onPageSelected(0);
			
			// Without an id the current match is fetched first. On a fresh launch the data loads
			// together with the tabs; after a restore, a request that was running at save time is
			// restarted, clearing updating first so the guard in update() does not reject it.
			if (matchId == null)
			{
				setProgressBarIndeterminateVisibility(true);
				
				GetMatch getMatch = new GetMatch(new MatchListener(), token, siteId);
				getMatch.execute();
			}
			else
			{
				if (extras != null)
				{
					update(true);
				}
				else if (updating)
				{
					updating = false;
					update(false);
				}
			}
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		startUpdatingContent();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		stopUpdatingContent();
	}
	
	/**
	 * matchStatusId and matchMinute are not saved, so after a restore they stay zero until the
	 * next data response.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		outState.putString(INTENT_EXTRAS_STRING_MATCHID, matchId);
		outState.putString("home", home);
		outState.putString("away", away);
		outState.putString("albumId", albumId);
		outState.putBoolean("updating", updating);
		outState.putLong("lastUpdatedTimeMillis", lastUpdatedTimeMillis);
	}
	
	/**
	 * Positions 0 to 3 map to comments, extra info, events and photos in getFragment, getTitle and
	 * onPageSelected, and getCount must match that count.
	 */
	private class MatchFragmentProvider implements FragmentProvider, ViewPager.OnPageChangeListener
	{
		@Override
		public Fragment getFragment(int position)
		{
			// Each call builds a new fragment and stores it in the activity field, so the
			// listeners and the handler reach the latest instance; other positions return null.
			GalmebexFragment fragment = null;
			
			switch (position)
			{
				case 0:
					commentsFragment = new CommentsFragment();
					commentsFragment.setRetainInstance(true);
					commentsFragment.setItemId(matchId);
					
					fragment = commentsFragment;
					break;

				case 1:
					extraInfoFragment = new MatchExtraInfoFragment();
					extraInfoFragment.setRetainInstance(true);
					extraInfoFragment.update(matchId, home, away);
					
					fragment = extraInfoFragment;
					break;

				case 2:
					eventsFragment = new MatchEventsFragment();
					eventsFragment.setRetainInstance(true);
					// The started and finished flags are set the same way in DataMatchListener: a
					// positive minute marks the match started, and status id 3 marks it both
					// started and finished.
					if (matchMinute > 0)
					{
						eventsFragment.setMatchStarted(true);
					}
					if (matchStatusId == 3)
					{
						eventsFragment.setMatchStarted(true);
						eventsFragment.setMatchFinished(true);
					}
					eventsFragment.update(matchId);
					
					fragment = eventsFragment;
					break;

				case 3:
					photosFragment = new MatchPhotosFragment();
					photosFragment.setRetainInstance(true);
					photosFragment.update(albumId);
					
					fragment = photosFragment;
					break;
			}
			
			return fragment;
		}

		@Override
		public String getTitle(int position)
		{
			// Positions outside 0 to 3 get an empty title.
			String title = "";
			
			switch (position)
			{
				case 0:
					title = getString(R.string.comments).toUpperCase();
					break;
					
				case 1:
					title = getString(R.string.information).toUpperCase();
					break;
					
				case 2:
					title = getString(R.string.events).toUpperCase();
					break;
					
				case 3:
					title = getString(R.string.multimedia).toUpperCase();
					break;
			}
			
			return title;
		}

		@Override
		public int getCount()
		{
			return 4;
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
		{
		}

		@Override
		public void onPageSelected(int position)
		{
			// No page view is tracked when the site id is null or the position is out of range.
			String siteId = getSession().getSiteId();
			
			if (siteId != null)
			{
				// E.g. site id 5 on the first page gives
				// "com.galmebex.android/5/MatchActivity/CommentsFragment".
				String page = R.class.getPackage().getName() + '/' + siteId + '/' + MatchActivity.class.getSimpleName() + '/';
			
				switch (position)
				{
					case 0:
						page += CommentsFragment.class.getSimpleName();
						break;
						
					case 1:
						page += MatchExtraInfoFragment.class.getSimpleName();
						break;
						
					case 2:
						page += MatchEventsFragment.class.getSimpleName();
						break;
						
					case 3:
						page += MatchPhotosFragment.class.getSimpleName();
						break;
						
					default:
						return;
				}
				
				trackGoogleAnalyticsPageView(page);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state)
		{
		}
	}
	
	private class DataMatchListener implements Method.OnMethodResponseListener
	{
		/**
		 * Set by update() before the request runs.
		 */
		boolean updateFragments = false;
		
		public DataMatchListener()
		{
			super();
		}
		
		@Override
		public void onMethodResponse(Method method, JSONObject response)
		{
			// Responses that arrive while the activity is finishing are dropped.
			if (isFinishing())
			{
				return;
			}
			
			// Cleared before parsing, so a failed response still lets the next update start.
			updating = false;
			setProgressBarIndeterminateVisibility(false);
			
			// Null data means an error was already shown as a toast; lastUpdatedTimeMillis stays
			// unchanged, so the next tick retries.
			JSONObject data = ResponseParser.getJSONObjectDataOrToastError(MatchActivity.this, response);
			
			if (data == null)
			{
				return;
			}
			
			lastUpdatedTimeMillis = System.currentTimeMillis();
			
			MatchBoardFragment boardFragment = (MatchBoardFragment) getSupportFragmentManager().findFragmentById(R.id.board);
			
			// optString gives the text "null" for a JSON null, which is turned into a Java null
			// here, e.g. {"team_home":null} leaves home null.
			home = data.optString("team_home");
			if (home.equals("null"))
			{
				home = null;
			}
			boardFragment.setHome(home);
			
			// Missing or null score parts become "0", e.g. result_home 2 with no result_away shows
			// "2 - 0".
			String resultHome = data.optString("result_home", "0");
			if (resultHome.equals("null"))
			{
				resultHome = "0";
			}
			String resultAway = data.optString("result_away", "0");
			if (resultAway.equals("null"))
			{
				resultAway = "0";
			}
			boardFragment.setResult(resultHome + " - " + resultAway);
			
			away = data.optString("team_away");
			if (away.equals("null"))
			{
				away = null;
			}
			boardFragment.setAway(away);
			
			try
			{
				// A missing key gives an empty string, which URL rejects, so the shield is cleared
				// instead of kept.
				URL url = new URL(data.optString("shield_home"));
				boardFragment.setHomeShieldURL(url);
			}
			catch (MalformedURLException e)
			{
				boardFragment.setHomeShieldURL(null);
			}
			try
			{
				URL url = new URL(data.optString("shield_away"));
				boardFragment.setAwayShieldURL(url);
			}
			catch (MalformedURLException e)
			{
				boardFragment.setAwayShieldURL(null);
			}

			albumId = data.optString("album_id_photos");
			if (albumId.equals("null"))
			{
				albumId = null;
			}
			else
			{
				// Photos are loaded here only if never loaded before; after that the handler
				// refreshes them.
				if (photosFragment != null && photosFragment.getLastUpdatedTimeMillis() == 0)
				{
					photosFragment.update(albumId);
				}
			}
			
			matchStatusId = data.optInt("match_status_id");
			matchMinute = data.optInt("minut", 0);
			
			if (eventsFragment != null)
			{
				if (matchMinute > 0)
				{
					eventsFragment.setMatchStarted(true);
				}
				if (matchStatusId == 3)
				{
					eventsFragment.setMatchStarted(true);
					eventsFragment.setMatchFinished(true);
				}
			}
			
			// Photos are not reloaded here; only the handler and the check above update them.
			if (updateFragments)
			{
				if (commentsFragment != null)
				{
					commentsFragment.update(matchId);
				}
				if (extraInfoFragment != null)
				{
					extraInfoFragment.update(matchId, home, away);
				}
				if (eventsFragment != null)
				{
					eventsFragment.update(matchId);
				}
			}
		}
	}
	
	private class MatchListener implements Method.OnMethodResponseListener
	{
		public MatchListener()
		{
			super();
		}

		@Override
		public void onMethodResponse(Method method, JSONObject response)
		{
			if (isFinishing())
			{
				return;
			}
			
			JSONObject data = ResponseParser.getJSONObjectDataOrToastError(MatchActivity.this, response);
			
			// On failure the activity closes, and a "null" match_id shows a no-match toast before
			// closing.
			if (data == null)
			{
				finish();
			}
			else
			{
				matchId = data.optString("match_id");
				if (matchId.equals("null"))
				{
					Toast.makeText(MatchActivity.this, R.string.no_match, Toast.LENGTH_LONG).show();
					finish();
				}
				else
				{
					MatchBoardFragment boardFragment = (MatchBoardFragment) getSupportFragmentManager().findFragmentById(R.id.board);
					
					home = data.optString("team_home");
					if (home.equals("null"))
					{
						home = null;
					}
					boardFragment.setHome(home);
					
					String resultHome = data.optString("result_home", "0");
					if (resultHome.equals("null"))
					{
						resultHome = "0";
					}
					String resultAway = data.optString("result_away", "0");
					if (resultAway.equals("null"))
					{
						resultAway = "0";
					}
					boardFragment.setResult(resultHome + " - " + resultAway);
					
					away = data.optString("team_away");
					if (away.equals("null"))
					{
						away = null;
					}
					boardFragment.setAway(away);
					
					// Album, minute and lastUpdatedTimeMillis are not set here; the following
					// update(false) fetches the full match data.
					matchStatusId = data.optInt("match_status_id");

					try
					{
						URL url = new URL(data.optString("shield_home"));
						boardFragment.setHomeShieldURL(url);
					}
					catch (MalformedURLException e)
					{
						boardFragment.setHomeShieldURL(null);
					}
					try
					{
						URL url = new URL(data.optString("shield_away"));
						boardFragment.setAwayShieldURL(url);
					}
					catch (MalformedURLException e)
					{
						boardFragment.setAwayShieldURL(null);
					}
					
					// Passes false because the tabs are reloaded just below.
					update(false);
					
					// Tabs created before the id arrived were given a null id, so they are
					// reloaded with the real one.
					if (commentsFragment != null)
					{
						commentsFragment.update(matchId);
					}
					if (extraInfoFragment != null)
					{
						extraInfoFragment.update(matchId, home, away);
					}
					if (eventsFragment != null)
					{
						eventsFragment.update(matchId);
					}
				}
			}
		}
	}
	
	// Ticks periodically and refreshes the match data and every fragment whose data is older than its interval.
	private class UpdateContentHandler extends Handler
	{
		/**
		 * Set by stopUpdatingContent to end the loop.
		 */
		public boolean cancelled = false;
		
		public UpdateContentHandler()
		{
			super();
			
			// Queued with no delay, so the first check runs as soon as the looper handles it.
			sendEmptyMessage(0);
		}
		
		@Override
		public void handleMessage(Message msg)
		{
			if (cancelled)
			{
				return;
			}
			
			// Rescheduled first, so the next tick is queued whichever refreshes follow.
			sendEmptyMessageDelayed(0, UPDATE_TICK_INTERVAL);
			
			long now = System.currentTimeMillis();
			
			// With lastUpdatedTimeMillis at 0 this is always true; update() itself returns false
			// while a request is running, so requests do not overlap.
			if (lastUpdatedTimeMillis < now - UPDATE_DATA_MATCH_INTERVAL)
			{
				update(false);
			}
			
			// E.g. comments updated at time t are reloaded at the first tick after t plus 60000
			// ms.
			if (commentsFragment != null && commentsFragment.getLastUpdatedTimeMillis() < now - UPDATE_COMMENTS_INTERVAL)
			{
				commentsFragment.update(matchId);
			}
			
			if (extraInfoFragment != null && extraInfoFragment.getLastUpdatedTimeMillis() < now - UPDATE_EXTRA_INFO_INTERVAL)
			{
				extraInfoFragment.update(matchId, home, away);
			}
			
			if (eventsFragment != null && eventsFragment.getLastUpdatedTimeMillis() < now - UPDATE_EVENTS_INTERVAL)
			{
				eventsFragment.update(matchId);
			}
			
			// albumId may be null here if the match data had no album.
			if (photosFragment != null && photosFragment.getLastUpdatedTimeMillis() < now - UPDATE_PHOTOS_INTERVAL)
			{
				photosFragment.update(albumId);
			}
		}
	}
}
