/*
 * Plays the push SDK's part by sending PushManager.ACTION broadcasts to the app's own package,
 * then inspects the shadow NotificationManager, each notification's content intent and the app's
 * broadcast log. The push method sends a message payload and idles the main looper so the receiver
 * runs. The clientId method sends a client id and joins the worker threads the receiver started.
 * In these payloads messageType 1000 leads to the wallet, 1001 to a park record and 1002 to the
 * message centre.
 */
package com.talnemex.uupark.user.message;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.igexin.sdk.PushManager;
import com.talnemex.uupark.user.activity.MsgCenterActivity;
import com.talnemex.uupark.user.activity.MyWalletActivity;
import com.talnemex.uupark.user.activity.RecordDetailActivity;
import com.talnemex.uupark.user.activity.ScanParkActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static com.talnemex.uupark.user.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The push service's broadcasts to GeTuiReceiver: messages become notifications, no client id is sent without a session. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        reset();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void pushMessagesPostNotifications() {
        push("{\"messageType\":1000,\"recharge_id\":7,\"park_order_id\":0,\"message\":\"充值50元\"}");
        // notification(1, …) also asserts that exactly one notification exists so far.
        Intent wallet = opens(notification(1, "充值成功", "充值50元"));
        assertEquals(MyWalletActivity.class.getName(), wallet.getComponent().getClassName());

        push("{\"messageType\":1001,\"recharge_id\":0,\"park_order_id\":42,\"message\":\"停车费12元\"}");
        // The first park notification is taken before the second 1001 push, so opening it
        // afterwards shows whether the later push changed its intent (id 42 against 43).
        Notification parked = notification(2, "停车完成", "停车费12元");
        push("{\"messageType\":1001,\"recharge_id\":0,\"park_order_id\":43,\"message\":\"停车费8元\"}");
        Intent record = opens(parked);
        assertEquals(RecordDetailActivity.class.getName(), record.getComponent().getClassName());
        assertEquals("each notification opens its own order", 42, record.getIntExtra("id", 0));
        // broadcast returns the earliest match, so the first park result must carry "42" as a
        // string extra.
        assertEquals("42", broadcast(ScanParkActivity.ACTION_PARK_RESULT).getStringExtra("id"));

        push("{\"messageType\":1002,\"recharge_id\":0,\"park_order_id\":0,\"message\":\"新消息\"}");
        // The count is four: the wallet notification, two park notifications and this one.
        Intent messages = opens(notification(4, "消息", "新消息"));
        assertEquals(MsgCenterActivity.class.getName(), messages.getComponent().getClassName());
        broadcast(MsgCenterActivity.ACTION_MSGLIST_RESULT);

        // The broadcast log size before the malformed push, for counting what that push adds.
        int sent = shadowOf(app).getBroadcastIntents().size();

        push("{\"messageType\":1002,\"park_order_id\":0,\"message\":\"缺少 recharge_id\"}");
        // A payload without recharge_id posts no notification, so the total stays at four.
        assertEquals(4, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().size());
        assertEquals("only the push itself", sent + 1, shadowOf(app).getBroadcastIntents().size());
    }

    @Test
    public void clientIdIsNotSentWhileLoggedOut() throws Exception {
        String phone = newUser();
        clientId("cid-out-" + phone);
        int userId = login(app, phone).getUser().getId();
        // A null push_id shows the client id sent before login was not stored for the user.
        assertTrue("nothing was sent while logged out", pushInfo(userId).isNull("push_id"));
    }

    private void push(String payload) {
        app.sendBroadcast(new Intent(PushManager.ACTION).setPackage(app.getPackageName())
                .putExtra("action", PushManager.GET_MSG_DATA).putExtra("payload", payload.getBytes(StandardCharsets.UTF_8)));
        // The receiver runs on the main looper, so idling it finishes its work before any
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends the client id as the push service does and lets the receiver's worker thread finish. */
    private void clientId(String cid) throws Exception {
        // The threads that exist before the broadcast, so only threads started by it are joined.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        app.sendBroadcast(new Intent(PushManager.ACTION).setPackage(app.getPackageName())
                .putExtra("action", PushManager.GET_CLIENTID).putExtra("clientid", cid));
        shadowOf(Looper.getMainLooper()).idle();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // "Thread-" is the default name of an unnamed Java thread. The 15-second join cap
            // keeps a stuck worker from hanging the test.
            if (!before.contains(t) && t.getName().startsWith("Thread-")) {
                t.join(15000);
            }
        }
    }

    private static JSONObject pushInfo(int userId) throws Exception {
        return post("/stub/pushInfo", "user_id", "" + userId).getJSONObject("data");
    }

    /** The count-th notification posted, checked for title and text. */
    private Notification notification(int count, String title, String text) {
        List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Asserting the total also catches extra notifications on every lookup.
        assertEquals(count, all.size());
        for (Notification n : all) {
            // Prepending "" turns a missing title into "null" instead of throwing.
            if (title.equals("" + n.extras.getCharSequence(Notification.EXTRA_TITLE))) {
                assertEquals(text, "" + n.extras.getCharSequence(Notification.EXTRA_TEXT));
                return n;
            }
        }
        throw new AssertionError("no notification " + title);
    }

    private static Intent opens(Notification n) {
        // The Intent the notification's PendingIntent was built from.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    private Intent broadcast(String action) {
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                return i;
            }
        }
        throw new AssertionError("no broadcast " + action);
    }
}
