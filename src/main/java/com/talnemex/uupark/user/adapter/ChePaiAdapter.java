/*
 * Shows the user's cars as full plate numbers and marks at most one row as chosen. The chosen row
 * is a position kept in mSelected. changeSelected moves that position and redraws the list, and
 * getView compares each row's position with it. Row views are reused through a Holder stored in
 * the view tag.
 */
package com.talnemex.uupark.user.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talnemex.uupark.user.R;
import com.talnemex.uupark.user.model.TUserCar;

import java.util.List;

/**
 * 车牌列表，选中的一行显示“已选择”。初始没有选中行，由 changeSelected 选中。
 */
public class ChePaiAdapter extends BaseAdapter {
    private Context mContext;
    private List<TUserCar> mList;
    /**
     * -1 matches no row, so nothing is marked until changeSelected runs. The value is a position,
     * not a car, so after a reorder the mark stays on the same index.
     */
    private int mSelected = -1;

    public ChePaiAdapter(Context context, List<TUserCar> list) {
        this.mContext = context;
        this.mList = list;
    }

    /**
     * 选中 position 行（取消之前的选中）。
     */
    public void changeSelected(int position) {
        // Redraws only on a real change, so calling again with the same position does nothing.
        if (position != mSelected) {
            mSelected = position;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return mList != null ? mList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.item_chepai, null);
            holder = new Holder();
            holder.carNo = (TextView) convertView.findViewById(R.id.chepai_no);
            holder.selected = (TextView) convertView.findViewById(R.id.chepai_selected);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        holder.carNo.setText(plate(mList.get(position)));
        // INVISIBLE keeps the label's space, so every row has the same layout. The visibility is
        // set on every bind, so a recycled row drops an old mark.
        holder.selected.setVisibility(position == mSelected ? View.VISIBLE : View.INVISIBLE);
        return convertView;
    }

    /**
     * 完整车牌：车牌号大写，不含省份简称时在前面加上。
     */
    private static String plate(TUserCar car) {
        String carNo = car.getCar_no() != null ? car.getCar_no().toUpperCase() : "";
        String province = car.getProvince() != null ? car.getProvince() : "";
        // Example: car_no "a12345" with province "京" gives "京A12345", and car_no "京A12345" stays
        // as it is. A null province becomes "", which every string contains, so the number is
        // returned alone.
        return carNo.contains(province) ? carNo : province + carNo;
    }

    static class Holder {
        TextView carNo;
        TextView selected;
    }
}
