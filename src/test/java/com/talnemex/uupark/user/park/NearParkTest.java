/*
 * Tests NearParkActivity's map: bubbles that change with zoom (city, provinces, districts, then
 * single parks), the league filters, the park panel with distance and price, and the intents for
 * park details and navigation. Its static helpers are shared with NearParkPageTest: location
 * setup, opening a home entry, waiting on the main looper until the markers match, tapping a pin
 * and swiping with synthetic touch events. Markers are compared as sets of "lat,lng" strings at
 * four decimals, which is why the place constants are written that way.
 */
package com.talnemex.uupark.user.park;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.talnemex.uupark.user.R;
import com.talnemex.uupark.user.TestSupport;
import com.talnemex.uupark.user.activity.HomePageActivity;
import com.talnemex.uupark.user.activity.NearParkActivity;
import com.talnemex.uupark.user.activity.ParkDetailActivity;
import com.talnemex.uupark.user.activity.RouteActivity;
import com.talnemex.uupark.user.model.TCarPark;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import static com.talnemex.uupark.user.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** 附近停车场 (NearParkActivity) from home, with a location fix; its park panel's 停车场详情 and 导航. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class NearParkTest {
    /**
     * The position giveFix reports; AT_FIX is the same point as a marker string.
     */
    static final LatLng FIX = new LatLng(29.5580, 106.5760);
    static final String AT_FIX = "29.5580,106.5760", CHONGQING = "29.5630,106.5516";
    /**
     * Park pins at zoom 13 around the fix; P4 is park 4's point, as the route's end shows.
     */
    static final String P1 = "29.5575,106.5770", P2 = "29.5625,106.5790", P3 = "29.5520,106.5730", P4 = "29.5650,106.5860";

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void mapShowsCountsByLevelPinsByLeagueFiltersAndPanel() throws Exception {
        giveFix();
        NearParkActivity near = open(NearParkActivity.class, R.id.near_park);
        AMap map = map(near);
        awaitMarkers(map, AT_FIX, CHONGQING); // zoom 8: one bubble for the city, beside the fix
        // The map's own location is the fix that giveFix set.
        assertEquals(FIX.latitude, map.getMyLocation().getLatitude(), 1e-9);
        map.moveCamera(CameraUpdateFactory.zoomTo(5)); // provinces 重庆市, 北京市, 四川省
        awaitMarkers(map, AT_FIX, CHONGQING, "39.9050,116.4053", "30.6517,104.0759");
        map.moveCamera(CameraUpdateFactory.zoomTo(12)); // districts 渝中区, 江北区, 南岸区
        awaitMarkers(map, AT_FIX, "29.5567,106.5629", "29.5754,106.5328", "29.5240,106.5608");
        map.moveCamera(CameraUpdateFactory.zoomTo(13)); // the parks within 2 km of the camera
        awaitMarkers(map, AT_FIX, P1, P2, P3, P4);
        // Only park pins carry an object; the location marker has none and is skipped.
        for (Marker m : map.getMapScreenMarkers()) {
            if (m.getObject() != null) {
                // League 0 parks are drawn red and all others blue.
                assertTrue(looks(m, ((TCarPark) m.getObject()).getLeague() == 0 ? R.mipmap.red : R.mipmap.blue));
            }
        }
        near.findViewById(R.id.lianmeng).performClick();
        // The lianmeng filter keeps P1 and P2; the location marker stays in every filter.
        awaitMarkers(map, AT_FIX, P1, P2);
        near.findViewById(R.id.qita).performClick();
        awaitMarkers(map, AT_FIX, P3, P4);
        near.findViewById(R.id.quanbu).performClick();
        awaitMarkers(map, AT_FIX, P1, P2, P3, P4);

        tapPin(screen(near), 1, "解放碑停车场");
        // Under a kilometre the distance is shown in whole metres (111m), above it in km with two
        // decimals (1.24km).
        assertEquals("111m", text(near, R.id.distance));
        assertEquals("空余车位: " + free(1) + "        收费标准: 6.00元/小时", text(near, R.id.chewei_nor));
        tapPin(screen(near), 4, "朝天门停车场");
        assertEquals("1.24km", text(near, R.id.distance));
        assertEquals("空余车位: " + free(4) + "        收费标准: 10.00元/小时", text(near, R.id.chewei_nor));
        // The tapped park 4 now shows R.mipmap.blued, while park 1, tapped before, is back to red.
        assertTrue(looks(pin(map, 4), R.mipmap.blued) && looks(pin(map, 1), R.mipmap.red));

        near.findViewById(R.id.park).performClick();
        Intent detail = shadowOf(near).getNextStartedActivity();
        assertEquals(ParkDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The details screen gets the id of the last tapped park, 4.
        assertEquals(4, detail.getIntExtra("id", 0));
        near.findViewById(R.id.guide_to).performClick();
        Intent route = shadowOf(near).getNextStartedActivity();
        assertEquals(RouteActivity.class.getName(), route.getComponent().getClassName());
        // The route runs from the fix to park 4's point.
        assertEquals(FIX, route.getParcelableExtra("start"));
        assertEquals(new LatLng(29.5650, 106.5860), route.getParcelableExtra("end"));
    }

    @Test
    public void withoutFixThePanelHasNoDistanceAndNavigationSaysSo() {
        grantLocation();
        NearParkActivity near = open(NearParkActivity.class, R.id.near_park);
        AMap map = map(near);
        // Without a fix there is no location marker, only the city bubble.
        awaitMarkers(map, CHONGQING);
        // With no fix to centre on, the camera is moved to the parks by hand.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(FIX, 13));
        awaitMarkers(map, P1, P2, P3, P4);
        tapPin(screen(near), 3, "较场口停车场");
        assertEquals("未知", text(near, R.id.distance));
        near.findViewById(R.id.guide_to).performClick();
        assertEquals("无法定位您的位置", ShadowToast.getTextOfLatestToast());
        // Navigation without a fix only shows a toast and starts nothing.
        assertNull(shadowOf(near).getNextStartedActivity());
    }

    // ---------------------------------------------------------------- helpers

    /** The location permission, granted at install (targetSdkVersion 22). */
    static void grantLocation() {
        // With a target SDK of 22 the permission counts as granted at install, so granting it on
        // the shadow application is enough.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** The location device's fix (the location stand-in reads Android's last known GPS location). */
    static void giveFix() {
        grantLocation();
        // A GPS fix at FIX, stamped with the current time.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(FIX.latitude);
        fix.setLongitude(FIX.longitude);
        fix.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /** Taps a home entry and returns the screen it opens. */
    static <T extends Activity> T open(Class<T> screen, int entry) {
        HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
        home.findViewById(entry).performClick();
        return TestSupport.next(home, screen);
    }

    static View screen(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    static AMap map(Activity activity) {
        return ((MapView) activity.findViewById(R.id.mapview)).getMap();
    }

    /** Waits until the markers on screen stand exactly at the given "lat,lng" places (4 decimals). */
    static void awaitMarkers(final AMap map, String... places) {
        // A TreeSet makes the check independent of order, and two markers that round to the same
        // point count once.
        final Set<String> expected = new TreeSet<>(Arrays.asList(places));
        // Equality is exact, so an extra marker, such as a leftover bubble, also keeps the wait
        // going.
        until(() -> expected.equals(places(map)));
    }

    static Set<String> places(AMap map) {
        Set<String> places = new TreeSet<>();
        for (Marker m : map.getMapScreenMarkers()) {
            // Locale.US forces a dot as the decimal separator; for example a latitude of 29.55804
            // becomes "29.5580".
            places.add(String.format(Locale.US, "%.4f,%.4f", m.getPosition().latitude, m.getPosition().longitude));
        }
        return places;
    }

    /** Idles the main looper (the map's own messages included) until the condition holds. */
    static void until(final Callable<Boolean> condition) {
        TestSupport.waitFor(() -> {
            // Each poll moves the looper's clock 100 ms ahead, so delayed messages, the map's
            // included, run between checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.call();
        });
    }

    /** The park's free spaces as the server holds them now (parking orders of other tests take spaces). */
    static int free(int parkId) throws Exception {
        // The carParkInfo field "last" is read as the park's free spaces.
        return TestSupport.post("/mobile/api/open/carParkInfo.htm", "id", "" + parkId).getJSONObject("data").getInt("last");
    }

    /** The pin of a park: NearParkActivity keeps the park on the marker, the tabbed maps its id as the period. */
    static Marker pin(AMap map, int parkId) {
        for (Marker m : map.getMapScreenMarkers()) {
            Object park = m.getObject();
            // NearParkActivity's pins hold a TCarPark, so its id is compared; on the tabbed maps
            // the period is compared instead.
            if (park instanceof TCarPark ? ((TCarPark) park).getId() == parkId : m.getPeriod() == parkId) {
                return m;
            }
        }
        throw new AssertionError("no pin for park " + parkId);
    }

    /** A finger tap on the pin's icon (drawn above its point); waits until the screen's park panel shows that park. */
    static void tapPin(final View screen, int parkId, final String name) {
        MapView mapView = (MapView) screen.findViewById(R.id.mapview);
        Marker m = pin(mapView.getMap(), parkId);
        Point p = mapView.getMap().getProjection().toScreenLocation(m.getPosition());
        // The icon sits above the marker's point, so the tap moves up half its height to hit the
        // icon's centre; for example a 60 px icon at point y 500 is tapped at y 470.
        int y = p.y - m.getIcons().get(0).getHeight() / 2;
        long t = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, y, 0));
        // Down and up at one point 50 ms apart make a tap, not a drag.
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, y, 0));
        // Both the panel's visibility and the park name must match, so a panel still showing the
        // previous park does not end the wait.
        until(() -> screen.findViewById(R.id.bottom_info).isShown()
                && name.equals(((TextView) screen.findViewById(R.id.park_name)).getText().toString()));
    }

    /** A finger drag across the middle of the view, from one fraction of its width to another. */
    static void swipe(View view, float from, float to) {
        int w = view.getWidth(), y = view.getHeight() / 2;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * from, y, 0));
        // Eight moves 10 ms apart in equal steps; from 0.1 to 0.9 on a 720 px view, x goes 144,
        // 216 … 648.
        for (int i = 1; i <= 8; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, w * (from + (to - from) * i / 8), y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, w * to, y, 0));
        // A condition that is always true idles the looper for a single 100 ms step, so the
        // gesture's effects are applied before the caller asserts.
        until(() -> true);
    }

    static boolean looks(Marker m, int icon) {
        // sameAs compares the pixels of the pin's first icon with a freshly decoded bitmap of the
        // resource.
        return m.getIcons().get(0).getBitmap().sameAs(BitmapDescriptorFactory.fromResource(icon).getBitmap());
    }
}
