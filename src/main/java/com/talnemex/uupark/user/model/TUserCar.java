/*
 * A car bound to the user. The plate number and the province abbreviation are kept apart, and
 * ChePaiAdapter joins them for display, adding the province only when the number lacks it.
 */
package com.talnemex.uupark.user.model;

/**
 * 用户绑定的车辆。
 */
public class TUserCar {

    private int id;
    private String car_no;//车牌号，可能不含省份简称
    private String province;//省份简称

    public int getId() {
        return id;
    }

    public String getCar_no() {
        return car_no;
    }

    public String getProvince() {
        return province;
    }
}
