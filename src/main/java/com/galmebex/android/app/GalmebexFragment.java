/*
 * Base fragment that reports its start, resume, pause and stop, and passes on requests to lock or
 * unlock the UI, log in or track a page view, to its host activity as integer action codes through
 * OnFragmentActionDelegate.
 */
package com.galmebex.android.app;

import android.support.v4.app.Fragment;
import android.app.Activity;

import org.json.JSONArray;

public abstract class GalmebexFragment extends Fragment {

    public static final int ACTION_ON_START = 1;
    public static final int ACTION_ON_RESUME = 2;
    public static final int ACTION_ON_PAUSE = 3;
    public static final int ACTION_ON_STOP = 4;
    public static final int ACTION_UI_LOCK = 10;
    public static final int ACTION_UI_UNLOCK = 11;
    public static final int ACTION_LOGIN = 21;
    public static final int ACTION_TRACK_PAGE_VIEW = 31;

    private OnFragmentActionDelegate onFragmentActionDelegate;

    public interface OnFragmentActionDelegate {
        public boolean onFragmentAction(final GalmebexFragment fragment,
                final int action);
    }

    /**
     * A host activity that does not implement OnFragmentActionDelegate fails here with a
     * ClassCastException naming the activity.
     */
    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        try {
            this.onFragmentActionDelegate = (OnFragmentActionDelegate) activity;
        } catch (ClassCastException ex) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentActionDelegate");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        performAction(ACTION_ON_START);
    }

    @Override
    public void onResume() {
        super.onResume();
        performAction(ACTION_ON_RESUME);
    }

    @Override
    public void onPause() {
        super.onPause();
        performAction(ACTION_ON_PAUSE);
    }

    @Override
    public void onStop() {
        super.onStop();
        performAction(ACTION_ON_STOP);
    }

    /**
     * Returns the host's answer, or false before the first attach; nothing here clears the
     * delegate after that.
     */
    protected boolean performAction(final int action) {
        return this.onFragmentActionDelegate == null ? false
                : this.onFragmentActionDelegate
                        .onFragmentAction(this, action);
    }

    /**
     * Whether a row of shown already has id under idKey; -1, an item without an id, is never shown.
     */
    protected static boolean isShown(final JSONArray shown, final String idKey, final int id) {
        // Every row must be a JSON object, because optJSONObject returns null for any other row; a
        // row lacking idKey reads as -1 and never matches.
        for (int k = 0; id != -1 && k < shown.length(); k++)
            if (shown.optJSONObject(k).optInt(idKey, -1) == id)
                return true;
        return false;
    }
}
