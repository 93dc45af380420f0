/*
 * Shows extra details of a match: competition, stadium, date, team names, a TV channel logo and a
 * lineup list. update fires two requests back to back. GetExtraInfoMatch fills the text fields and
 * may start a logo download through BitmapDownloadManager, and GetLineup fills a LineupAdapter.
 * Only the lineup response clears the updating flag and the progress bar. The text fields and logo
 * URL are kept in fields, saved to and restored from the instance state, and copied to the views
 * whenever a view is built.
 */
package com.galmebex.android.app;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galmebex.android.R;
import com.galmebex.android.api.Method;
import com.galmebex.android.api.ResponseParser;
import com.galmebex.android.api.match.GetExtraInfoMatch;
import com.galmebex.android.api.match.GetLineup;
import com.galmebex.android.widget.LineupAdapter;

import es.projectfarm.android.graphics.BitmapDownloadManager;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class MatchExtraInfoFragment extends GalmebexFragment {
    
    private static final boolean DEBUG = false;
    private static final String TAG = "MatchExtraInfoFragment";
    
    private TextView competitionTextView;
    private TextView stadiumTextView;
    private TextView dateTextView;
    private TextView homeTeamTextView;
    private TextView awayTeamTextView;
    private ImageView tvImageView;
    private ListView listView;
    private ProgressBar progressBar;
    
    /**
     * Cleared only by LineupListener, so the extra info response alone does not end the update.
     */
    private boolean updating = false;
    /**
     * Blocks a second logo download while one is pending; TVBitmapConsumer clears it.
     */
    private boolean requestingTVBitmap = false;
    
    /**
     * Set each time a lineup response arrives, even when that response yields no data.
     */
    private long lastUpdatedTimeMillis = 0;
    /**
     * These values outlive the views, so onCreateView can show them again and onSaveInstanceState
     * can keep them.
     */
    private CharSequence competition = null;
    private CharSequence stadium = null;
    private CharSequence date = null;
    private CharSequence homeTeam = null;
    private CharSequence awayTeam = null;
    private String tvBitmapURLString = null;
    
    /**
     * Kept for the fragment's lifetime, so a rebuilt view reattaches the lineup it already has.
     */
    private LineupAdapter lineupAdapter = new LineupAdapter();
    
    /**
     * Requests a match extra information update with server.
     * 
     * @param matchId
     *            the id of the match.
     * @param homeTeam 
     *            the name of the home team, shown right away.
     * @param awayTeam 
     *            the name of the away team, shown right away.
     * @return true if the update will be performed.
     */
    public boolean update(String matchId, 
                          String homeTeam, 
                          String awayTeam) {
        boolean        ret = false;
        String         token;
        String         siteId;
        
        do { // breakable fake loop.
            if (updating || (matchId == null)) {
                break;
            }
            
            Session       session;
            session = Session.getInstance();
            token = session.getToken();
            siteId = session.getSiteId();
            // Goes ahead when either credential is present and stops only when both token and
            // siteId are null.
            if ((token == null) && (siteId == null)) {
                break;
            }
            
            updating = true;
            
            // Show the home team and away team names before the data arrives.
            this.homeTeam = homeTeam;
            if (homeTeamTextView != null) {
                homeTeamTextView.setText(homeTeam);
            }
            this.awayTeam = awayTeam;
            if (awayTeamTextView != null) {
                awayTeamTextView.setText(awayTeam);
            }
            
            GetExtraInfoMatch 
            getExtraInfo;
            getExtraInfo = 
                new GetExtraInfoMatch(new  ExtraInfoMatchListener(), 
                                      token, 
                                      siteId, 
                                      matchId);
            // Both requests are asynchronous; the extra info listener and the lineup listener each
            // update only their own part of the screen.
            getExtraInfo.execute();
            
            // Unlike the events screen, the progress bar is shown even when a lineup is already
            // displayed.
            if (progressBar != null) {
                progressBar.setVisibility(ProgressBar.VISIBLE);
            }
            if (listView != null) {
                listView.getEmptyView().setVisibility(View.GONE);
            }
            
            GetLineup 
            getLineup;
            getLineup = 
                new GetLineup(new LineupListener(), 
                              token, 
                              siteId, 
                              matchId);
            getLineup.execute();
            
            ret = true;
            
        } while (false); // breakable fake loop.
        
        return ret;
    }
    
    /**
     * Returns the last time the fragment was updated.
     * @return the last update time.
     */
    public long getLastUpdatedTimeMillis() {
        return lastUpdatedTimeMillis;
    }
    
    /**
     * Returns if the fragment is currently updating.
     * @return true if it is updating.
     */
    public boolean isUpdating() {
        return updating;
    }
    
    //--------------------------------------------------------------------------
    // Fragment overrides.
    //--------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // What onSaveInstanceState kept is shown again by onCreateView.
        if (savedInstanceState != null) {
            competition = savedInstanceState.getCharSequence("competition");
            stadium = savedInstanceState.getCharSequence("stadium");
            date = savedInstanceState.getCharSequence("date");
            tvBitmapURLString = savedInstanceState.getString("tvBitmapURLString");
            homeTeam = savedInstanceState.getCharSequence("homeTeam");
            awayTeam = savedInstanceState.getCharSequence("awayTeam");
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, 
                             ViewGroup container, 
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.match_info, container, false);
        competitionTextView = (TextView)view.findViewById(R.id.competition);
        competitionTextView.setText(competition);
        stadiumTextView = (TextView)view.findViewById(R.id.stadium);
        stadiumTextView.setText(stadium);
        dateTextView = (TextView)view.findViewById(R.id.date);
        dateTextView.setText(date);
        homeTeamTextView = (TextView)view.findViewById(R.id.home);
        homeTeamTextView.setText(homeTeam);
        awayTeamTextView = (TextView)view.findViewById(R.id.away);
        awayTeamTextView.setText(awayTeam);
        tvImageView = (ImageView)view.findViewById(R.id.tv);
        // Each new image view needs the logo again; if a download is still pending,
        // requestTVBitmap returns without a new request.
        if (tvBitmapURLString != null) {
            requestTVBitmap();
        }
        listView = (ListView)view.findViewById(R.id.list);
        listView.setEmptyView(view.findViewById(R.id.empty));
        listView.setAdapter(lineupAdapter);
        progressBar = (ProgressBar)view.findViewById(R.id.progress);
        
        // Shows the loading state again for a view built during an unfinished update.
        if (updating) {
            progressBar.setVisibility(ProgressBar.VISIBLE);
            listView.getEmptyView().setVisibility(View.GONE);
        }

        return view;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putCharSequence("competition", competition);
        outState.putCharSequence("stadium", stadium);
        outState.putCharSequence("date", date);
        // Saves the URL as a string rather than a URL object, and requestTVBitmap parses it again
        // after a restore.
        outState.putString("tvBitmapURLString", tvBitmapURLString);
        outState.putCharSequence("homeTeam", homeTeam);
        outState.putCharSequence("awayTeam", awayTeam);
    }
    
    /**
     * Requests the TV bitmap, if not already requesting it and the TV
     * bitmap URL is not null.
     * @return true if it is finally requesting another bitmap.
     */
    private boolean requestTVBitmap() {
        boolean          ret = false;
        URL              url;
        
        do { // breakable fake loop.
            // Returns false when a download is already pending or there is no URL.
            if (requestingTVBitmap || (tvBitmapURLString == null)) {
                break;
            }
            requestingTVBitmap = true;
            try {
                url = new URL(tvBitmapURLString);
            } catch (MalformedURLException e) {
                // The flag is reset so a later, valid URL can still be requested; an empty logo
                // string, for example, ends here.
                requestingTVBitmap = false;
                break;
            }
            BitmapDownloadManager.
                getInstance().
                requestBitmap(url, true, new TVBitmapConsumer());
            ret = true;
        } while (false); // breakable fake loop.
        
        return ret;
    }
    
    public boolean isRequestingTVBitmap() {
        return requestingTVBitmap;
    }

    //--------------------------------------------------------------------------
    // Private classes.
    //--------------------------------------------------------------------------
    private class TVBitmapConsumer 
    implements BitmapDownloadManager.BitmapConsumer {
        
        @Override
        public void onBitmapAvailable(URL url, Bitmap bitmap) {
            // Cleared before the image is set so a later URL change can start a new download; a
            // null bitmap clears the image view.
            requestingTVBitmap = false;
            if (tvImageView != null) {
                tvImageView.setImageBitmap(bitmap);
            }
        }
        
    }

    private class ExtraInfoMatchListener 
    implements Method.OnMethodResponseListener {
        
        @Override
        public void onMethodResponse(Method method, JSONObject response) {
            JSONObject   data;
            JSONArray    array;
            JSONObject   tvObject;
            String       newTVBitmapURLString;
            
            // When this yields null, the fields and views keep their previous contents.
            data = ResponseParser.getJSONObjectDataOrToastError(getActivity(), response);
            if (data != null) {
                competition = data.optString("competition");
                // org.json's optString turns a JSON null into the text "null", so that text is
                // mapped back to null; a missing key gives an empty string, which is shown as is.
                if (competition.equals("null")) {
                    competition = null;
                }
                if (competitionTextView != null) {
                    competitionTextView.setText(competition);
                }
                
                stadium = data.optString("stadium");
                if (stadium.equals("null")) {
                    stadium = null;
                }
                if (stadiumTextView != null) {
                    stadiumTextView.setText(stadium);
                }
                
                date = data.optString("match_date");
                if (date.equals("null")) {
                    date = null;
                }
                if (dateTextView != null) {
                    dateTextView.setText(date);
                }
                
                // Only the first entry of tvs is used; an empty or missing array leaves the
                // current logo alone.
                array = data.optJSONArray("tvs");
                if (array != null) {
                    tvObject = array.optJSONObject(0);
                    if (tvObject != null) {
                        newTVBitmapURLString = tvObject.optString("logo");
                        // Compares strings so that the same logo is not downloaded again on every
                        // refresh; a missing logo key gives an empty string, which fails to parse
                        // in requestTVBitmap.
                        if (!newTVBitmapURLString.equals(tvBitmapURLString)) {
                            tvBitmapURLString = newTVBitmapURLString;
                            requestTVBitmap();
                        }
                    }
                }
            }
        }
    }
    
    private class LineupListener implements Method.OnMethodResponseListener {
        
        @Override
        public void onMethodResponse(Method method, JSONObject response) {
            JSONObject   data;
            
            // Ends the update started by update, whatever the response holds, so a failed lineup
            // fetch still allows the next update.
            updating = false;
            if (progressBar != null) {
                progressBar.setVisibility(ProgressBar.GONE);
            }
            if (listView != null) {
                listView.getEmptyView().setVisibility(View.VISIBLE);
            }
            data = ResponseParser.getJSONObjectDataOrToastError(getActivity(), response);
            if (data != null) {
                lineupAdapter.setData(data);
            }
            // Stamped outside the data check, so an error response also counts as an update time.
            lastUpdatedTimeMillis = System.currentTimeMillis();
        }
    }

}
