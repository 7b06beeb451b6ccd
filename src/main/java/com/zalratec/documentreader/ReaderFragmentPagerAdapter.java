/*
 * Hands a ViewPager the fragments of a given list by position, with the page count taken from that
 * list's size.
 */
package com.zalratec.documentreader;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class ReaderFragmentPagerAdapter extends FragmentPagerAdapter {

	/**
	 * The caller's own list is kept, not a copy.
	 */
	private ArrayList<Fragment> fragmentsList;

	public ReaderFragmentPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
		super(fm);
		this.fragmentsList = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		return fragmentsList.get(position);
	}

	@Override
	public int getCount() {
		return fragmentsList.size();
	}
}
