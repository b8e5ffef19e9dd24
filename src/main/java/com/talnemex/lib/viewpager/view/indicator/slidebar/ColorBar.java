/*
 * Scroll bar drawn as a plain View filled with one color, as wide as the tab, a fixed pixel
 * height, and always at the bottom.
 */
package com.talnemex.lib.viewpager.view.indicator.slidebar;

import android.content.Context;
import android.view.View;

/**
 * 纯色滑动条
 */
public class ColorBar implements ScrollBar {
	private View view;
	private int height;

	public ColorBar(Context context, int color, int height) {
		this.view = new View(context);
		this.view.setBackgroundColor(color);
		this.height = height;
	}

	@Override
	public int getHeight(int tabHeight) {
		return height;
	}

	@Override
	public int getWidth(int tabWidth) {
		return tabWidth;
	}

	@Override
	public View getSlideView() {
		return view;
	}

	@Override
	public Gravity getGravity() {
		return Gravity.BOTTOM;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}
}
