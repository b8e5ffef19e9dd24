/*
 * Checks parking by scan end to end: a QR code is drawn into an NV21 camera preview frame and
 * handed to the scanner view, then the resulting screens and server records are checked. setUp
 * registers a back camera mounted at 90°, which is why show turns the code a quarter turn. The
 * tests cover an ordinary code that opens the running order until a push ends it, a code refused
 * for low balance, a prepaid code with a confirm dialog, and codes that are not a park's. records
 * reads the server's list of the user's orders, so each test can confirm what was or was not made.
 */
package com.talnemex.uupark.user.park;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.EncodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.igexin.sdk.PushManager;
import com.talnemex.uupark.user.R;
import com.talnemex.uupark.user.activity.HomePageActivity;
import com.talnemex.uupark.user.activity.ParkDetailActivity;
import com.talnemex.uupark.user.activity.RechargeActivity;
import com.talnemex.uupark.user.activity.RecordDetailActivity;
import com.talnemex.uupark.user.activity.ScanActivity;
import com.talnemex.uupark.user.activity.ScanParkActivity;
import com.talnemex.uupark.user.model.session.MobileUserSession;
import com.talnemex.uupark.view.zxing.ScanView.ZXingScannerViewNew;
import com.zhy.http.okhttp.OkHttpUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.time.Duration;
import java.util.Collections;

