/*
 * Drives the account screens under Robolectric against the HTTP server used by TestSupport. It
 * covers silent login at start, login field checks, the logged-out menu, registration with its SMS
 * code countdown and autofill, and password reset and change. Each test creates its own user with
 * a fresh phone and uses the real activities through clicks and typed text. It checks outcomes
 * both in the app's caches and by calling the server directly. Statics are cleared before each
 * test, so no session leaks between tests.
 */
package com.talnemex.uupark.user.account;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.EditText;

import com.talnemex.uupark.user.R;
import com.talnemex.uupark.user.TestSupport;
import com.talnemex.uupark.user.activity.HomePageActivity;
import com.talnemex.uupark.user.activity.LoginActivity;
import com.talnemex.uupark.user.activity.RegisterActivity;
import com.talnemex.uupark.user.cache.UserCache;
import com.talnemex.uupark.user.model.TUser;
import com.talnemex.uupark.user.model.session.MobileUserSession;
import com.talnemex.uupark.user.util.ACache;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

import static com.talnemex.uupark.user.TestSupport.post;
import static com.talnemex.uupark.user.TestSupport.text;
import static com.talnemex.uupark.user.TestSupport.waitFor;
import static com.talnemex.uupark.user.TestSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start-up login, login, register, passwords, menu without a session. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void silentLoginAtStartUploadsThePushClientId() throws Exception {
        String phone = TestSupport.newUser();
        // A one-element array lets the anonymous receiver store the client id the push broadcast
        // carries.
        final String[] clientId = new String[1];
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                clientId[0] = intent.getStringExtra("clientid");
            }
        }, new IntentFilter("com.igexin.sdk.action.PUSH"));

        // A cached password is expected to be removed by start-up login, as checked below.
        ACache.get(app).put("pwd", "123456"); // as an earlier version kept it
        TestSupport.startApp(phone).get();
        final MobileUserSession session = UserCache.getInstance(app).getmUserSession();
        assertEquals(phone, session.getUser().getPhone());
        assertNull(ACache.get(app).getAsString("pwd"));
        // Waits until the server reports, for this user, the same push_id the push broadcast
        // carried, showing the app uploaded it.
        waitFor(() -> clientId[0] != null && clientId[0].equals(
                post("/stub/pushInfo", "user_id", "" + session.getUser().getId()).getJSONObject("data").optString("push_id")));
    }

    @Test
    public void loginFromMenuHeaderChecksFieldsAndStoresSessionAndFirstCar() throws Exception {
        String phone = TestSupport.newUser();
        // A car is added on the server first, so the login can store it as the first car.
        JSONObject s = post("/mobile/api/user/open/userLogin.htm", "phone", phone, "password", "123456").getJSONObject("data");
        post("/mobile/api/user/access/userAddCar.htm", "user_id", "" + s.getJSONObject("user").getInt("id"), "client_type", "android",
                "token", s.getString("token"), "province", "渝", "car_no", "a12345", "car_type", "1");
        HomePageActivity home = TestSupport.startApp(null).get();
        home.findViewById(R.id.user_info).performClick();
        LoginActivity login = TestSupport.next(home, LoginActivity.class);

        // Empty fields are checked in order, phone then password, before any request is made.
        login.findViewById(R.id.login).performClick();
        assertEquals("请输入您的手机号", ShadowToast.getTextOfLatestToast());
        type(login, R.id.phone, phone);
        login.findViewById(R.id.login).performClick();
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        type(login, R.id.pwd, "654321");
        login.findViewById(R.id.login).performClick();
        // A wrong password keeps the login screen open.
        waitForToast("手机号或密码错误");
        assertFalse(login.isFinishing());

        type(login, R.id.pwd, "123456");
        login.findViewById(R.id.login).performClick();
        waitFor(login::isFinishing);
        MobileUserSession session = UserCache.getInstance(app).getmUserSession();
        ACache cache = ACache.get(app);
        assertEquals(phone, session.getUser().getPhone());
        assertEquals("" + session.getUser().getId(), cache.getAsString("user_id"));
        assertEquals(phone, ((TUser) cache.getAsObject("user")).getPhone());
        // Expects the province joined to the uppercased car number of the car added above.
        assertEquals("渝A12345", cache.getAsString("car"));
        assertNull(cache.getAsString("pwd"));
        // The cached token is accepted by an authenticated call, so the stored session is live.
        assertEquals(200, post("/mobile/api/user/access/userPersonalInfo.htm", "user_id", cache.getAsString("user_id"),
                "client_type", "android", "token", cache.getAsString("token")).getInt("code"));

        // Delivers login's result code to home by hand, as the two activities were built
        // separately; home then shows the phone.
        shadowOf(home).receiveResult(new Intent(home, LoginActivity.class), shadowOf(login).getResultCode(), null);
        assertEquals(phone, text(home, R.id.user_phone));
    }

    @Test
    public void menuEntriesWithoutSessionAskForLogin() {
        HomePageActivity home = TestSupport.startApp(null).get();
        assertEquals("点击登录", text(home, R.id.user_phone));
        // Each entry must both show a toast and start the login screen.
        for (int id : new int[]{R.id.my_wallet, R.id.park_record, R.id.car_manage, R.id.msg_center, R.id.alert_pwd}) {
            // Clears toasts so each check sees this click's toast, not the previous one.
            ShadowToast.reset();
            home.findViewById(id).performClick();
            assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
            assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void registerWithSmsCodeThenLogIn() throws Exception {
        // A fresh phone, built like newUser's but never registered.
        String phone = "137" + String.format("%08d", (System.nanoTime() / 1000) % 100000000);
        HomePageActivity home = TestSupport.startApp(null).get();
        home.findViewById(R.id.user_info).performClick();
        LoginActivity login = TestSupport.next(home, LoginActivity.class);
        login.findViewById(R.id.register).performClick();
        RegisterActivity register = TestSupport.next(login, RegisterActivity.class);
        assertEquals("注册", text(register, R.id.title));

        register.findViewById(R.id.register).performClick();
        assertEquals("请先输入手机号", ShadowToast.getTextOfLatestToast());
        // Eleven digits starting with 12 are rejected on the screen, before any request.
        type(register, R.id.phone, "12345678901");
        register.findViewById(R.id.get_code).performClick();
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());

        type(register, R.id.phone, phone);
        register.findViewById(R.id.get_code).performClick();
        // The countdown starts at 60 s once the code request succeeds, so the test waits for that
        // text before moving looper time.
        waitFor(() -> "60秒".equals(text(register, R.id.get_code)));
        // One second of looper time shows 59 s with the button disabled; after the other 59 s the
        // button reads 重新获取 and is enabled again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("59秒", text(register, R.id.get_code));
        assertFalse(register.findViewById(R.id.get_code).isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertEquals("重新获取", text(register, R.id.get_code));
        assertTrue(register.findViewById(R.id.get_code).isEnabled());
        String code = post("/stub/sms", "phone", phone).getJSONObject("data").getString("code");

        // Types a wrong six-digit code, the real one plus one with wrap-around; e.g. 123456
        // becomes 123457 and 999999 becomes 000000.
        type(register, R.id.verification_code, String.format("%06d", (Integer.parseInt(code) + 1) % 1000000));
        // These checks run on the screen in order: missing confirmation, mismatch, length under 6;
        // only the last submission reaches the server, where the code fails.
        submitPasswords(register, "654321", "");
        assertEquals("请输入确认密码", ShadowToast.getTextOfLatestToast());
        submitPasswords(register, "654321", "654322");
        assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
        submitPasswords(register, "54321", "54321");
        assertEquals("密码不能低于6位", ShadowToast.getTextOfLatestToast());
        submitPasswords(register, "654321", "654321");
        waitForToast("验证码错误");

        // Sends the incoming-SMS broadcast; the register screen is expected to take the code from
        // the message text into the code field.
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        sms.putExtra("pdus", new Object[]{smsPdu("106900000000", "【UU停车】您的验证码是" + code + "，5分钟内有效。")});
        app.sendBroadcast(sms);
        // idle runs the receiver on the main looper before the field is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(code, text(register, R.id.verification_code));

        register.findViewById(R.id.register).performClick();
        waitForToast("注册成功");
        assertTrue(register.isFinishing());
        // Logging in with the new password shows the account exists.
        assertEquals(200, post("/mobile/api/user/open/userLogin.htm", "phone", phone, "password", "654321").getInt("code"));
    }

    @Test
    public void forgotPasswordFromLoginThenNewPasswordLogsIn() throws Exception {
        String phone = TestSupport.newUser();
        HomePageActivity home = TestSupport.startApp(null).get();
        home.findViewById(R.id.user_info).performClick();
        LoginActivity login = TestSupport.next(home, LoginActivity.class);
        login.findViewById(R.id.forget_pwd).performClick();
        RegisterActivity forgot = TestSupport.next(login, RegisterActivity.class);
        assertEquals("忘记密码", text(forgot, R.id.title));
        // The tg view is hidden in forgot-password mode.
        assertFalse(forgot.findViewById(R.id.tg).isShown());

        type(forgot, R.id.phone, phone);
        changePassword(forgot, phone, "abc123");

        type(login, R.id.phone, phone);
        type(login, R.id.pwd, "abc123");
        login.findViewById(R.id.login).performClick();
        waitFor(login::isFinishing);
        assertEquals(phone, UserCache.getInstance(app).getmUserSession().getUser().getPhone());
    }

    @Test
    public void changePasswordFromMenuUsesTheSessionPhone() throws Exception {
        String phone = TestSupport.newUser();
        HomePageActivity home = TestSupport.startApp(phone).get();
        home.findViewById(R.id.alert_pwd).performClick();
        RegisterActivity change = TestSupport.next(home, RegisterActivity.class);
        assertEquals("修改密码", text(change, R.id.title));
        // The phone is shown masked, first three and last four digits kept; e.g. 13912345678 shows
        // as 139****5678.
        assertEquals(phone.substring(0, 3) + "****" + phone.substring(7), text(change, R.id.phone));
        assertFalse(change.findViewById(R.id.phone).isEnabled());

        changePassword(change, phone, "xyz789");
        assertEquals(200, post("/mobile/api/user/open/userLogin.htm", "phone", phone, "password", "xyz789").getInt("code"));
        // The old password now fails with -200.
        assertEquals(-200, post("/mobile/api/user/open/userLogin.htm", "phone", phone, "password", "123456").getInt("code"));
    }

    /** Asks for a code, types the one the phone received and the new password twice. */
    private static void changePassword(RegisterActivity screen, String phone, String pwd) throws Exception {
        screen.findViewById(R.id.get_code).performClick();
        waitFor(() -> "60秒".equals(text(screen, R.id.get_code)));
        type(screen, R.id.verification_code, post("/stub/sms", "phone", phone).getJSONObject("data").getString("code"));
        submitPasswords(screen, pwd, pwd);
        // The toast must read exactly 成功; then the screen must have finished and no password be
        // cached.
        waitForToast("成功");
        assertTrue(screen.isFinishing());
        assertNull(ACache.get(screen).getAsString("pwd"));
    }

    private static void submitPasswords(RegisterActivity screen, String pwd, String repwd) {
        type(screen, R.id.pwd, pwd);
        type(screen, R.id.repwd, repwd);
        screen.findViewById(R.id.register).performClick();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** An SMS as the radio hands it over: a GSM SMS-DELIVER PDU without SMSC, text in UCS2. */
    private static byte[] smsPdu(String from, String body) throws Exception {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(new byte[]{0x00, 0x04, (byte) from.length(), (byte) 0x81});
        // Odd-length numbers are padded with F so the digits pair up.
        String digits = from.length() % 2 == 0 ? from : from + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            // Each pair is written swapped, the second digit in the high nibble; e.g. 10 becomes
            // 0x01 and 69 becomes 0x96.
            pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        pdu.write(new byte[]{0x00, 0x08, 0x52, 0x10, 0x71, 0x21, 0x43, 0x00, 0x23});
        // UTF-16BE gives two bytes per character, and the byte count is written before the text in
        // a single byte, so bodies stay within 127 characters.
        byte[] text = body.getBytes("UTF-16BE");
        pdu.write(text.length);
        pdu.write(text);
        return pdu.toByteArray();
    }
}
