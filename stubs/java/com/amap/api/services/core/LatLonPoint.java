/*
 * Stand-in for the AMap search SDK's LatLonPoint (com.amap.api.services.core), written for this
 * project from the app's calls; it is not the SDK's code.
 */
package com.amap.api.services.core;

/**
 * Immutable here; the SDK's point has setters.
 */
public class LatLonPoint {
    private final double mLatitude;
    private final double mLongitude;

    public LatLonPoint(double latitude, double longitude) {
        mLatitude = latitude;
        mLongitude = longitude;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }
}
