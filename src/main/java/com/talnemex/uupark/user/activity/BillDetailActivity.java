/*
 * Shows a single bill record that the launching screen passes in as the serializable "bill" extra.
 * onCreate reads the record first, and initUI then fills every field from it in one pass. Money
 * values are whole integers that are treated as hundredths and turned into yuan strings with two
 * decimals. The record's income type decides which of those strings go into the two amount fields,
 * while the time, order number, pay channel and current balance are shown with little or no
 * change.
 */
package com.talnemex.uupark.user.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnemex.uupark.user.APP;
import com.talnemex.uupark.user.R;
import com.talnemex.uupark.user.model.TUser;
import com.talnemex.uupark.user.model.vo.MobileUserIncomeVo;


public class BillDetailActivity extends AppCompatActivity {

    private ImageView			mBack;
    private TextView 			mTitle;

    private TextView mAccount;
    private TextView mType;
    private TextView mType2;
    private TextView mTime;
    private TextView mTradeNum;
    private TextView mPay;
    private TextView mPayway;

    private MobileUserIncomeVo mobileUserIncomeVo;
    private TextView surplus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if(intent != null){
            // initUI reads every displayed value from this record, so it must be set before initUI
            // is called below.
            mobileUserIncomeVo = (MobileUserIncomeVo) intent.getSerializableExtra("bill");
        }

