/*
 * Stand-in for the AMap search SDK's LocalWeatherLive (com.amap.api.services.weather), written for this project
 * from the app's calls; it is not the SDK's code. Temperature in °C and humidity in % as plain
 * numbers; wind power as a force level ("≤3", "4").
 */
package com.amap.api.services.weather;

public class LocalWeatherLive {
    private final String mCity;
    private final String mWeather;
    private final String mTemperature;
    private final String mWindDirection;
    private final String mWindPower;
    private final String mHumidity;

    public LocalWeatherLive(String city, String weather, String temperature, String windDirection,
                            String windPower, String humidity) {
        mCity = city;
        mWeather = weather;
        mTemperature = temperature;
        mWindDirection = windDirection;
        mWindPower = windPower;
        mHumidity = humidity;
    }

    public String getCity() {
        return mCity;
    }

    public String getWeather() {
        return mWeather;
    }

    public String getTemperature() {
        return mTemperature;
    }

    public String getWindDirection() {
        return mWindDirection;
    }

    public String getWindPower() {
        return mWindPower;
    }

    public String getHumidity() {
        return mHumidity;
    }
}
