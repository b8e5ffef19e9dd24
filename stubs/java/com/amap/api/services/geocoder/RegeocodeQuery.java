/*
 * Stand-in for the AMap search SDK's RegeocodeQuery (com.amap.api.services.geocoder), written for this project
 * from the app's calls; it is not the SDK's code.
 */
package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

public class RegeocodeQuery {
    private final LatLonPoint mPoint;

    /**
     * radius in metres; latLonType GeocodeSearch.AMAP or GeocodeSearch.GPS. The stand-in answers
     * with the nearest district whatever the radius and coordinate type.
     */
    public RegeocodeQuery(LatLonPoint point, float radius, String latLonType) {
        mPoint = point;
    }

    public LatLonPoint getPoint() {
        return mPoint;
    }
}
