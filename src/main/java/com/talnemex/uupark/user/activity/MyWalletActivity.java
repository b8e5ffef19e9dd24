/*
 * Shows the signed-in user's wallet balance and one month's bill records, both fetched from the
 * wallet endpoint. onCreate, the month picker, pull-down refresh and a successful return from
 * LoginActivity all call userWallet with the session's user id and token and a yyyy-MM-dd date.
 * userWallet reads the reply, turns the amount in fen into a yuan string for the balance view and
 * TUser.MONEY, and groups the income records by date into a list whose groups are all expanded. A
 * -201 reply opens LoginActivity with request code 1, and its OK result runs the same query again,
 * so the session must be read fresh on every call.
 */
package com.talnemex.uupark.user.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.pickerview.TimePopupWindow;
import com.flyco.roundview.RoundRelativeLayout;
import com.flyco.roundview.RoundTextView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.talnemex.uupark.user.APP;
import com.talnemex.uupark.user.R;
import com.talnemex.uupark.user.UrlConstant;
import com.talnemex.uupark.user.adapter.BillAdapter;
import com.talnemex.uupark.user.cache.UserCache;
import com.talnemex.uupark.user.model.GroupStatusEntity;
import com.talnemex.uupark.user.model.TUser;
import com.talnemex.uupark.user.model.vo.MobileUserIncomeVo;
import com.talnemex.uupark.user.model.vo.MobileUserWalletVo;
import com.talnemex.uupark.user.networking.LecoOkHttpUtil;
import com.talnemex.uupark.user.util.GsonUtil;
import com.talnemex.uupark.user.util.MLog;
import com.talnemex.uupark.view.MyExpandableListView;
import com.zhy.http.okhttp.callback.StringCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 钱包界面
 */
public class MyWalletActivity extends AppCompatActivity implements View.OnClickListener {
    private ImageView mBack;
    private LecoOkHttpUtil mLecoOkHttpUtil;
    private TextView mTitle;
    private TextView mAccount;
    private TextView mBanlance;
    private RoundRelativeLayout mAlipay;

    private RoundTextView mTixian;

    private TimePopupWindow mDate;

