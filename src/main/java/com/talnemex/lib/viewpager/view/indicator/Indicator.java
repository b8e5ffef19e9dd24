/*
 * Contract for a tab strip: an adapter supplies the count and a view per tab, a transition
 * listener is told each tab's selected state, and an item-selected listener gets the new and the
 * previous index.
 */
package com.talnemex.lib.viewpager.view.indicator;

import android.view.View;
import android.view.ViewGroup;

import com.talnemex.lib.viewpager.view.indicator.slidebar.ScrollBar;

/**
 * 页面指示器（标签栏）
 */
public interface Indicator {

	void setAdapter(IndicatorAdapter adapter);

	void setScrollBar(ScrollBar scrollBar);

	void setOnTransitionListener(OnTransitionListener listener);

	void setOnItemSelectListener(OnItemSelectedListener listener);

	void setCurrentItem(int item);

	interface IndicatorAdapter {
		int getCount();

		View getViewForTab(int position, View convertView, ViewGroup container);
	}

	interface OnTransitionListener {
		void onTransition(View view, int position, boolean selected);
	}

	interface OnItemSelectedListener {
		void onItemSelected(View selectItemView, int select, int preSelect);
	}
}
