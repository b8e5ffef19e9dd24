/*
 * Stand-in for the AMap search SDK's LocalDayWeatherForecast (com.amap.api.services.weather), written for this
 * project from the app's calls; it is not the SDK's code. getWeek() is "1".."7" (Monday = 1).
 */
package com.amap.api.services.weather;

public class LocalDayWeatherForecast {
    private final String mDate;
    private final String mWeek;
    private final String mDayTemp;
    private final String mNightTemp;

    public LocalDayWeatherForecast(String date, String week, String dayTemp, String nightTemp) {
        mDate = date;
        mWeek = week;
        mDayTemp = dayTemp;
        mNightTemp = nightTemp;
    }

    public String getDate() {
        return mDate;
    }

    public String getWeek() {
        return mWeek;
    }

    public String getDayTemp() {
        return mDayTemp;
    }

    public String getNightTemp() {
        return mNightTemp;
    }
}
