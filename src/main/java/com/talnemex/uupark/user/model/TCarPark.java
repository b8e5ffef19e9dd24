/*
 * Car park record with location, pricing, space counts, phone, address and image path. The fields
 * have only getters, so nothing in this class assigns them except the copy constructor. The boxed
 * Integer fields may be null, while id, lat and lng default to 0.
 */
package com.talnemex.uupark.user.model;

/**
 * 停车场。金额单位为分。
 */
public class TCarPark {

    private int id;
    private String name;
    private double lat;
    private double lng;
    private Integer league;//0 联盟停车场
    private Integer last;//空余车位
    /**
     * Example: 1250 means 12.50 yuan per hour.
     */
    private Integer price;//每小时价格（分）
    private Integer parking_count;//车位总数
    private String park_phone;
    private String address;
    private String main_img;//服务端相对路径

    public TCarPark() {
    }

    /**
     * 复制另一个停车场的全部字段。
     */
    public TCarPark(TCarPark carPark) {
        this.id = carPark.id;
        this.name = carPark.name;
        this.lat = carPark.lat;
        this.lng = carPark.lng;
        this.league = carPark.league;
        this.last = carPark.last;
        this.price = carPark.price;
        this.parking_count = carPark.parking_count;
        this.park_phone = carPark.park_phone;
        this.address = carPark.address;
        this.main_img = carPark.main_img;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public Integer getLeague() {
        return league;
    }

    public Integer getLast() {
        return last;
    }

    public Integer getPrice() {
        return price;
    }

    public Integer getParking_count() {
        return parking_count;
    }

    public String getPark_phone() {
        return park_phone;
    }

    public String getAddress() {
        return address;
    }

    public String getMain_img() {
        return main_img;
    }
}
