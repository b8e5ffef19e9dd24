/*
 * Stand-in for the AMap search SDK's RegeocodeAddress (com.amap.api.services.geocoder), written for this project
 * from the app's calls; it is not the SDK's code.
 */
package com.amap.api.services.geocoder;

public class RegeocodeAddress {
    private final String mProvince;
    private final String mCity;
    private final String mDistrict;
    private final String mFormatAddress;

    public RegeocodeAddress(String province, String city, String district, String formatAddress) {
        mProvince = province;
        mCity = city;
        mDistrict = district;
        mFormatAddress = formatAddress;
    }

    public String getProvince() {
        return mProvince;
    }

    public String getCity() {
        return mCity;
    }

    public String getDistrict() {
        return mDistrict;
    }

    public String getFormatAddress() {
        return mFormatAddress;
    }
}
