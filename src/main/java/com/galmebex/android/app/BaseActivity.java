package com.galmebex.android.app;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.galmebex.android.R;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.smartadserver.library.SmartAdServerAd;

/**
 * Base class for all Galmebex activities. It enforces uniform style across activities
 * and implements functionality shared across the whole application.
 * 
 */
public abstract class BaseActivity extends FragmentActivity
{
	/** The ID for the Galmebex Smart Ad Server site. */
	public static final String SMART_AD_SERVER_AD_SITE_ID = "YOUR_SMART_AD_SERVER_SITE_ID";
	/** The page ID for the Galmebex Smart Ad Server banner ads. */
	public static final String SMART_AD_SERVER_AD_BANNER_VIEW_PAGE_ID = "YOUR_SMART_AD_SERVER_BANNER_PAGE_ID";
	/** The format ID for the Galmebex Smart Ad Server banner ads. */
	public static final String SMART_AD_SERVER_AD_BANNER_VIEW_FORMAT_ID = "YOUR_SMART_AD_SERVER_BANNER_FORMAT_ID";
	/** The page ID for the Galmebex Smart Ad Server interstitial ads. */
	public static final String SMART_AD_SERVER_AD_INTERSTITIAL_VIEW_PAGE_ID = "YOUR_SMART_AD_SERVER_INTERSTITIAL_PAGE_ID";
	/** The format ID for the Galmebex Smart Ad Server interstitial ads. */
	public static final String SMART_AD_SERVER_AD_INTERSTITIAL_VIEW_FORMAT_ID = "YOUR_SMART_AD_SERVER_INTERSTITIAL_FORMAT_ID";
	/** The ID for the Galmebex Google Analytics site. */
	public static final String GOOGLE_ANALYTICS_ID = "YOUR_GOOGLE_ANALYTICS_ID";
	
	/** The number of activities that currently use the Google Analytics session. */
	private static int googleAnalyticsTrackerReferenceCount = 0;
	
	/** The singleton Google Analytics tracker. */
	private static GoogleAnalyticsTracker googleAnalyticsTracker = GoogleAnalyticsTracker.getInstance();

	/** The one and only action progess dialog. */
	private ProgressDialog actionProgessDialog = null;
	
	/** Creates the Galmebex site gradient drawable. */
	public GradientDrawable createSiteGradientDrawable()
	{
		// Fades from fully transparent at the top to black at alpha 0x32 (50 of 255) halfway and
		// 0x64 (100 of 255) at the bottom, so it darkens whatever lies beneath it.
		GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
														 new int[] { 0, 0x32000000, 0x64000000 });
		gradient.setDither(true);
		gradient.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		gradient.setShape(GradientDrawable.RECTANGLE);
		
		return gradient;
	}
	
	/** The platform action bar, under the name the activities call it by. */
	public ActionBar getSupportActionBar()
	{
		return getActionBar();
	}

	/** Creates the Galmebex action bar drawable that is used as the header bar background. */
	public Drawable createActionBarDrawable(int color)
	{		
		NinePatchDrawable clickable = (NinePatchDrawable)getResources().getDrawable(R.drawable.actionbar_background);

		// LayerDrawable draws index 0 first, so the flat colour is at the bottom, the gradient
		// shades it and the nine-patch sits on top; reordering changes the look.
		Drawable[] layers = new Drawable[3];
		layers[0] = new ColorDrawable(color); // Background color
		layers[1] = createSiteGradientDrawable();
		layers[2] = clickable;

		LayerDrawable layerDrawable = new LayerDrawable(layers);

		return layerDrawable;
	}
	
	/** 
	 * Shows the action progress dialog with the given message for the entire application. 
	 * The dialog can be made invisible again by using the hideActionProgresDialog method.
	 *
	 * @param message the dialog message or null for the default message.
	 */
	public void showActionProgresDialog(String message)
	{
		showActionProgresDialog(null, message);		
	}

	/** 
	 * Shows the action progess dialog with the given message for the entire application. 
	 * The dialog can be made invisible again by using the hideActionProgresDialog method.
	 *
	 * @param title the dialog title; it is not shown.
	 * @param message the dialog message or null for the default message.
	 */
	public void showActionProgresDialog(String title, String message)
	{
		// Only one dialog exists at a time: a call while one is showing does nothing, and nothing
		// is shown once the activity is finishing.
		if (!isFinishing() && actionProgessDialog == null)
		{
			if (!isFinishing())
			{				
				if (message == null)
					message = getString(R.string.please_wait_ellipsis);

				// The title is passed as null, so the title argument never appears; the dialog is
				// indeterminate and not cancelable, so only hideActionProgresDialog removes it.
				actionProgessDialog = ProgressDialog.show(this, null, message, true, false);
			}
		}
 	}

	/** 
	 * Gets whether or not the action progess dialog is currently visible.
	 * 
	 * @return whether or not the action progess dialog is currently visible.
	 */
 	public boolean isActionProgresDialog()
	{
		return actionProgessDialog != null;
	}
	
	/** Hides the action progess dialog. */
	public void hideActionProgresDialog()
	{
		if (!isFinishing())
		{
			if (actionProgessDialog != null)
			{
				try
				{
					actionProgessDialog.dismiss();
				}
				catch (Exception e) 
				{
					// The dialog may have been dimissed by previously
				}
				
				// Cleared even when dismiss threw, so a later show call can create a new dialog.
				actionProgessDialog = null;
			}
		}
	}
	
	/**
	 * Tracks the given page view in Google Analytics.
	 * 
	 * @param pageView the page view.
	 */
	protected void trackGoogleAnalyticsPageView(String pageView)
	{
		// Null page views are skipped and tracker exceptions are swallowed, so analytics never
		// breaks the calling screen.
		if (pageView != null)
		{
			try
			{
				googleAnalyticsTracker.trackPageView(pageView);
			}
			catch (Exception e)
			{
				// Tracking failures are ignored
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Enable Smart ad server
		getWindow().setFormat(PixelFormat.RGBA_8888);
		
		// The site ID is a static setting and is set again by every activity created.
		SmartAdServerAd.setSiteId(SMART_AD_SERVER_AD_SITE_ID);
		
		// Enable Google analytics
		if (googleAnalyticsTrackerReferenceCount == 0)
			googleAnalyticsTracker.startNewSession(GOOGLE_ANALYTICS_ID, 60, getApplicationContext());
		
		googleAnalyticsTrackerReferenceCount++;
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Force call onCreateOptionsMenu 
		invalidateOptionsMenu();
	}
	
	@Override
	protected void onDestroy()
	{		
		super.onDestroy();

		// hideActionProgresDialog does nothing once finishing, so a dialog still shown goes here.
		if (actionProgessDialog != null)
			actionProgessDialog.dismiss();

		// Pairs with the increment in onCreate, so the session is stopped only when the last live
		// activity is destroyed.
		googleAnalyticsTrackerReferenceCount--;
		if (googleAnalyticsTrackerReferenceCount == 0)
			googleAnalyticsTracker.stopSession();
	}
}