    /**
     * Month being shown; it starts at today and is replaced by each picker choice, so pull-down
     * refresh and re-login query the same month the user last picked.
     */
    private Date mQueryDate = new Date();
    /**
     * Formats the query_date sent to the server; the picker is year-month, so the day part is
     * whatever the picked Date carries.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    private RoundRelativeLayout mwithdraw;
    private RelativeLayout top;
    private MyExpandableListView mExpandableListView;

    private TextView mMonthBill;// 账单月份

    private UserCache mUserCache;
    private PullToRefreshScrollView mRefreshScrollView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUserCache = UserCache.getInstance(this);
        setContentView(R.layout.my_wallet_layout);
        mLecoOkHttpUtil = new LecoOkHttpUtil(this);
        initUI();
        // With no session no request is sent and the balance and list keep their layout defaults.
        if (mUserCache.getmUserSession() != null) {
            userWallet(mUserCache.getmUserSession().getUser().getId(),
                    "android", mUserCache.getmUserSession().getToken(),
                    "" + sdf.format(mQueryDate));
        }

        APP.getInstance().addActivity(this);
    }

    private void initUI() {
        top = (RelativeLayout) findViewById(R.id.top);
        mBack = (ImageView) findViewById(R.id.back);
        mTitle = (TextView) findViewById(R.id.title);
        mAccount = (TextView) findViewById(R.id.account);
        mBanlance = (TextView) findViewById(R.id.balance);
        mTixian = (RoundTextView) findViewById(R.id.tixian);
        mAlipay = (RoundRelativeLayout) findViewById(R.id.alipay);
        mwithdraw = (RoundRelativeLayout) findViewById(R.id.withdraw_record);
        mExpandableListView = (MyExpandableListView) findViewById(R.id.expandlist);
        mMonthBill = (TextView) findViewById(R.id.month_bill);
        mRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.refreshview);
        // Only pull-from-start is enabled, so onPullDownToRefresh is the only refresh callback
        // that can fire.
        mRefreshScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        mRefreshScrollView.setScrollingWhileRefreshingEnabled(false);

        // 年月选择器
        mDate = new TimePopupWindow(this, TimePopupWindow.Type.YEAR_MONTH);
        mDate.setCyclic(true);
        mDate.setOutsideTouchable(true);
        mDate.setOnTimeSelectListener(new TimePopupWindow.OnTimeSelectListener() {

            @Override
            public void onTimeSelect(Date date) {
                // Date.getMonth is zero-based, so picking March gives 2 and the label reads
                // "3月账单记录".
                mMonthBill.setText((date.getMonth() + 1) + "月账单记录");
                // Stored before the query so a later pull-down or re-login asks for this month
                // again.
                mQueryDate = date;
                if (mUserCache.getmUserSession() != null) {
                    MLog.e("sdf.format(date) = " + sdf.format(date));
                    userWallet(mUserCache.getmUserSession().getUser().getId(),
                            "android", mUserCache.getmUserSession().getToken(),
                            "" + sdf.format(date));
                }

            }
        });
        mTitle.setText("我的钱包");
        mBack.setOnClickListener(this);
        mTixian.setOnClickListener(this);
        mwithdraw.setOnClickListener(this);

        mAlipay.setOnClickListener(this);
        // Re-queries the current mQueryDate; userWallet's callbacks call onRefreshComplete, which
        // ends the pull indicator on both success and error.
        mRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                if (mUserCache.getmUserSession() != null) {
                    MLog.e("sdf.format(date) = " + sdf.format(mQueryDate));
                    userWallet(mUserCache.getmUserSession().getUser().getId(),
                            "android", mUserCache.getmUserSession().getToken(),
                            "" + sdf.format(mQueryDate));
                }
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {

            }
        });

        // 分组不可点击收起
        mExpandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true;
            }
        });

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the picker is open, Back only closes it: super is skipped and false returned, so
        // the activity is not finished until a second press.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (mDate != null && mDate.isShowing()) {
                mDate.dismiss();
                return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1, set by the -201 branch of userWallet, leads here; a cancelled login
        // leaves the wallet as it was.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {// 重新登录后刷新钱包
                if (mUserCache.getmUserSession() != null) {

                    userWallet(mUserCache.getmUserSession().getUser().getId(),
                            "android", mUserCache.getmUserSession().getToken(),
                            "" + sdf.format(mQueryDate));

                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the helper created in onCreate.
        mLecoOkHttpUtil.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.alipay:
                Intent intent_alipay = new Intent(getBaseContext(), AlipaySettingActivity.class);
                startActivity(intent_alipay);
                break;
            case R.id.tixian:
                Intent intent_c = new Intent(getBaseContext(), RechargeActivity.class);
                startActivity(intent_c);
                break;
            case R.id.withdraw_record:
                // The picker opens on today's date, not on mQueryDate.
                mDate.showAtLocation(v, Gravity.BOTTOM, 0, 0, new Date());
                break;
            default:
                break;
        }
    }


    /**
     * Shows a progress dialog, posts the four values as form parameters to UrlConstant.userWallet,
     * and fills the balance and bill list from the reply; every caller passes the current
     * session's id and token.
     */
    private void userWallet(int user_id, String client_type, String token, String query_date) {
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        // The dialog is shown before setContentView so its window exists; it closes on Back but
        // not on an outside touch.
        alertDialog.show();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(true);
        alertDialog.setContentView(R.layout.progress_layout);
        mLecoOkHttpUtil
                .post()
                .url(UrlConstant.userWallet)
                .addParams("user_id", user_id + "")
                .addParams("client_type", client_type + "")
                .addParams("token", token + "")
                .addParams("query_date", query_date + "")
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e) {
                        // Both callbacks end the refresh and close the dialog first, otherwise a
                        // failed or odd reply would leave the spinner and dialog on screen.
                        mRefreshScrollView.onRefreshComplete();
                        alertDialog.dismiss();
                    }

