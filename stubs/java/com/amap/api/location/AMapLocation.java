/*
 * Stand-in for the AMap location SDK's AMapLocation (com.amap.api.location), written for this
 * project from the app's calls; it is not the SDK's code. An android.location.Location plus an
 * error code (0 = success) and error text.
 */
package com.amap.api.location;

import android.location.Location;

/**
 * Lacks the SDK's address getters, such as getCity() and getProvince().
 */
public class AMapLocation extends Location {
    public static final int LOCATION_SUCCESS = 0;
    /** No permission or no fix available. */
    public static final int ERROR_CODE_FAILURE_LOCATION_PERMISSION = 12;

    private final int mErrorCode;
    private final String mErrorInfo;

    /** A successful fix copied from the device's location. */
    public AMapLocation(Location fix) {
        super(fix);
        mErrorCode = LOCATION_SUCCESS;
        mErrorInfo = "success";
    }

    /** A failed fix. */
    public AMapLocation(int errorCode, String errorInfo) {
        super("lbs");
        mErrorCode = errorCode;
        mErrorInfo = errorInfo;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorInfo() {
        return mErrorInfo;
    }
}
