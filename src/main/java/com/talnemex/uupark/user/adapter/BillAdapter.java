/*
 * Expandable-list adapter whose group rows come from mGroups and whose child rows come from one
 * BillRecordAdapter per group, created in the constructor from that group's child list. Child
 * count, items and views are all delegated to the child adapter at the same index as the group.
 */
package com.talnemex.uupark.user.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.talnemex.uupark.user.R;
import com.talnemex.uupark.user.model.GroupStatusEntity;
import com.talnemex.uupark.user.model.vo.MobileUserIncomeVo;

import java.util.ArrayList;
import java.util.List;

/**
 * 按日期分组的账单：组为日期，子项为该日期的账单记录。
 * 子项的显示和点击（打开账单详情）交给每组对应的 BillRecordAdapter。
 */
public class BillAdapter extends BaseExpandableListAdapter {
    private Context mContext;
    private List<GroupStatusEntity> mGroups;
    /**
     * Built only in the constructor, so index i here matches group i only while the group list
     * keeps the size it had then.
     */
    private List<BillRecordAdapter> mChildAdapters = new ArrayList<>();

    public BillAdapter(Context context, List<GroupStatusEntity> groups) {
        this.mContext = context;
        this.mGroups = groups;
        // A null list gives no child adapters and a group count of 0.
        if (groups != null) {
            for (GroupStatusEntity group : groups) {
                mChildAdapters.add(new BillRecordAdapter(context, group.getChildList()));
            }
        }
    }

    @Override
    public int getGroupCount() {
        return mGroups != null ? mGroups.size() : 0;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mChildAdapters.get(groupPosition).getCount();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mGroups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mChildAdapters.get(groupPosition).getItem(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Positions double as ids, which is why hasStableIds returns false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflates only when there is no recycled row to reuse.
            convertView = View.inflate(mContext, R.layout.item_bill_group, null);
        }
        TextView name = (TextView) convertView.findViewById(R.id.bill_group_name);
        name.setText(mGroups.get(groupPosition).getGroupName());
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // isLastChild is not passed on; the child adapter sees only the child position.
        return mChildAdapters.get(groupPosition).getView(childPosition, convertView, parent);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // True so child rows can be clicked.
        return true;
    }
}
