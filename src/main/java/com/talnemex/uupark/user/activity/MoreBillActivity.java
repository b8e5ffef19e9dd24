/*
 * Shows the signed-in user's wallet entries for each date in an expandable list inside a
 * pull-to-refresh scroll view. onCreate reads the cached user, and initUI then wires the back
 * button and the pull handlers, and starts a first load when the network is up and a user exists.
 * userWallet posts the user id, client type, cached token and today's date as yyyy-MM-dd. On code
 * 200 it groups the returned income entries under the returned dates, installs a new BillAdapter
 * and opens every group. The progress dialog, the pull indicator and the server's code decide what
 * the user sees; the list itself only changes when a reply carries at least one date.
 */
package com.talnemex.uupark.user.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.talnemex.uupark.user.APP;
import com.talnemex.uupark.user.R;
import com.talnemex.uupark.user.UrlConstant;
import com.talnemex.uupark.user.adapter.BillAdapter;
import com.talnemex.uupark.user.model.GroupStatusEntity;
import com.talnemex.uupark.user.model.TUser;
import com.talnemex.uupark.user.model.vo.MobileUserIncomeVo;
import com.talnemex.uupark.user.model.vo.MobileUserWalletVo;
import com.talnemex.uupark.user.util.ACache;
import com.talnemex.uupark.user.util.GsonUtil;
import com.talnemex.uupark.user.util.LecoUtils;
import com.talnemex.uupark.user.util.MLog;
import com.talnemex.uupark.view.MyExpandableListView;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 更多账单
 */
public class MoreBillActivity extends AppCompatActivity {

