/*
 * Exercises the settings screen reached from the home page's setting button, once without a
 * session and once with one. Without a session it checks the about page's version, the hotline
 * dialog's call intent and the terms page, and that feedback redirects to login. With a session it
 * sends feedback, reads it back from the server's /stub/feedback list, then logs out and checks
 * that the old token is refused. The last test makes the server report version 2 to drive the
 * update download, and restores 1 in a finally block.
 */
package com.talnemex.uupark.user.account;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.talnemex.uupark.user.LecoConstant;
import com.talnemex.uupark.user.R;
import com.talnemex.uupark.user.TestSupport;
import com.talnemex.uupark.user.activity.AboutUsActivity;
import com.talnemex.uupark.user.activity.FeedbackActivity;
import com.talnemex.uupark.user.activity.HomePageActivity;
import com.talnemex.uupark.user.activity.LawActivity;
import com.talnemex.uupark.user.activity.LoginActivity;
import com.talnemex.uupark.user.activity.SettingActivity;
import com.talnemex.uupark.user.cache.UserCache;
import com.talnemex.uupark.user.model.session.MobileUserSession;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static com.talnemex.uupark.user.TestSupport.post;
import static com.talnemex.uupark.user.TestSupport.text;
import static com.talnemex.uupark.user.TestSupport.waitFor;
import static com.talnemex.uupark.user.TestSupport.waitForToast;
import static com.talnemex.uupark.user.TestSupport.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen from the side menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {
    /**
     * The Robolectric application; the call intent started from the hotline dialog is read from
     * it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void aboutHotlineTermsAndFeedbackWithoutSession() {
        // startApp(null) opens home with no session, so the logout row must be hidden.
        SettingActivity setting = openSettings(TestSupport.startApp(null).get());
        assertFalse(setting.findViewById(R.id.logout).isShown());

        setting.findViewById(R.id.about_us).performClick();
        AboutUsActivity about = TestSupport.next(setting, AboutUsActivity.class);
        assertEquals("版本号：1.0", text(about, R.id.version));

        setting.findViewById(R.id.custom_service).performClick();
        TextView hotline = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.hotline);
        hotline.performClick();
        // The call is read from the application's started activities, not from the settings
        // activity's.
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The dialed Uri is the shown hotline text with a tel: prefix.
        assertEquals("tel:" + hotline.getText(), call.getData().toString());

        setting.findViewById(R.id.tiaokuan).performClick();
        LawActivity law = TestSupport.next(setting, LawActivity.class);
        assertEquals("服务条款", text(law, R.id.title));
        // The terms page shows the R.string.law text in some view of its window.
        assertNotNull(withText(law.getWindow().getDecorView(), law.getString(R.string.law)));

        setting.findViewById(R.id.feedback).performClick();
        // Feedback checks for a session first: with none, it gives a toast and starts
        // LoginActivity instead of the form.
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        TestSupport.next(setting, LoginActivity.class);
    }

    @Test
    public void feedbackAndLogoutWithSession() throws Exception {
        String phone = TestSupport.newUser();
        ActivityController<HomePageActivity> home = TestSupport.startApp(phone);
        SettingActivity setting = openSettings(home.get());
        setting.findViewById(R.id.feedback).performClick();
        FeedbackActivity feedback = TestSupport.next(setting, FeedbackActivity.class);
        feedback.findViewById(R.id.submit).performClick();
        assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());
        ((EditText) feedback.findViewById(R.id.feedback)).setText("扫码后没有出票 " + phone);
        feedback.findViewById(R.id.submit).performClick();
        waitForToast("反馈成功");
        assertTrue(feedback.isFinishing());
        // The server returns every feedback it has received, newest last.
        JSONArray received = post("/stub/feedback").getJSONArray("data");
        assertEquals(phone, received.getJSONObject(received.length() - 1).getString("phone"));
        assertEquals("扫码后没有出票 " + phone, received.getJSONObject(received.length() - 1).getString("content"));

        // The session is kept before logout so that its old token can be tried afterwards.
        MobileUserSession session = UserCache.getInstance(app).getmUserSession();
        assertTrue(setting.findViewById(R.id.logout).isShown());
        setting.findViewById(R.id.logout).performClick();
        waitFor(setting::isFinishing);
        assertNull(UserCache.getInstance(app).getmUserSession());
        // -201 is the code the server returns for a token it no longer accepts.
        assertEquals(-201, post("/mobile/api/user/access/userPersonalInfo.htm", "user_id", "" + session.getUser().getId(),
                "client_type", "android", "token", session.getToken()).getInt("code"));
        // The header shows 点击登录 only after this pause and resume.
        home.pause().resume();
        assertEquals("点击登录", text(home.get(), R.id.user_phone));
    }

    @Test
    public void checkVersionSaysLatestOrDownloadsTheUpdateWithoutInstallingAStrangeFile() throws Exception {
        SettingActivity setting = openSettings(TestSupport.startApp(null).get());
        setting.findViewById(R.id.check_version).performClick();
        // Version 1 from the server means there is no update.
        waitForToast("已是最新版本");

        // Makes the server report version 2, so the check offers 立即更新.
        post("/stub/version", "version_code", "2");
        try {
            setting.findViewById(R.id.check_version).performClick();
            waitFor(() -> withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "立即更新") != null);
            withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "立即更新").performClick();
            // The download shows a ProgressDialog and dismisses it when done, which ends the wait.
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && !ShadowDialog.getLatestDialog().isShowing());
        } finally {
            // Restored even when a wait fails, so the server reports version 1 again.
            post("/stub/version", "version_code", "1");
        }
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        File apk = new File(LecoConstant.SDCARD_apk, "uupark_user2.apk");
        // Max is the file size in whole KB: a 2,048,000-byte file gives 2000. Progress equal to
        // max means the whole file was counted.
        assertEquals(apk.length() / 1024, progress.getMax());
        assertEquals(progress.getMax(), progress.getProgress());
        assertTrue(progress.getMax() > 0);
        // peek leaves the intent in the queue; either nothing was started or it was not an
        // ACTION_VIEW of the downloaded file.
        Intent started = shadowOf(app).peekNextStartedActivity();
        assertTrue(started == null || !Intent.ACTION_VIEW.equals(started.getAction()));
    }

    private static SettingActivity openSettings(HomePageActivity home) {
        // The click only records the intent; next builds SettingActivity from home's started
        // intents.
        home.findViewById(R.id.setting).performClick();
        return TestSupport.next(home, SettingActivity.class);
    }
}
