/*
 * One wallet ledger entry: its date group, entry kind, amounts for recharge, gift, refund or
 * payment, creation time, order number and payment channel. All amount fields are boxed, so an
 * amount that was never set reads null, not 0.
 */
package com.talnemex.uupark.user.model.vo;

import java.io.Serializable;

/**
 * 账单记录。金额单位为分。
 */
public class MobileUserIncomeVo implements Serializable {

    private String date_str;//所属日期分组
    /**
     * This is an int, so a missing value reads 0, which is none of the three kinds.
     */
    private int income_type;//1 充值，2 退款，3 停车消费
    private Integer recharge_money;
    private Integer handsel_money;//充值赠送金额
    private Integer refund_handsel_money;
    private Integer refund_recharge_money;
    private Integer pay_price;
    /**
     * The optional [.f] means a fraction of a second may follow the seconds, so a parser must
     * accept both lengths.
     */
    private String create_time;//yyyy-MM-dd HH:mm:ss[.f]
    private String order_no;
    private String pay_way;//alipay 支付宝，weixinApp 微信，其他 余额

    public String getDate_str() {
        return date_str;
    }

    public int getIncome_type() {
        return income_type;
    }

    public Integer getRecharge_money() {
        return recharge_money;
    }

    public Integer getHandsel_money() {
        return handsel_money;
    }

    public Integer getRefund_handsel_money() {
        return refund_handsel_money;
    }

    public Integer getRefund_recharge_money() {
        return refund_recharge_money;
    }

    public Integer getPay_price() {
        return pay_price;
    }

    public String getCreate_time() {
        return create_time;
    }

    public String getOrder_no() {
        return order_no;
    }

    public String getPay_way() {
        return pay_way;
    }
}
