/*
 * Opens NearParkPageActivity through home's league_park entry and switches its ViewPager through
 * the indicator tabs. Each page has its own MapView, reached through the fragment whose "position"
 * argument equals the tab. Locations, park coordinates and the touch and wait helpers come from
 * NearParkTest. Tab 0 (联盟停车场) should show P1 and P2, tab 1 (其他停车场) P3 and P4, and tab 2 (全部停车场)
 * all four.
 */
package com.talnemex.uupark.user.park;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.Marker;
import com.talnemex.uupark.user.R;
import com.talnemex.uupark.user.TestSupport;
import com.talnemex.uupark.user.activity.NearParkPageActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static com.talnemex.uupark.user.TestSupport.withText;
import static com.talnemex.uupark.user.park.NearParkTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** 联盟停车场 (NearParkPageActivity) from home: three tabs, each with its own map of the parks near the fix. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class NearParkPageTest {
    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void tabsSwitchByTappingEachMapShowsItsPinsAndAPinShowsThePark() throws Exception {
        giveFix();
        NearParkPageActivity page = open(NearParkPageActivity.class, R.id.league_park);
        ViewPager pager = (ViewPager) page.findViewById(R.id.view_pager);
        View tabs = page.findViewById(R.id.viewpager_indicator);

        withText(tabs, "其他停车场").performClick();
        assertEquals(1, pager.getCurrentItem());
        AMap other = map(page(page, 1));
        // Each page loads its own markers, so every tab is awaited separately after it is shown.
        awaitMarkers(other, P3, P4);
        for (Marker m : other.getMapScreenMarkers()) {
            assertTrue(looks(m, R.mipmap.blue));
        }
        withText(tabs, "联盟停车场").performClick();
        assertEquals(0, pager.getCurrentItem());
        AMap league = map(page(page, 0));
        awaitMarkers(league, P1, P2);
        for (Marker m : league.getMapScreenMarkers()) {
            // Every pin on the league map carries the title 呦呦专属.
            assertEquals("呦呦专属", m.getTitle());
        }
        withText(tabs, "全部停车场").performClick();
        assertEquals(2, pager.getCurrentItem());
        awaitMarkers(map(page(page, 2)), P1, P2, P3, P4);

        View all = page(page, 2);
        tapPin(all, 3, "较场口停车场");
        // Park 3 shown from the fix at 0.73km, with distances of a kilometre or more written with
        // two decimals.
        assertEquals("0.73km", ((TextView) all.findViewById(R.id.distance)).getText().toString());
        // Free spaces are read from the server at assertion time because parking orders of other
        // tests take spaces.
        assertEquals("空余车位: " + free(3) + "        收费标准: 5.00元/小时", ((TextView) all.findViewById(R.id.chewei_nor)).getText().toString());

        // a swipe across the pages drags the map, not the pages
        swipe(pager, 0.1f, 0.9f);
        // The pager stays on tab 2.
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void withoutFixAPinShowsItsParkAtAnUnknownDistance() {
        grantLocation();
        View league = page(open(NearParkPageActivity.class, R.id.league_park), 0);
        // With no fix the camera is moved to FIX at zoom 15 so that P1 and P2 come on screen.
        map(league).moveCamera(CameraUpdateFactory.newLatLngZoom(FIX, 15));
        awaitMarkers(map(league), P1, P2);
        tapPin(league, 1, "解放碑停车场");
        // With no fix the distance shows 未知.
        assertEquals("未知", ((TextView) league.findViewById(R.id.distance)).getText().toString());
    }

    /** The view of the tab's page (each page is a UUParkFragment told its tab by "position"). */
    private static View page(NearParkPageActivity activity, int tab) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f.getArguments().getInt("position") == tab) {
                // All three pages use R.id.mapview, so a map must be looked up inside the chosen
                // page's view and not through the activity.
                return f.getView();
            }
        }
        throw new AssertionError("no page " + tab);
    }

    private static AMap map(View page) {
        return ((MapView) page.findViewById(R.id.mapview)).getMap();
    }
}
