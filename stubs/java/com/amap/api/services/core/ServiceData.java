/*
 * Part of the stand-in for the AMap search SDK (com.amap.api.services), written for this project;
 * not the SDK's code. The map web services cannot be reached here, so geocoder, district and
 * weather searches are answered from one small data file, amap-stub-data.json, read from the
 * classpath: a few provinces, their cities and districts with centres, and live weather rows.
 */
package com.amap.api.services.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ServiceData {
    private static final String FILE = "amap-stub-data.json";
    private static ServiceData sInstance;

    /** One administrative area: level is "province", "city" or "district". */
    public static final class Area {
        public final String name;
        public final String level;
        public final LatLonPoint center;
        public final Area parent;

        Area(String name, String level, LatLonPoint center, Area parent) {
            this.name = name;
            this.level = level;
            this.center = center;
            this.parent = parent;
        }
    }

    /** One live weather row; the field names are those of the data file. */
    public static final class Weather {
        public final String city, weather, temperature, windDirection, windPower, humidity;

        Weather(JSONObject o) {
            city = o.optString("city");
            weather = o.optString("weather");
            temperature = o.optString("temperature");
            windDirection = o.optString("windDirection");
            windPower = o.optString("windPower");
            humidity = o.optString("humidity");
        }
    }

    private final List<Area> mAreas = new ArrayList<Area>();
    private final List<Weather> mWeather = new ArrayList<Weather>();

    public static synchronized ServiceData get() {
        if (sInstance == null) {
            sInstance = load();
        }
        return sInstance;
    }

    private static ServiceData load() {
        InputStream in = ServiceData.class.getClassLoader().getResourceAsStream(FILE);
        if (in == null) {
            throw new IllegalStateException(FILE + " is not on the classpath");
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            return new ServiceData(new JSONObject(bytes.toString("UTF-8")));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("cannot read " + FILE, e);
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }

    private ServiceData(JSONObject root) throws JSONException {
        JSONArray provinces = root.getJSONArray("provinces");
        for (int p = 0; p < provinces.length(); p++) {
            JSONObject province = provinces.getJSONObject(p);
            Area provinceArea = add(province, "province", null);
            JSONArray cities = province.getJSONArray("cities");
            for (int c = 0; c < cities.length(); c++) {
                JSONObject city = cities.getJSONObject(c);
                Area cityArea = add(city, "city", provinceArea);
                JSONArray districts = city.getJSONArray("districts");
                for (int d = 0; d < districts.length(); d++) {
                    add(districts.getJSONObject(d), "district", cityArea);
                }
            }
        }
        JSONArray weather = root.optJSONArray("weather");
        for (int i = 0; weather != null && i < weather.length(); i++) {
            mWeather.add(new Weather(weather.getJSONObject(i)));
        }
    }

    private Area add(JSONObject o, String level, Area parent) throws JSONException {
        JSONArray center = o.getJSONArray("center");
        Area area = new Area(o.getString("name"), level,
                new LatLonPoint(center.getDouble(0), center.getDouble(1)), parent);
        mAreas.add(area);
        return area;
    }

    /** Every area with that name at that level (any level when level is null). */
    public List<Area> find(String name, String level) {
        // Only areas listed in the data file can match, so places the online service knows but the
        // file lacks give an empty list.
        List<Area> found = new ArrayList<Area>();
        for (Area area : mAreas) {
            if ((level == null || level.equals(area.level)) && sameName(name, area.name)) {
                found.add(area);
            }
        }
        return Collections.unmodifiableList(found);
    }

    /** The district whose centre is nearest, or null when none is within maxKm. */
    public Area nearestDistrict(double lat, double lng, double maxKm) {
        Area best = null;
        double bestKm = maxKm;
        for (Area area : mAreas) {
            if (!"district".equals(area.level)) {
                continue;
            }
            double km = distanceKm(lat, lng, area.center.getLatitude(), area.center.getLongitude());
            if (km <= bestKm) {
                best = area;
                bestKm = km;
            }
        }
        return best;
    }

    /** The live weather row for a city name, or null. */
    public Weather weather(String city) {
        for (Weather row : mWeather) {
            if (sameName(city, row.city)) {
                return row;
            }
        }
        return null;
    }

    /** Names match exactly or differ only by a trailing 省/市/区/县 ("北京" finds "北京市"). */
    static boolean sameName(String query, String name) {
        if (query == null || query.trim().isEmpty()) {
            return false;
        }
        String q = query.trim();
        return q.equals(name) || q.equals(stripSuffix(name));
    }

    private static String stripSuffix(String name) {
        if (name.length() > 2 && "省市区县".indexOf(name.charAt(name.length() - 1)) >= 0) {
            return name.substring(0, name.length() - 1);
        }
        return name;
    }

    /** Great-circle distance in km. */
    private static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
