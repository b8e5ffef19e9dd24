/*
 * Carries one push message: a type code, a text, and ids of the recharge, withdrawal or parking
 * order it concerns. The field names match the JSON keys that GeTuiReceiver reads from a payload.
 * The MessageTypeEnum codes decide how a message is shown, and the receiver here acts only on
 * codes 1000, 1001 and 1002.
 */
package com.talnemex.uupark.user.model;

public class PushBean {

    /**
     * Holds one of the MessageTypeEnum codes; it stays 0 when unset, and 0 matches no code.
     */
    private int messageType;

    private int recharge_id;//充值记录id
    private int withdraw_id;//提现记录id
    private String message;
    private int park_order_id;//停车的id
    private String order_no;

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public int getRecharge_id() {
        return recharge_id;
    }

    public void setRecharge_id(int recharge_id) {
        this.recharge_id = recharge_id;
    }

    public int getWithdraw_id() {
        return withdraw_id;
    }

    public void setWithdraw_id(int withdraw_id) {
        this.withdraw_id = withdraw_id;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getPark_order_id() {
        return park_order_id;
    }

    public void setPark_order_id(int park_order_id) {
        this.park_order_id = park_order_id;
    }

    public String getOrder_no() {
        return order_no;
    }

    public void setOrder_no(String order_no) {
        this.order_no = order_no;
    }

    public static int ALERT_TYPE_NOTIFICATION = 0;
    public static int ALERT_TYPE_NONE = 1;
    
    //消息类型
    public interface MessageTypeEnum {
        /**
         * These are plain int constants, so a switch on messageType can use them directly as case
         * labels.
         */
        int RECHAREG_ORDER_COMPLETE = 1000; //充值单 完成
        int PARK_ORDER_COMPLETE = 1001; //停车单 生成
        int USER_MESSAGE = 1002;//用户消息


        int MONEY_10 = 1003;//余额小于10
        int MONEY_NOT_ENOUGH = 1004;//余额不足 无法预定

        int WITHDRAW_ORDER_COMPLETE = 2000; //提现单 完成
        int WITHDRAW_CHECK_FAIL = 2001; //提现单 审核不通过
        int SHROFF_MESSAGE = 2002;//物管发送的消息

        int PARK_END = 2003; //停管终止预约
        int PARK_SUCCESS = 2004;//停车位付款成功

    }
}
