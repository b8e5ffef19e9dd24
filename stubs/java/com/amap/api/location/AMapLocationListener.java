/*
 * Stand-in for the AMap location SDK's listener (com.amap.api.location), written for this project
 * from the app's calls; it is not the SDK's code.
 */
package com.amap.api.location;

public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
