/*
 * Adapter for the withdrawal record list. It always reports zero rows, so the list stays empty.
 */
package com.talnemex.uupark.user.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * 提现记录列表。目前没有提现记录的数据来源，列表始终为空。
 */
public class WithdrawAdapter extends BaseAdapter {
    private Context mContext;

    public WithdrawAdapter(Context context) {
        this.mContext = context;
    }

    @Override
    public int getCount() {
        // With a count of 0, a ListView never asks for rows, so the methods below are not reached
        // by it.
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Still returns a non-null View, reusing convertView when one is given, because an adapter
        // must not return null here.
        return convertView != null ? convertView : new View(mContext);
    }
}
