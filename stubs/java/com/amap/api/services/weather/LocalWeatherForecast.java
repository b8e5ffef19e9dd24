/*
 * Stand-in for the AMap search SDK's LocalWeatherForecast (com.amap.api.services.weather), written for this
 * project from the app's calls; it is not the SDK's code.
 */
package com.amap.api.services.weather;

import java.util.List;

public class LocalWeatherForecast {
    private final List<LocalDayWeatherForecast> mDays;

    public LocalWeatherForecast(List<LocalDayWeatherForecast> days) {
        mDays = days;
    }

    public List<LocalDayWeatherForecast> getWeatherForecast() {
        return mDays;
    }
}
