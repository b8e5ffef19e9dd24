/*
 * Stand-in for the AMap search SDK's WeatherSearchQuery (com.amap.api.services.weather), written for this
 * project from the app's calls; it is not the SDK's code.
 */
package com.amap.api.services.weather;

public class WeatherSearchQuery {
    public static final int WEATHER_TYPE_LIVE = 1;
    public static final int WEATHER_TYPE_FORECAST = 2;

    private final String mCity;
    private final int mType;

    public WeatherSearchQuery(String city, int type) {
        mCity = city;
        mType = type;
    }

    public String getCity() {
        return mCity;
    }

    public int getType() {
        return mType;
    }
}
