// Stand-in for com.smartadserver.library.SmartAdServerAdInterstitialView (SmartAdServer's interstitial view).
package com.smartadserver.library;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * An interstitial that never gets an ad, so it never appears.
 */
public class SmartAdServerAdInterstitialView extends SmartAdServerAdView {

    public interface SmartAdServerAdInterstitialViewDelegate {

        void onAppear(SmartAdServerAdInterstitialView view);

        void onDisappear(SmartAdServerAdInterstitialView view);
    }

    /**
     * Never called here; the SDK's interstitial calls it when shown and closed.
     */
    private SmartAdServerAdInterstitialViewDelegate interstitialDelegate;

    public SmartAdServerAdInterstitialView(Context context, Drawable background) {
        super(context);
        setBackground(background);
    }

    public void setInterstitialDelegate(SmartAdServerAdInterstitialViewDelegate interstitialDelegate) {
        this.interstitialDelegate = interstitialDelegate;
    }
}
