/*
 * Pages over a fragment list built by the caller and kept by reference, so each position shows
 * whatever fragment that list holds.
 */
package com.galnelix.carwash.adpater;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pages of the home page menu: the fragments already created in the given list.
 */
public class HomePageMenuFragmentPagerAdaper extends FragmentPagerAdapter {
	private List<Fragment> list;

	public HomePageMenuFragmentPagerAdaper(FragmentManager fm, List<Fragment> list) {
		super(fm);
		this.list = list;
	}

	@Override
	public Fragment getItem(int position) {
		// FragmentPagerAdapter asks for an item only when its fragment manager holds none for that
		// position.
		return list.get(position);
	}

	@Override
	public int getCount() {
		return list.size();
	}
}
