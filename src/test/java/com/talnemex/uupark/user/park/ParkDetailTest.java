/*
 * Drives the park detail screen the way a user reaches it: open the nearby-parks map, zoom until
 * the park pins appear, tap a pin, then its detail button. The one test checks a league park's
 * fields, slides and gallery, its call and route intents, and the switch to a nearby park. It then
 * checks a park outside the league that has a single slide. parksAt13 and detail are static so
 * RouteTest can reuse the same path to the map and the panel.
 */
package com.talnemex.uupark.user.park;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.model.LatLng;
import com.daimajia.slider.library.SliderLayout;
import com.talnemex.uupark.user.R;
import com.talnemex.uupark.user.TestSupport;
import com.talnemex.uupark.user.activity.ImageGalleryActivity;
import com.talnemex.uupark.user.activity.NearParkActivity;
import com.talnemex.uupark.user.activity.ParkDetailActivity;
import com.talnemex.uupark.user.activity.RouteActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

import static com.talnemex.uupark.user.TestSupport.text;
import static com.talnemex.uupark.user.TestSupport.withText;
import static com.talnemex.uupark.user.park.NearParkTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** 停车场详情 (ParkDetailActivity), opened from a pin's panel on the nearby parks map. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ParkDetailTest {
    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void detailShowsParkSlidesNearbyLeagueParksCallGalleryAndRoute() throws Exception {
        // The route check below expects FIX as its start, so the fix is given before the map
        // opens.
        giveFix();
        NearParkActivity near = parksAt13();
        final ParkDetailActivity detail = detail(near, 1, "解放碑停车场");
        final ListView nearby = (ListView) detail.findViewById(R.id.list);
        // The nearby list fills after its own load, so counting its children right away could see
        // 0.
        until(() -> nearby.getChildCount() > 0);
        assertEquals("023-60000001", text(detail, R.id.phone));
        assertEquals("解放碑停车场", text(detail, R.id.name));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.yoyo).getVisibility());
        assertEquals("120", text(detail, R.id.park_total));
        // The expected free count comes from free(1), so this check follows whatever that helper
        // reports for park 1.
        assertEquals(free(1) + "个", text(detail, R.id.num_surplus));
        assertEquals("6.00元/小时", text(detail, R.id.charge_norm));
        assertEquals("重庆市渝中区民权路", text(detail, R.id.park_position));
        // Two indicator dots mean two slides, the same two images the gallery later counts as 1/2
        // and 2/2.
        assertEquals(2, ((ViewGroup) detail.findViewById(R.id.custom_indicator)).getChildCount());
        // the league parks near it, without itself
        assertEquals(2, nearby.getChildCount());
        assertNotNull(withText(nearby, "洪崖洞停车场"));
        assertNotNull(withText(nearby, "观音桥停车场"));

        // The phone view dials directly: the started intent is ACTION_CALL with a tel: URI of the
        // shown number.
        detail.findViewById(R.id.phone).performClick();
        Intent call = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:023-60000001", call.getDataString());

        final SliderLayout slider = (SliderLayout) detail.findViewById(R.id.slider);
        until(() -> slider.getCurrentPosition() == 0); // the slides cycle every 5 s; the gallery opens at the one on show
        clickSlide(detail);
        ImageGalleryActivity gallery = TestSupport.next(detail, ImageGalleryActivity.class);
        assertEquals("1/2", text(gallery, R.id.image_number));
        // The swipe moves the pager on by one image, which the counter shows as 2/2.
        swipe(gallery.findViewById(R.id.view_pager), 0.9f, 0.1f);
        assertEquals("2/2", text(gallery, R.id.image_number));

        detail.findViewById(R.id.guide_to).performClick();
        // The route intent is started after the click returns, so the test waits for it instead of
        // reading it at once.
        until(() -> shadowOf(detail).peekNextStartedActivity() != null);
        Intent route = shadowOf(detail).getNextStartedActivity();
        assertEquals(RouteActivity.class.getName(), route.getComponent().getClassName());
        // The start is the device fix and the end is park 1's coordinates.
        assertEquals(FIX, route.getParcelableExtra("start"));
        assertEquals(new LatLng(29.5575, 106.5770), route.getParcelableExtra("end"));

        // Tapping a nearby park opens its detail, id 2, in a new activity and finishes this one.
        nearby.performItemClick(withText(nearby, "洪崖洞停车场"), 0, 0);
        assertEquals(2, TestSupport.next(detail, ParkDetailActivity.class).getIntent().getIntExtra("id", 0));
        assertTrue(detail.isFinishing());

        // a park outside the league, without gallery images: no badge, its main image as the one slide
        ParkDetailActivity other = detail(near, 3, "较场口停车场");
        assertEquals(View.GONE, other.findViewById(R.id.yoyo).getVisibility());
        assertEquals(1, ((ViewGroup) other.findViewById(R.id.custom_indicator)).getChildCount());
        // With one slide clickSlide still finds it, and the gallery intent carries only the main
        // image path with index 0.
        clickSlide(other);
        Intent one = shadowOf(other).getNextStartedActivity();
        assertEquals(Arrays.asList("/upload/park3.png"), one.getStringArrayListExtra("imgPaths"));
        assertEquals(0, one.getIntExtra("index", -1));
    }

    /**
     * Opens the nearby map and waits for the first markers, AT_FIX and CHONGQING. Only after
     * zooming to 13 do the four park pins P1 to P4 appear, which detail and RouteTest then tap.
     */
    static NearParkActivity parksAt13() {
        NearParkActivity near = open(NearParkActivity.class, R.id.near_park);
        awaitMarkers(map(near), AT_FIX, CHONGQING);
        map(near).moveCamera(CameraUpdateFactory.zoomTo(13));
        awaitMarkers(map(near), AT_FIX, P1, P2, P3, P4);
        return near;
    }

    /** Taps the park's pin, then 停车场详情, and waits for the detail to load. */
    static ParkDetailActivity detail(NearParkActivity near, int parkId, final String name) {
        tapPin(screen(near), parkId, name);
        near.findViewById(R.id.park).performClick();
        final ParkDetailActivity detail = TestSupport.next(near, ParkDetailActivity.class);
        // The screen fills its fields after opening, so park_name matching the pin's name is the
        // sign that callers can read the other fields.
        until(() -> name.equals(text(detail, R.id.park_name)));
        return detail;
    }

    /** Clicks the slide on show (the slider binds a click listener to each slide's view). */
    private static void clickSlide(ParkDetailActivity detail) {
        View slide = clickable(detail.findViewById(R.id.slider));
        assertNotNull("no slide", slide);
        slide.performClick();
    }

    /**
     * Searches depth-first, root before children, for the first shown view with a click listener,
     * and returns null if there is none. Hidden slides fail isShown, so the hit is the slide on
     * show.
     */
    private static View clickable(View view) {
        if (view.hasOnClickListeners() && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = clickable(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