        setContentView(R.layout.bill_detail_layout);
        initUI();
        APP.getInstance().addActivity(this);
    }

    private void initUI() {
        mBack = (ImageView) findViewById(R.id.back);
        mTitle = (TextView) findViewById(R.id.title);

        mTitle.setText("账单明细");

        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mAccount = (TextView) findViewById(R.id.account);
        mType = (TextView) findViewById(R.id.type);
        mType2 = (TextView) findViewById(R.id.type2);
        mTime = (TextView) findViewById(R.id.time);
        mTradeNum = (TextView) findViewById(R.id.trade_num);
        mPay = (TextView) findViewById(R.id.pay);
        mPayway = (TextView) findViewById(R.id.payway);
        surplus = (TextView) findViewById(R.id.surplus);

        // payprice stays 0 unless the record has a pay price. Concatenating with "" turns a
        // missing value into the text "null", which the second test rejects.
        int payprice = 0;
        if(!TextUtils.isEmpty("" + mobileUserIncomeVo.getPay_price()) &&
                !("" + mobileUserIncomeVo.getPay_price()).equals("null")) {
            payprice = mobileUserIncomeVo.getPay_price();
        }
        // total is the recharge alone, and recharge adds the handsel amount to it. For example,
        // 5000 plus 500 gives 5500. refund sums both refunded parts in the same way.
        int total = mobileUserIncomeVo.getRecharge_money().intValue();
        int recharge = mobileUserIncomeVo.getRecharge_money().intValue() + mobileUserIncomeVo.getHandsel_money().intValue();
        int refund = mobileUserIncomeVo.getRefund_handsel_money().intValue() + mobileUserIncomeVo.getRefund_recharge_money().intValue();

        String paymoney = "";
        String totalmoney = "";
        String paypricemoney = "";
        String refundmoney = "";

        // Inserts a point before the last two digits of the absolute value. 1234 becomes "￥12.34",
        // 56 becomes "￥0.56", 7 becomes "￥0.07" and 0 becomes "￥0.00". The sign is dropped, so a
        // negative amount shows as its magnitude.
        int total1 = Math.abs(total);
        if((total1 + "").length() > 2) {
            totalmoney = "￥" + (total1 + "").substring(0, (total1 + "").length() - 2) + "."
                    + (total1 + "").substring((total1 + "").length() - 2, (total1 + "").length());
        }else {
            if((total1 + "").length() == 2) {
                totalmoney = "￥0." + total1;
            }

            if((total1 + "").length() == 1) {
                totalmoney = "￥0.0" + total1;
            }
        }

        // Same cents-to-yuan layout, applied to the recharge-plus-handsel sum.
        int recharge1 = Math.abs(recharge);
        if((recharge1 + "").length() > 2) {
            paymoney ="￥" + (recharge1 + "").substring(0, (recharge1 + "").length() - 2) + "."
                    + (recharge1 + "").substring((recharge1 + "").length() - 2, (recharge1 + "").length());
        }else {
            if((recharge1 + "").length() == 2) {
                paymoney = "￥0." + recharge1;
            }

            if((recharge1 + "").length() == 1) {
                paymoney = "￥0.0" + recharge1;
            }
        }

        // Same formatting for the parking pay price; with no pay price present this yields
        // "￥0.00".
        int payprice1 = Math.abs(payprice);
        if((payprice1 + "").length() > 2) {
            paypricemoney =  "￥" + (payprice1 + "").substring(0, (payprice1 + "").length() - 2) + "."
                    + (payprice1 + "").substring((payprice1 + "").length() - 2, (payprice1 + "").length());
        }else {
            if((payprice1 + "").length() == 2) {
                paypricemoney = "￥0." + payprice1;
            }

            if((payprice1 + "").length() == 1) {
                paypricemoney = "￥0.0" + payprice1;
            }
        }

        // Same formatting for the summed refund.
        int refund1 = Math.abs(refund);
        if((refund1 + "").length() > 2) {
            refundmoney =  "￥" + (refund1 + "").substring(0, (refund1 + "").length() - 2) + "."
                    + (refund1 + "").substring((refund1 + "").length() - 2, (refund1 + "").length());
        }else {
            if((refund1 + "").length() == 2) {
                refundmoney = "￥0." + refund1;
            }

            if((refund1 + "").length() == 1) {
                refundmoney = "￥0.0" + refund1;
            }
        }

         /**
         *  账单类型： 1.充值  2.退款  3.停车消费
         */
        switch (mobileUserIncomeVo.getIncome_type()) {
            // A recharge shows the sum with handsel as the headline and the recharge alone as the
            // paid amount. For example, 5000 + 500 shows "￥55.00" above and "￥50.00" below.
            case 1:
                mType.setText("充值");
                mType2.setText("充值金额");
                mAccount.setText(paymoney);
                mPay.setText(totalmoney);
                break;
            // Refunds and parking fees show the same string in both amount fields.
            case 2:
                mType.setText("退款");
                mType2.setText("退款金额");
                mAccount.setText(refundmoney);
                mPay.setText(refundmoney);
                break;
            case 3:
                mType.setText("停车消费");
                mType2.setText("停车消费金额");
                mAccount.setText(paypricemoney);
                mPay.setText(paypricemoney);
                break;
            // Any other type leaves the type labels and both amount fields as the layout defines
            // them.
            default:
                break;
        }
        // Cuts the time at the first ".", so "12:30:45.0" is shown as "12:30:45". A string without
        // a point is shown unchanged.
        if(mobileUserIncomeVo.getCreate_time().contains(".")) {
            mTime.setText(mobileUserIncomeVo.getCreate_time().substring(0, mobileUserIncomeVo.getCreate_time().indexOf(".")));
        }else {
            mTime.setText(mobileUserIncomeVo.getCreate_time());
        }

        mTradeNum.setText(mobileUserIncomeVo.getOrder_no());

        // Only the exact values "alipay" and "weixinApp" map to Alipay and WeChat. Any other pay
        // way is shown as balance (余额).
        if(mobileUserIncomeVo.getPay_way().equals("alipay")) {
            mPayway.setText("支付宝");
        }else if(mobileUserIncomeVo.getPay_way().equals("weixinApp")) {
            mPayway.setText("微信");
        }else {
            mPayway.setText("余额");
        }

        // Shown as held in TUser.MONEY, without the cents conversion applied to the amounts above.
        surplus.setText("￥" + TUser.MONEY);//剩余渲染余额
    }
}
