/*
 * Stand-in for the AMap search SDK's AMapException (com.amap.api.services.core), written for this
 * project from the app's calls; it is not the SDK's code. Carries a result code; 1000 is success.
 */
package com.amap.api.services.core;

public class AMapException extends Exception {
    private static final long serialVersionUID = 1L;
    public static final int CODE_AMAP_SUCCESS = 1000;

    private final int mErrorCode;

    public AMapException(int errorCode) {
        super("code " + errorCode);
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
