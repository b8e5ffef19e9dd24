/*
 * Gives the Robolectric tests shared helpers: clearing process-wide statics, creating users and
 * sessions by direct HTTP calls to the server named by the uupark.server system property, running
 * the main looper until a condition holds, and finding views by text. Network replies reach the
 * app on the main looper, so every helper that waits goes through waitFor, which alternates looper
 * time and real sleeps. startApp and login both leave a session in UserCache. startApp does it
 * through values the splash screen reads from the cache, and login through the app's own login
 * call.
 */
package com.talnemex.uupark.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talnemex.uupark.user.activity.HomePageActivity;
import com.talnemex.uupark.user.activity.SplashActivity;
import com.talnemex.uupark.user.util.ACache;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

/** Helpers shared by the tests: waiting on the main looper, the server stand-in's test-only calls, finding views. */
public final class TestSupport {
    /**
     * Static helpers only.
     */
    private TestSupport() {
    }

    /** Forgets the process-wide singletons (the session holder, the image loader), as a new process would: Robolectric keeps statics between tests. */
    public static void reset() throws Exception {
        // Reflection sets each private static field to null, so the next getInstance or Picasso
        // use builds a fresh object; a renamed field makes this throw NoSuchFieldException.
        java.lang.reflect.Field cache = com.talnemex.uupark.user.cache.UserCache.class.getDeclaredField("mCache");
        cache.setAccessible(true);
        cache.set(null, null);
        java.lang.reflect.Field picasso = com.squareup.picasso.Picasso.class.getDeclaredField("singleton");
        picasso.setAccessible(true);
        picasso.set(null, null);
    }

    /** Registers a new user on the server stand-in (password 123456) and returns the phone. */
    public static String newUser() throws Exception {
        // A phone unique per run: 139 plus the last eight digits of nanoTime in microseconds,
        // zero-padded; e.g. 1234567890123 gives 13967890123.
        String phone = "139" + String.format("%08d", (System.nanoTime() / 1000) % 100000000);
        // A code must be requested first; /stub/sms then returns the code sent to that phone.
        post("/mobile/api/open/sendVerifyCode.htm", "phone", phone, "type", "0");
        String code = post("/stub/sms", "phone", phone).getJSONObject("data").getString("code");
        JSONObject reply = post("/mobile/api/user/open/userRegist.htm", "phone", phone, "verify_code", code,
                "password", "123456", "password2", "123456", "spread_no", "");
        // Any reply code other than 200 fails the test with the whole reply.
        if (reply.getInt("code") != 200) {
            throw new AssertionError(reply.toString());
        }
        return phone;
    }

