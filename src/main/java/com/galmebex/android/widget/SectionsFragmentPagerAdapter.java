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

	FragmentProvider fragmentFactory;
	
	public SectionsFragmentPagerAdapter(final FragmentManager fragmentManager, final FragmentProvider fragmentFactory) {
		
		super(fragmentManager);
		
		// A null provider is rejected here, so the count, item and title methods need no null
		// checks.
		if ( fragmentFactory == null ) {
			throw new IllegalArgumentException();
		}
			
		this.fragmentFactory = fragmentFactory;
	}

	public int getCount() {
		
		return this.fragmentFactory.getCount();
	}

	public Fragment getItem(int position) {
		
		return this.fragmentFactory.getFragment(position);
	}

	/**
	 * getTitle serves the indicator's TitleProvider and getPageTitle serves the pager. Both must
	 * return the same provider title.
	 */
	public String getTitle(int position) {
		
		return this.fragmentFactory.getTitle(position);
	}
	
	@Override
	public CharSequence getPageTitle(int position) {

		return this.fragmentFactory.getTitle(position);
	}
}
