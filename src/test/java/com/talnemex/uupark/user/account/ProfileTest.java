/*
 * Drives the personal-info screen under Robolectric against the server that TestSupport.post
 * reaches. The first test seeds a profile through the server API and opens the screen from the
 * home page. It then edits each field through its own dialog, popup or child activity, submits,
 * and reads the saved values back from the server. The second test makes the app's token stale by
 * logging the same phone in again directly. It then checks that the screen hands off to
 * LoginActivity and reloads once that result comes back. Each test starts from TestSupport.reset()
 * and a fresh user.
 */
package com.talnemex.uupark.user.account;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;

import com.talnemex.uupark.user.R;
import com.talnemex.uupark.user.TestSupport;
import com.talnemex.uupark.user.activity.AlertNameActivity;
import com.talnemex.uupark.user.activity.HomePageActivity;
import com.talnemex.uupark.user.activity.LoginActivity;
import com.talnemex.uupark.user.activity.PersonalActivity;
import com.talnemex.uupark.user.cache.UserCache;
import com.zhy.http.okhttp.OkHttpUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import okhttp3.Dispatcher;

import static com.talnemex.uupark.user.TestSupport.post;
import static com.talnemex.uupark.user.TestSupport.text;
import static com.talnemex.uupark.user.TestSupport.waitFor;
import static com.talnemex.uupark.user.TestSupport.waitForToast;
import static com.talnemex.uupark.user.TestSupport.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The profile screen, and what an expired session does to it. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    /**
     * The Robolectric application, used to read the latest popup window and the user cache.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void profileShowsAndSavesNameSexBirthdayAndHead() throws Exception {
        // This login is posted before startApp, so the app's own login that follows is the newest
        // and its token stays valid.
        String phone = TestSupport.newUser();
        JSONObject s = login(phone);
        // Sex "0" is what the screen later shows as 女, and the head path gives the screen a
        // picture to load.
        post("/mobile/api/user/access/userCompleteInfo.htm", "user_id", s.getJSONObject("user").getString("id"), "client_type", "android",
                "token", s.getString("token"), "head_img", "/upload/park1.png", "name", "张三", "sex", "0", "birthday", "1990-05-12");
        HomePageActivity home = TestSupport.startApp(phone).get();
        home.findViewById(R.id.user_info).performClick();
        // The click only records an intent; the activity is built from it by hand, and the
        // controller is kept for the recreate below.
        ActivityController<PersonalActivity> screen = Robolectric.buildActivity(PersonalActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        PersonalActivity personal = screen.get();
        // The profile arrives asynchronously, so the name is polled rather than read at once.
        waitFor(() -> "张三".equals(text(personal, R.id.user_name)));
        assertEquals("女", text(personal, R.id.user_gender));
        assertEquals("1990-05-12", text(personal, R.id.user_birth));
        ImageView head = (ImageView) personal.findViewById(R.id.user_head);
        // Picasso wraps the images it sets in a PicassoDrawable, so matching that class name shows
        // the head came through Picasso.
        waitFor(() -> head.getDrawable() != null && head.getDrawable().getClass().getSimpleName().equals("PicassoDrawable"));

        // With nothing changed, submit gives a toast right away, and it is read without waiting.
        personal.findViewById(R.id.submit).performClick();
        assertEquals("您并未出做任何修改", ShadowToast.getTextOfLatestToast());

        personal.findViewById(R.id.name_item).performClick();
        Intent nameRequest = shadowOf(personal).getNextStartedActivity();
        // The child is built from the request intent, and its result is handed back by hand with
        // receiveResult, because Robolectric does not pass it between activities.
        AlertNameActivity alert = Robolectric.buildActivity(AlertNameActivity.class, nameRequest).setup().get();
        ((EditText) alert.findViewById(R.id.name)).setText("李四");
        alert.findViewById(R.id.submit).performClick();
        assertTrue(alert.isFinishing());
        shadowOf(personal).receiveResult(nameRequest, shadowOf(alert).getResultCode(), shadowOf(alert).getResultIntent());
        assertEquals("李四", text(personal, R.id.user_name));

        personal.findViewById(R.id.sex_item).performClick();
        // The sex choice is a dialog; tapping 男 updates the text at once, and the server later
        // stores it as 1.
        withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "男").performClick();
        assertEquals("男", text(personal, R.id.user_gender));

        personal.findViewById(R.id.birth_item).performClick();
        PopupWindow date = shadowOf(app).getLatestPopupWindow();
        // The birthday popup's second child holds three NumberPickers, in year, month and day
        // order.
        ViewGroup wheels = (ViewGroup) ((ViewGroup) date.getContentView()).getChildAt(1);
        ((NumberPicker) wheels.getChildAt(0)).setValue(1988);
        ((NumberPicker) wheels.getChildAt(1)).setValue(2);
        ((NumberPicker) wheels.getChildAt(2)).setValue(29);
        withText(date.getContentView(), "确定").performClick();
        assertEquals("1988-02-29", text(personal, R.id.user_birth));

        // A real 640×480 PNG in the public Pictures directory gives the file Uri below a file it
        // can read.
        File picked = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "picked.png");
        picked.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        pick(personal, Uri.parse("content://media/external/images/media/1")); // a picture its provider gives no file for
        // This pick comes after the one with no file, so a successful upload shows that a failed
        // pick still leaves the screen able to take the next one.
        pick(personal, Uri.fromFile(picked));

        personal.findViewById(R.id.submit).performClick();
        waitForToast("修改成功");
        // The token comes from the app's cache and not from s, because the app's own login made
        // s's token stale.
        JSONObject user = post("/mobile/api/user/access/userPersonalInfo.htm", "user_id", s.getJSONObject("user").getString("id"),
                "client_type", "android", "token", UserCache.getInstance(app).getmUserSession().getToken()).getJSONObject("data");
        assertEquals("李四", user.getString("name"));
        assertEquals(1, user.getInt("sex"));
        assertTrue(user.getString("birthday").startsWith("1988-02-29"));
        // The server renames uploads; the pattern accepts any prefix, then leco_, digits and .png.
        assertTrue(user.getString("head_img").matches("/upload/.*leco_\\d+\\.png"));

        // a head picked before the screen is rebuilt (a rotation) is the one submit uploads
        pick(personal, Uri.fromFile(picked));
        // recreate destroys the activity and rebuilds it from saved state, and the same controller
        // yields the new instance.
        PersonalActivity rotated = screen.recreate().get();
        waitFor(() -> "李四".equals(text(rotated, R.id.user_name)));
        ShadowToast.reset();
        rotated.findViewById(R.id.submit).performClick();
        waitForToast("修改成功");
        String newHead = post("/mobile/api/user/access/userPersonalInfo.htm", "user_id", s.getJSONObject("user").getString("id"),
                "client_type", "android", "token", UserCache.getInstance(app).getmUserSession().getToken()).getJSONObject("data").getString("head_img");
        // A path different from the first upload shows that a new file was sent, not the old head
        // kept.
        assertTrue(newHead.matches("/upload/.*leco_\\d+\\.png") && !newHead.equals(user.getString("head_img")));
    }

    /** 选择头像 → 从相册选择, and the gallery answers with the picture. */
    private static void pick(PersonalActivity personal, Uri picture) {
        // The head item opens a dialog, and its 从相册选择 choice starts an ACTION_GET_CONTENT request.
        personal.findViewById(R.id.head_item).performClick();
        withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "从相册选择").performClick();
        Intent pick = shadowOf(personal).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The gallery's reply is faked as RESULT_OK with the picture as the intent data.
        shadowOf(personal).receiveResult(pick, PersonalActivity.RESULT_OK, new Intent().setData(picture));
    }

    @Test
    public void expiredSessionOnProfileAsksForLoginAgain() throws Exception {
        String phone = TestSupport.newUser();
        HomePageActivity home = TestSupport.startApp(phone).get();
        login(phone); // another device logs in: this one's token is no longer valid
        home.findViewById(R.id.user_info).performClick();
        PersonalActivity personal = TestSupport.next(home, PersonalActivity.class);
        // Opening the profile with the stale token makes the app drop its cached session; the poll
        // waits for that asynchronous reply.
        waitFor(() -> UserCache.getInstance(app).getmUserSession() == null);
        Intent ask = shadowOf(personal).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), ask.getComponent().getClassName());
        // The profile stays open underneath so that it can receive the login result.
        assertFalse(personal.isFinishing());

        JSONObject s = login(phone); // the other device names the user; this one logs in again and the profile reloads
        post("/mobile/api/user/access/userCompleteInfo.htm", "user_id", s.getJSONObject("user").getString("id"), "client_type", "android",
                "token", s.getString("token"), "name", "王五");
        // LoginActivity is built from the very intent the profile started, so its result answers
        // that request.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class, ask).setup().get();
        ((EditText) again.findViewById(R.id.phone)).setText(phone);
        ((EditText) again.findViewById(R.id.pwd)).setText("123456");
        again.findViewById(R.id.login).performClick();
        waitFor(again::isFinishing);
        // The data is null: only the result code drives the profile's reload.
        shadowOf(personal).receiveResult(ask, shadowOf(again).getResultCode(), null);
        // The name set through the other login shows that the profile fetched again after the
        // result.
        waitFor(() -> "王五".equals(text(personal, R.id.user_name)));

        // the session ends elsewhere again: a submit drops it, and the next one asks for the login instead of sending;
        // the session is asked for while its refresh is on its way, which sends no second one
        login(phone);
        personal.findViewById(R.id.sex_item).performClick();
        withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "女").performClick();
        personal.findViewById(R.id.submit).performClick();
        waitFor(() -> UserCache.getInstance(app).getmUserSession() == null);
        // The dispatcher of the shared OkHttpUtils client counts the calls still in flight.
        Dispatcher calls = OkHttpUtils.getInstance().getOkHttpClient().dispatcher();
        while (calls.runningCallsCount() > 0) {
            Thread.sleep(10); // the refresh's reply has come, but the app has not read it yet
        }
        personal.findViewById(R.id.submit).performClick();
        // The second submit started no call and went to LoginActivity instead.
        assertEquals(0, calls.runningCallsCount());
        assertEquals(LoginActivity.class.getName(), shadowOf(personal).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Logs in through the open API with the fixed test password; each call issues a new token and
     * so ends any older session of that phone.
     */
    private static JSONObject login(String phone) throws Exception {
        return post("/mobile/api/user/open/userLogin.htm", "phone", phone, "password", "123456").getJSONObject("data");
    }
}
