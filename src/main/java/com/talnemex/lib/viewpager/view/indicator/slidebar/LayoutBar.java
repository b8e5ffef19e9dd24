/*
 * Supplies an indicator slide bar whose view is inflated from a layout resource and keeps that
 * layout's declared width and height. When a declared size is not positive, such as match_parent
 * or wrap_content, the tab size passed in is used instead and written back into the view's layout
 * params.
 */
package com.talnemex.lib.viewpager.view.indicator.slidebar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * 从布局文件加载的滑动条
 */
public class LayoutBar implements ScrollBar {

	protected Context context;
	protected int layoutId;
	protected View view;
	protected int height;
	protected int width;
	protected Gravity gravity;
	private ViewGroup.LayoutParams layoutParams;

	public LayoutBar(Context context, int layoutId) {
		this(context, layoutId, Gravity.BOTTOM);
	}

	public LayoutBar(Context context, int layoutId, Gravity gravity) {
		this.context = context;
		this.layoutId = layoutId;
		// Inflating against a throwaway LinearLayout without attaching gives the root layout
		// params from the XML; with no parent, getLayoutParams() on the next lines could be null.
		this.view = LayoutInflater.from(context).inflate(layoutId, new LinearLayout(context), false);
		this.layoutParams = this.view.getLayoutParams();
		// Snapshot of the declared sizes; later writes into layoutParams do not change them, so
		// the fallback is applied again on every call.
		this.height = this.view.getLayoutParams().height;
		this.width = this.view.getLayoutParams().width;
		this.gravity = gravity;
	}

	@Override
	public int getHeight(int totalHeight) {
		// For example, a declared height of -1 with totalHeight 8 returns 8 and sets the params
		// height to 8, while a declared 4 always returns 4.
		if (this.height <= 0) {
			layoutParams.height = totalHeight;
			return totalHeight;
		} else {
			return height;
		}

	}

	@Override
	public int getWidth(int itemWidth) {
		if (this.width <= 0) {
			layoutParams.width = itemWidth;
			return itemWidth;
		} else {
			return width;
		}
	}

	@Override
	public View getSlideView() {
		return this.view;
	}

	@Override
	public Gravity getGravity() {
		return this.gravity;
	}

	/**
	 * Empty, so this bar's view is not adjusted here as pages scroll.
	 */
	@Override
	public void onPageScrolled(int position, float offset, int offsetPx) {

	}
}
