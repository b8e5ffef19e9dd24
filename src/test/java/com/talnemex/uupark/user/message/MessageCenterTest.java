/*
 * Drives the message centre through the home screen's msg_center entry, using messages created for
 * a freshly logged-in user through a stub endpoint, and reads the server's list back to check read
 * flags and deletions. The setUp method logs in and keeps the session, whose user id and token the
 * send and server methods use. The open method stores the controller in screen so a test can
 * replay lifecycle steps later. The count and row methods read the list adapter, whose position 0
 * is the pull header, so message rows start at position 1.
 */
package com.talnemex.uupark.user.message;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.igexin.sdk.PushManager;
import com.talnemex.uupark.user.R;
import com.talnemex.uupark.user.activity.HomePageActivity;
import com.talnemex.uupark.user.activity.MsgCenterActivity;
import com.talnemex.uupark.user.model.session.MobileUserSession;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static com.talnemex.uupark.user.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The message centre from the side menu: paging, marking read, deleting. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MessageCenterTest {
    /**
     * Set by setUp for every test and used for the user id and token of each server call.
     */
    private MobileUserSession session;
    /**
     * Set by open; needed later to pause and resume the screen and to check that it is not
     * finishing.
     */
    private ActivityController<MsgCenterActivity> screen;

    @Before
    public void setUp() throws Exception {
        reset();
        session = login(RuntimeEnvironment.getApplication(), newUser());
    }

    @Test
    public void messagesComeTenAPageAndAreMarkedRead() throws Exception {
        // Twelve messages make one full page of ten plus a short second page of two, so both
        // paging and the end of the list are reachable.
        for (int i = 1; i <= 12; i++) {
            send("标题" + i);
        }
        PullToRefreshListView refresh = open();
        ListView list = refresh.getRefreshableView();
        waitFor(() -> count(list) == 10);
        // Position 1 is the newest message, because the server lists newest first and position 0
        // is the header.
        assertEquals("标题12", row(list, 1, R.id.msg_title));
        assertEquals("标题12的内容", row(list, 1, R.id.msg_content));
        // The row shows create_time exactly as the server sends it.
        assertEquals(server().getJSONObject(0).getString("create_time"), row(list, 1, R.id.msg_time));
        // Every message the server holds, not only the ten shown, must reach is_read 1. waitFor
        // polls because the marking arrives after the list.
        waitFor(() -> allRead(server()));

        drag(refresh, -400); // up to the list's end, then up again
        drag(refresh, -400);
        // The second page is appended, not swapped in: twelve rows, with 标题3 at position 10 and
        // 标题1 at position 12.
        waitFor(() -> count(list) == 12);
        assertEquals("标题3", row(list, 10, R.id.msg_title));
        assertEquals("标题1", row(list, 12, R.id.msg_title));
        // A further load would show a new loading dialog, so keeping this one lets the test detect
        // by identity that no request was made.
        Dialog loading = ShadowDialog.getLatestDialog();
        drag(refresh, -400);
        drag(refresh, -400);
        assertSame("a short page offers no more", loading, ShadowDialog.getLatestDialog());
        screen.pause().stop().restart().start().resume(); // leaving and coming back reloads page one
        // Back to ten rows, so page one replaced the twelve instead of being appended.
        waitFor(() -> count(list) == 10);

        send("标题13");
        drag(refresh, 400); // down, at the list's top
        // The pull at the top reloads page one with the new message first, and the row count stays
        // at ten.
        waitFor(() -> row(list, 1, R.id.msg_title).equals("标题13"));
        assertEquals(10, count(list));
        waitFor(() -> allRead(server()));

        send("标题14"); // the push of a new message reloads the open list
        // The intent copies the push service's broadcast, with a messageType 1002 payload of the
        // same form PushTest sends.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(PushManager.ACTION).setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra("action", PushManager.GET_MSG_DATA).putExtra("payload", "{\"messageType\":1002,\"recharge_id\":0,\"park_order_id\":0,\"message\":\"标题14\"}".getBytes("UTF-8")));
        waitFor(() -> row(list, 1, R.id.msg_title).equals("标题14"));
        // The push reloads the list in place without closing the screen.
        assertFalse(screen.get().isFinishing());
    }

    @Test
    public void deleteAsksFirst() throws Exception {
        send("留下");
        send("删掉");
        ListView list = open().getRefreshableView();
        waitFor(() -> count(list) == 2);

        // Position 1 with id 1 is the first row under the header, the newer message "删掉".
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertNotNull(withText(dialog, "删除该条消息?"));
        // Cancelling must leave both the list and the server untouched.
        withText(dialog, "取消").performClick();
        assertEquals(2, count(list));
        assertEquals(2, server().length());

        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        // A fresh click is needed because the first dialog was dismissed by 取消.
        withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定").performClick();
        waitForToast("删除成功");
        assertEquals(1, count(list));
        assertEquals("留下", row(list, 1, R.id.msg_title));
        assertEquals(1, server().length());
        assertEquals("留下", server().getJSONObject(0).getString("title"));
    }

    private PullToRefreshListView open() {
        HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
        home.findViewById(R.id.msg_center).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(MsgCenterActivity.class.getName(), intent.getComponent().getClassName());
        screen = Robolectric.buildActivity(MsgCenterActivity.class, intent).setup();
        return (PullToRefreshListView) screen.get().findViewById(R.id.list);
    }

    private void send(String title) throws Exception {
        // The content is the title plus "的内容", which the row check for msg_content relies on.
        post("/stub/message", "user_id", "" + session.getUser().getId(), "title", title, "content", title + "的内容");
    }

    /** The user's messages as the server holds them, newest first. */
    private JSONArray server() throws Exception {
        // A page size of 100 returns every message these tests create (at most fourteen) in one
        // call.
        return post("/mobile/api/user/access/userMessageList.htm", "user_id", "" + session.getUser().getId(), "client_type", "android",
                "token", session.getToken(), "page", "1", "pageSize", "100").getJSONObject("data").getJSONArray("result");
    }

    private static boolean allRead(JSONArray messages) throws Exception {
        for (int i = 0; i < messages.length(); i++) {
            if (messages.getJSONObject(i).getInt("is_read") != 1) {
                return false;
            }
        }
        return true;
    }

    /** Rows shown, without the pull header. */
    private static int count(ListView list) {
        // A missing adapter before the first load counts as zero rows; otherwise the header is
        // subtracted, for example an adapter count of 11 gives 10 rows.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - 1;
    }

    private static String row(ListView list, int position, int id) {
        // getView with no convertView builds a fresh row, so the text is what the adapter binds
        // for that position, whether or not the row is on screen.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
