/*
 * Reaches the route screen from park 4's pin panel on the nearby map. It checks that the route
 * marks its start at the fix and its end at the park, shows the distance, and draws a line between
 * them. The line is checked by rendering the map view into a bitmap, which relies on the native
 * graphics mode set on the class.
 */
package com.talnemex.uupark.user.park;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.view.View;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.talnemex.uupark.user.R;
import com.talnemex.uupark.user.TestSupport;
import com.talnemex.uupark.user.activity.NearParkActivity;
import com.talnemex.uupark.user.activity.RouteActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static com.talnemex.uupark.user.park.NearParkTest.*;
import static org.junit.Assert.assertEquals;

/** 路线 (RouteActivity), opened by 导航 in a pin's panel on the nearby parks map. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RouteTest {
    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void routeShowsStartEndLineAndDistance() {
        giveFix();
        NearParkActivity near = ParkDetailTest.parksAt13();
        tapPin(screen(near), 4, "朝天门停车场");
        near.findViewById(R.id.guide_to).performClick();
        RouteActivity route = TestSupport.next(near, RouteActivity.class);
        AMap map = map(route);
        awaitMarkers(map, AT_FIX, P4);
        for (Marker m : map.getMapScreenMarkers()) {
            // Each marker is titled by its place: 起点 at FIX, 终点 at the park.
            assertEquals(m.getPosition().equals(FIX) ? "起点" : "终点", m.getTitle());
        }
        assertEquals("距离1.24km", TestSupport.text(route, R.id.distance));
        // the blue line between them, at its midpoint
        View mapView = route.findViewById(R.id.mapview);
        // The midpoint of the fix and the park's coordinates, projected to screen pixels; a
        // straight line between the two markers passes through it.
        Point mid = map.getProjection().toScreenLocation(new LatLng((FIX.latitude + 29.5650) / 2, (FIX.longitude + 106.5860) / 2));
        Bitmap shot = Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888);
        mapView.draw(new Canvas(shot));
        assertEquals(Color.BLUE, shot.getPixel(mid.x, mid.y));
    }
}
