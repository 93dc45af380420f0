/*
 * Shows a match scoreboard: home team name, result and away team name in three text views, with
 * each team's shield image drawn above its name. The setters store values in fields and push them
 * to the views once they exist, so values set before the view is built are applied in
 * onCreateView. Shield images come from the shared BitmapDownloadManager. Each result goes to a
 * per-side consumer, which applies it only while the view exists and the URL is still the current
 * one for that side.
 */
package com.galmebex.android.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galmebex.android.R;

import es.projectfarm.android.graphics.BitmapDownloadManager;

import java.net.URL;

public class MatchBoardFragment extends Fragment {
    
    /**
     * Shield height in density-independent pixels; onCreate turns it into real pixels for the
     * current screen.
     */
    public static final int SHIELD_HEIGHT_DPI = 32;
    
    /**
     * Pixel height given to both shield drawables; it is computed in onCreate, so it is zero until
     * then.
     */
    private int shieldHeightPixels;
    
    /**
     * These fields are the source of truth; the text views below may be null before onCreateView,
     * and then the values are applied when the view is built.
     */
    private String home = null;
    private String result = null;
    private String away = null;
    private URL homeShieldURL = null;
    private URL awayShieldURL = null;
    
    private TextView awayTextView;
    private TextView homeTextView;
    private TextView resultTextView;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast truncates, so at density 1.5 this gives 32 * 1.5 = 48 pixels, and at density
        // 1.33 it gives 42 rather than 42.56.
        shieldHeightPixels = 
            (int)(SHIELD_HEIGHT_DPI * 
                  getActivity().getResources().
                  getDisplayMetrics().density);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.match_board, null, false);
        
        homeTextView = (TextView)view.findViewById(R.id.home);
        homeTextView.setText(home);
        
        resultTextView = (TextView)view.findViewById(R.id.result);
        resultTextView.setText(result);
        
        awayTextView = (TextView)view.findViewById(R.id.away);
        awayTextView.setText(away);
        
        // The shields are requested again here because the consumers drop any bitmap that arrives
        // while the text views are still null.
        if (homeShieldURL != null) {
            BitmapDownloadManager.
                getInstance().
                requestBitmap(homeShieldURL, true, new HomeBitmapConsumer());
        }
        
        if (awayShieldURL != null) {
            BitmapDownloadManager.
                getInstance().
                requestBitmap(awayShieldURL, true, new AwayBitmapConsumer());
        }
        
        return view;
    }
    
    public String getHome() {
        return home;
    }
    
    /**
     * Storing first and then updating the view only if it exists keeps the value for a later
     * onCreateView; the same pattern is used by setResult and setAway.
     */
    public void setHome(String home) {
        this.home = home;
        if (homeTextView != null) {
            homeTextView.setText(home);
        }
    }
    
    public String getResult() {
        return result;
    }
    
    public void setResult(String result) {
        this.result = result;
        if (resultTextView != null) {
            resultTextView.setText(result);
        }
    }
    
    public String getAway() {
        return away;
    }
    
    public void setAway(String away) {
        this.away = away;
        if (awayTextView != null) {
            awayTextView.setText(away);
        }
    }
    
    public URL getHomeShieldURL() {
        return homeShieldURL;
    }
    
    public void setHomeShieldURL(URL homeShieldURL) {
        // A null URL clears the stored URL and removes the drawable, but only if a URL was set
        // before, so repeated nulls do nothing.
        if (homeShieldURL == null) {
            if (this.homeShieldURL != null) {
                this.homeShieldURL = null;
                if (homeTextView != null) {
                    homeTextView.setCompoundDrawables(null, null, null, null);
                }
            }
        } else {
            // The download is requested only when the URL differs from the current one; when the
            // field is still null, equals returns false, so the first URL is always requested.
            if (!homeShieldURL.equals(this.homeShieldURL)) {
                this.homeShieldURL = homeShieldURL;
                BitmapDownloadManager.
                    getInstance().
                    requestBitmap(homeShieldURL, true, new HomeBitmapConsumer());
            }
        }
    }
    
    public URL getAwayShieldURL() {
        return awayShieldURL;
    }
    
    public void setAwayShieldURL(URL awayShieldURL) {
        if (awayShieldURL == null) {
            if (this.awayShieldURL != null) {
                this.awayShieldURL = null;
                if (awayTextView != null) {
                    awayTextView.setCompoundDrawables(null, null, null, null);
                }
            }
        } else {
            if (!awayShieldURL.equals(this.awayShieldURL)) {
                this.awayShieldURL = awayShieldURL;
                BitmapDownloadManager.
                    getInstance().
                    requestBitmap(awayShieldURL, true, new AwayBitmapConsumer());
            }
        }
    }
    
    /**
     * Receives the home shield download and installs it on the home text view, scaled to
     * shieldHeightPixels.
     */
    private class HomeBitmapConsumer 
    implements BitmapDownloadManager.BitmapConsumer {
        
        @Override
        public void onBitmapAvailable(URL url, Bitmap bitmap) {
            // A null activity means the fragment is not attached, so there are no resources to
            // build the drawable and the bitmap is dropped.
            Context context = getActivity();
            if (context != null) {
                // The URL check drops results for a shield that was replaced or cleared after the
                // request was made.
                if (homeTextView != null && url.equals(homeShieldURL)) {
                    if (bitmap == null) {
                        homeTextView.setCompoundDrawables(null, null, null, null);
                    } else {
                        // Keeps the aspect ratio by multiplying before dividing; with a 48-pixel
                        // height and a 100x120 bitmap, width = 48 * 100 / 120 = 40.
                        int width = shieldHeightPixels * bitmap.getWidth() / bitmap.getHeight();
                        BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
                        drawable.setBounds(0, 0, width, shieldHeightPixels);
                        // setCompoundDrawables uses the bounds already set on the drawable, so
                        // setBounds must come first; the second slot puts the shield above the
                        // text.
                        homeTextView.setCompoundDrawables(null, drawable, null, null);
                    }
                }
            }
        }
    }
    
    /**
     * Does the same as HomeBitmapConsumer, but for the away text view and awayShieldURL.
     */
    private class AwayBitmapConsumer 
    implements BitmapDownloadManager.BitmapConsumer {
        
        @Override
        public void onBitmapAvailable(URL url, Bitmap bitmap) {
            Context context = getActivity();
            if (context != null) {
                if (awayTextView != null && url.equals(awayShieldURL)) {
                    if (bitmap == null) {
                        awayTextView.setCompoundDrawables(null, null, null, null);
                    } else {
                        int width = shieldHeightPixels * bitmap.getWidth() / bitmap.getHeight();
                        BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
                        drawable.setBounds(0, 0, width, shieldHeightPixels);
                        awayTextView.setCompoundDrawables(null, drawable, null, null);
                    }
                }
            }
        }
    }
    
}
