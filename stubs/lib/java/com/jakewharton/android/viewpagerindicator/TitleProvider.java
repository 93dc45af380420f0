// Stand-in for com.jakewharton.android.viewpagerindicator.TitleProvider (ViewPagerIndicator's page title source).
package com.jakewharton.android.viewpagerindicator;

/**
 * Gives the title of each page; the pager adapter shown by a TitlePageIndicator implements it.
 */
public interface TitleProvider {

    String getTitle(int position);
}
