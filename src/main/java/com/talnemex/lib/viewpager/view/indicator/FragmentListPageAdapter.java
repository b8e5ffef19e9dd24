/*
 * An abstract state-saving fragment pager adapter that adds nothing of its own; subclasses supply
 * the page count and the fragments.
 */
package com.talnemex.lib.viewpager.view.indicator;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public abstract class FragmentListPageAdapter extends FragmentStatePagerAdapter {

	public FragmentListPageAdapter(FragmentManager fm) {
		super(fm);
	}

}
