/*
 * Stand-in for the AMap location SDK's client options (com.amap.api.location), written for this
 * project from the app's calls; it is not the SDK's code. Each setter returns the option.
 */
package com.amap.api.location;

public class AMapLocationClientOption {

    public enum AMapLocationMode {
        /**
         * Only Battery_Saving exists here; the SDK also offers Hight_Accuracy and Device_Sensors.
         */
        Battery_Saving
    }

    private long mInterval = 2000;
    private boolean mOnceLocation;

    /** The stand-in takes its fix from Android's LocationManager whatever the mode. */
    public AMapLocationClientOption setLocationMode(AMapLocationMode mode) {
        return this;
    }

    /** Milliseconds between fixes when not in once-mode. */
    public AMapLocationClientOption setInterval(long interval) {
        mInterval = interval;
        return this;
    }

    public long getInterval() {
        return mInterval;
    }

    public AMapLocationClientOption setOnceLocation(boolean once) {
        mOnceLocation = once;
        return this;
    }

    public boolean isOnceLocation() {
        return mOnceLocation;
    }
}
