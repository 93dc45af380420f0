/*
 * Supplies a page count plus a fragment and a title for each position.
 */
package com.galmebex.android.app;

import android.support.v4.app.Fragment;

public interface FragmentProvider {
    public int getCount();

    public Fragment getFragment(int position);

    public String getTitle(int position);
}
