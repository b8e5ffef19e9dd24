/*
 * A ViewPager whose swiping can be switched off. While the flag is false, both touch hooks return
 * false without calling the parent, so a drag can neither start nor continue a page change.
 */
package com.talnemex.lib.viewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomScrollViewPager extends ViewPager {
    //setCanScroll(false)为禁止滚动,setCanScroll(true)为可以滚动 
    private boolean isCanScroll = false;

    public CustomScrollViewPager(Context context) {
        super(context);
    }

    public CustomScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false means the pager never claims the gesture, so child views keep receiving
        // it.
        return isCanScroll ? super.onInterceptTouchEvent(ev) : false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false reports the event as unconsumed, so touches on the pager itself are not
        // tracked as a drag.
        return isCanScroll ? super.onTouchEvent(ev) : false;
    }

    /**
     * 获取当前的viewpager是否可以滚动
     * @return 是否可以滚动
     */
    public boolean isCanScroll() {
        return isCanScroll;
    }
        /**
     * 设置当前的viewpager是否可以滚动
     * @param isCanScroll 即将设置的状态。
     */

    public void setCanScroll(boolean isCanScroll) {
        this.isCanScroll = isCanScroll;
    }

}
