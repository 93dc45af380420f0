/*
 * Base activity for the app's screens that keeps the shared Session in step with the server and
 * the device. On first creation it restores the session from shared preferences, logs in again
 * with stored credentials and, if no site is chosen, opens TeamsActivity. A login goes through
 * LoginListener, which stores the token and then requests the team configuration handled by
 * ConfigTeamListener and onConfigTeamReceive. The options menu and fragment actions route to
 * login, logout, uploads and navigation, and uploads require a token. Logging in or out also
 * writes or strips the credentials on the matching favorite team kept in preferences, and an
 * optional banner is filled in onStart and removed later by a delayed handler message.
 */
package com.galmebex.android.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.galmebex.android.R;
import com.galmebex.android.api.Method;
import com.galmebex.android.api.ResponseParser;
import com.galmebex.android.api.auth.Login;
import com.galmebex.android.api.auth.Logout;
import com.galmebex.android.api.main.GetConfigTeam;
import com.smartadserver.library.SmartAdServerAd;
import com.smartadserver.library.SmartAdServerAdBannerView;
import com.smartadserver.library.SmartAdServerAdView;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class GalmebexActivity extends BaseActivity implements
        GalmebexFragment.OnFragmentActionDelegate {

    /**
     * Milliseconds passed to the ad request as its timeout; AdBannerViewDelegate waits this plus
     * 1000, so 11000 ms, before removing the banner.
     */
    public static final int SMART_AD_SERVER_AD_TIMEOUT = 10000;

    /**
     * Request code for TeamsActivity; when that activity returns, onActivityResult logs in again
     * with the stored credentials for whatever site is now set.
     */
    public static final int REQUEST_TEAMS = 69;

    /**
     * Process-wide session shared by every activity built on this class, so a login or a team
     * change made in one screen is seen by the others.
     */
    private Session session = Session.getInstance();

    private SmartAdServerAd ad;
    /**
     * Null when the layout has no banner view or once the handler has removed it.
     */
    private SmartAdServerAdBannerView adBannerView;
    /**
     * The login dialog currently built, or null; showLoginDialog checks it to avoid stacking a
     * second dialog, and each dialog button clears it.
     */
    private AlertDialog loginDialog = null;

    /**
     * Handler and ad callbacks in one object; it is created in onStart on the main thread, so
     * handleMessage runs there and may change the view hierarchy.
     */
    private class AdBannerViewDelegate extends Handler implements
            SmartAdServerAdBannerView.SmartAdServerAdBannerViewDelegate,
            SmartAdServerAdView.SmartAdServerAdViewDelegate {

        /**
         * Nothing in this class removes the delayed message, so handleMessage runs at 11000 ms
         * (10000 + 1000) whether or not the ad downloaded, even if a failure already ran it.
         */
        public AdBannerViewDelegate() {
            // Removes the banner after the timeout or when the ad download fails
            sendEmptyMessageDelayed(0, SMART_AD_SERVER_AD_TIMEOUT + 1000);
        }

        @Override
        public void onAdDownloadComplete(SmartAdServerAdView view) {
        }

        @Override
        public void onAdDownloadFailed(SmartAdServerAdView view) {
            // A failed download removes the banner at once instead of waiting for the delayed
            // message; this is skipped while the activity is finishing.
            if (!GalmebexActivity.this.isFinishing()) {
                sendEmptyMessage(0);
            }
        }

        @Override
        public void onAdImageDownloadComplete(SmartAdServerAdView view,
                boolean portrait) {
        }

        @Override
        public void onAdImageDownloadFailed(SmartAdServerAdView view,
                boolean portrait) {
        }

        @Override
        public void onClick(SmartAdServerAdView view) {
        }

        @Override
        public void onExpand(SmartAdServerAdBannerView view) {
        }

        @Override
        public void onUnexpand(SmartAdServerAdBannerView view) {
        }

        /**
         * Can run more than once; a later message, such as the delayed one after a failure, finds
         * adBannerView and ad already null and changes nothing.
         */
        @Override
        public void handleMessage(Message msg) {
            if (!GalmebexActivity.this.isFinishing()) {
                if (GalmebexActivity.this.adBannerView != null) {
                    // Detaches the banner from whatever ViewGroup holds it; a banner with no
                    // parent is only dropped from the field.
                    final ViewParent viewParent = GalmebexActivity.this.adBannerView
                            .getParent();
                    if (viewParent instanceof ViewGroup) {
                        final ViewGroup parentViewGroup = (ViewGroup) viewParent;
                        parentViewGroup
                                .removeView(GalmebexActivity.this.adBannerView);
                    }
                    GalmebexActivity.this.adBannerView = null;
                }
                if (GalmebexActivity.this.ad != null) {
                    GalmebexActivity.this.ad = null;
                }
            }
        }
    }

    /**
     * Handles the Login reply: a non-200 status wipes the stored credentials and reopens the
     * dialog with the attempted user name, while a 200 stores the new session and fetches the team
     * configuration.
     */
    private class LoginListener implements
            Method.OnMethodResponseListener {
        @Override
        public void onMethodResponse(final Method method,
                final JSONObject response) {
            if (!GalmebexActivity.this.isFinishing()) {
                // Hides the progress dialog shown by login(), which also lets the next login()
                // call past its isActionProgresDialog() check.
                GalmebexActivity.this.hideActionProgresDialog();
                final int statusCode = ResponseParser.getStatusCode(response);
                final Login login = (Login) method;
                if (statusCode != HttpStatus.SC_OK) {
                    GalmebexActivity.this.session.setToken(null);
                    final String message = ResponseParser.getStatusCodeString(
                            GalmebexActivity.this, statusCode);
                    Toast.makeText(GalmebexActivity.this, message,
                            Toast.LENGTH_LONG).show();
                    GalmebexActivity.this.session.setToken(null);
                    GalmebexActivity.this.session.setUsername(null);
                    GalmebexActivity.this.session.setPassword(null);
                    GalmebexActivity.this.onLogin(false);
                    // Reopens the dialog prefilled with the user name that failed, so the user can
                    // retry.
                    GalmebexActivity.this.showLoginDialog(login.getUsername());
                } else {
                    // data is used without a null check, so a 200 reply is expected to carry a
                    // data object.
                    final JSONObject data = response.optJSONObject("data");
                    String token = data.optString("token");
                    // The text "null" is stored as no token, so isLoggedIn() stays false.
                    if (token.equals("null")) {
                        token = null;
                    }
                    GalmebexActivity.this.session.setToken(token);
                    // The site id saved is the team id the Login was built with, which login()
                    // took from the session.
                    GalmebexActivity.this.session.setSiteId(login
                            .getTeamId());
                    GalmebexActivity.this.session.setUsername(login
                            .getUsername());
                    GalmebexActivity.this.session.setPassword(login
                            .getPassword());
                    GalmebexActivity.this.onLogin(true);
                    // The configuration is fetched only after a successful login; failed logins
                    // skip it.
                    GalmebexActivity.this.updateConfigTeam();
                }
            }
        }
    }

    /**
     * Handles the GetConfigTeam reply by copying the site name, header color and join-us URL into
     * the session, then passing the session to onConfigTeamReceive.
     */
    private class ConfigTeamListener implements
            Method.OnMethodResponseListener {
        @Override
        public void onMethodResponse(final Method method,
                final JSONObject response) {
            if (!GalmebexActivity.this.isFinishing()) {
                final JSONObject data = ResponseParser
                        .getJSONObjectDataOrToastError(
                                GalmebexActivity.this, response);
                // A null data object leaves the session untouched and skips onConfigTeamReceive.
                if (data != null) {
                    final String sitename = data.optString("site_name");
                    // The text "null" is stored as null; any other text is kept, including the
                    // empty one optString gives for a missing key.
                    if (!sitename.equals("null")) {
                        GalmebexActivity.this.session
                                .setSitename(sitename);
                    } else {
                        GalmebexActivity.this.session.setSitename(null);
                    }
                    final JSONObject colors = data
                            .optJSONObject("colors");
                    // Without a colors object the header color already in the session is kept.
                    if (colors != null) {
                        int headersColor;
                        try {
                            final String headersColorString = colors
                                    .optString("site_color_cabeceras");
                            // parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB"; a string
                            // it rejects with IllegalArgumentException falls back to the dim gray
                            // resource.
                            headersColor = Color
                                    .parseColor(headersColorString);
                        } catch (IllegalArgumentException ex) {
                            headersColor = getResources().getColor(
                                    R.color.dim_gray);
                        }
                        GalmebexActivity.this.session
                                .setHeadersColor(headersColor);
                    }
                    try {
                        // A missing key gives an empty string, which new URL rejects, so the
                        // join-us URL becomes null.
                        final URL url = new URL(data.optString("url_joinus"));
                        GalmebexActivity.this.session.setJoinUsURL(url);
                    } catch (MalformedURLException ex) {
                        GalmebexActivity.this.session.setJoinUsURL(null);
                    }
                    GalmebexActivity.this
                            .onConfigTeamReceive(GalmebexActivity.this.session);
                }
            }
        }
    }

    public Session getSession() {
        return this.session;
    }

    /**
     * Shows at most one login dialog: a dialog still showing makes this a no-op, while one that is
     * no longer showing is dropped and rebuilt. A non-null user prefills the user field.
     */
    public void showLoginDialog(final String user) {
        if (this.loginDialog != null) {
            if (this.loginDialog.isShowing()) {
                return;
            }
            this.loginDialog = null;
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.login);
        final View loginView = getLayoutInflater().inflate(R.layout.login, null);
        if (user != null) {
            final EditText userEditText = (EditText) loginView
                    .findViewById(R.id.user);
            userEditText.setText(user);
        }
        builder.setView(loginView);
        builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int whichButton) {
                // Clearing the reference marks that no dialog is open, so the next showLoginDialog
                // builds a fresh one.
                GalmebexActivity.this.loginDialog = null;
            }
        });
        builder.setNeutralButton(R.string.register, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int whichButton) {
                GalmebexActivity.this.loginDialog = null;
                startRegisterActivity();
            }
        });
        builder.setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int whichButton) {
                // The fields are looked up on the dialog because the inflated view was set into
                // it; the click is skipped once the reference has been cleared.
                if (GalmebexActivity.this.loginDialog != null) {
                    final EditText userEditText = (EditText) GalmebexActivity.this.loginDialog
                            .findViewById(R.id.user);
                    final EditText passwordEditText = (EditText) GalmebexActivity.this.loginDialog
                            .findViewById(R.id.password);
                    final String user = userEditText.getText().toString();
                    final String password = passwordEditText.getText()
                            .toString();
                    // Cleared before validating because the dialog closes on any button press;
                    // after an empty-field toast the user has to open the dialog again.
                    GalmebexActivity.this.loginDialog = null;
                    if (user == null) {
                        Toast.makeText(GalmebexActivity.this.getApplicationContext(),
                                R.string.user_field_is_empty,
                                Toast.LENGTH_LONG).show();
                    } else if (user.length() == 0) {
                        Toast.makeText(GalmebexActivity.this.getApplicationContext(),
                                R.string.user_field_is_empty,
                                Toast.LENGTH_LONG).show();
                    } else if (password == null) {
                        Toast.makeText(GalmebexActivity.this.getApplicationContext(),
                                R.string.password_field_is_empty,
                                Toast.LENGTH_LONG).show();
                    } else if (password.length() == 0) {
                        Toast.makeText(GalmebexActivity.this.getApplicationContext(),
                                R.string.password_field_is_empty,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Only a non-empty user and password reach login(); for example user "u1"
                        // with an empty password shows the password toast instead.
                        login(user, password);
                    }
                }
            }
        });
        this.loginDialog = builder.create();
        this.loginDialog.show();
    }

    public void showLoginDialog() {
        showLoginDialog(null);
    }

    /**
     * Starts a Login request unless one is already running (the progress dialog is up), a
     * credential is null or no site is chosen; in those cases the call does nothing and reports
     * nothing.
     */
    public void login(final String username, final String password) {
        if (!isActionProgresDialog() && username != null && password != null) {
            final String siteId = this.session.getSiteId();
            if (siteId != null) {
                // The progress dialog stays up until LoginListener hides it, which blocks repeated
                // calls in the meantime.
                showActionProgresDialog(null);
                final Login login = new Login(
                        new LoginListener(), username, password, siteId);
                login.execute();
            }
        }
    }

    public void startRegisterActivity() {
        final Intent intent = new Intent(this, RegisterActivity.class);
        startActivity(intent);
    }

    public void startTeamsActivity() {
        final Intent i = new Intent(this, TeamsActivity.class);
        startActivityForResult(i, REQUEST_TEAMS);
    }

    public void startUploadActivity(final int mode) {
        final Intent i = new Intent(this, UploadActivity.class);
        i.putExtra(UploadActivity.EXTRA_MODE_INT, mode);
        startActivity(i);
    }

    /**
     * Returns true when a request was started, not when it succeeded; false means no site id is
     * set. The reply goes to ConfigTeamListener.
     */
    public boolean updateConfigTeam() {
        boolean success = false;
        final String siteId = this.session.getSiteId();
        if (siteId != null) {
            final GetConfigTeam getConfigTeam = new GetConfigTeam(
                    new ConfigTeamListener(), siteId);
            getConfigTeam.execute();
            success = true;
        }
        return success;
    }

    /**
     * A token in the session counts as logged in; its validity on the server is not checked here.
     */
    public boolean isLoggedIn() {
        return this.session.getToken() != null;
    }

    /**
     * Shows exactly one of login and logout, chosen by the token; onLogin and onLogout call
     * invalidateOptionsMenu so this runs again after each change.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.galmebex_options, menu);
        final MenuItem loginMenuItem = menu.findItem(R.id.login);
        final MenuItem logoutMenuItem = menu.findItem(R.id.logout);
        if (isLoggedIn()) {
            loginMenuItem.setVisible(false);
            logoutMenuItem.setVisible(true);
        } else {
            loginMenuItem.setVisible(true);
            logoutMenuItem.setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items handled here return true; any other item is passed to the superclass.
        boolean retValue = true;
        switch (item.getItemId()) {
            case R.id.team:
                startTeamsActivity();
                break;
            case R.id.login:
                showLoginDialog();
                break;
            // Each upload item opens the login dialog instead when there is no token; the mode
            // extra tells UploadActivity what to capture or pick.
            case R.id.take_photo:
                if (!isLoggedIn()) {
                    showLoginDialog();
                } else {
                    startUploadActivity(UploadActivity.MODE_IMAGE_CAPTURE);
                }
                break;
            case R.id.pick_photo:
                if (!isLoggedIn()) {
                    showLoginDialog();
                } else {
                    startUploadActivity(UploadActivity.MODE_IMAGE_STORED);
                }
                break;
            case R.id.take_video:
                if (!isLoggedIn()) {
                    showLoginDialog();
                } else {
                    startUploadActivity(UploadActivity.MODE_VIDEO_CAPTURE);
                }
                break;
            case R.id.pick_video:
                if (!isLoggedIn()) {
                    showLoginDialog();
                } else {
                    startUploadActivity(UploadActivity.MODE_VIDEO_STORED);
                }
                break;
            case R.id.logout:
                onLogout();
                break;
            // CLEAR_TOP returns to an existing HomeActivity in the task and finishes the
            // activities above it, rather than stacking a new one.
            case android.R.id.home:
                final Intent intent = new Intent(this, HomeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
        }
        return retValue;
    }

    /**
     * Serves GalmebexFragment requests; lifecycle codes such as ACTION_ON_START match no case and
     * return false, as does a null fragment.
     */
    @Override
    public boolean onFragmentAction(final GalmebexFragment fragment,
            final int action) {
        boolean success = false;
        if (fragment != null) {
            switch (action) {
                case GalmebexFragment.ACTION_UI_LOCK:
                    showActionProgresDialog(null);
                    success = true;
                    break;
                case GalmebexFragment.ACTION_UI_UNLOCK:
                    hideActionProgresDialog();
                    success = true;
                    break;
                // The page name is package/site/activity/fragment: site "7" in HomeActivity gives
                // "com.galmebex.android/7/HomeActivity/" followed by the fragment's simple class
                // name. Nothing is sent without a site, but the action still returns true.
                case GalmebexFragment.ACTION_TRACK_PAGE_VIEW:
                    final String siteId = getSession().getSiteId();
                    if (siteId != null) {
                        final StringBuilder sb = new StringBuilder();
                        sb.append(R.class.getPackage().getName());
                        sb.append("/");
                        sb.append(siteId);
                        sb.append("/");
                        sb.append(getClass().getSimpleName());
                        sb.append("/");
                        sb.append(fragment.getClass().getSimpleName());
                        trackGoogleAnalyticsPageView(sb.toString());
                    }
                    success = true;
                    break;
                case GalmebexFragment.ACTION_LOGIN:
                    showLoginDialog();
                    success = true;
                    break;
            }
        }
        return success;
    }

    /**
     * Overridable ad request timeout passed to init in onStart; the 11000 ms banner removal delay
     * uses the constant, not this method.
     */
    protected int getSmartAdServerAdTimetout() {
        return SMART_AD_SERVER_AD_TIMEOUT;
    }

    /**
     * Applies the session's header color to the action bar, and a null color leaves the bar as it
     * is; ConfigTeamListener calls this after updating the session.
     */
    protected void onConfigTeamReceive(final Session session) {
        if (!isFinishing()) {
            final Integer headersColor = session.getHeadersColor();
            if (headersColor != null) {
                final ActionBar actionBar = getSupportActionBar();
                actionBar.setBackgroundDrawable(createActionBarDrawable(headersColor));
            }
        }
    }

    /**
     * Refreshes the menu on every outcome; on success it also saves the session's user name and
     * password into the first favorite whose team_id equals the current site id.
     */
    protected void onLogin(final boolean success) {
        invalidateOptionsMenu();
        if (success) {
            final SharedPreferences sharedTeams = getSharedPreferences(Session.SHARED_PREFERENCES_TEAMS,
                    Context.MODE_PRIVATE);
            final String favorites = sharedTeams.getString(Session.SHARED_PREFERENCES_TEAMS_KEY_FAVORITES, null);
            boolean found = false;
            final Session session = getSession();
            final String siteId = session.getSiteId();
            try {
                // No favorites or no site leaves preferences unchanged; favorites that fail to
                // parse end in the empty catch, also with no change.
                if (favorites != null && siteId != null) {
                    final JSONArray favoritesArray = new JSONArray(favorites);
                    final int length = favoritesArray.length();
                    for (int i = 0; i < length; i++) {
                        final JSONObject info = favoritesArray
                                .optJSONObject(i);
                        if (info != null) {
                            final String teamId = info.optString("team_id");
                            if (siteId.equals(teamId)) {
                                info.put("username", session.getUsername());
                                info.put("password", session.getPassword());
                                found = true;
                                break;
                            }
                        }
                    }
                    // Writes back only when an entry changed; commit writes the preferences
                    // synchronously.
                    if (found) {
                        final SharedPreferences.Editor editor = sharedTeams.edit();
                        editor.putString(Session.SHARED_PREFERENCES_TEAMS_KEY_FAVORITES, favoritesArray.toString());
                        editor.commit();
                    }
                }
            } catch (JSONException ex) {
            }
        }
    }

    /**
     * Sends a Logout carrying the current token with no listener, so its result is ignored, then
     * clears the session and removes user name and password from the matching favorite.
     */
    protected void onLogout() {
        // The token is read before session.logout() so the request can still carry it.
        final String token = this.session.getToken();
        if (token != null) {
            final Logout logout = new Logout(null, token);
            logout.execute();
        }
        this.session.logout();
        invalidateOptionsMenu();
        final SharedPreferences sharedTeams = getSharedPreferences(Session.SHARED_PREFERENCES_TEAMS,
                Context.MODE_PRIVATE);
        final String favorites = sharedTeams.getString(Session.SHARED_PREFERENCES_TEAMS_KEY_FAVORITES, null);
        boolean found = false;
        // The site id is read after session.logout(); the favorites are only touched if a site id
        // is still set then.
        final String siteId = this.session.getSiteId();
        try {
            if (favorites != null && siteId != null) {
                final JSONArray favoritesArray = new JSONArray(favorites);
                final int length = favoritesArray.length();
                for (int i = 0; i < length; i++) {
                    final JSONObject info = favoritesArray.optJSONObject(i);
                    if (info != null) {
                        final String teamId = info.optString("team_id");
                        if (siteId.equals(teamId)) {
                            info.remove("username");
                            info.remove("password");
                            found = true;
                            break;
                        }
                    }
                }
                if (found) {
                    SharedPreferences.Editor editor = sharedTeams.edit();
                    editor.putString(Session.SHARED_PREFERENCES_TEAMS_KEY_FAVORITES, favoritesArray.toString());
                    editor.commit();
                }
            }
        } catch (JSONException ex) {
        }
    }

    /**
     * Tracks the activity as package/site/activity, so site "7" in HomeActivity gives
     * "com.galmebex.android/7/HomeActivity"; nothing is sent without a site.
     */
    protected void trackActivityAsGoogleAnalyticsPageView() {
        final String siteId = this.session.getSiteId();
        if (siteId != null) {
            final StringBuilder sb = new StringBuilder();
            sb.append(R.class.getPackage().getName());
            sb.append("/");
            sb.append(siteId);
            sb.append("/");
            sb.append(getClass().getSimpleName());
            trackGoogleAnalyticsPageView(sb.toString());
        }
    }

    /**
     * Any return from TeamsActivity, whatever its resultCode, logs in again with the stored
     * credentials; login() reads the session's current site id, so it targets the team chosen
     * there.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_TEAMS:
                final String username = this.session.getUsername();
                final String password = this.session.getPassword();
                if (username != null && password != null) {
                    login(username, password);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Restores the session from saved state when recreated; otherwise, only while getModified() is
     * 0, it loads the session from preferences, calls touch() and logs in with any stored
     * credentials. Without a site id it opens TeamsActivity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before a content view is set, so subclasses need to
        // call super.onCreate before setting theirs.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        if (savedInstanceState != null) {
            this.session.restoreFromBundle(savedInstanceState);
        } else if (this.session.getModified() == 0) {
            this.session.restoreFromSharedPreferences(this);
            this.session.touch();
            final String username = this.session.getUsername();
            final String password = this.session.getPassword();
            if (username != null && password != null) {
                login(username, password);
            }
        }
        final String siteId = this.session.getSiteId();
        final ActionBar actionBar = getSupportActionBar();
        if (siteId != null) {
            final Integer headersColor = this.session.getHeadersColor();
            if (headersColor != null) {
                actionBar.setBackgroundDrawable(createActionBarDrawable(headersColor));
            } else {
                // Without a stored color the bar is dim gray until the configuration reply sets
                // the real one through onConfigTeamReceive.
                actionBar.setBackgroundDrawable(createActionBarDrawable(getResources().getColor(R.color.dim_gray)));
                updateConfigTeam();
            }
        } else {
            startTeamsActivity();
        }
        // The indeterminate progress spinner starts hidden.
        setProgressBarIndeterminateVisibility(Boolean.FALSE);
    }

    /**
     * Runs on every start, so each return to the foreground makes a new delegate, a new 11000 ms
     * removal timer and a new ad request; layouts without R.id.banner skip all of this.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.adBannerView = (SmartAdServerAdBannerView) findViewById(R.id.banner);
        if (this.adBannerView != null) {
            // One object acts as both the banner delegate and the view delegate, so its handler
            // removes the banner on failure or after the delay.
            final AdBannerViewDelegate adBannerViewDelegate = new AdBannerViewDelegate();
            this.adBannerView
                    .setBannerDelegate(adBannerViewDelegate);
            this.adBannerView
                    .setDelegate(adBannerViewDelegate);
            this.ad = new SmartAdServerAd();
            this.ad.init(this.adBannerView, this,
                    "YOUR_SITE_ID", "YOUR_PAGE_ID", "YOUR_FORMAT_ID", "M", "", null,
                    getSmartAdServerAdTimetout());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismisses the login dialog so it is not left attached to a paused activity; a later
        // showLoginDialog builds a new one.
        if (this.loginDialog != null) {
            this.loginDialog.dismiss();
            this.loginDialog = null;
        }
        // Saving on every pause keeps the preferences current for a process restart, where
        // onCreate loads them again.
        getSession().saveToSharedPreferences(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back by restoreFromBundle in onCreate when the activity is recreated.
        this.session.saveToBundle(outState);
    }
}
