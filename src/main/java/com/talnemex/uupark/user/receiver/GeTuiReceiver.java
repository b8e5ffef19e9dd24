/*
 * Handles broadcasts whose extras carry an integer "action" and dispatches on it. For a
 * pass-through message it parses the JSON payload. Depending on messageType, it shows a
 * notification whose tap opens the wallet, a parking record or the message centre. For parking and
 * user messages it also sends a broadcast naming the event. For a client-id event it uploads that
 * id, with the logged-in user's id and token, through userPushInfo. The static counter
 * sNotificationId gives each notification in the process its own id and PendingIntent request
 * code.
 */
package com.talnemex.uupark.user.receiver;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.bigkoo.alertview.AlertView;
import com.talnemex.uupark.user.R;
import com.talnemex.uupark.user.UrlConstant;
import com.talnemex.uupark.user.activity.MsgCenterActivity;
import com.talnemex.uupark.user.activity.MyWalletActivity;
import com.talnemex.uupark.user.activity.RecordDetailActivity;
import com.talnemex.uupark.user.cache.UserCache;
import com.talnemex.uupark.user.model.PushBean;
import com.talnemex.uupark.user.model.session.AbstractUserSession;
import com.talnemex.uupark.user.util.MLog;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class GeTuiReceiver extends BroadcastReceiver {
    private static final String TAG = "GeTuiReceiver";
    /**
     * Static, so it keeps counting across broadcasts while the process lives. It starts at 1000,
     * and each notify uses the current value and then increments it, so the first three
     * notifications get ids 1000, 1001 and 1002; a new process starts again at 1000.
     */
    private static int sNotificationId = 1000;

    private AlertView mAlertView;
    /**
     * Both fields are reassigned at the start of every onReceive, and the client-id thread and the
     * broadcasts below read them.
     */
    private UserCache mUserCache;
    private Context mContext;

    @Override
    public void onReceive(Context context, Intent intent) {
        String payload;
        String cid;

        Bundle bundle = intent.getExtras();
        Log.e(TAG, "cmd = " + bundle.getInt("action"));

        mUserCache = UserCache.getInstance(context);
        mContext = context;

        // A missing "action" extra reads as 0 and reaches default, so such a broadcast is ignored.
        switch (bundle.getInt("action")) {
            case 10001: // 透传消息
                byte[] payLoad = bundle.getByteArray("payload");
                if (payLoad != null) {
                    // new String uses the platform default charset, which is UTF-8 on Android.
                    payload = new String(payLoad);
                    Log.e(TAG, "Got emp Payload:" + payload);
                    try {
                        JSONObject jsonObject = new JSONObject(payload);
                        // getInt and getString throw JSONException when a key is missing or not
                        // convertible, which skips the whole switch. A payload lacking any of
                        // messageType, recharge_id, park_order_id or message therefore gives no
                        // notification and no broadcast, and the exception is only printed. A
                        // numeric string such as "12" is accepted by getInt.
                        int messageType = jsonObject.getInt("messageType");

                        int recharge_id = jsonObject.getInt("recharge_id");//充值记录id
                        int park_order_id = jsonObject.getInt("park_order_id");//停车的id
                        String strMsg = jsonObject.getString("message");
                        Log.e(TAG, "Got emp Payload:" + payload);
                        if (!TextUtils.isEmpty(payload)) {
                            // Any type other than 1000, 1001 or 1002 falls to default and is
                            // dropped.
                            switch (messageType) {
                                case PushBean.MessageTypeEnum.RECHAREG_ORDER_COMPLETE:
                                    try {
                                        // Each branch builds its notification inside its own try,
                                        // so a failure there is only printed and does not stop the
                                        // rest of the case.
                                        NotificationManager mNotificationManager =
                                                (NotificationManager) context
                                                        .getSystemService(Context.NOTIFICATION_SERVICE);
                                        Intent resultIntent =
                                                new Intent(context, MyWalletActivity.class);
                                        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is
                                        // started from a receiver's context, not from an activity.
                                        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        // The notification's id is the request code, so each
                                        // notification keeps its own PendingIntent and extras.
                                        PendingIntent contentIntent =
                                                PendingIntent
                                                        .getActivity(context, sNotificationId, resultIntent,
                                                                PendingIntent.FLAG_UPDATE_CURRENT);
                                        NotificationCompat.Builder builder =
                                                new NotificationCompat.Builder(context);
                                        builder.setSmallIcon(R.mipmap.logo);
                                        builder.setContentTitle("充值成功");
                                        builder.setContentText("" + strMsg);
                                        // Not ongoing and auto-cancelling, so the user can swipe
                                        // it away, and a tap both opens the target and removes the
                                        // notification.
                                        builder.setOngoing(false);
                                        builder.setAutoCancel(true);
                                        builder.setContentIntent(contentIntent);
                                        // The post-increment posts the notification under the same
                                        // value used as the PendingIntent request code above, then
                                        // advances the counter for the next one.
                                        mNotificationManager.notify(sNotificationId++,
                                                builder.build());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                case PushBean.MessageTypeEnum.PARK_ORDER_COMPLETE: //生成停车单
                                    try {
                                        NotificationManager mNotificationManager =
                                                (NotificationManager) context
                                                        .getSystemService(Context.NOTIFICATION_SERVICE);
                                        Intent resultIntent =
                                                new Intent(context, RecordDetailActivity.class);
                                        // The parking order id travels to the detail screen as an
                                        // int extra named "id".
                                        resultIntent.putExtra("id",park_order_id);
                                        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        PendingIntent contentIntent =
                                                PendingIntent
                                                        .getActivity(context, sNotificationId, resultIntent,
                                                                PendingIntent.FLAG_UPDATE_CURRENT);
                                        NotificationCompat.Builder builder =
                                                new NotificationCompat.Builder(context);
                                        builder.setSmallIcon(R.mipmap.logo);
                                        builder.setContentTitle("停车完成");
                                        builder.setContentText("" + strMsg);
                                        builder.setOngoing(false);
                                        builder.setAutoCancel(true);
                                        builder.setContentIntent(contentIntent);
                                        mNotificationManager.notify(sNotificationId++,
                                                builder.build());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    // Sent after the try, so listeners get it even when the
                                    // notification fails. Here the id is a String extra, so order
                                    // 57 is sent as "57" and must be read with getStringExtra.
                                    Intent intent2 = new Intent("com.talnemex.uupark.park_result");
                                    intent2.putExtra("id",park_order_id+"");
                                    mContext.sendBroadcast(intent2);
                                    break;
                                case PushBean.MessageTypeEnum.USER_MESSAGE://用户消息
                                    try {
                                        NotificationManager mNotificationManager =
                                                (NotificationManager) context
                                                        .getSystemService(Context.NOTIFICATION_SERVICE);
                                        Intent resultIntent =
                                                new Intent(context, MsgCenterActivity.class);
                                        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        PendingIntent contentIntent =
                                                PendingIntent
                                                        .getActivity(context, sNotificationId, resultIntent,
                                                                PendingIntent.FLAG_UPDATE_CURRENT);
                                        NotificationCompat.Builder builder =
                                                new NotificationCompat.Builder(context);
                                        builder.setSmallIcon(R.mipmap.logo);
                                        builder.setContentTitle("消息");
                                        builder.setContentText("" + strMsg);
                                        builder.setOngoing(false);
                                        builder.setAutoCancel(true);
                                        builder.setContentIntent(contentIntent);
                                        mNotificationManager.notify(sNotificationId++,
                                                builder.build());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    // Carries no extras; it only signals that a user message
                                    // arrived.
                                    Intent intentM = new Intent("com.talnemex.uupark.msg_list");
                                    mContext.sendBroadcast(intentM);

                                    break;
                                default:
                                    break;
                            }

                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                break;
            // Both action codes carry the client id under "clientid" and are handled the same way.
            case 10002:
            case 10008:
                // 获取ClientID(CID)
                // 第三方应用需要将CID上传到第三方服务器，并且将当前用户帐号和CID进行关联，以便日后通过用户帐号查找CID进行消息推送

                cid = bundle.getString("clientid");
                Log.e(TAG, "Got emp ClientID:" + cid);
                // An empty or null client id is not uploaded.
                if (!TextUtils.isEmpty(cid)) {
                    //把clientid传给后台
                    final String finalCid = cid;
                    // The session lookup and the upload run on a new thread. Any exception there,
                    // such as from a session with no user, is only printed.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                //userid、client_type、token、device_type、push_id
                                if (mUserCache.getmUserSession() != null) {
                                    // "android" is sent both as client type and as device type.
                                    userPushInfo(mUserCache.getmUserSession().getUser().getId(), AbstractUserSession.CLIENT_TYPE_ANDROID,
                                            mUserCache.getmUserSession().getToken(), AbstractUserSession.CLIENT_TYPE_ANDROID, finalCid);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }


                        }
                    }).start();
                }
                break;
            default:
                break;
        }

    }
    /**
     * Posts the five values as form parameters to the userPushInfo URL, and OkHttpUtils delivers
     * the outcome to the StringCallback. Each value is concatenated with "", so a null token or id
     * is sent as the text "null" rather than left out.
     */
    private void userPushInfo(int user_id, String client_type, String token, String device_type, String push_id) {
        MLog.e("push_id == " + push_id);
        //userid、client_type、token、device_type、push_id
        OkHttpUtils.post().url(UrlConstant.userPushInfo).
                addParams("user_id", "" + user_id).
                addParams("client_type", "" + client_type).
                addParams("token", "" + token).
                addParams("device_type", "" + device_type).
                addParams("push_id", "" + push_id).
                build().execute(new StringCallback() {

            // Failures end here: there is no retry and nothing is logged.
            @Override
            public void onError(Call call, Exception e) {
            }

            @Override
            public void onResponse(String result) {
                MLog.e("上传推送信息 result = " + result);
                // An empty body ends the callback without parsing.
                if (TextUtils.isEmpty(result)) {
                    return;
                }
                // A body that is not valid JSON is only printed.
                try {
                    JSONObject reJob = new JSONObject(result);
                    reJob.getInt("code");
                    reJob.getString("msg");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
