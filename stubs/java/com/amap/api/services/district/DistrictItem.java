/*
 * Stand-in for the AMap search SDK's DistrictItem (com.amap.api.services.district), written for this project
 * from the app's calls; it is not the SDK's code.
 */
package com.amap.api.services.district;

import com.amap.api.services.core.LatLonPoint;

/**
 * Unlike the SDK's item, holds no name or adcode.
 */
public class DistrictItem {
    private final LatLonPoint mCenter;

    public DistrictItem(LatLonPoint center) {
        mCenter = center;
    }

    public LatLonPoint getCenter() {
        return mCenter;
    }
}
