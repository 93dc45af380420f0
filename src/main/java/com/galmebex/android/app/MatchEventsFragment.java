/*
 * Fetches and lists the events of one match. update starts a single GetEvents call using the
 * session credentials, and the updating flag blocks overlapping calls until EventsListener handles
 * the response. The listener wraps the returned events in marker entries, depending on the
 * matchStarted and matchFinished flags, and hands the result to a MatchEventsAdapter. A progress
 * bar replaces the empty view only while a fetch runs and the list has nothing to show.
 */
package com.galmebex.android.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.galmebex.android.R;
import com.galmebex.android.api.Method;
import com.galmebex.android.api.ResponseParser;
import com.galmebex.android.api.match.GetEvents;
import com.galmebex.android.widget.MatchEventsAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MatchEventsFragment 
extends GalmebexFragment {
    
    private static final boolean DEBUG = false;
    private static final String TAG = "MatchEventsFragment";
    
    private ListView listView;
    private ProgressBar progressBar;
    
    /**
     * Set by update just before the request runs and cleared by EventsListener; while true,
     * further update calls return false.
     */
    private boolean updating = false;
    /**
     * Stays 0 until the first response that yields data; it is not changed by responses that fail.
     */
    private long lastUpdatedTimeMillis = 0;
    private boolean matchStarted = false;
    private boolean matchFinished = false;
    
    /**
     * Created with the fragment rather than the view, so the events survive when the view is
     * rebuilt and onCreateView just reattaches it.
     */
    private MatchEventsAdapter eventsAdapter = new MatchEventsAdapter();
    
    /**
     * Requests a match events update with server.
     * 
     * @param matchId
     *            the id of the match.
     * @return true if the update will be performed.
     */
    public boolean update(String matchId) {
        boolean       ret = false;
        String        token;
        
        // The do-while(false) lets each failed check break straight to the single return with ret
        // still false.
        do { // breakable fake loop.
            if (updating || (matchId == null)) {
                break;
            }
            
            Session      session; 
            session = Session.getInstance();
            token = session.getToken();
            String        siteId;
            siteId = session.getSiteId();
            // The request goes ahead when at least one of token and siteId is present; it stops
            // only when both are null.
            if ((token == null) && (siteId == null)) {
                break;
            }
            
            updating = true;
            // The progress bar is shown only when there are no events yet, so a refresh leaves the
            // current list visible.
            if (eventsAdapter.getCount() == 0) {
                if (progressBar != null) {
                    progressBar.setVisibility(ProgressBar.VISIBLE);
                }
                if (listView != null) {
                    listView.getEmptyView().setVisibility(View.GONE);
                }
            }
            
            GetEvents     getEvents;
            getEvents = 
                new GetEvents(new     EventsListener(), 
                              token, 
                              siteId, 
                              matchId);
            // Runs asynchronously; the result arrives later through
            // EventsListener.onMethodResponse.
            getEvents.execute();
            
            ret = true;
            
        } while (false); // breakable fake loop.
        
        return ret;
    }
    
    /**
     * Returns if the fragment is currently updating.
     * @return true if it is updating.
     */
    public boolean isUpdating() {
        return updating;
    }
    
    public long getLastUpdatedTimeMillis() {
        return lastUpdatedTimeMillis;
    }
    
    public boolean isMatchStarted() {
        return matchStarted;
    }
    
    public void setMatchStarted(boolean matchStarted) {
        this.matchStarted = matchStarted;
    }
    
    public boolean isMatchFinished() {
        return matchFinished;
    }
    
    public void setMatchFinished(boolean matchFinished) {
        this.matchFinished = matchFinished;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.match_events, container, false);
        listView = (ListView)view.findViewById(R.id.list);
        listView.setEmptyView(view.findViewById(R.id.empty));
        listView.setAdapter(eventsAdapter);
        progressBar = (ProgressBar)view.findViewById(R.id.progress);
        
        // Restores the loading state for a view built while a fetch is still running, matching
        // what update would have shown.
        if (updating && (eventsAdapter.getCount() == 0)) {
            progressBar.setVisibility(ProgressBar.VISIBLE);
            listView.getEmptyView().setVisibility(View.GONE);
        }

        return view;
    }
    
    @Override
    public void onStart() {
        super.onStart();
    }
    
    private class EventsListener 
    implements Method.OnMethodResponseListener {
        
        @Override
        public void onMethodResponse(Method method, JSONObject response) {
            JSONObject    data;
            JSONArray     collection;
            int           collectionSize;
            JSONArray     jsonArray;
            JSONObject    jsonObject;
            int           index;
            
            // The flag and progress bar are reset before the response is parsed, so an error
            // response still allows the next update.
            updating = false;
            if (progressBar != null) {
                progressBar.setVisibility(ProgressBar.GONE);
            }
            if (listView != null) {
                listView.getEmptyView().setVisibility(View.VISIBLE);
            }
            // When this returns null, the adapter contents and lastUpdatedTimeMillis stay as they
            // were.
            data = ResponseParser.getJSONObjectDataOrToastError(getActivity(), response);
            if (data != null) {
                collection = data.optJSONArray("collection");
                collectionSize = 0;
                if (collection != null) {
                    collectionSize = collection.length();
                }
                jsonArray = null;
                // A list is built only when the match has started or events exist; otherwise the
                // adapter gets null. For example, a finished match with 3 events gives [marker -2,
                // e1, e2, e3, marker -1].
                if (matchStarted || (collectionSize > 0)) {
                    jsonArray = new JSONArray();
                    // The entry with event_action_id -2 goes first, and only for finished matches.
                    if (matchFinished) {
                        jsonObject = new JSONObject();
                        try {
                            jsonObject.put("event_action_id", -2);
                        } catch (JSONException e) {
                        }
                        jsonArray.put(jsonObject);
                    }
                    if (collection != null) {
                        for (index = 0; index < collectionSize; index += 1) {
                            // Elements that are not JSON objects are skipped instead of being
                            // added.
                            jsonObject = collection.optJSONObject(index);
                            if (jsonObject != null) {
                                jsonArray.put(jsonObject);
                            }
                        }
                    }
                    // Every list that is built ends with an entry whose event_action_id is -1.
                    jsonObject = new JSONObject();
                    try {
                        jsonObject.put("event_action_id", -1);
                    } catch (JSONException e) {
                    }
                    jsonArray.put(jsonObject);
                }
                eventsAdapter.setArray(jsonArray);
                lastUpdatedTimeMillis = System.currentTimeMillis();
            }
        }
    }
}
