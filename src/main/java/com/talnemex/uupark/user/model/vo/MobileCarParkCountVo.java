/*
 * Parking lot count for one area, which may be a province, city or district. The area fields and
 * the count are read-only. displayName is the only field with a setter, so the client can label an
 * entry after it is built.
 */
package com.talnemex.uupark.user.model.vo;

/**
 * 某一区域（省、市或区）内的停车场数量。
 */
public class MobileCarParkCountVo {

    private String province;
    private String city;
    private String district;
    private Integer count;
    private String displayName;//客户端设置的显示名称

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    public Integer getCount() {
        return count;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
