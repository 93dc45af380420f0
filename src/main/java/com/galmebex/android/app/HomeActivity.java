/*
 * Runs the home screen: a grid of five section launchers, a footer tinted with the team's header
 * colour, a scrolling line of shouts and a startup interstitial ad. One static Shouts object is
 * shared by every instance; the activity registers itself as its listener in onCreate and
 * unregisters in onDestroy, and a Handler loop started in onResume and cancelled in onPause
 * refreshes it when it gets stale. Posting a shout goes from a dialog to an InsertShout request,
 * whose response triggers an immediate shouts refresh. Colours come from the session, with a grey
 * fallback until onConfigTeamReceive supplies the team colour.
 */
package com.galmebex.android.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.app.ActionBar;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.Toast;

import com.actionbarsherlock.internal.widget.ScrollingTextView;
import com.galmebex.android.R;
import com.galmebex.android.api.Method;
import com.galmebex.android.api.ResponseParser;
import com.galmebex.android.api.profile.InsertShout;
import com.smartadserver.library.SmartAdServerAd;
import com.smartadserver.library.SmartAdServerAdInterstitialView;
import com.smartadserver.library.SmartAdServerAdView;

import es.projectfarm.android.graphics.BitmapDownloadManager;

import org.apache.http.HttpStatus;
import org.json.JSONObject;

