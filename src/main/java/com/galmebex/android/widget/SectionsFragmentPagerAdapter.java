/*
 * Serves pager pages and their titles by delegating count, fragment and title lookups to a
 * FragmentProvider, which must be given at construction. The provider's title is returned both
 * through getTitle, for the indicator's TitleProvider interface, and through getPageTitle.
 */
package com.galmebex.android.widget;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.galmebex.android.app.FragmentProvider;
import com.jakewharton.android.viewpagerindicator.TitleProvider;

/**
 * FragmentPagerAdapter cuyos Fragments y títulos los provee una instancia de FragmentProvider.
 * 
 */
public class SectionsFragmentPagerAdapter extends FragmentPagerAdapter implements TitleProvider {

	FragmentProvider fragmentProvider;
	
	public SectionsFragmentPagerAdapter(final FragmentManager fragmentManager, final FragmentProvider fragmentProvider) {
		
		super(fragmentManager);
		
		// A null provider is rejected here, so the delegating methods never need to check it.
		if ( fragmentProvider == null ) {
			throw new IllegalArgumentException();
		}
			
		this.fragmentProvider = fragmentProvider;
	}

	public int getCount() {
		
		return this.fragmentProvider.getCount();
	}

	public Fragment getItem(int position) {
		
		return this.fragmentProvider.getFragment(position);
	}

	public String getTitle(int position) {
		
		return this.fragmentProvider.getTitle(position);
	}
	
	@Override
	public CharSequence getPageTitle(int position) {

		return this.fragmentProvider.getTitle(position);
	}
}
