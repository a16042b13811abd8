/*
 * Builds one wizard page fragment per position, with the page count taken from
 * Globals.NUM_WIZARD_PAGES.
 */
package com.pellelia.cfs;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.pellelia.cfs.fragments.WizardFragment;

/**
 * The wizard's pages, one WizardFragment for each index.
 */
public class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

	public ScreenSlidePagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		WizardFragment fragment = new WizardFragment();
		// The position goes into the arguments bundle because arguments are kept when the fragment
		// manager recreates the fragment.
		Bundle args = new Bundle();
		args.putInt("index", position);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public int getCount() {
		return Globals.NUM_WIZARD_PAGES;
	}
}
