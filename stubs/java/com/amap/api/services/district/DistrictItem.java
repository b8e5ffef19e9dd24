/*
 * Stand-in for the AMap search SDK's DistrictItem (com.amap.api.services.district), written for this project
 * from the app's calls; it is not the SDK's code.
 */
package com.amap.api.services.district;

import com.amap.api.services.core.LatLonPoint;

public class DistrictItem {
    private final String mName;
    private final LatLonPoint mCenter;
    private final String mLevel;

    public DistrictItem(String name, LatLonPoint center, String level) {
        mName = name;
        mCenter = center;
        mLevel = level;
    }

    public String getName() {
        return mName;
    }

    public LatLonPoint getCenter() {
        return mCenter;
    }

    /** "country", "province", "city" or "district". */
    public String getLevel() {
        return mLevel;
    }
}
