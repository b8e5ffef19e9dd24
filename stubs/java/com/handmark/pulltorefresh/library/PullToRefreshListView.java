/*
 * Small stand-in for the Android-PullToRefresh library's PullToRefreshListView
 * (com.handmark.pulltorefresh.library), written for this project from the app's calls; it is not
 * the library's code. The inner ListView has one leading header row (shown while refreshing), so
 * an item's click position is its data index + 1.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {
    private TextView mHeader;

    public PullToRefreshListView(Context context) {
        super(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context) {
        ListView list = new ListView(context);
        mHeader = new TextView(context);
        mHeader.setText("下拉刷新");
        mHeader.setGravity(Gravity.CENTER);
        mHeader.setVisibility(View.GONE);
        // A list row keeps its measured height even when GONE, so the text sits in a wrapper that
        // shrinks to nothing while the text is hidden.
        LinearLayout row = new LinearLayout(context);
        row.addView(mHeader, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        list.addHeaderView(row, null, false);
        return list;
    }

    @Override
    protected void onRefreshingChanged(boolean refreshing) {
        mHeader.setText(refreshing ? "正在刷新..." : "下拉刷新");
        mHeader.setVisibility(refreshing ? View.VISIBLE : View.GONE);
    }

    public void setAdapter(ListAdapter adapter) {
        getRefreshableView().setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        getRefreshableView().setOnItemClickListener(listener);
    }
}
