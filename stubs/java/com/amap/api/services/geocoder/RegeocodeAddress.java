/*
 * Stand-in for the AMap search SDK's RegeocodeAddress (com.amap.api.services.geocoder), written for this project
 * from the app's calls; it is not the SDK's code.
 */
package com.amap.api.services.geocoder;

public class RegeocodeAddress {
    private final String mProvince;
    private final String mCity;
    private final String mFormatAddress;

    public RegeocodeAddress(String province, String city, String formatAddress) {
        mProvince = province;
        mCity = city;
        mFormatAddress = formatAddress;
    }

    public String getProvince() {
        return mProvince;
    }

    public String getCity() {
        return mCity;
    }

    public String getFormatAddress() {
        return mFormatAddress;
    }
}
