/*
 * Stand-in for the AMap search SDK's LocalWeatherLiveResult (com.amap.api.services.weather), written for this
 * project from the app's calls; it is not the SDK's code.
 */
package com.amap.api.services.weather;

public class LocalWeatherLiveResult {
    private final LocalWeatherLive mLive;

    public LocalWeatherLiveResult(LocalWeatherLive live) {
        mLive = live;
    }

    public LocalWeatherLive getLiveResult() {
        return mLive;
    }
}