                    @Override
                    public void onResponse(String response) {
                        mRefreshScrollView.onRefreshComplete();
                        alertDialog.dismiss();
                        MLog.e("我的钱包 result = " + response);
                        // An empty body changes nothing on screen.
                        if (!TextUtils.isEmpty(response)) {
                            try {
                                JSONObject object = new JSONObject(response);
                                // A missing code or msg throws JSONException, which is caught
                                // below and leaves the screen unchanged.
                                int code = object.getInt("code");
                                String msg = object.getString("msg");
                                if (code == 200) {
                                    // A 200 reply with null data skips balance and list but still
                                    // runs the focus steps below.
                                    if (!object.isNull("data")) {
                                        JSONObject data = object.getJSONObject("data");
                                        MobileUserWalletVo mobileUserWalletVo = GsonUtil.getGson().fromJson(data.toString(), MobileUserWalletVo.class);
                                        // 金额以分为单位，转换为元
                                        String s = mobileUserWalletVo.getMoney() + "";
                                        // Concatenating a null amount gives the string "null",
                                        // which is caught here and shown as 0.00.
                                        if (!TextUtils.isEmpty(s) && !s.toLowerCase().equals("null")) {
                                            // The last two digits become the fraction: "12345"
                                            // gives 123.45, "45" gives 0.45 and "5" gives 0.05;
                                            // the same string is shown and parsed into
                                            // TUser.MONEY.
                                            if (s.length() > 2) {
                                                TUser.MONEY = Double.parseDouble(s.substring(0, s.length() - 2) + "." + s.substring(s.length() - 2, s.length()));
                                                mBanlance.setText("￥" + s.substring(0, s.length() - 2) + "." + s.substring(s.length() - 2, s.length()));
                                            } else {
                                                if (s.length() == 1) {
                                                    mBanlance.setText("￥0.0" + s);
                                                    TUser.MONEY = Double.parseDouble("0.0" + s);
                                                }
                                                if (s.length() == 2) {
                                                    mBanlance.setText("￥0." + s);
                                                    TUser.MONEY = Double.parseDouble("0." + s);
                                                }
                                            }
                                        } else {
                                            mBanlance.setText("￥0.00");
                                            TUser.MONEY = 0.0;
                                        }
                                        // 账单信息
                                        List<GroupStatusEntity> groupStatusEntities = new ArrayList<>();
                                        // One group per entry of dateList, in that order; each
                                        // group collects every income record whose date_str equals
                                        // that entry, so a date with no records gives an empty
                                        // group and a record whose date is not listed is not
                                        // shown.
                                        if (mobileUserWalletVo.getDateList().size() > 0) {
                                            for (int i = 0; i < mobileUserWalletVo.getDateList().size(); i++) {
                                                GroupStatusEntity groupStatusEntity = new GroupStatusEntity();
                                                groupStatusEntity.setGroupName(mobileUserWalletVo.getDateList().get(i));// date_str
                                                List<MobileUserIncomeVo> mobileUserIncomeVoList = new ArrayList<>();
                                                if (mobileUserWalletVo.getIncomeVos().size() > 0) {
                                                    for (int j = 0; j < mobileUserWalletVo.getIncomeVos().size(); j++) {
                                                        if (mobileUserWalletVo.getIncomeVos().get(j).getDate_str().equals(mobileUserWalletVo.getDateList().get(i))) {
                                                            mobileUserIncomeVoList.add(mobileUserWalletVo.getIncomeVos().get(j));
                                                        }
                                                    }
                                                }
                                                groupStatusEntity.setChildList(mobileUserIncomeVoList);
                                                groupStatusEntities.add(groupStatusEntity);
                                            }
                                            BillAdapter billAdapter = new BillAdapter(getBaseContext(), groupStatusEntities);
                                            mExpandableListView.setAdapter(billAdapter);
                                            mExpandableListView.setGroupIndicator(null);
                                            // Scrolls the list back to the first group for the
                                            // newly loaded month.
                                            mExpandableListView.setSelection(0);

                                            // 全部展开
                                            int groupCount = mExpandableListView.getCount();
                                            for (int i = 0; i < groupCount; i++) {
                                                mExpandableListView.expandGroup(i);
                                            }

                                        } else {
                                            // An empty dateList still installs an empty adapter,
                                            // so rows from the previously viewed month are
                                            // cleared.
                                            BillAdapter billAdapter = new BillAdapter(getBaseContext(), groupStatusEntities);
                                            mExpandableListView.setAdapter(billAdapter);
                                            mExpandableListView.setGroupIndicator(null);
                                        }

                                    }
                                    // Focus is moved to the header so the list inside the
                                    // ScrollView does not take focus after loading and pull the
                                    // view away from the top.
                                    mExpandableListView.setFocusable(false);
                                    top.setFocusable(true);
                                    top.setFocusableInTouchMode(true);
                                    top.requestFocus();
                                } else if (code == -200) {
                                    // Shows the server's msg text as given.
                                    Toast.makeText(getBaseContext(), "" + msg, Toast.LENGTH_SHORT).show();
                                } else if (code == -201) {
                                    Intent intent = new Intent(getBaseContext(), LoginActivity.class);
                                    // Request code 1 makes onActivityResult reload the wallet
                                    // after a successful login.
                                    startActivityForResult(intent, 1);
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
    }
}