public class HomeActivity extends GalmebexActivity
        implements
            BitmapDownloadManager.OnBitmapCacheDirCleanListener,
            Shouts.OnShoutsListener {
    private static final boolean DEBUG =
            false;
    private static final String TAG =
            "HomeActivity";

    /**
     * Five days in milliseconds, 5*24*60*60*1000 = 432,000,000, which still fits in an int; cached
     * bitmap files older than this are deleted on each onCreate.
     */
    private static final int REMOVE_BITMAP_FILES_BEFORE_INTERVAL_FROM_NOW = 5 * 24 * 60 * 60 * 1000;

    /**
     * Default staleness limit for shouts: a refresh is requested only when the last received
     * shouts are older than this (3 minutes).
     */
    public static final int UPDATE_SHOUTS_INTERVAL_DEFAULT = 3 * 60 * 1000;
    /**
     * Period of the polling handler and also the lower bound enforced by
     * setUpdateShoutsTickInterval, so staleness can never be checked against less than 30 seconds.
     */
    public static final int UPDATE_SHOUTS_TICK = 30 * 1000;

    /**
     * Passed to the ad library as its timeout; the delegate doubles it (10 seconds) to remove the
     * interstitial view whatever the ad does.
     */
    public static final int SMART_AD_SERVER_AD_INTERSTITIAL_VIEW_TIMEOUT = 5 * 1000;

    /**
     * Order here fixes grid positions 0 to 4, which ItemClickedListener maps to match, results,
     * multimedia, poll and news; reordering one without the other sends taps to the wrong screen.
     */
    private static Launcher[]
            launchers = {
                    new Launcher(
                            R.string.match,
                            R.drawable.home_match),
                    new Launcher(
                            R.string.results,
                            R.drawable.home_results),
                    new Launcher(
                            R.string.multimedia,
                            R.drawable.home_multimedia),
                    new Launcher(
                            R.string.poll,
                            R.drawable.home_poll),
                    new Launcher(
                            R.string.news,
                            R.drawable.home_news)};
    /**
     * Static, so shouts received by one HomeActivity survive recreation and are shown at once in
     * onStart; the listener is repointed to the current instance in onCreate.
     */
    private static Shouts
            shouts = new Shouts();

    private BitmapDownloadManager
            bitmapDownloadManager;
    private ItemClickedListener
            itemClickedListener = new ItemClickedListener();
    private GridView
            gridView;
    /**
     * Non-null only while polling runs; startUpdatingShouts and stopUpdatingShouts use null as the
     * stopped state.
     */
    private UpdateShoutsHandler 
            updateShoutsHandler = null; 
    /**
     * Minimum age of the held shouts before a tick asks for new ones; see
     * setUpdateShoutsTickInterval for the clamp.
     */
    private long 
            updateShoutsTickInterval = UPDATE_SHOUTS_INTERVAL_DEFAULT;
    /**
     * Kept so a second tap does not stack a second dialog and so the send button and onPause can
     * reach it; set back to null whenever the dialog is finished with.
     */
    private AlertDialog
            insertShoutDialog = null;
    private ViewGroup
            footerViewGroup;
    private ScrollingTextView
            shoutsScrollingTextView;
    /**
     * Set to null after the delegate's timeout removes it from its parent, so the removal happens
     * once.
     */
    private SmartAdServerAdInterstitialView
            adInterstitialView;
    private SmartAdServerAd
            interstitialAd;

    public static Shouts getShouts() {
        return(
            shouts);
    }

    /**
     * Layers are drawn bottom to top: a solid fill in the given colour, the site gradient over it,
     * and the nine-patch bevel on top, so the solid colour shows only where the upper layers are
     * transparent.
     */
    public Drawable createFooterDrawable(
            int leftRightBackgroundColor) {
        NinePatchDrawable
                bevelDrawable = (NinePatchDrawable) getResources().getDrawable(
                        R.drawable.footer_background);
        Drawable[]
                layers = {
                        new ColorDrawable(
                                leftRightBackgroundColor),
                        createSiteGradientDrawable(),
                        bevelDrawable};

        return(
            new LayerDrawable(
                layers));
    }

    public long getUpdateShoutsTickInterval() {
        return(
            updateShoutsTickInterval);
    }

    /**
     * Values below UPDATE_SHOUTS_TICK are raised to it; for example 10,000 becomes 30,000, while
     * 120,000 is stored as is. Checks happen only once per tick anyway, so a shorter interval
     * could not be honoured.
     */
    public void setUpdateShoutsTickInterval(int updateShoutsTickInterval) {
        if (updateShoutsTickInterval < UPDATE_SHOUTS_TICK) {
            this.updateShoutsTickInterval = UPDATE_SHOUTS_TICK;
        }
        else {
            this.updateShoutsTickInterval = updateShoutsTickInterval;
        }
    }

    /**
     * Without a session token the login dialog is shown instead. With a token, an existing dialog
     * that is still visible is left alone; a reference to one that is no longer showing is dropped
     * and a fresh dialog is built.
     */
    public void showInsertShoutDialog() {
        if (getSession().getToken() == null) {
            showLoginDialog();
        }
        else {
            if (insertShoutDialog != null) {
                if (insertShoutDialog.isShowing()) {
                    return; // already showing
                }
                insertShoutDialog = null;
            }
            AlertDialog.Builder
                    builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.shout);

            View
                    insertShoutView = getLayoutInflater().inflate(R.layout.insert_shout, null);
            builder.setView(insertShoutView);

            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(
                        DialogInterface dialog,
                        int buttonIndex) {
                    // cancel button
                    insertShoutDialog = null;
                }
            });
            // Reads the body from the dialog's R.id.body field; an empty body shows a toast and
            // sends nothing, otherwise an InsertShout request is started and its answer goes to
            // InsertShoutListener.
            builder.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
                public void onClick(
                        DialogInterface dialog,
                        int buttonIndex) {
                    // send button
                    if (insertShoutDialog != null) {
                        EditText
                                bodyEditText = (EditText) insertShoutDialog.findViewById(R.id.body);
                        String
                                body = bodyEditText.getText().toString();

                        if (body == null) {
                            insertShoutDialog = null;
                            Toast.makeText(
                                getApplicationContext(),
                                R.string.shout_field_is_empty,
                                Toast.LENGTH_LONG).show();
                        }
                        else if (body.length() == 0) {
                            insertShoutDialog = null;
                            Toast.makeText(
                                getApplicationContext(),
                                R.string.shout_field_is_empty,
                                Toast.LENGTH_LONG).show();
                        }
                        else {
                            // The token is read again at send time because the session may have
                            // logged out while the dialog was open; with no token the shout is
                            // silently not sent.
                            String
                                    token = getSession().getToken();

                            if (token != null) {
                                InsertShout
                                        insertShout = new InsertShout(
                                                new InsertShoutListener(),
                                                token,
                                                body);
                                insertShout.execute();
                            }
                        }
                    }
                }
            });
            // Stored before show() so that the button handlers, which look the field up through
            // insertShoutDialog, find this dialog.
            insertShoutDialog = builder.create();
            insertShoutDialog.show();
        }
    }

    public void startMatchActivity() {
        Intent
                intent = new Intent(
                        this,
                        MatchActivity.class);

        startActivity(intent);
    }

    public void startResultsActivity() {
        Intent
                intent = new Intent(
                        this,
                        ResultsActivity.class);

        startActivity(intent);
    }

    public void startMultimediaActivity() {
        Intent
                intent = new Intent(
                        this,
                        MultimediaActivity.class);

        startActivity(intent);
    }

    public void startPollActivity() {
        Intent
                intent = new Intent(
                        this,
                        PollActivity.class);

        startActivity(intent);
    }

    public void startNewsActivity() {
        Intent
                intent = new Intent(
                        this,
                        NewsActivity.class);

        startActivity(intent);
    }

    /**
     * Returns false when polling is already running, so a repeated call never starts a second
     * loop; the new handler posts its first check immediately.
     */
    public boolean startUpdatingShouts() {
        boolean
                started = false;

        if (updateShoutsHandler == null) {
            updateShoutsHandler = new UpdateShoutsHandler();
            started = true;
        }
        return(
            started);
    }

    /**
     * Marks the current handler cancelled rather than removing its messages: its pending message
     * still arrives, finds cancelled set and does not reschedule, which ends the loop. A later
     * start creates a new handler and is unaffected by the old one.
     */
    public boolean stopUpdatingShouts() {
        boolean
                stopped = true;

        if (updateShoutsHandler == null) {
            stopped = false; // already stopped
        }
        else {
            updateShoutsHandler.cancelled = true;
            updateShoutsHandler = null;
        }
        return(
            stopped);
    }

    public void onBitmapCacheDirCleanFinished(int filesDeleted) {
        Log.i(
            TAG,
            new StringBuilder().append(
                filesDeleted).append(
                " bitmap files removed from cache").toString());
    }

    /**
     * Called by the shared Shouts object; the isFinishing check keeps text from being pushed into
     * a closing screen. setSelected(true) is what lets the text view run its marquee scroll.
     */
    public void onShouts(
            Shouts shouts,
            CharSequence shoutsCharSequence) {
        if (isFinishing() == false) {
            if (shoutsScrollingTextView != null) {
                shoutsScrollingTextView.setText(shoutsCharSequence);
                shoutsScrollingTextView.setSelected(true);
            }
        }
    }

    /**
     * Twenty seconds, in milliseconds.
     */
    protected int getSmartAdServerAdTimetout() {
        return(
            20 * 1000);
    }

    /**
     * Applies the team colour once it arrives, replacing the dim grey fallback set in onStart. The
     * action bar is hidden and shown around the background change, and the footer is updated only
     * if onCreate already found it.
     */
    protected void onConfigTeamReceive(Session session) {
        if (this.isFinishing() == false) {
            Integer
                    headersColor = session.getHeadersColor();

            if (headersColor != null) {
                ActionBar
                        actionBar = this.getSupportActionBar();

                actionBar.hide();
                actionBar.setBackgroundDrawable(
                    createActionBarDrawable(
                        headersColor));
                actionBar.show();

                if (footerViewGroup != null) {
                    footerViewGroup.setBackgroundDrawable(
                        createFooterDrawable(
                            headersColor));
                }
            }
        }
    }

    /**
     * Sets up the cache cleanup, launcher grid, shout button and shouts view, and on a fresh start
     * (no saved state) creates the interstitial ad.
     */
    protected void onCreate(Bundle savedInstanceState) {
        long
                deleteBitmapFilesBefore;
        ImageButton
                insertShoutImageButton;

        super.onCreate(
            savedInstanceState);
        setContentView(
            R.layout.home);

        bitmapDownloadManager = BitmapDownloadManager.getInstance();
        bitmapDownloadManager.setCacheDir(
            getCacheDir());
        // Cutoff time for the cache cleanup: files last modified before now minus five days are
        // removed, and this activity is told the count through onBitmapCacheDirCleanFinished.
        deleteBitmapFilesBefore = System.currentTimeMillis() - REMOVE_BITMAP_FILES_BEFORE_INTERVAL_FROM_NOW;
        bitmapDownloadManager.clearCacheDirFilesModifiedBefore(
            deleteBitmapFilesBefore,
            this);

        gridView = (GridView) findViewById(R.id.grid);
        gridView.setAdapter(new LauncherAdapter());
        footerViewGroup = (ViewGroup) findViewById(R.id.footer);
        insertShoutImageButton = (ImageButton) findViewById(R.id.insertShout);
        insertShoutImageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showInsertShoutDialog();
            }
        });
        shoutsScrollingTextView = (ScrollingTextView) findViewById(R.id.shouts);
        shoutsScrollingTextView.setEnabled(true);

        // Repoints the shared Shouts listener to this instance; a previous instance's registration
        // is simply replaced.
        shouts.setOnShoutsListener(this);

        // Only on a first creation, not after recreation from saved state, so the interstitial
        // appears once instead of on every rotation.
        if (savedInstanceState == null) {
            // Its constructor already schedules the 10 second removal of the interstitial view, so
            // the clock starts here.
            AdInterstitialViewDelegate
                    adInterstitialViewDelegate = new AdInterstitialViewDelegate();

            this.adInterstitialView = new SmartAdServerAdInterstitialView(
                    this,
                    new ColorDrawable(
                            Color.WHITE));
            // Hidden while the interstitial is up; shown again by the delegate either when the ad
            // disappears or when its timeout fires.
            getSupportActionBar().hide();
            this.adInterstitialView.setInterstitialDelegate(adInterstitialViewDelegate);
            this.adInterstitialView.setDelegate(adInterstitialViewDelegate);
            this.interstitialAd = new SmartAdServerAd();
            this.interstitialAd.init(
                this.adInterstitialView,
                this,
                "YOUR_SITE_ID",
                "YOUR_PAGE_ID",
                "14069",
                "M",
                "",
                null,
                SMART_AD_SERVER_AD_INTERSTITIAL_VIEW_TIMEOUT);
        }
    }

    /**
     * When a site is selected and its header colour is known, the footer uses that colour; when it
     * is not yet known, both action bar and footer get dim grey and updateConfigTeam requests it,
     * with onConfigTeamReceive applying it later. Then the held shouts are shown immediately
     * instead of waiting for the next update.
     */
    protected void onStart() {
        super.onStart();

        Session
                session = getSession();

        // header background colors
        if (session.getSiteId() != null) {
            Integer
                    headersColor = session.getHeadersColor();

            if (headersColor != null) {
                footerViewGroup.setBackgroundDrawable(
                    createFooterDrawable(
                        headersColor));
            }
            else {
                int
                        dimGray = getResources().getColor(R.color.dim_gray);

                getSupportActionBar().setBackgroundDrawable(
                    createActionBarDrawable(
                            dimGray));
                footerViewGroup.setBackgroundDrawable(
                    createFooterDrawable(
                            dimGray));
                updateConfigTeam();
            }
        }
        trackActivityAsGoogleAnalyticsPageView();
        shoutsScrollingTextView.setText(
            shouts.getFormattedText());
    }

    /**
     * Polling starts here and stops in onPause, so shouts are refreshed only while the screen is
     * in the foreground. The title prefers the logged-in username, then the team name, then the
     * app name.
     */
    protected void onResume() {
        super.onResume();
        startUpdatingShouts();

        Session
                session = getSession();
        String
                username = session.getUsername();

        if (username != null) {
            getSupportActionBar().setTitle(
                username);
        }
        else {
            String
                    teamName = session.getTeam();

            if (teamName != null) {
                getSupportActionBar().setTitle(
                    teamName);
            }
            else {
                getSupportActionBar().setTitle(
                    R.string.app_name);
            }
        }
        bitmapDownloadManager.discardUnusedCacheKeys();
    }

    /**
     * Stopping polling here pairs with the start in onResume. The insert dialog is dismissed and
     * forgotten so a fresh one is built the next time it is asked for.
     */
    protected void onPause() {
        super.onPause();
        stopUpdatingShouts();
        if (insertShoutDialog != null) {
            insertShoutDialog.dismiss();
            insertShoutDialog = null;
        }
    }

    /**
     * Another instance may already have replaced the listener in its own onCreate; the identity
     * check keeps this from clearing that newer registration.
     */
    protected void onDestroy() {
        super.onDestroy();
        // The shared shouts no longer hold this destroyed instance.
        if (shouts.getOnShoutsListener() == this) {
            shouts.setOnShoutsListener(null);
        }
    }

    /**
     * After login the title shows the username if there is one, otherwise the app name; the team
     * name is not used here, unlike in onResume.
     */
    protected void onLogin(boolean ok) {
        super.onLogin(
            ok);

        if (this.isFinishing() == false) {
            String
                    username = getSession().getUsername();

            if (username != null) {
                getSupportActionBar().setTitle(
                    username);
            }
            else {
                getSupportActionBar().setTitle(
                    R.string.app_name);
            }
        }
    }

    /**
     * After logout there is no username, so the title falls back to the team name or the app name.
     */
    protected void onLogout() {
        super.onLogout();

        String
                teamName = getSession().getTeam();

        if (teamName != null) {
            getSupportActionBar().setTitle(
                teamName);
        }
        else {
            getSupportActionBar().setTitle(
                R.string.app_name);
        }
    }

    private static class Launcher {
        int
                nameResource;
        int
                backgroundResource;

        public Launcher(
                int nameResource,
                int backgroundResource) {
            this.nameResource = nameResource;
            this.backgroundResource = backgroundResource;
        }
    }

    /**
     * Items report isEnabled false, so the grid's own item click is not relied on; each cell view
     * carries ItemClickedListener as its plain click listener and is dispatched by the position
     * stored in its holder.
     */
    private class LauncherAdapter extends BaseAdapter {
        /**
         * Read once when the adapter is created; used to turn the fixed cell size from dp into
         * pixels.
         */
        float
                density = getResources().getDisplayMetrics().density;

        public boolean isEnabled(int position) {
            return(
                false);
        }

        public int getCount() {
            return(
                launchers.length);
        }

        public Object getItem(int position) {
            return(
                launchers[position]);
        }

        public long getItemId(int position) {
            return(
                position);
        }

        /**
         * Recycles the cell view when given one, otherwise inflates a new one sized 107 x 108 dp;
         * at density 2.0 that is (int)(214.0) x (int)(216.0) = 214 x 216 pixels. The holder's
         * position is rewritten on every bind, so a recycled view always reports the launcher it
         * currently shows.
         */
        public View getView(
                int position,
                View view,
                ViewGroup parent) {
            LauncherAdapterViewHolder
                    viewHolder;

            if (view == null) {
                view = getLayoutInflater().inflate(
                    R.layout.home_launcher_item,
                    null);
                view.setLayoutParams(
                    new AbsListView.LayoutParams(
                        (int) (107 * density),
                        (int) (108 * density)));
                view.setOnClickListener(
                    itemClickedListener);
                viewHolder = new LauncherAdapterViewHolder();
                viewHolder.launcherButton = (Button) view.findViewById(R.id.launcher);
                view.setTag(
                    viewHolder);
            }
            else {
                viewHolder = (LauncherAdapterViewHolder) view.getTag();
            }

            Launcher
                    sectionLauncher = launchers[position];

            viewHolder.position = position;
            viewHolder.launcherButton.setBackgroundResource(
                sectionLauncher.backgroundResource);
            viewHolder.launcherButton.setText(
                sectionLauncher.nameResource);
            
            return(
                view);
        }
    }

    private static class LauncherAdapterViewHolder {
        Button
                launcherButton;
        int
                position;
    }

    /**
     * Both entry points map positions 0 to 4 to the five launchers in the order of the launchers
     * array; any other position does nothing.
     */
    private class ItemClickedListener implements AdapterView.OnItemClickListener, View.OnClickListener {
        public void onItemClick(
                AdapterView<?> parent,
                View view,
                int position,
                long id) {
            switch (position) {
                case 0: {
                    startMatchActivity();
                    break;
                }
                case 1: {
                    startResultsActivity();
                    break;
                }
                case 2: {
                    startMultimediaActivity();
                    break;
                }
                case 3: {
                    startPollActivity();
                    break;
                }
                case 4: {
                    startNewsActivity();
                    break;
                }
            }
        }

        /**
         * Used for taps on a cell view; the position comes from the holder set in getView, not
         * from the view's place in the grid.
         */
        @Override
        public void onClick(View view) {
            LauncherAdapterViewHolder
                    viewHolder = (LauncherAdapterViewHolder) view.getTag();

            switch (viewHolder.position) {
                case 0: {
                    startMatchActivity();
                    break;
                }
                case 1: {
                    startResultsActivity();
                    break;
                }
                case 2: {
                    startMultimediaActivity();
                    break;
                }
                case 3: {
                    startPollActivity();
                    break;
                }
                case 4: {
                    startNewsActivity();
                    break;
                }
            }
        }
    }

    /**
     * Acts both as the ad callbacks and as a timer: the message posted by the constructor arrives
     * after twice the ad timeout and takes the interstitial off screen whether or not the ad ever
     * appeared.
     */
    private class AdInterstitialViewDelegate extends Handler
            implements
            SmartAdServerAdInterstitialView.SmartAdServerAdInterstitialViewDelegate,
            SmartAdServerAdView.SmartAdServerAdViewDelegate {

        public AdInterstitialViewDelegate() {
            sendEmptyMessageDelayed(
                0,
                SMART_AD_SERVER_AD_INTERSTITIAL_VIEW_TIMEOUT * 2);
        }

        /**
         * Removes the interstitial from its parent if it is still attached, then clears the field
         * so a second run does nothing to it; the action bar is shown again unless the activity is
         * closing.
         */
        @Override
        public void handleMessage(Message msg) {
            if (adInterstitialView != null) {
                ViewParent
                        viewParent = adInterstitialView.getParent();

                if (viewParent instanceof ViewGroup) {
                    ViewGroup
                            parentViewGroup = (ViewGroup) viewParent;

                    parentViewGroup.removeView(
                        adInterstitialView);
                }
                adInterstitialView = null;
            }
            if (isFinishing() == false) {
                getSupportActionBar().show();
            }
        }

        @Override
        public void onAppear(SmartAdServerAdInterstitialView interstitial) {
        }

        /**
         * Closing the interstitial brings the action bar back; the timeout message may later show
         * it again, which changes nothing.
         */
        @Override
        public void onDisappear(SmartAdServerAdInterstitialView interstitial) {
            if (isFinishing() == false) {
                getSupportActionBar().show();
            }
        }

        @Override
        public void onAdDownloadComplete(SmartAdServerAdView adView) {
        }

        @Override
        public void onAdDownloadFailed(SmartAdServerAdView adView) {
        }

        @Override
        public void onAdImageDownloadComplete(
                SmartAdServerAdView adView,
                boolean portrait) {
        }

        @Override
        public void onAdImageDownloadFailed(
                SmartAdServerAdView adView,
                boolean portrait) {
        }

        @Override
        public void onClick(SmartAdServerAdView adView) {
        }
    }

    /**
     * Polling loop on the main thread: each message reschedules the next one UPDATE_SHOUTS_TICK
     * later before doing any work, so the loop keeps going regardless of what the update does.
     */
    private class UpdateShoutsHandler extends Handler {
        public boolean cancelled = false;

        public UpdateShoutsHandler() {
            sendEmptyMessage(
                0);
        }

        /**
         * With the default interval, shouts received at time t are left alone at a tick at t +
         * 150,000 ms and refreshed at the first tick after t + 180,000 ms. An update is asked for
         * only when there is a token or a site id to identify the request.
         */
        public void handleMessage(Message msg) {
            if (cancelled == false) {
                sendEmptyMessageDelayed(
                    0,
                    UPDATE_SHOUTS_TICK);

                long
                        now = System.currentTimeMillis();

                if (shouts.getReceivedTimeMillis() < now - updateShoutsTickInterval) {
                    Session
                            session = getSession();
                    String
                            token = session.getToken();
                    String
                            siteId = session.getSiteId();

                    if (token != null || siteId != null) {
                        shouts.update(
                            token,
                            siteId);
                    }
                }
            }
        }
    }

    /**
     * Handles the server's answer to a sent shout. The dialog reference is cleared so the next tap
     * builds a new dialog; a non-200 status shows its mapped message, and success refreshes the
     * shouts at once so the new shout appears without waiting for the next stale check.
     */
    private class InsertShoutListener implements Method.OnMethodResponseListener {
        public void onMethodResponse(
                Method method,
                JSONObject response) {
            if (isFinishing() == false) {
                insertShoutDialog = null;

                int
                        statusCode = ResponseParser.getStatusCode(
                                response);

                if (statusCode != HttpStatus.SC_OK) {
                    String
                            message = ResponseParser.getStatusCodeString(
                                    HomeActivity.this,
                                    statusCode);
                    Toast
                            toast = Toast.makeText(
                                    HomeActivity.this,
                                    message,
                                    Toast.LENGTH_LONG);
                    toast.show();
                }
                else {
                    Session
                            session = getSession();
                    String
                            token = session.getToken();
                    String
                            siteId = session.getSiteId();

                    if (token != null || siteId != null) {
                        shouts.update(token, siteId);
                    }
                }
            }
        }
    }
}