import static com.talnemex.uupark.user.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Parking by scanning a park's code: the scanner fed camera frames, the order screen, the operator ending the order. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScanParkingTest {
    /**
     * Frames are W by H, landscape; show sets the preview to this size and writes frames of it.
     */
    private static final int W = 640, H = 480; // the camera's preview size

    @Before
    public void setUp() throws Exception {
        reset();
        Camera.CameraInfo back = new Camera.CameraInfo(); // the phone's back camera, mounted at 90°
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        // Registers the camera under id 0 so that Camera.open() in show, and the scanner, find it.
        ShadowCamera.addCameraInfo(0, back);
    }

    @Test
    public void scannedParkCodeOpensOrderUntilOperatorEndsIt() throws Exception {
        MobileUserSession session = login(RuntimeEnvironment.getApplication(), newUser());
        credit(session, 1);
        ScanActivity scanner = openScanner();
        show(scanner, "uupark:1-7");
        waitFor(scanner::isFinishing);
        ScanParkActivity screen = next(scanner, ScanParkActivity.class);
        waitFor(() -> text(screen, R.id.park_position).equals("解放碑停车场"));

        // The first record is the order the scan just made, and its fields give the expected
        // texts.
        JSONObject order = records(session).getJSONObject(0);
        assertEquals(order.getString("park_start"), text(screen, R.id.in_time));
        assertEquals("停车编号: " + order.getString("order_no"), text(screen, R.id.park_num));
        assertEquals("6.00元/小时", text(screen, R.id.charge_norm));
        String running = text(screen, R.id.keep_time2);
        // Idles one second at a time, up to five, and stops as soon as the running time changes,
        // so the check does not depend on where in a second it began.
        for (int i = 0; i < 5 && running.equals(text(screen, R.id.keep_time2)); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the clock ticks each second
        }
        // The order has only just begun, so hours and minutes stay at zero and only the seconds
        // vary.
        assertTrue(text(screen, R.id.keep_time2), text(screen, R.id.keep_time2).matches("00 小时 00 分钟 \\d\\d 秒"));
        assertNotEquals(running, text(screen, R.id.keep_time2));

        ImageView code = (ImageView) screen.findViewById(R.id.park_code);
        waitFor(() -> code.getDrawable() != null);
        // The screen's QR code encodes the order's id, so decoding the shown bitmap must give it
        // back.
        assertEquals("" + order.getInt("id"), decode(((BitmapDrawable) code.getDrawable()).getBitmap()));
        ImageView img = (ImageView) screen.findViewById(R.id.img);
        // Reads the park image straight from the server at uupark.server, to compare one pixel
        // with what the screen shows.
        Bitmap served = BitmapFactory.decodeStream(new URL(System.getProperty("uupark.server") + order.getString("park_image")).openStream());
        // Waits until the view holds a bitmap whose pixel at (5, 5) matches the served image, so a
        // placeholder drawable cannot pass.
        waitFor(() -> img.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) img.getDrawable()).getBitmap().getPixel(5, 5) == served.getPixel(5, 5));

        offline(true); // with no network the screen shows the order from the scan
        try {
            // A second screen built from the same intent, with no network, must still show the
            // park name from the intent's data.
            ScanParkActivity unreached = Robolectric.buildActivity(ScanParkActivity.class, screen.getIntent()).setup().get();
            waitFor(() -> text(unreached, R.id.park_position).equals("解放碑停车场"));
        } finally {
            // Restored in finally so later requests reach the server even if the wait fails.
            offline(false);
        }

        img.performClick();
        Intent detail = shadowOf(screen).getNextStartedActivity();
        assertEquals(ParkDetailActivity.class.getName(), detail.getComponent().getClassName());
        // Tapping the park image opens the park's detail for park 1.
        assertEquals(1, detail.getIntExtra("id", 0));

        // the order's record opened while it runs, before it has a pay way (as a notification opens it)
        RecordDetailActivity record = Robolectric.buildActivity(RecordDetailActivity.class, new Intent().putExtra("id", order.getInt("id"))).setup().get();
        waitFor(() -> text(record, R.id.name).equals("解放碑停车场"));

        // The order is ended on the server first, so the push below announces an order that has
        // really ended.
        post("/stub/endParking", "id", "" + order.getInt("id"));
        // The push carries the order's id, and the open order screen finishes on it.
        push("{\"messageType\":1001,\"recharge_id\":0,\"park_order_id\":" + order.getInt("id") + ",\"message\":\"停车完成\"}");
        assertTrue(screen.isFinishing());
    }

    @Test
    public void tooLittleBalanceSendsToRecharge() throws Exception {
        // There is no credit this time, so the scan is refused with a toast, the scanner sends the
        // user to recharge, and no order is recorded.
        MobileUserSession session = login(RuntimeEnvironment.getApplication(), newUser());
        ScanActivity scanner = openScanner();
        show(scanner, "uupark:1-7");
        waitForToast("账户余额不足请充值");
        assertTrue(scanner.isFinishing());
        assertEquals(RechargeActivity.class.getName(), shadowOf(scanner).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, records(session).length());
    }

    @Test
    public void prepaidCodeChargesOnConfirmAndClosesOnCancel() throws Exception {
        MobileUserSession session = login(RuntimeEnvironment.getApplication(), newUser());
        credit(session, 1);
        ScanActivity scanner = openScanner();
        // The dialog shows the code's 300 as the amount, and its trailing label after 停车场：.
        show(scanner, "uupark:3-2-300-较场口");
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertNotNull(withText(dialog, "预收费停车"));
        assertNotNull(withText(dialog, "停车场：较场口"));
        assertNotNull(withText(dialog, "300"));
        // Confirming charges 300 fen up front: the balance of 5000 after credit(session, 1) drops
        // to 4700, and the record shows ￥3.00.
        withText(dialog, "确定停车").performClick();
        waitFor(scanner::isFinishing);
        RecordDetailActivity record = next(scanner, RecordDetailActivity.class);
        JSONObject order = records(session).getJSONObject(0);
        assertEquals(order.getInt("id"), record.getIntent().getIntExtra("id", 0));
        waitFor(() -> text(record, R.id.name).equals("较场口停车场"));
        assertEquals("￥3.00", text(record, R.id.pay_actual));
        assertEquals(4700, post("/mobile/api/user/access/userWallet.htm", "user_id", "" + session.getUser().getId(),
                "client_type", "android", "token", session.getToken()).getJSONObject("data").getInt("money"));

        ScanActivity again = openScanner();
        show(again, "uupark:3-2-300"); // without the park's label
        assertNotNull(withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "停车场："));
        // Cancelling closes the scanner and makes no order, so the count stays at the one from the
        // confirmed code.
        withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "取消停车").performClick();
        assertTrue(again.isFinishing());
        assertEquals(1, records(session).length());
    }

    @Test
    public void codeThatIsNotAParksIsRefused() throws Exception {
        MobileUserSession session = login(RuntimeEnvironment.getApplication(), newUser());
        credit(session, 1);
        ScanActivity scanner = openScanner();
        // A code in another scheme is refused with a toast, and the scanner stays open for the
        // next code.
        show(scanner, "https://example.com/1-7");
        waitForToast("该二维码不是停车场二维码");
        assertFalse(scanner.isFinishing());
        assertNull(shadowOf(scanner).getNextStartedActivity());
        // Clears toasts so the second wait can match only a toast from the second scan.
        ShadowToast.reset();
        show(openScanner(), "uupark:1"); // a park id alone
        waitForToast("该二维码不是停车场二维码");
        assertEquals(0, records(session).length());
    }

    private static JSONArray records(MobileUserSession session) throws Exception {
        return post("/mobile/api/user/access/userParkingRecords.htm", "user_id", "" + session.getUser().getId(),
                "client_type", "android", "token", session.getToken(), "page", "1", "pageSize", "10")
                .getJSONObject("data").getJSONArray("result");
    }

    /**
     * Builds a new home and taps scan on each call, so each scan gets its own ScanActivity.
     */
    private ScanActivity openScanner() {
        HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
        home.findViewById(R.id.scan).performClick();
        return next(home, ScanActivity.class);
    }

    /** Holds a QR code of the text in front of the camera: one NV21 preview frame handed to the scanner as the camera does. */
    private static void show(ScanActivity scanner, String text) throws Exception {
        // The scanner view is the first child of the content view.
        ZXingScannerViewNew view = (ZXingScannerViewNew) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
        waitFor(() -> find(view, SurfaceView.class) != null); // the camera is open and its preview set up
        Camera camera = Camera.open();
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(W, H);
        camera.setParameters(parameters);
        // The portrait scanner turns each frame a quarter turn (H x W) and reads the scan window's part of it.
        Rect window = view.getFramingRectInPreview(H, W);
        // The code is square and fills the smaller side of the scan window.
        int side = Math.min(window.width(), window.height());
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side,
                Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
        // NV21 is a W×H luma plane followed by interleaved chroma at a quarter resolution each, so
        // 1.5 bytes per pixel; 640×480 gives 460800 bytes.
        byte[] frame = new byte[W * H * 3 / 2];
        // 128 is neutral chroma, so the chroma plane stays grey; the luma plane is overwritten
        // below.
        java.util.Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                // Maps frame pixel (x, y) to (H-1-y, x) in the turned frame, then into the code by
                // subtracting the window's top-left. For example, with the window centred at (240,
                // 320) and side 200, pixel (220, 339) gives col 479-339-140 = 0 and row 220-220 =
                // 0, the code's top-left module.
                int col = H - 1 - y - (window.centerX() - side / 2), row = x - (window.centerY() - side / 2);
                // Pixels outside the window stay light.
                boolean dark = col >= 0 && row >= 0 && col < side && row < side && qr.get(col, row);
                frame[y * W + x] = (byte) (dark ? 0 : 255);
            }
        }
        // Hands the frame to the view as the camera's preview callback would, then idles so the
        // decoded result is acted on.
        view.onPreviewFrame(frame, camera);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void push(String payload) {
        // Builds the broadcast the push receiver takes, limited to this app's package, with the
        // message action and the payload as UTF-8 bytes.
        Intent intent = new Intent(PushManager.ACTION).setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra("action", PushManager.GET_MSG_DATA).putExtra("payload", payload.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** No network: new connections go through a proxy where nothing listens, and none stays open. */
    private static void offline(boolean off) {
        // Clears the proxy settings first, so offline(false) leaves direct connections.
        for (String key : new String[]{"http.proxyHost", "http.proxyPort", "http.nonProxyHosts"}) {
            System.clearProperty(key);
        }
        if (off) {
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", "1");
            System.setProperty("http.nonProxyHosts", ""); // empty: not even the loopback address goes direct
        }
        // Pooled connections made earlier would skip the proxy, so all are dropped.
        OkHttpUtils.getInstance().getOkHttpClient().connectionPool().evictAll();
    }

    private static String decode(Bitmap bitmap) throws Exception {
        // Reads all ARGB pixels row by row and decodes them as a QR code; ZXing throws if it finds
        // none.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
    }

    /**
     * Searches depth-first, root first, and returns null when no view of the type is in the tree.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
