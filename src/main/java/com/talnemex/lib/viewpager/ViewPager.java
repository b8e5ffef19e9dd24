/*
 * Adds to CustomScrollViewPager the two standard view constructors and an int prepareNumber,
 * starting at 1, that setPrepareNumber overwrites with whatever value it is given.
 */
package com.talnemex.lib.viewpager;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 可禁止滑动的ViewPager，记录预加载页数
 */
public class ViewPager extends CustomScrollViewPager {
    private int prepareNumber = 1;

    public ViewPager(Context context) {
        super(context);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 当前页两侧预先准备的页数
     */
    public void setPrepareNumber(int prepareNumber) {
        this.prepareNumber = prepareNumber;
    }
}
