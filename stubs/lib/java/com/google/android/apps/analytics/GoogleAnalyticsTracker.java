// Stand-in for com.google.android.apps.analytics.GoogleAnalyticsTracker (the old Google Analytics for Android SDK).
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Sends nothing: page views are only written to the log.
 */
public class GoogleAnalyticsTracker {

    private static final String TAG = "GoogleAnalyticsTracker";

    private static GoogleAnalyticsTracker instance;

    private String accountId;

    public static synchronized GoogleAnalyticsTracker getInstance() {
        if (instance == null) {
            instance = new GoogleAnalyticsTracker();
        }
        return instance;
    }

    private GoogleAnalyticsTracker() {
    }

    public void startNewSession(String accountId, int dispatchPeriod, Context context) {
        this.accountId = accountId;
        Log.i(TAG, "Session started for " + accountId + ", dispatch period " + dispatchPeriod + " s");
    }

    /**
     * Only logs the page view, so nothing is sent; the library's tracker stores it for dispatch to
     * Google Analytics.
     */
    public void trackPageView(String pageUrl) {
        Log.i(TAG, "Page view " + pageUrl + " (" + accountId + ")");
    }

    public void stopSession() {
        Log.i(TAG, "Session stopped for " + accountId);
        accountId = null;
    }
}
