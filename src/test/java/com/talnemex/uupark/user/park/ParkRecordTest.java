/*
 * Builds the user's orders through server calls, then checks how the parking records screen lists
 * them and how an order's detail reads. Two orders are made first, one ended after 90 minutes and
 * one still open. A third is added before a pull to refresh, which must bring it to the top.
 * Opening the ended order checks its times, duration and charge, and its 导航 button is tapped twice
 * to show that each tap starts a route.
 */
package com.talnemex.uupark.user.park;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps2d.model.LatLng;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talnemex.uupark.user.R;
import com.talnemex.uupark.user.activity.HomePageActivity;
import com.talnemex.uupark.user.activity.ParkRecordActivity;
import com.talnemex.uupark.user.activity.RouteActivity;
import com.talnemex.uupark.user.activity.ScanParkDetailActivity;
import com.talnemex.uupark.user.model.session.MobileUserSession;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static com.talnemex.uupark.user.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Parking records from the side menu: the user's orders, pull to refresh, an order's detail. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ParkRecordTest {
    @Test
    public void recordsListOrdersAndOpenTheirDetail() throws Exception {
        reset();
        MobileUserSession session = login(RuntimeEnvironment.getApplication(), newUser());
        credit(session, 1);
        JSONObject ended = park(session, 1);
        // The ended order is replaced by endParking's reply so its park_end is known for the row
        // and detail checks.
        ended = post("/stub/endParking", "id", "" + ended.getInt("id"), "minutes", "90").getJSONObject("data");
        JSONObject open = park(session, 2);

        HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
        home.findViewById(R.id.park_record).performClick();
        ParkRecordActivity records = next(home, ParkRecordActivity.class);
        PullToRefreshListView refresh = (PullToRefreshListView) records.findViewById(R.id.list);
        ListView list = refresh.getRefreshableView();
        waitFor(() -> list.getAdapter().getCount() == 3); // the pull header and two orders, newest first
        assertEquals("洪崖洞停车场", row(list, 1, R.id.park_name));
        // An open order has no payment yet, shown as 未知, and its exit time is the dash
        // placeholder.
        assertEquals("未知", row(list, 1, R.id.pay));
        assertEquals("入场时间    " + open.getString("park_start"), row(list, 1, R.id.in));
        assertEquals("出场时间    ——:——:——", row(list, 1, R.id.out));
        assertEquals("解放碑停车场", row(list, 2, R.id.park_name));
        assertEquals("￥12.00", row(list, 2, R.id.pay));
        assertEquals("出场时间    " + ended.getString("park_end"), row(list, 2, R.id.out));

        // The third order is made on the server only, so just the pull below can bring it onto the
        // screen.
        park(session, 3);
        drag(refresh, 400);
        waitFor(() -> list.getAdapter().getCount() == 4);
        // Newest first: the new order takes row 1 and the count grows to 4.
        assertEquals("较场口停车场", row(list, 1, R.id.park_name));

        // Position 3 is the oldest row, the ended order at park 1, because row 0 is the pull
        // header.
        list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
        ScanParkDetailActivity detail = next(records, ScanParkDetailActivity.class);
        // The ended order's 90 minutes show as 01:30; the field is filled after the load, so it
        // marks the screen as ready.
        waitFor(() -> text(detail, R.id.keep_time).equals("01:30"));
        assertEquals("解放碑停车场", text(detail, R.id.park_name));
        assertEquals(ended.getString("park_start"), text(detail, R.id.in_time));
        assertEquals(ended.getString("park_end"), text(detail, R.id.out_time));
        assertEquals("6.00元/小时", text(detail, R.id.charge_norm));
        assertEquals("￥12.00", text(detail, R.id.cost));
        assertEquals("￥12.00", text(detail, R.id.pay_actual));

        NearParkTest.giveFix(); // 导航, each tap: from the fix to the park
        for (int tap = 0; tap < 2; tap++) {
            detail.findViewById(R.id.guide_to).performClick();
            // Idling runs the tap's posted work, so the route activity has been started when next
            // reads it.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(new LatLng(29.5575, 106.5770), next(detail, RouteActivity.class).getIntent().getParcelableExtra("end"));
        }
    }

    /** A parking order made by the test's own call, as a scan would make it. */
    private static JSONObject park(MobileUserSession session, int parkId) throws Exception {
        // Calls the scan-parking API directly with the session's user id and token, as the scanner
        // would, and returns the new order's data, such as id and park_start.
        return post("/mobile/api/user/access/userScanParking.htm", "user_id", "" + session.getUser().getId(), "client_type", "android",
                "token", session.getToken(), "car_park_id", "" + parkId, "shroff_id", "1").getJSONObject("data");
    }

    /**
     * getView with a null convertView inflates a fresh row for the position, so rows off screen
     * can be read too.
     */
    private static String row(ListView list, int position, int id) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
