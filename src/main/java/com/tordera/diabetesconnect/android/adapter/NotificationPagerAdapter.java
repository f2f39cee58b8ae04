package com.tordera.diabetesconnect.android.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.tordera.diabetesconnect.android.fragments.NotificationStep1Fragment;
import com.tordera.diabetesconnect.android.fragments.NotificationStep2Fragment;
import com.tordera.diabetesconnect.android.fragments.NotificationStep3Fragment;

/**
 * The three steps of the reminder wizard: type, text, time. The wizard's arguments (set when a
 * reminder is edited) are handed on to each step.
 */
public class NotificationPagerAdapter extends FragmentPagerAdapter {

	private final Fragment[] fragments = new Fragment[] {
			new NotificationStep1Fragment(), new NotificationStep2Fragment(), new NotificationStep3Fragment() };

	public NotificationPagerAdapter(FragmentManager fm, Bundle args) {
		super(fm);
		for (Fragment fragment : fragments) {
			fragment.setArguments(args);
		}
	}

	@Override
	public Fragment getItem(int position) {
		return fragments[position];
	}

	@Override
	public int getCount() {
		return fragments.length;
	}

	/**
	 * After a configuration change the pager shows the steps the FragmentManager restored, not
	 * the new ones of the array; getFragment has to return those.
	 */
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		fragments[position] = (Fragment) super.instantiateItem(container, position);
		return fragments[position];
	}

	public Fragment getFragment(int position) {
		return fragments[position];
	}
}
