/*
 * Binds nearby car parks to rows showing name, address, hourly price and free spaces. Views are
 * reused through a Holder kept in the view tag. The price arrives as an integer in fen and is
 * turned into a yuan string by formatPrice. Missing values are shown as empty text or "未知", so a
 * recycled row never keeps stale text.
 */
package com.talnemex.uupark.user.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talnemex.uupark.user.R;
import com.talnemex.uupark.user.model.vo.MobileCarParkVo;

import java.util.List;

/**
 * 附近停车场列表：名称、地址、收费标准和空余车位。
 */
public class NearParkAdapter extends BaseAdapter {
    private Context mContext;
    private List<MobileCarParkVo> mList;

    public NearParkAdapter(Context context, List<MobileCarParkVo> list) {
        this.mContext = context;
        this.mList = list;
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
            convertView = View.inflate(mContext, R.layout.item_near_park, null);
            holder = new Holder();
            holder.name = (TextView) convertView.findViewById(R.id.near_name);
            holder.address = (TextView) convertView.findViewById(R.id.near_address);
            holder.price = (TextView) convertView.findViewById(R.id.near_price);
            holder.last = (TextView) convertView.findViewById(R.id.near_last);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        MobileCarParkVo park = mList.get(position);
        // Name and address fall back to "" so a reused row is always overwritten.
        holder.name.setText(park.getName() != null ? park.getName() : "");
        holder.address.setText(park.getAddress() != null ? park.getAddress() : "");
        holder.price.setText("收费标准: " + formatPrice(park.getPrice()));
        // A null count shows "未知" instead of a number; otherwise the count is followed by "个".
        holder.last.setText("空余车位: " + (park.getLast() != null ? park.getLast() + "个" : "未知"));
        return convertView;
    }

    /**
     * 分转元，例如 1250 → "12.50元/小时"，5 → "0.05元/小时"；null 为 "未知"。
     */
    private static String formatPrice(Integer price) {
        // Works on the digit string instead of dividing, so there is no floating-point rounding.
        // Example: 80 has two digits and gives "0.80元/小时", 0 has one digit and gives "0.00元/小时",
        // and 123456 gives "1234.56元/小时".
        if (price == null) {
            return "未知";
        }
        String s = String.valueOf(price);
        // Three or more digits: the last two become the fraction after the dot.
        if (s.length() > 2) {
            return s.substring(0, s.length() - 2) + "." + s.substring(s.length() - 2) + "元/小时";
        } else if (s.length() == 2) {
            return "0." + s + "元/小时";
        } else {
            return "0.0" + s + "元/小时";
        }
    }

    static class Holder {
        TextView name;
        TextView address;
        TextView price;
        TextView last;
    }
}
