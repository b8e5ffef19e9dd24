/*
 * Tests the car-management screen. Each test logs a new user into the app and binds cars directly
 * on the server with bind. It then opens the screen through the home page's side menu and reads
 * plates and the selection mark from the ListView's child rows. Unbinding and adding are checked
 * both on screen and in the server's car list, and the selected plate is checked in ACache under
 * "car". loginElsewhere makes the app's cached token stale, and one test holds the server's lock
 * so that a reply comes only after the screen is destroyed.
 */
package com.talnemex.uupark.user.car;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.talnemex.uupark.user.R;
import com.talnemex.uupark.user.TestSupport;
import com.talnemex.uupark.user.activity.AddCarActivity;
import com.talnemex.uupark.user.activity.CarManageActivity;
import com.talnemex.uupark.user.activity.HomePageActivity;
import com.talnemex.uupark.user.activity.LoginActivity;
import com.talnemex.uupark.user.model.session.MobileUserSession;
import com.talnemex.uupark.server.ServerListener;
import com.talnemex.uupark.user.util.ACache;
import com.zhy.http.okhttp.OkHttpUtils;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.Dispatcher;

import static com.talnemex.uupark.user.TestSupport.post;
import static com.talnemex.uupark.user.TestSupport.waitFor;
import static com.talnemex.uupark.user.TestSupport.waitForToast;
import static com.talnemex.uupark.user.TestSupport.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** 车辆管理 from the side menu, logged in: the car list, unbinding, adding a car. */
@RunWith(RobolectricTestRunner.class)
public class CarTest {
    /**
     * The Robolectric application, used for ACache and the latest popup window.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The app's session, used to post as the same user; it is reassigned when a test logs in
     * again.
     */
    private MobileUserSession session;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        // Logged in before any screen opens, so every screen built later sees this session.
        session = TestSupport.login(app, TestSupport.newUser());
    }

    @Test
    public void listSelectsFirstCarCachesItsPlateAndATapSelectsAnother() throws Exception {
        bind("渝", "渝A11111");
        bind("京", "京B22222");
        CarManageActivity cars = openCarManage().get();
        ListView list = awaitCars(cars, "渝A11111", "京B22222");
        // The first car is selected when the list loads, and its plate is written to ACache.
        assertEquals(0, selected(list));
        assertEquals("渝A11111", ACache.get(app).getAsString("car"));
        // Clicks row 1 (position 1, id 1); the mark moves asynchronously, hence the wait.
        list.performItemClick(list.getChildAt(1), 1, 1);
        waitFor(() -> selected(list) == 1);
    }

    @Test
    public void unbindRemovesTheSelectedCar() throws Exception {
        bind("渝", "渝A11111");
        bind("京", "京B22222");
        CarManageActivity cars = openCarManage().get();
        ListView list = awaitCars(cars, "渝A11111", "京B22222");
        list.performItemClick(list.getChildAt(1), 1, 1);
        // jiechu unbinds the selected car, here 京B22222.
        cars.findViewById(R.id.jiechu).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertEquals("正在解绑车辆...", ((TextView) progress.findViewById(R.id.hint_content)).getText().toString());
        waitForToast("解绑成功");
        awaitCars(cars, "渝A11111");
        assertEquals(Arrays.asList("渝A11111"), serverCars(session));
        // The cache still holds the first car, the one that remains.
        assertEquals("渝A11111", ACache.get(app).getAsString("car"));
        // the last car: the list empties and the button goes
        cars.findViewById(R.id.jiechu).performClick();
        // The last unbind must both empty the server's list and hide the button.
        waitFor(() -> serverCars(session).isEmpty() && cars.findViewById(R.id.jiechu).getVisibility() == View.GONE);
        awaitCars(cars);

        // Back on an unbind's dialog, then away from the screen before the reply: the reply is not acted on
        bind("京", "京B22222");
        ActivityController<CarManageActivity> again = openCarManage();
        awaitCars(again.get(), "京B22222");
        ShadowToast.reset();
        // While the lock is held the server cannot answer, so the cancel and the destroy both
        // happen before any reply exists.
        synchronized (serverLock()) { // the server answers only once the screen is gone
            again.get().findViewById(R.id.jiechu).performClick();
            ShadowDialog.getLatestDialog().cancel();
            again.pause().stop().destroy();
        }
        Dispatcher calls = OkHttpUtils.getInstance().getOkHttpClient().dispatcher();
        // Once the lock is released the reply arrives; after no call runs, idling the main looper
        // runs anything posted from it.
        waitFor(() -> calls.runningCallsCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
        // No toast means the reply that came after the destroy showed nothing.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSessionEndedElsewhereLeavesNoCarSelectedThenSendsToLogin() throws Exception {
        bind("渝", "渝A11111");
        loginElsewhere();
        ActivityController<CarManageActivity> carsScreen = openCarManage();
        CarManageActivity cars = carsScreen.get();
        awaitCars(cars); // -201: no list, the session is dropped without a word
        cars.findViewById(R.id.jiechu).performClick();
        // No list was loaded, so nothing is selected, and unbind only toasts.
        assertEquals("请先选择一个车牌", ShadowToast.getTextOfLatestToast());

        // A fresh login gives the app a valid session again and updates the field for later posts.
        session = TestSupport.login(app, session.getUser().getPhone());
        // Resuming the screen reloads the list with the new session.
        carsScreen.pause().resume();
        awaitCars(cars, "渝A11111");
        loginElsewhere();
        cars.findViewById(R.id.jiechu).performClick();
        // This unbind is sent with the stale token; the dialog closes once the reply drops the
        // session.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        cars.findViewById(R.id.jiechu).performClick();
        // With the session gone, the next unbind opens LoginActivity instead of sending.
        assertEquals(LoginActivity.class.getName(), shadowOf(cars).getNextStartedActivity().getComponent().getClassName());
        // Reading the list needs a new login because the old token is stale; the car is still
        // bound.
        assertEquals(Arrays.asList("渝A11111"), serverCars(TestSupport.login(app, session.getUser().getPhone())));
    }

    @Test
    public void addCarChecksThePlateAndTheListShowsTheNewCar() throws Exception {
        ActivityController<CarManageActivity> carsScreen = openCarManage();
        CarManageActivity cars = carsScreen.get();
        awaitCars(cars);
        assertEquals(View.GONE, cars.findViewById(R.id.jiechu).getVisibility()); // no cars, nothing to unbind
        cars.findViewById(R.id.add_car).performClick();
        AddCarActivity add = TestSupport.next(cars, AddCarActivity.class);
        // The car screen is paused and stopped as it would be under the new activity, and
        // restarted after the add.
        carsScreen.pause().stop();
        TextView phone = (TextView) add.findViewById(R.id.phone);
        assertEquals(session.getUser().getPhone(), phone.getText().toString());
        // The phone is filled from the session and cannot be edited.
        assertFalse(phone.isEnabled());
        TextView plate = (TextView) add.findViewById(R.id.chepai);

        add.findViewById(R.id.submit).performClick();
        assertEquals("请输入车牌号", ShadowToast.getTextOfLatestToast());
        // Five characters are reported as incomplete; six pass the plate check and reach the type
        // check.
        plate.setText("b1234");
        add.findViewById(R.id.submit).performClick();
        assertEquals("车牌号不完整", ShadowToast.getTextOfLatestToast());
        plate.setText("b12345");
        add.findViewById(R.id.submit).performClick();
        assertEquals("请选择车俩类型", ShadowToast.getTextOfLatestToast());

        add.findViewById(R.id.city).performClick();
        // Index 1 of the province wheel is 京; only the first four values are compared.
        assertEquals(Arrays.asList("渝", "京", "津", "沪"), pick(1).subList(0, 4));
        assertEquals("京", ((TextView) add.findViewById(R.id.city)).getText().toString());
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()); // the car types have come
        add.findViewById(R.id.type).performClick();
        // Index 2 of the type wheel is 新能源车.
        assertEquals(Arrays.asList("小型车", "大型车", "新能源车"), pick(2));
        assertEquals("新能源车", ((TextView) add.findViewById(R.id.type)).getText().toString());

        add.findViewById(R.id.submit).performClick();
        waitForToast("添加车辆成功");
        assertTrue(add.isFinishing());
        // The saved plate is the province plus the upper-cased input: 京 + b12345 gives 京B12345.
        assertEquals("京B12345", ACache.get(app).getAsString("car"));
        // Restarting the car screen brings it back to the front, and the list then shows the new
        // car.
        carsScreen.restart().start().resume();
        awaitCars(cars, "京B12345");
        JSONArray onServer = post("/mobile/api/user/access/userCars.htm", "user_id", "" + session.getUser().getId(),
                "client_type", "android", "token", session.getToken()).getJSONArray("data");
        // The province is stored as its own field, apart from car_no.
        assertEquals("京", onServer.getJSONObject(0).getString("province"));

        loginElsewhere(); // the car types cannot be had now: the empty type picker picks nothing
        cars.findViewById(R.id.add_car).performClick();
        AddCarActivity stale = TestSupport.next(cars, AddCarActivity.class);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        stale.findViewById(R.id.type).performClick();
        withText(shadowOf(app).getLatestPopupWindow().getContentView(), "确定").performClick();
        // Confirming an empty picker leaves the type text empty.
        assertEquals("", ((TextView) stale.findViewById(R.id.type)).getText().toString());
    }

    // ---------------------------------------------------------------- helpers

    /** Home, the side menu, 车辆管理. */
    private ActivityController<CarManageActivity> openCarManage() {
        // A fresh home is built each time; the side menu must open before car_manage can be
        // clicked.
        HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
        home.findViewById(R.id.menu).performClick();
        home.findViewById(R.id.car_manage).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(CarManageActivity.class.getName(), intent.getComponent().getClassName());
        // setup runs create through resume, which starts the list load.
        return Robolectric.buildActivity(CarManageActivity.class, intent).setup();
    }

    /** A car bound on the server before the test starts. */
    private void bind(String province, String carNo) throws Exception {
        // Every car bound this way gets car_type 1.
        post("/mobile/api/user/access/userAddCar.htm", "user_id", "" + session.getUser().getId(), "client_type", "android",
                "token", session.getToken(), "province", province, "car_no", carNo, "car_type", "1");
    }

    /** The server stand-in's lock (the server runs outside the test's sandbox): while it is held, the server answers nothing. */
    private static Object serverLock() throws Exception {
        // Robolectric loads the test's classes in its own loader, so ServerListener is loaded
        // again by name from the system loader to reach the static field the running server set.
        Field server = ClassLoader.getSystemClassLoader().loadClass(ServerListener.class.getName()).getDeclaredField("server");
        server.setAccessible(true);
        // The field is static, so it is read with null; its value holds the private lock field.
        Object running = server.get(null);
        Field lock = running.getClass().getDeclaredField("lock");
        lock.setAccessible(true);
        return lock.get(running);
    }

    /** The same user logs in on another device: the server gives a new token. */
    private void loginElsewhere() throws Exception {
        // Logging in as device "other" issues a new token, which makes the app's cached one stale.
        post("/mobile/api/user/open/userLogin.htm", "phone", session.getUser().getPhone(), "password", "123456", "device", "other");
    }

    private static List<String> serverCars(MobileUserSession s) throws Exception {
        JSONArray data = post("/mobile/api/user/access/userCars.htm", "user_id", "" + s.getUser().getId(),
                "client_type", "android", "token", s.getToken()).getJSONArray("data");
        // The plates are kept in the order the server returns them.
        List<String> plates = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            plates.add(data.getJSONObject(i).getString("car_no"));
        }
        return plates;
    }

    /** Waits until the list shows exactly these plates, in order. */
    private static ListView awaitCars(CarManageActivity cars, String... plates) {
        ListView list = (ListView) cars.findViewById(R.id.list);
        // The poll needs both a match and no dialog showing, so a load still in progress is not
        // taken as finished; with no plates given, it waits for an empty list.
        waitFor(() -> Arrays.asList(plates).equals(shown(list)) && !ShadowDialog.getLatestDialog().isShowing());
        return list;
    }

    private static List<String> shown(ListView list) {
        List<String> plates = new ArrayList<>();
        // Only the rows the ListView has created as children are read, so a list longer than the
        // screen would give only its visible plates.
        for (int i = 0; i < list.getChildCount(); i++) {
            plates.add(((TextView) list.getChildAt(i).findViewById(R.id.chepai_no)).getText().toString());
        }
        return plates;
    }

    /**
     * Returns the index of the first row whose mark is visible, or -1 when no row shows it.
     */
    private static int selected(ListView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.chepai_selected).getVisibility() == View.VISIBLE) {
                return i;
            }
        }
        return -1;
    }

    /** In the picker that is showing: turns the wheel to the index and taps 确定; returns the choices. */
    private List<String> pick(int index) {
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        NumberPicker wheel = wheel(popup.getContentView());
        // The choices are read before the wheel moves; the index goes straight to setValue, so it
        // must lie in the wheel's range.
        List<String> choices = Arrays.asList(wheel.getDisplayedValues());
        wheel.setValue(index);
        withText(popup.getContentView(), "确定").performClick();
        return choices;
    }

    private static NumberPicker wheel(View view) {
        // A depth-first search that returns the first NumberPicker found, or null when there is
        // none.
        if (view instanceof NumberPicker) {
            return (NumberPicker) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            NumberPicker found = wheel(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
