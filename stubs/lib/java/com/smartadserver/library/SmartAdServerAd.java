// Stand-in for com.smartadserver.library.SmartAdServerAd (SmartAdServer's ad request).
package com.smartadserver.library;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Map;

/**
 * Requests nothing: every ad "fails", which is reported to the view's delegate on the main thread.
 */
public class SmartAdServerAd {

    private static final String TAG = "SmartAdServerAd";

    private static String siteId;

    public static void setSiteId(String siteId) {
        SmartAdServerAd.siteId = siteId;
    }

    public SmartAdServerAd() {
    }

    public void init(final SmartAdServerAdView view, Activity activity, String siteId,
            String pageId, String formatId, String mode, String target,
            Map<String, String> extraParameters, int timeout) {
        // The real SDK requests an ad for these ids; this stub just logs them and always reports
        // failure.
        Log.i(TAG, "No ad for site " + siteId + ", page " + pageId + ", format " + formatId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                SmartAdServerAdView.SmartAdServerAdViewDelegate delegate = view.getDelegate();
                if (delegate != null) {
                    delegate.onAdDownloadFailed(view);
                }
            }
        });
    }
}