    private int PAGE = 1;
    private int PAGESIZE = 10;
    private ImageView mBack;
    private TextView mTitle;
    private MyExpandableListView mExpandableListView;
    private PullToRefreshScrollView mRefreshScrollView;
    private TUser mTUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The user is read from the cache before initUI runs, because initUI uses mTUser to decide
        // whether to start a load; when nothing is cached under "user" it stays null and no wallet
        // request is made.
        mTUser = (TUser) ACache.get(getBaseContext()).getAsObject("user");
        setContentView(R.layout.more_bill_layout);
        initUI();
        APP.getInstance().addActivity(this);
    }

    private void initUI() {
        mBack = (ImageView) findViewById(R.id.back);
        mTitle = (TextView) findViewById(R.id.title);
        mTitle.setText("更多账单");
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mExpandableListView = (MyExpandableListView) findViewById(R.id.expandlist);
        mRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.refreshview);
        // Mode.BOTH accepts pulls from either end; both handlers below run the same load.
        mRefreshScrollView.setMode(PullToRefreshBase.Mode.BOTH);
        // With scrolling locked during a refresh, the view stays still until a callback calls
        // onRefreshComplete.
        mRefreshScrollView.setScrollingWhileRefreshingEnabled(false);
        // Either pull loads today's bills again, and the refresh ends with the reply.
        mRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                // Pull-down delegates to pull-up, so both directions share one request path and
                // one completion path.
                onPullUpToRefresh(refreshView);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                // Without a cached user no request starts, so the indicator is ended here;
                // otherwise no callback would ever call onRefreshComplete.
                if (mTUser != null) {
                    userWallet(mTUser.getId(), "android", ACache.get(getBaseContext()).getAsString("token"),
                            new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
                } else {
                    mRefreshScrollView.onRefreshComplete();
                }
            }
        });

        // The first load needs both a network connection and a user. Otherwise the list stays
        // empty until a pull, and the pull path does not check the network; a failed request ends
        // through onError.
        if (LecoUtils.isNetworkAvailable(getBaseContext())) {
            if (mTUser != null) {
                String token = ACache.get(getBaseContext()).getAsString("token");
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                Date date = new Date();
                userWallet(mTUser.getId(), "android", token, "" + sdf.format(date));
            }
        }
        mExpandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Consuming the click stops the list from collapsing the groups that the load
                // expanded, so every child row stays visible.
                return true;//将无法打开/关闭孩子
            }
        });
    }

    /**
     * 钱包
     */
    private void userWallet(int user_id, String client_type, String token, String query_date) {
        // A fresh dialog is built per request and closed in both callbacks. Its progress layout is
        // set after show(), because an AlertDialog builds its own content when it is first shown.
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.show();
        alertDialog.setContentView(R.layout.progress_layout);
        OkHttpUtils
                .post()
                .url(UrlConstant.userWallet)
                .addParams("user_id", "" + user_id)
                .addParams("client_type", "" + client_type)
                .addParams("token", "" + token)
                .addParams("query_date", "" + query_date)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e) {
                        // On a network error, only the progress dialog closes and a pull ends. The
                        // list keeps what it already showed.
                        alertDialog.dismiss();
                        mRefreshScrollView.onRefreshComplete();
                    }

                    @Override
                    public void onResponse(String response) {
                        // The dialog and the pull indicator end before any parsing, so they close
                        // even when the body is empty, the JSON is bad or the code is not 200.
                        alertDialog.dismiss();
                        mRefreshScrollView.onRefreshComplete();
                        MLog.e("我的钱包 result = " + response);
                        if (!TextUtils.isEmpty(response)) {
                            try {
                                JSONObject object = new JSONObject(response);
                                // A missing "code" or "msg" throws a JSONException. The catch
                                // below prints it and leaves the list as it was.
                                int code = object.getInt("code");
                                String msg = object.getString("msg");
                                if (code == 200) {
                                    // A null or absent "data" leaves the current list untouched.
                                    if (!object.isNull("data")) {
                                        JSONObject data = object.getJSONObject("data");
                                        // Gson maps the data object onto MobileUserWalletVo, which
                                        // supplies the date list and the income list read below.
                                        MobileUserWalletVo mobileUserWalletVo = GsonUtil.getGson().fromJson(data.toString(), MobileUserWalletVo.class);
                                        List<GroupStatusEntity> groupStatusEntities = new ArrayList<>();
                                        mobileUserWalletVo.getDateList();
                                        // Each date becomes one group holding the incomes whose
                                        // date string equals it, in server order. Example: dates
                                        // [A, B] and incomes dated A, B, A give group A the first
                                        // and third incomes and group B the second. An income
                                        // whose date is not listed appears in no group, and a date
                                        // listed twice yields two groups with the same children.
                                        if (mobileUserWalletVo.getDateList().size() > 0) {
                                            for (int i = 0; i < mobileUserWalletVo.getDateList().size(); i++) {
                                                GroupStatusEntity groupStatusEntity = new GroupStatusEntity();
                                                groupStatusEntity.setGroupName(mobileUserWalletVo.getDateList().get(i));
                                                List<MobileUserIncomeVo> mobileUserIncomeVoList = new ArrayList<>();
                                                if (mobileUserWalletVo.getIncomeVos().size() > 0) {
                                                    for (int j = 0; j < mobileUserWalletVo.getIncomeVos().size(); j++) {
                                                        // getDate_str() is called on every income, so each
                                                        // income needs a non-null date string for this
                                                        // comparison.
                                                        if (mobileUserWalletVo.getIncomeVos().get(j).getDate_str().equals(mobileUserWalletVo.getDateList().get(i))) {
                                                            mobileUserIncomeVoList.add(mobileUserWalletVo.getIncomeVos().get(j));
                                                        }
                                                    }
                                                }
                                                groupStatusEntity.setChildList(mobileUserIncomeVoList);
                                                groupStatusEntities.add(groupStatusEntity);
                                            }
                                            // A new adapter replaces whatever was shown before.
                                            // When the date list is empty this whole block is
                                            // skipped, so the previous groups remain.
                                            BillAdapter billAdapter = new BillAdapter(getBaseContext(), groupStatusEntities);
                                            mExpandableListView.setAdapter(billAdapter);
                                            mExpandableListView.setGroupIndicator(null);//去掉默认带的箭头
                                            mExpandableListView.setSelection(0);//默认选中
                                            // The count is taken once, before anything is
                                            // expanded, while the fresh adapter shows only group
                                            // rows. The children added by each expandGroup call
                                            // therefore do not extend the loop.
                                            int count = mExpandableListView.getCount();
                                            for (int i = 0; i < count; i++) {//默认展开所有
                                                mExpandableListView.expandGroup(i);
                                            }
                                        }
                                    }
                                } else if (code == -200) {
                                    // Code -200 shows the server's message. Codes other than 200,
                                    // -200 and -201 change nothing on screen.
                                    Toast.makeText(getBaseContext(), "" + msg, Toast.LENGTH_SHORT).show();
                                } else if (code == -201) {//未登录
                                    // Code -201 opens LoginActivity on top of this screen without
                                    // finishing it. Returning leads back here, and the list is not
                                    // reloaded until the next pull.
                                    Intent intent_p = new Intent(getBaseContext(), LoginActivity.class);
                                    startActivity(intent_p);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
    }

    /**
     * 用户充值记录
     */
    private void userRechargeRecords(int user_id, String client_type, String token, int page, int pageSize) {
        // Same dialog handling as userWallet, but this request never touches the pull indicator.
        // Its callbacks therefore only dismiss the dialog.
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.show();
        alertDialog.setContentView(R.layout.progress_layout);
        // Unlike userWallet, this request sends the page and pageSize values instead of a date.
        OkHttpUtils
                .post()
                .url(UrlConstant.userRechargeRecords)
                .addParams("user_id", "" + user_id)
                .addParams("client_type", "" + client_type)
                .addParams("token", "" + token)
                .addParams("page", "" + page)
                .addParams("pageSize", "" + pageSize)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e) {
                        // On a network error only the dialog closes, and the list stays as it was.
                        alertDialog.dismiss();
                    }

                    @Override
                    public void onResponse(String response) {
                        alertDialog.dismiss();
                        MLog.e("用户充值记录 result = " + response);
                        if (!TextUtils.isEmpty(response)) {
                            try {
                                JSONObject object = new JSONObject(response);
                                int code = object.getInt("code");
                                String msg = object.getString("msg");
                                // With code 200 the reply's data field is not read. The groups are
                                // built by the loop that follows.
                                if (code == 200) {
                                    List<GroupStatusEntity> groupStatusEntities = new ArrayList<>();
                                    List<MobileUserIncomeVo> mobileRechargeOrderVos = new ArrayList<>();
                                    //模拟数据
                                    for (int i = 0; i < 5; i++) {
                                        if (i == 0) {
                                            String day1 = "2016年05月01日";
                                            GroupStatusEntity groupStatusEntity = new GroupStatusEntity();
                                            groupStatusEntity.setGroupName(day1);
                                            groupStatusEntity.setChildList(mobileRechargeOrderVos);
                                            groupStatusEntities.add(groupStatusEntity);
                                        }
                                        if (i == 1) {
                                            String day1 = "2016年05月02日";
                                            GroupStatusEntity groupStatusEntity = new GroupStatusEntity();
                                            groupStatusEntity.setGroupName(day1);
                                            groupStatusEntity.setChildList(mobileRechargeOrderVos);
                                            groupStatusEntities.add(groupStatusEntity);
                                        }
                                        if (i == 2) {
                                            String day1 = "2016年05月03日";
                                            GroupStatusEntity groupStatusEntity = new GroupStatusEntity();
                                            groupStatusEntity.setGroupName(day1);
                                            groupStatusEntity.setChildList(mobileRechargeOrderVos);
                                            groupStatusEntities.add(groupStatusEntity);
                                        }
                                        if (i == 3) {
                                            String day1 = "2016年05月04日";
                                            GroupStatusEntity groupStatusEntity = new GroupStatusEntity();
                                            groupStatusEntity.setGroupName(day1);
                                            groupStatusEntity.setChildList(mobileRechargeOrderVos);
                                            groupStatusEntities.add(groupStatusEntity);
                                        }
                                        if (i == 4) {
                                            String day1 = "2016年05月05日";
                                            GroupStatusEntity groupStatusEntity = new GroupStatusEntity();
                                            groupStatusEntity.setGroupName(day1);
                                            groupStatusEntity.setChildList(mobileRechargeOrderVos);
                                            groupStatusEntities.add(groupStatusEntity);
                                        }
                                    }
                                    // The display steps repeat those of userWallet: a new adapter,
                                    // no group arrow, the first row selected, and each group
                                    // expanded using a count taken beforehand.
                                    BillAdapter billAdapter = new BillAdapter(getBaseContext(), groupStatusEntities);
                                    mExpandableListView.setAdapter(billAdapter);
                                    mExpandableListView.setGroupIndicator(null);//去掉默认带的箭头
                                    mExpandableListView.setSelection(0);//默认选中
                                    int count = mExpandableListView.getCount();
                                    for (int i = 0; i < count; i++) {//默认展开所有
                                        mExpandableListView.expandGroup(i);
                                    }
                                } else if (code == -200) {
                                    Toast.makeText(getBaseContext(), "" + msg, Toast.LENGTH_SHORT).show();
                                } else if (code == -201) {// 未登录
                                    // For -201 this method shows the server's message before
                                    // opening the login screen, whereas userWallet opens it
                                    // silently.
                                    Toast.makeText(getBaseContext(), "" + msg, Toast.LENGTH_SHORT).show();
                                    Intent intent_p = new Intent(getBaseContext(), LoginActivity.class);
                                    startActivity(intent_p);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
    }
}
