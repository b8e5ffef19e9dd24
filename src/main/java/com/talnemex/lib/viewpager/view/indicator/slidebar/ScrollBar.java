/*
 * Contract for an indicator slide bar: its size given the tab size, the view to draw, where it
 * sits, and scroll progress.
 */
package com.talnemex.lib.viewpager.view.indicator.slidebar;

import android.view.View;

public interface ScrollBar {

	int getHeight(int tabHeight);

	int getWidth(int tabWidth);

	View getSlideView();

	Gravity getGravity();

	void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

	enum Gravity {
       TOP, TOP_FLOAT, BOTTOM, BOTTOM_FLOAT, CENTENT, CENTENT_BACKGROUND
	}
}
