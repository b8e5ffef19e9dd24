/*
 * Stand-in for the AMap search SDK's RegeocodeResult (com.amap.api.services.geocoder), written for this project
 * from the app's calls; it is not the SDK's code.
 */
package com.amap.api.services.geocoder;

public class RegeocodeResult {
    private final RegeocodeAddress mAddress;

    public RegeocodeResult(RegeocodeAddress address) {
        mAddress = address;
    }

    public RegeocodeAddress getRegeocodeAddress() {
        return mAddress;
    }
}
