/*
 * Keeps an Indicator and a ViewPager in step in both directions: a selection in the indicator
 * moves the pager, and a page change in the pager selects the matching tab. The nested adapter
 * serves both sides from the same three abstract methods and hands the pager a fragment adapter
 * built over them.
 */
package com.talnemex.lib.viewpager.view.indicator;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;

import com.talnemex.lib.viewpager.ViewPager;

/**
 * 把标签栏和ViewPager连在一起：点标签切页，切页时标签跟着选中
 */
public class IndicatorViewPager {
	private Indicator indicator;
	private ViewPager viewPager;

	public IndicatorViewPager(Indicator indicator, ViewPager viewPager) {
		this.indicator = indicator;
		this.viewPager = viewPager;
		indicator.setOnItemSelectListener(new Indicator.OnItemSelectedListener() {
			@Override
			public void onItemSelected(View selectItemView, int select, int preSelect) {
				// false jumps straight to the page without the scroll animation.
				IndicatorViewPager.this.viewPager.setCurrentItem(select, false);
			}
		});
		viewPager.addOnPageChangeListener(new android.support.v4.view.ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// FixedIndicatorView.setCurrentItem does not fire the item-selected listener, so
				// this update does not loop back into the pager.
				IndicatorViewPager.this.indicator.setCurrentItem(position);
			}
		});
	}

	public void setAdapter(IndicatorFragmentPagerAdapter adapter) {
		viewPager.setAdapter(adapter.pagerAdapter);
		// Tabs are built after the pager has its adapter, and the next line then syncs them to
		// whatever page the pager already shows.
		indicator.setAdapter(adapter);
		indicator.setCurrentItem(viewPager.getCurrentItem());
	}

	public static abstract class IndicatorFragmentPagerAdapter implements Indicator.IndicatorAdapter {
		private final FragmentListPageAdapter pagerAdapter;

		public IndicatorFragmentPagerAdapter(FragmentManager fragmentManager) {
			pagerAdapter = new FragmentListPageAdapter(fragmentManager) {
				@Override
				public Fragment getItem(int position) {
					return getFragmentForPage(position);
				}

				@Override
				public int getCount() {
					return IndicatorFragmentPagerAdapter.this.getCount();
				}
			};
		}

		public abstract int getCount();

		public abstract View getViewForTab(int position, View convertView, ViewGroup container);

		public abstract Fragment getFragmentForPage(int position);
	}
}
