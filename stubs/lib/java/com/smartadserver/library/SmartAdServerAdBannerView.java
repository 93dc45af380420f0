// Stand-in for com.smartadserver.library.SmartAdServerAdBannerView (SmartAdServer's banner view).
package com.smartadserver.library;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A banner that never gets an ad, so it never expands.
 */
public class SmartAdServerAdBannerView extends SmartAdServerAdView {

    public interface SmartAdServerAdBannerViewDelegate {

        void onExpand(SmartAdServerAdBannerView view);

        void onUnexpand(SmartAdServerAdBannerView view);
    }

    private SmartAdServerAdBannerViewDelegate bannerDelegate;

    public SmartAdServerAdBannerView(Context context) {
        super(context);
    }

    public SmartAdServerAdBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBannerDelegate(SmartAdServerAdBannerViewDelegate bannerDelegate) {
        this.bannerDelegate = bannerDelegate;
    }
}
