/*
 * Small stand-in for the Android-PullToRefresh library's PullToRefreshBase
 * (com.handmark.pulltorefresh.library), written for this project from the app's calls; it is not
 * the library's code. A vertical LinearLayout holding the refreshable view. A vertical drag that
 * starts at the view's top (pull-down) or bottom (pull-up) is taken from the view once it passes
 * the touch slop, when the Mode allows that pull and nothing is refreshing; released past three
 * slops, it marks the view refreshing and calls the listener, and the view stays refreshing until
 * onRefreshComplete(). Other touches go to the view, so it scrolls and its rows take taps.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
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
    private final int mTouchSlop;
    /** Where the touch went down, and the pull its drag has begun: 1 down, -1 up, 0 none. */
    private float mDownY;
    private int mPull;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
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

    /** Starts the refresh of a released pull: marks the view refreshing and calls the listener. */
    private void refresh(boolean down) {
        setRefreshing(true);
        if (mListener != null && down) {
            mListener.onPullDownToRefresh(this);
        } else if (mListener != null) {
            mListener.onPullUpToRefresh(this);
        }
    }

    /**
     * Follows a touch and returns whether it is a pull: a drag past the touch slop toward the
     * bottom while the view shows its top, or toward the top while it shows its bottom, when the
     * Mode allows that pull and nothing is refreshing.
     */
    private boolean track(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownY = ev.getY();
            mPull = 0;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && mPull == 0 && !mRefreshing) {
            float dy = ev.getY() - mDownY;
            if (dy > mTouchSlop && mMode.allowsPullDown() && !mRefreshableView.canScrollVertically(-1)) {
                mPull = 1;
            } else if (dy < -mTouchSlop && mMode.allowsPullUp() && !mRefreshableView.canScrollVertically(1)) {
                mPull = -1;
            }
        }
        return mPull != 0;
    }

    private void setRefreshing(boolean refreshing) {
        if (mRefreshing != refreshing) {
            mRefreshing = refreshing;
            onRefreshingChanged(refreshing);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return (mRefreshing && !mScrollingWhileRefreshing) || track(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (track(event)) {
            if (event.getActionMasked() == MotionEvent.ACTION_UP && (event.getY() - mDownY) * mPull > 3 * mTouchSlop) {
                refresh(mPull > 0);
            }
            return true;
        }
        return (mRefreshing && !mScrollingWhileRefreshing) || super.onTouchEvent(event);
    }
}
