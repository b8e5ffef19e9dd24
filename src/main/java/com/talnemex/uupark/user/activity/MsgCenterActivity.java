/*
 * Loads the message list through userMessageList whenever the screen resumes, when a login reports
 * status 200, on each pull and on each ACTION_MSGLIST_RESULT broadcast. PAGE and the pull mode
 * together drive paging. The session comes from the UserCache singleton, which onResume stores in
 * mUserCache; the pull handlers, the receiver and the delete dialog read that field later, so they
 * rely on onResume having run. One LecoOkHttpUtil, created in onCreate and released in onDestroy,
 * carries every request. The receiver is likewise registered in onCreate and unregistered in
 * onDestroy.
 */
package com.talnemex.uupark.user.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talnemex.uupark.user.APP;
import com.talnemex.uupark.user.R;
import com.talnemex.uupark.user.UrlConstant;
import com.talnemex.uupark.user.adapter.MsgAdapter;
import com.talnemex.uupark.user.cache.UserCache;
import com.talnemex.uupark.user.model.session.MobileUserSession;
import com.talnemex.uupark.user.model.vo.MobileUserMessageVo;
import com.talnemex.uupark.user.networking.LecoOkHttpUtil;
import com.talnemex.uupark.user.util.GsonUtil;
import com.talnemex.uupark.user.util.LecoUtils;
import com.talnemex.uupark.user.util.MLog;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Message center. It lists the user's messages page by page, deletes one after confirmation, and
 * marks all as read after each successful load. It reloads from the first page when
 * ACTION_MSGLIST_RESULT is broadcast.
 */
public class MsgCenterActivity extends AppCompatActivity implements UserCache.LoginCompletedCallback {

    private ImageView mBack;
    private TextView mTitle;
    private PullToRefreshListView mRefreshListView;

    /**
     * The loaded messages: the first page replaces them, later pages are appended.
     */
    private List<MobileUserMessageVo> mobileUserMessageVos = new ArrayList<MobileUserMessageVo>();
    /**
     * Null until the first non-empty page arrives, then replaced on each such load. The delete
     * paths call notifyDataSetChanged on whichever adapter is current.
     */
    private MsgAdapter msgAdapter;
    /**
     * Holds the delete confirmation built on each row tap; each tap replaces the previous dialog.
     */
    private AlertView mAlertView;
    /**
     * Assigned in onResume and afterLogin. The pull handlers, the receiver and the delete dialog
     * read it without checking for null.
     */
    private UserCache mUserCache;
    /**
     * The 1-based page number sent to the server. Pull-down, onResume, afterLogin and a new
     * message reset it to 1, and pull-up increments it.
     */
    private int PAGE = 1;
    /**
     * The rows requested per page. userMessageList compares the loaded total with pageSize times
     * page to decide whether another page may exist.
     */
    private int PAGESIZE = 10;

