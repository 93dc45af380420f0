// Stand-in for com.smartadserver.library.SmartAdServerAdView (SmartAdServer's base ad view).
package com.smartadserver.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * An empty view: no ad is ever shown in it.
 */
public class SmartAdServerAdView extends FrameLayout {

    public interface SmartAdServerAdViewDelegate {

        void onAdDownloadComplete(SmartAdServerAdView view);

        void onAdDownloadFailed(SmartAdServerAdView view);

        void onAdImageDownloadComplete(SmartAdServerAdView view, boolean portrait);

        void onAdImageDownloadFailed(SmartAdServerAdView view, boolean portrait);

        void onClick(SmartAdServerAdView view);
    }

    /**
     * Only onAdDownloadFailed is ever called in this stub; the SDK also reports completed
     * downloads and clicks.
     */
    private SmartAdServerAdViewDelegate delegate;

    public SmartAdServerAdView(Context context) {
        super(context);
    }

    public SmartAdServerAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDelegate(SmartAdServerAdViewDelegate delegate) {
        this.delegate = delegate;
    }

    SmartAdServerAdViewDelegate getDelegate() {
        return delegate;
    }
}
