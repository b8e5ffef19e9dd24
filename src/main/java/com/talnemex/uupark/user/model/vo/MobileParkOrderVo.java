/*
 * Parking order holding the car park's identity and location, entry and exit times, prices and
 * payment way. It is Serializable, so a whole order can go wherever Java serialization is used,
 * such as Intent extras. lat and lng are primitives and read 0.0 when never set, while the boxed
 * amount fields read null.
 */
package com.talnemex.uupark.user.model.vo;

import java.io.Serializable;

/**
 * 停车订单。金额单位为分，时长单位为分钟。
 */
public class MobileParkOrderVo implements Serializable {

    private int id;
    private int car_park_id;
    private String park_image;//服务端相对路径
    private String park_name;
    private String park_address;
    private String park_start;//yyyy-MM-dd HH:mm:ss
    /**
     * Code that tests whether the car is still parked has to treat all three forms alike, because
     * a plain null check misses "" and "null".
     */
    private String park_end;//null、"" 或 "null" 表示尚未离场
    private String order_no;
    private Integer price;//每小时价格
    private Integer unit_price;//每小时价格
    /**
     * Amounts are in fen: 1250 means 12.50 yuan.
     */
    private Integer total_price;
    private Integer pay_price;
    /**
     * Example: 90 means 1 hour 30 minutes.
     */
    private Integer time_count;//停车时长（分钟）
    private Integer league;//0 联盟停车场
    private String pay_way;
    private double lat;
    private double lng;

    public int getId() {
        return id;
    }

    public int getCar_park_id() {
        return car_park_id;
    }

    public String getPark_image() {
        return park_image;
    }

    public String getPark_name() {
        return park_name;
    }

    public String getPark_address() {
        return park_address;
    }

    public String getPark_start() {
        return park_start;
    }

    public String getPark_end() {
        return park_end;
    }

    public String getOrder_no() {
        return order_no;
    }

    public Integer getPrice() {
        return price;
    }

    public Integer getUnit_price() {
        return unit_price;
    }

    public Integer getTotal_price() {
        return total_price;
    }

    public Integer getPay_price() {
        return pay_price;
    }

    public Integer getTime_count() {
        return time_count;
    }

    public Integer getLeague() {
        return league;
    }

    public String getPay_way() {
        return pay_way;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }
}
