/*
 * Shows parking records as rows with the park image, name, amount paid and entry and exit times.
 * Like the bill adapter, it keeps each row's views in a Holder stored in the view tag and reuses
 * them for recycled rows. The paid amount is an integer whose last two digits become the fraction,
 * and it is shown without a sign. The image is loaded from the server address joined with the
 * item's image path.
 */
package com.talnemex.uupark.user.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnemex.uupark.user.R;
import com.talnemex.uupark.user.UrlConstant;
import com.talnemex.uupark.user.model.vo.MobileParkOrderVo;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ParkRecordAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * The caller's list is held as given; a null list counts as empty in getCount and getItem.
     */
    private List<MobileParkOrderVo> mList;

    public ParkRecordAdapter(Context context, List<MobileParkOrderVo> list) {
        this.mContext = context;
        this.mList = list;
    }

    @Override
    public int getCount() {
        return mList != null ? mList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mList != null ? mList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            holder = new Holder();
            convertView = View.inflate(mContext, R.layout.park_record_item, null);
            holder.img = (ImageView) convertView.findViewById(R.id.img);
            holder.pay = (TextView) convertView.findViewById(R.id.pay);
            holder.name = (TextView) convertView.findViewById(R.id.park_name);
            holder.in = (TextView) convertView.findViewById(R.id.in);
            holder.out = (TextView) convertView.findViewById(R.id.out);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        // This stays the shown text when pay_price is null, which is possible because pay_price is
        // an object here rather than an int.
        String str_pay = "未知";
        if (mList.get(position).getPay_price() != null) {
            // The sign is dropped before formatting, so both 350 and -350 give "￥3.50", while 8
            // gives "￥0.08".
            int a = Math.abs(mList.get(position).getPay_price());
            if ((a + "").length() > 2) {
                str_pay = "￥" + (a + "").substring(0, (a + "").length() - 2) + "." + (a + "").substring((a + "").length() - 2, (a + "").length());
            } else {
                if ((a + "").length() == 2) {
                    str_pay = "￥0." + a;
                }
                if ((a + "").length() == 1) {
                    str_pay = "￥0.0" + a;
                }
            }
        }

        // The park default image shows while loading and when loading fails; Picasso also drops an
        // earlier request made for the same recycled ImageView.
        Picasso.with(mContext).load(UrlConstant.SERVER_URL + mList.get(position).getPark_image())
                .placeholder(R.mipmap.park_default)
                .error(R.mipmap.park_default)
                .into(holder.img);
        holder.name.setText(mList.get(position).getPark_name());
        holder.pay.setText(str_pay);
        // The entry time is shown as the item holds it, with no trimming.
        holder.in.setText("入场时间    " + mList.get(position).getPark_start());

        // A null or empty exit time shows dashes, which is the case for a record with no exit yet.
        if (TextUtils.isEmpty(mList.get(position).getPark_end())) {
            holder.out.setText("出场时间    ——:——:——");
        } else {
            holder.out.setText("出场时间    " + mList.get(position).getPark_end());
        }
        return convertView;
    }

    /**
     * Holds the row views so that a recycled row skips the lookups.
     */
    static class Holder {
        ImageView img;
        TextView name, pay, in, out;
    }
}