    /**
     * Broadcast once from onCreate for other receivers to act on.
     */
    public static final String ACTION_MSG_RESULT = "com.talnemex.uupark.msg_read";
    /**
     * The only action mResultReceiver listens for. Receiving it reloads page one.
     */
    public static final String ACTION_MSGLIST_RESULT = "com.talnemex.uupark.msg_list";
    /**
     * Created in onCreate before any request can start, and its onDestroy is called when this
     * activity is destroyed.
     */
    private LecoOkHttpUtil mLecoOkHttpUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.msg_center_layout);
        mLecoOkHttpUtil = new LecoOkHttpUtil(this);
        initUI();
        // 动态的注册广播接收器
        IntentFilter filter = new IntentFilter(ACTION_MSGLIST_RESULT);
        // Registering here and unregistering in onDestroy keep the receiver active for exactly the
        // activity's lifetime.
        this.registerReceiver(mResultReceiver, filter);
        Intent intent1 = new Intent(ACTION_MSG_RESULT);
        // This announces ACTION_MSG_RESULT to other receivers. This screen listens only for
        // ACTION_MSGLIST_RESULT, so its own broadcast does not reload it.
        this.sendBroadcast(intent1);
        APP.getInstance().addActivity(this);
    }

    @Override
    public void afterLogin(String msg, int status) {
        // Only status 200 triggers a reload. Any other login status leaves the list unchanged.
        if(status == 200){
            mUserCache = UserCache.getInstance(this);
            if (LecoUtils.isNetworkAvailable(getBaseContext())) {
                if (mUserCache.getmUserSession() != null) {
                    PAGE = 1;
                    userMessageList(mUserCache.getmUserSession().getUser().getId(), "android", mUserCache.getmUserSession().getToken(), PAGE, PAGESIZE);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The cache reference is refreshed on every resume, so later handlers see the current
        // session.
        mUserCache = UserCache.getInstance(this);
        if (LecoUtils.isNetworkAvailable(getBaseContext())) {
            if (mUserCache.getmUserSession() != null) {
                // Each resume starts again at page one, so returning to this screen replaces the
                // appended pages with the first page.
                PAGE = 1;
                userMessageList(mUserCache.getmUserSession().getUser().getId(), "android", mUserCache.getmUserSession().getToken(), PAGE, PAGESIZE);
            }
        } else {
            // Without a network no request starts, and the list keeps what it last showed.
            Toast.makeText(getBaseContext(), "网络不可用", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mResultReceiver);
        mLecoOkHttpUtil.onDestroy();
    }

    /* 接收广播任务 */
    BroadcastReceiver mResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A new message: reload from the first page, as the pull-down does.
            if (mUserCache.getmUserSession() != null) {
                PAGE = 1;
                userMessageList(mUserCache.getmUserSession().getUser().getId(), "android", mUserCache.getmUserSession().getToken(), PAGE, PAGESIZE);
            }
        }
    };

    private void initUI() {
        mBack = (ImageView) findViewById(R.id.back);
        mTitle = (TextView) findViewById(R.id.title);
        mRefreshListView = (PullToRefreshListView) findViewById(R.id.list);
        // Both pulls start enabled. userMessageList narrows the mode to pull-down only once a
        // short or empty later page shows there is nothing more to load.
        mRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        mRefreshListView.setScrollingWhileRefreshingEnabled(false);
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mTitle.setText("消息中心");
        mRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                if (mUserCache.getmUserSession() != null) {
                    PAGE = 1;
                    userMessageList(mUserCache.getmUserSession().getUser().getId(), "android", mUserCache.getmUserSession().getToken(), PAGE, PAGESIZE);
                }
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                if (mUserCache.getmUserSession() != null) {
                    // PAGE is advanced before the request, so going from page one the pull asks
                    // for page two, and a reply with rows appends to the list.
                    PAGE++;
                    userMessageList(mUserCache.getmUserSession().getUser().getId(), "android", mUserCache.getmUserSession().getToken(), PAGE, PAGESIZE);
                }
            }
        });
        mRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Position 0 is the single entry in the other-buttons array, the confirm button.
                // Every other position, including cancel, falls to default and does nothing.
                mAlertView = new AlertView(null, "删除该条消息?", "取消", new String[]{"确定"}, null, MsgCenterActivity.this, AlertView.Style.Alert, new OnItemClickListener() {
                    @Override
                    public void onItemClick(Object o, int position1) {
                        switch (position1) {
                            case 0:
                                if (LecoUtils.isNetworkAvailable(getBaseContext())) {
                                    // The list has a refresh header in row 0, so position minus
                                    // one is the message's index; tapping the first message gives
                                    // position 1 and index 0. The deletion callback finds the
                                    // message again by its id.
                                    userDeleteMessage(mUserCache.getmUserSession().getUser().getId(), "android", mUserCache.getmUserSession().getToken(), mobileUserMessageVos.get(position - 1).getId(), position);
                                } else {
                                    // Offline, the message is only removed from the local list and
                                    // the server is not contacted.
                                    mobileUserMessageVos.remove(position - 1);
                                    msgAdapter.notifyDataSetChanged();
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }).setCancelable(true);
                mAlertView.show();
            }
        });

    }

    /**
     * 用户消息列表
     */
    private void userMessageList(int user_id, String client_type, String token, int page, int pageSize) {
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.show();
        // Touching outside cannot close the dialog, but the back key can, because it stays
        // cancelable.
        alertDialog.setCanceledOnTouchOutside(false); // 触摸外部不可退出
        alertDialog.setCancelable(true);
        alertDialog.setContentView(R.layout.progress_layout);
        mLecoOkHttpUtil.post()
                .url(UrlConstant.userMessageList)
                .addParams("user_id", "" + user_id)
                .addParams("client_type", "" + client_type)
                .addParams("token", "" + token)
                .addParams("page", "" + page)
                .addParams("pageSize", "" + pageSize)
                .build()
                .execute(mLecoOkHttpUtil,new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e) {
                        // On a network error the dialog and the indicator close, and PAGE keeps
                        // whatever value the pull gave it.
                        alertDialog.dismiss();
                        mRefreshListView.onRefreshComplete();
                    }

                    @Override
                    public void onResponse(String response) {
                        // Closing the dialog and the indicator first means both end even if the
                        // reply then fails to parse.
                        alertDialog.dismiss();
                        mRefreshListView.onRefreshComplete();
                        MLog.e("消息列表 result = " + response);
                        if (!TextUtils.isEmpty(response)) {
                            try {
                                JSONObject object = new JSONObject(response);
                                int code = object.getInt("code");
                                String msg = object.getString("msg");
                                if (code == 200) {
                                    if (!object.isNull("data")) {
                                        JSONObject data = object.getJSONObject("data");
                                        // A missing "result" array throws a JSONException. The
                                        // catch prints it, and the read-all request below is
                                        // skipped.
                                        JSONArray result = data.getJSONArray("result");
                                        // An empty page leaves the previous list and adapter
                                        // unchanged; after the first page it ends the pull-up.
                                        if (result.length() > 0) {
                                            // The first page replaces the list; later pages are appended to it.
                                            List<MobileUserMessageVo> pageVos = GsonUtil.getGson().fromJson(result.toString(), new TypeToken<List<MobileUserMessageVo>>() {
                                            }.getType());
                                            if (page == 1) {
                                                mobileUserMessageVos.clear();
                                            }
                                            mobileUserMessageVos.addAll(pageVos);
                                            msgAdapter = new MsgAdapter(getBaseContext(), mobileUserMessageVos);
                                            mRefreshListView.setAdapter(msgAdapter);
                                            // Another page can exist only if every requested row
                                            // arrived. Example with pageSize 10 on page 2: twenty
                                            // loaded rows keep both pulls, while fifteen leave
                                            // pull-down only.
                                            if (mobileUserMessageVos.size() >= (pageSize * page)) {
                                                mRefreshListView.setMode(PullToRefreshBase.Mode.BOTH); //设置为 上拉 下拉 模式
                                            } else {
                                                mRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START); // 设置为 下拉 模式
                                            }
                                        } else if (page > 1) {
                                            // On page one an empty result keeps the current mode.
                                            // Only an empty later page turns pull-up off.
                                            mRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                                        }
                                    }
                                    //全部阅读
                                    MobileUserSession session = mUserCache.getmUserSession();
                                    if (session != null) {
                                        userReadAll(session.getUser().getId(), "android", session.getToken());
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
    }

    /**
     * 删除消息
     */
    private void userDeleteMessage(int user_id, String client_type, String token, final int id, final int pos) {
        // Uses the same non-dismissible-by-touch progress dialog as the list request.
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.show();
        alertDialog.setCanceledOnTouchOutside(false); // 触摸外部不可退出
        alertDialog.setCancelable(true);
        alertDialog.setContentView(R.layout.progress_layout);
        mLecoOkHttpUtil.post()
                .url(UrlConstant.userDeleteMessage)
                .addParams("user_id", "" + user_id)
                .addParams("client_type", "" + client_type)
                .addParams("token", "" + token)
                .addParams("id", "" + id)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e) {
                        // On failure nothing is removed from the list.
                        alertDialog.dismiss();
                    }

                    @Override
                    public void onResponse(String response) {
                        alertDialog.dismiss();
                        MLog.e("删除消息 result = " + response);
                        if (!TextUtils.isEmpty(response)) {
                            try {
                                JSONObject object = new JSONObject(response);
                                int code = object.getInt("code");
                                String msg = object.getString("msg");
                                // Only code 200 removes the row. Other codes close the dialog and
                                // leave the list as it was.
                                if (code == 200) {
                                    Toast.makeText(getBaseContext(), "删除成功", Toast.LENGTH_SHORT).show();
                                    // The message is found by its id: the list may have been
                                    // reloaded since the click.
                                    for (int i = 0; i < mobileUserMessageVos.size(); i++) {
                                        if (mobileUserMessageVos.get(i).getId() == id) {
                                            mobileUserMessageVos.remove(i);
                                            break;
                                        }
                                    }
                                    // This runs even when no row with that id remains, for example
                                    // after a reload removed it.
                                    msgAdapter.notifyDataSetChanged();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
    }

    /**
     * 阅读全部
     */
    private void userReadAll(int user_id, String client_type, String token) {
        // Runs without a progress dialog. Neither outcome changes the screen, and a reply is only
        // logged and parsed.
        mLecoOkHttpUtil.post()
                .url(UrlConstant.userReadAll)
                .addParams("user_id", "" + user_id)
                .addParams("client_type", "" + client_type)
                .addParams("token", "" + token)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e) {

                    }

                    @Override
                    public void onResponse(String response) {
                        MLog.e("阅读全部 result = " + response);
                        if (!TextUtils.isEmpty(response)) {
                            try {
                                JSONObject object = new JSONObject(response);
                                int code = object.getInt("code");
                                String msg = object.getString("msg");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
    }
}