    /**
     * The app's start: the splash screen, after its 2 s, opens home. With a phone, the session an earlier login left
     * (phone, user id and token) is cached first, so the splash screen restores it on its own, and home opens once the
     * session is there.
     */
    public static ActivityController<HomePageActivity> startApp(String phone) {
        final android.content.Context app = RuntimeEnvironment.getApplication();
        if (phone != null) {
            try {
                // Logs in over HTTP and caches the phone, user id and token that the splash screen
                // reads at start; the password is not cached.
                JSONObject s = post("/mobile/api/user/open/userLogin.htm", "phone", phone, "password", "123456").getJSONObject("data");
                ACache.get(app).put("phone", phone);
                ACache.get(app).put("user_id", "" + s.getJSONObject("user").getInt("id"));
                ACache.get(app).put("token", s.getString("token"));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The same 2 s the splash waits before starting home.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent intent = Shadows.shadowOf(splash).getNextStartedActivity();
        // This started intent is reused below, so home gets the same extras the splash gave it.
        assertEquals(HomePageActivity.class.getName(), intent.getComponent().getClassName());
        if (phone != null) {
            // Home is built only once the restored session exists, so it renders logged in.
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return com.talnemex.uupark.user.cache.UserCache.getInstance(app).getmUserSession() != null;
                }
            });
        }
        // Returned as a controller already set up, so callers can still drive the rest of its
        // lifecycle.
        return Robolectric.buildActivity(HomePageActivity.class, intent).setup();
    }

    /** Logs in through the app's UserCache. */
    public static com.talnemex.uupark.user.model.session.MobileUserSession login(android.content.Context context, String phone) {
        final com.talnemex.uupark.user.cache.UserCache cache = com.talnemex.uupark.user.cache.UserCache.getInstance(context);
        // Uses the password newUser registers; the reply arrives asynchronously, hence the wait.
        cache.login(phone, "123456");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cache.getmUserSession() != null;
            }
        });
        return cache.getmUserSession();
    }

    /** Gives the user a balance the only way the server allows: a recharge order that the payment provider reports paid. */
    public static void credit(com.talnemex.uupark.user.model.session.MobileUserSession session, int productId) throws Exception {
        // The order is created with the session's user id and token; /stub/rechargePaid then marks
        // that order paid by its id.
        JSONObject order = post("/mobile/api/user/access/userRecharge.htm", "user_id", "" + session.getUser().getId(),
                "client_type", "android", "token", session.getToken(), "product_id", "" + productId, "pay_way", "alipay");
        post("/stub/rechargePaid", "id", "" + order.getJSONObject("data").getInt("id"));
    }

    /**
     * Runs the main looper until the condition holds (network replies arrive on it), at most 15 s. The app's clock moves on
     * with the wait, so that delayed work of the app and its libraries (the image loader's batches) runs as it would.
     */
    public static void waitFor(Callable<Boolean> condition) {
        // The 15 s limit is wall-clock time, not looper time.
        long end = System.currentTimeMillis() + 15000;
        try {
            while (System.currentTimeMillis() < end) {
                // Each round moves looper time 20 ms and then sleeps 20 ms of real time so network
                // threads can deliver, so both clocks advance together.
                Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                // Boolean.TRUE.equals treats a null result as not yet met.
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("condition not met in time");
    }

    /** A finger's vertical drag of dy pixels from the middle of the view (down, moves, up); the screen then draws. */
    public static void drag(View view, float dy) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        long t = android.os.SystemClock.uptimeMillis();
        // Starts from the view's centre, in its own coordinates.
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves 20 ms apart cover dy in equal steps; e.g. dy = -300 moves 30 px up per
            // step.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x, y + dy * i / 10, 0));
        }
        // The UP at 220 ms lands exactly dy from the start.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x, y + dy, 0));
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    public static void waitForToast(final String text) {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Compares only with the latest toast; a matching toast followed by another does
                // not count.
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /** POSTs form params to the server stand-in (a path under /uupark) and returns its JSON reply. */
    public static JSONObject post(String path, String... keyValues) throws Exception {
        StringBuilder body = new StringBuilder();
        // Takes name and value pairs; only values are URL-encoded, so names must already be
        // URL-safe.
        for (int i = 0; i < keyValues.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(keyValues[i]).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
        }
        // The path is appended to the base URL from the uupark.server system property, which must
        // be set for any call to work.
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("uupark.server") + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStream out = c.getOutputStream();
        out.write(body.toString().getBytes("UTF-8"));
        out.close();
        // For statuses of 400 and up the body is read from the error stream, so the JSON reply
        // still reaches the test.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Copies the whole body; it must be one JSON object, or the constructor below throws.
        for (int n; (n = in.read(buf)) > 0; ) {
            bytes.write(buf, 0, n);
        }
        in.close();
        return new JSONObject(bytes.toString("UTF-8"));
    }

    /** The activity that the given one started last, built and resumed. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        // getNextStartedActivity takes the intent off Robolectric's queue, so a second next for
        // the same start finds nothing and fails.
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        if (!expected.getName().equals(intent.getComponent().getClassName())) {
            fail("started " + intent.getComponent().getClassName() + ", expected " + expected.getName());
        }
        // Builds a new activity from that intent; the starting activity is not finished by this.
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** The first visible view under root whose text is the given text. */
    public static View withText(View root, String text) {
        // Depth-first in child order, so the first match in layout order wins; contentEquals also
        // matches spanned text, and views not shown are skipped.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText()) && root.isShown()) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Throws ClassCastException if the view is not a TextView, and NullPointerException if the
     * activity lacks the id.
     */
    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
