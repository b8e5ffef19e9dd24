/*
 * Small stand-in for the Android-PullToRefresh library's PullToRefreshBase
 * (com.handmark.pulltorefresh.library), written for this project from the app's calls; it is not
 * the library's code. A vertical LinearLayout holding the refreshable view. There is no drag
 * detection: pullDown() and pullUp() stand for the two gestures (tests call them). Either one,
 * when the Mode allows it, marks the view refreshing and calls the listener; it stays refreshing
 * until onRefreshComplete().
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public enum Mode {
        DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH;

        boolean allowsPullDown() {
            return this == PULL_FROM_START || this == BOTH;
        }

        boolean allowsPullUp() {
            return this == PULL_FROM_END || this == BOTH;
        }
    }

    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    private final T mRefreshableView;
    private Mode mMode = Mode.PULL_FROM_START;
    private boolean mRefreshing;
    private boolean mScrollingWhileRefreshing = true;
    private OnRefreshListener2<T> mListener;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mRefreshableView = createRefreshableView(context);
        // super.addView: subclasses may route addView() into the refreshable view.
        super.addView(mRefreshableView, -1, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Makes the view that is refreshed (a ListView, a ScrollView). */
    protected abstract T createRefreshableView(Context context);

    /** Called when the view starts or stops refreshing; subclasses may show it. */
    protected void onRefreshingChanged(boolean refreshing) {
    }

    public final T getRefreshableView() {
        return mRefreshableView;
    }

    public void setMode(Mode mode) {
        mMode = mode == null ? Mode.PULL_FROM_START : mode;
    }

    /** With false, the refreshable view takes no touches while refreshing. */
    public void setScrollingWhileRefreshingEnabled(boolean enabled) {
        mScrollingWhileRefreshing = enabled;
    }

    public void setOnRefreshListener(OnRefreshListener2<T> listener) {
        mListener = listener;
    }

    public void onRefreshComplete() {
        setRefreshing(false);
    }

    /**
     * The pull-down gesture: calls onPullDownToRefresh when the mode is PULL_FROM_START or BOTH and
     * the view is not already refreshing. Returns whether it did.
     */
    public boolean pullDown() {
        if (mRefreshing || !mMode.allowsPullDown()) {
            return false;
        }
        setRefreshing(true);
        if (mListener != null) {
            mListener.onPullDownToRefresh(this);
        }
        return true;
    }

    /**
     * The pull-up gesture: calls onPullUpToRefresh when the mode is PULL_FROM_END or BOTH and the
     * view is not already refreshing. Returns whether it did.
     */
    public boolean pullUp() {
        if (mRefreshing || !mMode.allowsPullUp()) {
            return false;
        }
        setRefreshing(true);
        if (mListener != null) {
            mListener.onPullUpToRefresh(this);
        }
        return true;
    }

    private void setRefreshing(boolean refreshing) {
        if (mRefreshing != refreshing) {
            mRefreshing = refreshing;
            onRefreshingChanged(refreshing);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return (mRefreshing && !mScrollingWhileRefreshing) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return (mRefreshing && !mScrollingWhileRefreshing) || super.onTouchEvent(event);
    }
}
