/*
 * Shows a list of bill records as rows of type, signed amount and time, and opens a detail screen
 * when a row is tapped. getView reuses each row's views through a Holder kept in the view tag. It
 * builds three amount strings from the item's integer fields, and the item's income_type picks
 * which one the row shows. Every amount is formatted by the same rule: the last two digits become
 * the fraction after a decimal point, with a "+" or "-" sign after the currency mark.
 */
package com.talnemex.uupark.user.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talnemex.uupark.user.R;
import com.talnemex.uupark.user.activity.BillDetailActivity;
import com.talnemex.uupark.user.model.vo.MobileUserIncomeVo;

import java.util.List;

public class BillRecordAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * The caller's list is kept as given, not copied, so later changes to it show once the list
     * view asks for rows again.
     */
    private List<MobileUserIncomeVo> mList;

    public BillRecordAdapter(Context context, List<MobileUserIncomeVo> list) {
        this.mContext = context;
        this.mList = list;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list view asks for no rows at all.
        return mList != null ? mList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mList != null ? mList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Positions double as item ids, so ids are only stable while the list keeps its order.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Holder holder;
        // A row is inflated only the first time; a recycled convertView brings its Holder in the
        // tag, so findViewById runs once per row view.
        if (convertView == null) {
            holder = new Holder();
            convertView = View.inflate(mContext, R.layout.child_item, null);
            holder.money = (TextView) convertView.findViewById(R.id.money);
            holder.status = (TextView) convertView.findViewById(R.id.status);
            holder.time = (TextView) convertView.findViewById(R.id.time);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        int pay = mList.get(position).getPay_price();
        // All three amounts are built for every row even though only one is shown: the recharge
        // amount adds recharge and handsel money, and the refund amount adds both refund parts.
        int recharge = mList.get(position).getRecharge_money() + mList.get(position).getHandsel_money();
        int tuikuan = mList.get(position).getRefund_handsel_money() + mList.get(position).getRefund_recharge_money();

        String str_recharge = "";
        String str_pay = "";
        String str_tuikuan = "";
        // The integer's decimal digits are split so that the last two follow a point, for example
        // 1250 gives "￥+12.50", 45 gives "￥+0.45", 5 gives "￥+0.05" and 0 gives "￥0.00" with no
        // sign.
        if (recharge == 0) {
            str_recharge = "￥0.00";
        } else if (recharge > 0) {
            if ((recharge + "").length() > 2) {
                str_recharge = "￥+" + (recharge + "").substring(0, (recharge + "").length() - 2) + "." + (recharge + "").substring((recharge + "").length() - 2, (recharge + "").length());
            } else {
                if ((recharge + "").length() == 2) {
                    str_recharge = "￥+0." + recharge;
                }
                if ((recharge + "").length() == 1) {
                    str_recharge = "￥+0.0" + recharge;
                }
            }
        } else {
            // Negative values are formatted from their absolute value and marked with "-", so
            // -1250 gives "￥-12.50" and -7 gives "￥-0.07".
            int a = Math.abs(recharge);
            if ((a + "").length() > 2) {
                str_recharge = "￥-" + (a + "").substring(0, (a + "").length() - 2) + "." + (a + "").substring((a + "").length() - 2, (a + "").length());
            } else {
                if ((a + "").length() == 2) {
                    str_recharge = "￥-0." + a;
                }
                if ((a + "").length() == 1) {
                    str_recharge = "￥-0.0" + a;
                }
            }
        }

        // The pay amount follows the same digit rule, so a pay of 300 gives "￥+3.00".
        if (pay == 0) {
            str_pay = "￥0.00";
        } else if (pay > 0) {
            if ((pay + "").length() > 2) {
                str_pay = "￥+" + (pay + "").substring(0, (pay + "").length() - 2) + "." + (pay + "").substring((pay + "").length() - 2, (pay + "").length());
            } else {
                if ((pay + "").length() == 2) {
                    str_pay = "￥+0." + pay;
                }
                if ((pay + "").length() == 1) {
                    str_pay = "￥+0.0" + pay;
                }
            }
        } else {
            int a = Math.abs(pay);
            if ((a + "").length() > 2) {
                str_pay = "￥-" + (a + "").substring(0, (a + "").length() - 2) + "." + (a + "").substring((a + "").length() - 2, (a + "").length());
            } else {
                if ((a + "").length() == 2) {
                    str_pay = "￥-0." + a;
                }
                if ((a + "").length() == 1) {
                    str_pay = "￥-0.0" + a;
                }
            }
        }

        // The refund amount follows the same digit rule, so a refund total of 99 gives "￥+0.99".
        if (tuikuan == 0) {
            str_tuikuan = "￥0.00";
        } else if (tuikuan > 0) {
            if ((tuikuan + "").length() > 2) {
                str_tuikuan = "￥+" + (tuikuan + "").substring(0, (tuikuan + "").length() - 2) + "." + (tuikuan + "").substring((tuikuan + "").length() - 2, (tuikuan + "").length());
            } else {
                if ((tuikuan + "").length() == 2) {
                    str_tuikuan = "￥+0." + tuikuan;
                }
                if ((tuikuan + "").length() == 1) {
                    str_tuikuan = "￥+0.0" + tuikuan;
                }
            }
        } else {
            int a = Math.abs(tuikuan);
            if ((a + "").length() > 2) {
                str_tuikuan = "￥-" + (a + "").substring(0, (a + "").length() - 2) + "." + (a + "").substring((a + "").length() - 2, (a + "").length());
            } else {
                if ((a + "").length() == 2) {
                    str_tuikuan = "￥-0." + a;
                }
                if ((a + "").length() == 1) {
                    str_tuikuan = "￥-0.0" + a;
                }
            }
        }

        // Type 1 shows the recharge amount, 2 the refund and 3 the parking payment; any other
        // value sets neither status nor money, so those views keep whatever text they already
        // hold.
        switch (mList.get(position).getIncome_type()) {
            case 1:
                holder.status.setText("充值");
                holder.money.setText(str_recharge);
                break;
            case 2:
                holder.status.setText("退款");
                holder.money.setText(str_tuikuan);
                break;
            case 3:
                holder.status.setText("停车消费");
                holder.money.setText(str_pay);
                break;
        }
        // The time is the second space-separated part of create_time with any fraction after a "."
        // cut off, so a second part of "14:03:22.0" shows as "14:03:22".
        String s = mList.get(position).getCreate_time().split(" ")[1];
        if (s.contains(".")) {
            holder.time.setText(s.substring(0, s.indexOf(".")));
        } else {
            holder.time.setText(s);
        }

        // The listener is set again on every bind, so a recycled row opens the item it now shows
        // rather than the one it was first made for.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, BillDetailActivity.class);
                intent.putExtra("bill", mList.get(position));
                // The flag lets the detail screen start when mContext is not an Activity, which
                // Android requires of a non-Activity context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            }
        });
        return convertView;
    }

    /**
     * Holds the three row views so that a recycled row can be filled without looking them up
     * again.
     */
    static class Holder {
        TextView status;
        TextView time;
        TextView money;
    }
}
