/*
 * Stand-in for the AMap search SDK's GeocodeSearch (com.amap.api.services.geocoder), written for this project
 * from the app's calls; it is not the SDK's code. Reverse geocoding is answered from the stand-in's
 * data file (see core.ServiceData): the nearest district within 300 km gives province, city and
 * district (a municipality's city is its own name); farther away the answer is code 1901 and no
 * result. The answer is posted to the main thread and goes to the listener set by then (the app
 * sets it after getFromLocationAsyn).
 */
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.ServiceData;

public class GeocodeSearch {
    public static final String AMAP = "autonavi";

    private static final double MAX_DISTANCE_KM = 300;
    private static final int CODE_NO_MATCH = 1901;

    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int rCode);

        void onGeocodeSearched(GeocodeResult result, int rCode);
    }

    private volatile OnGeocodeSearchListener mListener;

    public GeocodeSearch(Context context) {
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        mListener = listener;
    }

    public void getFromLocationAsyn(final RegeocodeQuery query) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                OnGeocodeSearchListener listener = mListener;
                if (listener == null) {
                    return;
                }
                RegeocodeAddress address = reverse(query);
                if (address == null) {
                    listener.onRegeocodeSearched(null, CODE_NO_MATCH);
                } else {
                    listener.onRegeocodeSearched(new RegeocodeResult(address),
                            AMapException.CODE_AMAP_SUCCESS);
                }
            }
        });
    }

    private static RegeocodeAddress reverse(RegeocodeQuery query) {
        LatLonPoint point = query == null ? null : query.getPoint();
        if (point == null || Double.isNaN(point.getLatitude()) || Double.isNaN(point.getLongitude())) {
            return null;
        }
        ServiceData.Area district = ServiceData.get()
                .nearestDistrict(point.getLatitude(), point.getLongitude(), MAX_DISTANCE_KM);
        if (district == null) {
            return null;
        }
        String city = district.parent.name;
        String province = district.parent.parent.name;
        // A municipality's city has the province's name; the address names it once.
        String formatAddress = (city.equals(province) ? province : province + city) + district.name;
        return new RegeocodeAddress(province, city, formatAddress);
    }
}
