/*
 * Transition listener that recolors TextView tabs according to whether they are selected.
 */
package com.talnemex.lib.viewpager.view.indicator.transition;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.talnemex.lib.viewpager.view.indicator.Indicator;

/**
 * 选中的标签文字用选中色，其余用未选中色
 */
public class OnTransitionTextListener implements Indicator.OnTransitionListener {
	private int selectColor;
	private int unSelectColor;

	/**
	 * Resolves both color resources once and returns this so the call can be chained right after
	 * construction; until it is called both colors are 0.
	 */
	public OnTransitionTextListener setColorId(Context context, int selectColorId, int unSelectColorId) {
		this.selectColor = context.getResources().getColor(selectColorId);
		this.unSelectColor = context.getResources().getColor(unSelectColorId);
		return this;
	}

	@Override
	public void onTransition(View view, int position, boolean selected) {
		// Tabs that are not TextViews are left as they are.
		if (view instanceof TextView) {
			((TextView) view).setTextColor(selected ? selectColor : unSelectColor);
		}
	}
}
