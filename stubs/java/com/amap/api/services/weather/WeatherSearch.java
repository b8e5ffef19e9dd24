/*
 * Stand-in for the AMap search SDK's WeatherSearch (com.amap.api.services.weather), written for this project
 * from the app's calls; it is not the SDK's code. Live weather comes from the stand-in's data file
 * (see core.ServiceData): a known city answers code 1000 and its row; an unknown one code 1802 and
 * a null result. The data holds no forecasts, so a forecast search answers code 1802 with an empty
 * list. The query and listener are read when the posted search runs; answers arrive on the main
 * thread.
 */
package com.amap.api.services.weather;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.ServiceData;

import java.util.ArrayList;

public class WeatherSearch {
    private static final int CODE_NO_DATA = 1802;

    public interface OnWeatherSearchListener {
        void onWeatherLiveSearched(LocalWeatherLiveResult result, int rCode);

        void onWeatherForecastSearched(LocalWeatherForecastResult result, int rCode);
    }

    private volatile WeatherSearchQuery mQuery;
    private volatile OnWeatherSearchListener mListener;

    public WeatherSearch(Context context) {
    }

    public void setOnWeatherSearchListener(OnWeatherSearchListener listener) {
        mListener = listener;
    }

    public void setQuery(WeatherSearchQuery query) {
        mQuery = query;
    }

    public void searchWeatherAsyn() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                OnWeatherSearchListener listener = mListener;
                WeatherSearchQuery query = mQuery;
                if (listener == null) {
                    return;
                }
                if (query != null && query.getType() == WeatherSearchQuery.WEATHER_TYPE_FORECAST) {
                    listener.onWeatherForecastSearched(new LocalWeatherForecastResult(
                            new LocalWeatherForecast(new ArrayList<LocalDayWeatherForecast>())), CODE_NO_DATA);
                    return;
                }
                ServiceData.Weather row = query == null ? null : ServiceData.get().weather(query.getCity());
                if (row == null) {
                    listener.onWeatherLiveSearched(null, CODE_NO_DATA);
                } else {
                    listener.onWeatherLiveSearched(new LocalWeatherLiveResult(new LocalWeatherLive(row.city,
                            row.weather, row.temperature, row.windDirection, row.windPower, row.humidity)),
                            AMapException.CODE_AMAP_SUCCESS);
                }
            }
        });
    }
}
