/*
 * Tab strip that builds one tab per adapter position in equal-width columns and paints a scroll
 * bar over or under the selected tab. setAdapter rebuilds the tabs. A tab click goes through
 * setCurrentItem and then the item-selected listener. setCurrentItem marks the selected child,
 * tells the transition listener about every tab and requests a redraw, and dispatchDraw then
 * places the bar from currentItem and the scroll bar's sizes.
 */
package com.talnemex.lib.viewpager.view.indicator;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.talnemex.lib.viewpager.view.indicator.slidebar.ScrollBar;

/**
 * 等分宽度的标签栏，滑动条画在选中的标签下
 */
public class FixedIndicatorView extends LinearLayout implements Indicator {
	private IndicatorAdapter adapter;
	private ScrollBar scrollBar;
	private OnTransitionListener onTransitionListener;
	private OnItemSelectedListener onItemSelectedListener;
	/**
	 * Index of the selected tab; dispatchDraw skips the bar whenever this is not below the child
	 * count.
	 */
	private int currentItem = 0;

	public FixedIndicatorView(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
	}

	public FixedIndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	@Override
	public void setAdapter(IndicatorAdapter adapter) {
		this.adapter = adapter;
		removeAllViews();
		for (int i = 0; i < adapter.getCount(); i++) {
			final int position = i;
			View tab = adapter.getViewForTab(i, null, this);
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Read before setCurrentItem overwrites currentItem, so the listener receives
					// the old index as preSelect.
					int pre = currentItem;
					setCurrentItem(position);
					if (onItemSelectedListener != null) {
						onItemSelectedListener.onItemSelected(v, position, pre);
					}
				}
			});
			// Zero width with weight 1 splits the width evenly: four tabs in 400px get 100px each.
			addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		}
		// Keeps the old selection in range: currentItem 5 with 3 tabs becomes 2, and an empty
		// adapter gives max(-1, 0) = 0.
		setCurrentItem(Math.min(currentItem, Math.max(adapter.getCount() - 1, 0)));
	}

	@Override
	public void setScrollBar(ScrollBar scrollBar) {
		this.scrollBar = scrollBar;
		setWillNotDraw(false);
		invalidate();
	}

	@Override
	public void setOnTransitionListener(OnTransitionListener listener) {
		this.onTransitionListener = listener;
		setCurrentItem(currentItem);
	}

	@Override
	public void setOnItemSelectListener(OnItemSelectedListener listener) {
		this.onItemSelectedListener = listener;
	}

	@Override
	public void setCurrentItem(int item) {
		currentItem = item;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setSelected(i == item);
			if (onTransitionListener != null) {
				onTransitionListener.onTransition(getChildAt(i), i, i == item);
			}
		}
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (scrollBar == null || currentItem >= getChildCount()) {
			return;
		}
		View tab = getChildAt(currentItem);
		View bar = scrollBar.getSlideView();
		int width = scrollBar.getWidth(tab.getWidth());
		int height = scrollBar.getHeight(getHeight());
		bar.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		bar.layout(0, 0, width, height);
		int top = scrollBar.getGravity() == ScrollBar.Gravity.TOP || scrollBar.getGravity() == ScrollBar.Gravity.TOP_FLOAT ? 0 : getHeight() - height;
		canvas.save();
		// Centers the bar on the tab: with tab left 200, tab width 100 and bar width 60, x is 220.
		canvas.translate(tab.getLeft() + (tab.getWidth() - width) / 2, top);
		bar.draw(canvas);
		canvas.restore();
	}
}
