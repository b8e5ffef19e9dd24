/*
 * Stand-in for the AMap search SDK's LocalWeatherForecastResult (com.amap.api.services.weather), written for
 * this project from the app's calls; it is not the SDK's code.
 */
package com.amap.api.services.weather;

public class LocalWeatherForecastResult {
    private final LocalWeatherForecast mForecast;

    public LocalWeatherForecastResult(LocalWeatherForecast forecast) {
        mForecast = forecast;
    }

    public LocalWeatherForecast getForecastResult() {
        return mForecast;
    }
}
