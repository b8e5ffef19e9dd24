/*
 * Tests the wallet screens against the server: balance and bills, reloads by pull and by month
 * pick, re-login on a stale token, bill details, recharge orders, more bills, withdraw records,
 * Alipay settings and the tax claim picture. Money is set up through server calls (credit, park,
 * recharge) in fen. The screens' texts are compared with what the server returns. start logs in
 * through the app and stores the session that auth and the server helpers read, so those helpers
 * need a start with a phone first.
 */
package com.talnemex.uupark.user.wallet;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talnemex.uupark.user.R;
import com.talnemex.uupark.user.TestSupport;
import com.talnemex.uupark.user.activity.AlipaySettingActivity;
import com.talnemex.uupark.user.activity.BaoxiaoActivity;
import com.talnemex.uupark.user.activity.BillDetailActivity;
import com.talnemex.uupark.user.activity.HomePageActivity;
import com.talnemex.uupark.user.activity.LoginActivity;
import com.talnemex.uupark.user.activity.MoreBillActivity;
import com.talnemex.uupark.user.activity.MyWalletActivity;
import com.talnemex.uupark.user.activity.RechargeActivity;
import com.talnemex.uupark.user.activity.WithdrawRecordActivity;
import com.talnemex.uupark.user.model.session.MobileUserSession;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static com.talnemex.uupark.user.TestSupport.drag;
import static com.talnemex.uupark.user.TestSupport.next;
import static com.talnemex.uupark.user.TestSupport.post;
import static com.talnemex.uupark.user.TestSupport.text;
import static com.talnemex.uupark.user.TestSupport.waitFor;
import static com.talnemex.uupark.user.TestSupport.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The wallet, its bills, recharge, more bills, withdraw records, Alipay settings and the tax claim picture. */
@RunWith(RobolectricTestRunner.class)
public class WalletTest {
    /**
     * The path prefix of the server calls that take a user id and token.
     */
    private static final String ACCESS = "/mobile/api/user/access/";
    /**
     * Set by start only when a phone is given.
     */
    private MobileUserSession session;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void walletShowsBalanceAndDaysBillsAndReloadsOnPullAndMonthPick() throws Exception {
        HomePageActivity home = start(TestSupport.newUser());
        // credit(session, 1) adds ￥50.00 and park(600) takes ￥6.00, so the balance is 50.00 - 6.00
        // = ￥44.00.
        TestSupport.credit(session, 1);
        park(600);
        MyWalletActivity wallet = openWallet(home);
        assertEquals("￥44.00", text(wallet, R.id.balance));
        JSONArray bills = serverBills();
        // The list shows the day header, then each bill newest first, with a signed amount and the
        // time part of create_time.
        assertEquals(Arrays.asList(bills.getJSONObject(0).getString("date_str"),
                "停车消费 ￥-6.00 " + time(bills, 0), "充值 ￥+50.00 " + time(bills, 1)), rows(wallet));

        // credit(session, 2) adds ￥110.00, so after the pull the balance is 44 + 110 = ￥154.00 and
        // a fourth row appears.
        TestSupport.credit(session, 2);
        drag(wallet.findViewById(R.id.refreshview), 400);
        waitForText(wallet, R.id.balance, "￥154.00");
        List<String> rows = rows(wallet);
        assertEquals(4, rows.size());
        assertEquals("充值 ￥+110.00 " + time(serverBills(), 0), rows.get(1));

        // On this screen the withdraw_record view opens a month picker popup.
        wallet.findViewById(R.id.withdraw_record).performClick();
        PopupWindow picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(picker.isShowing());
        Calendar last = Calendar.getInstance();
        last.add(Calendar.MONTH, -1);
        List<NumberPicker> wheels = new ArrayList<>();
        collect(picker.getContentView(), NumberPicker.class, wheels);
        // The wheels are year then month; last month has no bills, since all of them were made
        // now.
        wheels.get(0).setValue(last.get(Calendar.YEAR));
        wheels.get(1).setValue(last.get(Calendar.MONTH) + 1);
        withText(picker.getContentView(), "确定").performClick();
        assertEquals((last.get(Calendar.MONTH) + 1) + "月账单记录", text(wallet, R.id.month_bill));
        final ExpandableListView list = (ExpandableListView) wallet.findViewById(R.id.expandlist);
        waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 0);
        // Changing the month reloads only the bills, so the balance stays.
        assertEquals("￥154.00", text(wallet, R.id.balance));
    }

    @Test
    public void walletOpensLoginWhenTokenIsStaleAndReloadsAfterLogin() throws Exception {
        String phone = TestSupport.newUser();
        HomePageActivity home = start(phone);
        TestSupport.credit(session, 1);
        // 50.00 - 49.95 leaves ￥0.05; recharge(1) makes an order that is still unpaid and so does
        // not count yet.
        park(4995);
        int order = recharge(1);
        MyWalletActivity wallet = openWallet(home);
        assertEquals("￥0.05", text(wallet, R.id.balance));

        // A new login on the server for the same phone makes the wallet's token stale.
        post("/mobile/api/user/open/userLogin.htm", "phone", phone, "password", "123456", "device", "other");
        // The recharge is paid now, so a reload after logging in shows 0.05 + 50.00 = ￥50.05.
        post("/stub/rechargePaid", "id", "" + order);
        drag(wallet.findViewById(R.id.refreshview), 400);
        // A one-element holder so the lambda can hand the found intent out.
        final ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        // the list of starts also holds the menu's start of the wallet: wait for the newest to be the login
        waitFor(() -> (started[0] = shadowOf(wallet).peekNextStartedActivityForResult()) != null
                && LoginActivity.class.getName().equals(started[0].intent.getComponent().getClassName()));
        // The failed pull leaves the old balance on screen.
        assertEquals("￥0.05", text(wallet, R.id.balance));

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started[0].intent).setup().get();
        ((EditText) login.findViewById(R.id.pwd)).setText("123456"); // the phone is filled in, the password is not kept
        login.findViewById(R.id.login).performClick();
        waitFor(login::isFinishing);
        // Hands the login result back to the wallet as the system would, and the wallet reloads on
        // it.
        shadowOf(wallet).receiveResult(started[0].intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        waitForText(wallet, R.id.balance, "￥50.05");
    }

    @Test
    public void billRowOpensItsDetail() throws Exception {
        HomePageActivity home = start(TestSupport.newUser());
        TestSupport.credit(session, 2);
        park(600);
        MyWalletActivity wallet = openWallet(home);
        JSONArray bills = serverBills();

        row(wallet, "充值").performClick();
        // Bill 1 is the older recharge and bill 0 the parking. The recharge shows ￥110.00 credited
        // for ￥100.00 paid by Alipay, and both details show the balance after both bills, 110 - 6
        // = 104.0.
        assertEquals(Arrays.asList("充值", "充值金额", "￥110.00", "￥100.00", bills.getJSONObject(1).getString("create_time"),
                bills.getJSONObject(1).getString("order_no"), "支付宝", "￥104.0"), detail(next(wallet, BillDetailActivity.class)));
        row(wallet, "停车消费").performClick();
        assertEquals(Arrays.asList("停车消费", "停车消费金额", "￥6.00", "￥6.00", bills.getJSONObject(0).getString("create_time"),
                bills.getJSONObject(0).getString("order_no"), "余额", "￥104.0"), detail(next(wallet, BillDetailActivity.class)));
    }

    @Test
    public void rechargeMakesAnUnpaidOrderAndLeavesTheBalance() throws Exception {
        HomePageActivity home = start(TestSupport.newUser());
        MyWalletActivity wallet = openWallet(home);
        wallet.findViewById(R.id.tixian).performClick();
        RechargeActivity recharge = next(wallet, RechargeActivity.class);
        final ListView products = (ListView) recharge.findViewById(R.id.list);
        // The products come from the server, and the adapter is set only when they arrive.
        waitFor(() -> products.getAdapter() != null);
        assertEquals(Arrays.asList("充值50.00元", "充值100.00元  送10.00元", "充值200.00元  送30.00元"),
                Arrays.asList(products.getItemAtPosition(0), products.getItemAtPosition(1), products.getItemAtPosition(2)));

        recharge.findViewById(R.id.submit).performClick();
        // Submitting with nothing chosen only shows a toast.
        assertEquals("请选择充值金额", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // Item 1 is the product of 100 paid plus 10 given.
        products.performItemClick(products.getChildAt(1), 1, products.getItemIdAtPosition(1));
        recharge.findViewById(R.id.weixin).performClick();
        recharge.findViewById(R.id.submit).performClick();
        TestSupport.waitForToast("订单已生成，请完成支付");
        JSONArray orders = post("/stub/rechargeOrders", "user_id", "" + session.getUser().getId()).getJSONArray("data");
        assertEquals(1, orders.length());
        JSONObject order = orders.getJSONObject(0);
        // The order holds 10000 fen with 1000 fen given, WeChat pay and status 0; the wallet stays
        // at 0 because nothing was paid.
        assertEquals(Arrays.asList(10000, 1000, "weixinApp", 0), Arrays.asList(order.getInt("money"),
                order.getInt("handsel_money"), order.getString("pay_way"), order.getInt("status")));
        assertEquals(0, wallet().getInt("money"));
    }

    @Test
    public void moreBillsShowsTodaysBillsOfTheCachedUserAndLoginWhenItsTokenIsStale() throws Exception {
        String phone = TestSupport.newUser();
        HomePageActivity home = start(phone);
        TestSupport.credit(session, 1);
        home.findViewById(R.id.more_bill).performClick();
        MoreBillActivity more = next(home, MoreBillActivity.class);
        final ExpandableListView list = (ExpandableListView) more.findViewById(R.id.expandlist);
        waitFor(() -> list.getExpandableListAdapter() != null);
        JSONArray bills = serverBills();
        assertEquals(Arrays.asList(bills.getJSONObject(0).getString("date_str"), "充值 ￥+50.00 " + time(bills, 0)), rows(more));
        TestSupport.credit(session, 2); // a pull, down or up, loads the day again
        drag(more.findViewById(R.id.refreshview), 400);
        waitFor(() -> rows(more).size() == 3);
        TestSupport.credit(session, 1);
        // A negative drag pulls up from the bottom, which reloads the day too.
        drag(more.findViewById(R.id.refreshview), -400);
        waitFor(() -> rows(more).size() == 4);

        // Another login on the server makes the cached token stale, so the next more-bills screen
        // starts the login.
        post("/mobile/api/user/open/userLogin.htm", "phone", phone, "password", "123456", "device", "other");
        home.findViewById(R.id.more_bill).performClick();
        final MoreBillActivity again = next(home, MoreBillActivity.class);
        final Intent[] login = new Intent[1];
        waitFor(() -> (login[0] = shadowOf(again).getNextStartedActivity()) != null);
        assertEquals(LoginActivity.class.getName(), login[0].getComponent().getClassName());
    }

    @Test
    public void withdrawRecordsOpenWithTheirList() throws Exception {
        // With no login the screen still opens, showing 0.00 and no rows beyond the pull header.
        HomePageActivity home = start(null);
        home.findViewById(R.id.withdraw_record).performClick();
        WithdrawRecordActivity records = next(home, WithdrawRecordActivity.class);
        assertEquals("提现记录", text(records, R.id.title));
        assertEquals("0.00", text(records, R.id.money));
        ListView list = ((PullToRefreshListView) records.findViewById(R.id.list)).getRefreshableView();
        assertEquals(0, list.getCount() - list.getHeaderViewsCount());
    }

    @Test
    public void alipayAccountIsShownAgainOnTheNextVisit() throws Exception {
        HomePageActivity home = start(TestSupport.newUser());
        MyWalletActivity wallet = openWallet(home);
        wallet.findViewById(R.id.alipay).performClick();
        AlipaySettingActivity first = next(wallet, AlipaySettingActivity.class);
        assertEquals("支付宝设置", text(first, R.id.title));
        assertEquals("", text(first, R.id.account));
        ((EditText) first.findViewById(R.id.account)).setText(" pay@example.com ");
        // Saving trims the spaces around the account, as the next visit shows.
        first.findViewById(R.id.submit).performClick();
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        assertTrue(first.isFinishing());

        wallet.findViewById(R.id.alipay).performClick();
        assertEquals("pay@example.com", text(next(wallet, AlipaySettingActivity.class), R.id.account));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void taxClaimShowsTheGalleryPicturesThumbnail() throws Exception {
        HomePageActivity home = start(null);
        home.findViewById(R.id.baoxiao).performClick();
        BaoxiaoActivity claim = next(home, BaoxiaoActivity.class);
        claim.findViewById(R.id.add_bill).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing());
        View root = menu.getWindow().getDecorView();
        assertTrue(withText(root, "拍照") != null && withText(root, "取消") != null);
        withText(root, "从相册选").performClick();
        ShadowActivity.IntentForResult pick = shadowOf(claim).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());

        // Writes an 800×600 red PNG into the app's files, so a file URI can point at a real image.
        File file = new File(claim.getExternalFilesDir(null), "invoice.png");
        Bitmap red = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ImageView bill = (ImageView) claim.findViewById(R.id.add_bill);
        Object placeholder = bill.getDrawable();
        shadowOf(claim).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        assertSame(placeholder, bill.getDrawable()); // a picture its provider gives no file for changes nothing
        shadowOf(claim).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Bitmap shown = ((BitmapDrawable) ((ImageView) claim.findViewById(R.id.add_bill)).getDrawable()).getBitmap();
        // The thumbnail is 400×400 whatever the source size, and red at its centre.
        assertEquals(Arrays.asList(400, 400, Color.RED), Arrays.asList(shown.getWidth(), shown.getHeight(), shown.getPixel(200, 200)));
    }

    /** The app's start (splash, then home); with a phone, logged in through UserCache afterwards. */
    private HomePageActivity start(String phone) {
        HomePageActivity home = TestSupport.startApp(null).get();
        if (phone != null) {
            session = TestSupport.login(home, phone);
        }
        return home;
    }

    /** The side menu's 我的钱包, once its first reply has filled the list. */
    private static MyWalletActivity openWallet(HomePageActivity home) {
        home.findViewById(R.id.my_wallet).performClick();
        MyWalletActivity wallet = next(home, MyWalletActivity.class);
        final ExpandableListView list = (ExpandableListView) wallet.findViewById(R.id.expandlist);
        waitFor(() -> list.getExpandableListAdapter() != null);
        return wallet;
    }

    /**
     * Builds the alternating names and values for post: user id, client type and token first, then
     * the extra pairs.
     */
    private String[] auth(String... more) {
        List<String> all = new ArrayList<>(Arrays.asList("user_id", "" + session.getUser().getId(), "client_type", "android",
                "token", session.getToken()));
        all.addAll(Arrays.asList(more));
        return all.toArray(new String[0]);
    }

    /** A parking payment from the balance, as the scan screen makes it. */
    private void park(int fen) throws Exception {
        // Takes fen from the balance for park 1, so 600 gives ￥6.00; the reply must carry code
        // 200.
        assertEquals(200, post(ACCESS + "userChargeBeforeParking.htm", auth("car_park_id", "1", "money", "" + fen)).getInt("code"));
    }

    private int recharge(int product) throws Exception {
        // Returns the new recharge order's id; the order stays unpaid until /stub/rechargePaid.
        return post(ACCESS + "userRecharge.htm", auth("product_id", "" + product, "pay_way", "alipay")).getJSONObject("data").getInt("id");
    }

    private JSONObject wallet() throws Exception {
        return post(ACCESS + "userWallet.htm", auth()).getJSONObject("data");
    }

    /** This month's bills as the server holds them, newest first. */
    private JSONArray serverBills() throws Exception {
        return wallet().getJSONArray("incomeVos");
    }

    private static String time(JSONArray bills, int i) throws Exception {
        // Keeps the part after the first space, so "D 09:30:00" gives "09:30:00", the time shown
        // in a bill row.
        return bills.getJSONObject(i).getString("create_time").split(" ")[1];
    }

    private static void waitForText(final Activity activity, final int id, final String text) {
        waitFor(() -> text.equals(text(activity, id)));
    }

    /** The bill list as shown: a day's header, then "type amount time" per bill. */
    private static List<String> rows(Activity activity) {
        // A short idle lets the list lay out new rows before they are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        ViewGroup list = (ViewGroup) activity.findViewById(R.id.expandlist);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Rows without a status view are day headers.
            rows.add(row.findViewById(R.id.status) == null ? textIn(row, R.id.bill_group_name)
                    : textIn(row, R.id.status) + " " + textIn(row, R.id.money) + " " + textIn(row, R.id.time));
        }
        return rows;
    }

    private static View row(Activity activity, String status) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        ViewGroup list = (ViewGroup) activity.findViewById(R.id.expandlist);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.status) != null && textIn(list.getChildAt(i), R.id.status).equals(status)) {
                return list.getChildAt(i);
            }
        }
        // Fails the test when no shown bill row has that type.
        throw new AssertionError("no bill row " + status);
    }

    /**
     * Reads the detail's fields in the order the tests list them.
     */
    private static List<String> detail(BillDetailActivity d) {
        return Arrays.asList(text(d, R.id.type), text(d, R.id.type2), text(d, R.id.account), text(d, R.id.pay),
                text(d, R.id.time), text(d, R.id.trade_num), text(d, R.id.payway), text(d, R.id.surplus));
    }

    private static String textIn(View root, int id) {
        return ((android.widget.TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Collects every view of the type, depth-first; the children of a match are not searched.
     */
    private static <T> void collect(View root, Class<T> type, List<T> into) {
        if (type.isInstance(root)) {
            into.add(type.cast(root));
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                collect(((ViewGroup) root).getChildAt(i), type, into);
            }
        }
    }
}
