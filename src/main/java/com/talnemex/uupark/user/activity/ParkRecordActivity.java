/*
 * Paged list of the user's parking records with pull-down refresh and pull-up to load more. The
 * first load and both gestures go through userParkingRecords, which posts the session's user id,
 * token and PAGE, and on a 200 reply replaces the list for page 1 or appends to it otherwise.
 * PAGE, mList and the list mode are shared state: the refresh callbacks set PAGE, and the response
 * fills mList and turns pull-up off once a page comes back short. Tapping a row opens
 * ScanParkDetailActivity with that record's id.
 */
package com.talnemex.uupark.user.activity;

import android.content.Intent;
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

import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talnemex.uupark.user.APP;
import com.talnemex.uupark.user.R;
import com.talnemex.uupark.user.UrlConstant;
import com.talnemex.uupark.user.adapter.ParkRecordAdapter;
import com.talnemex.uupark.user.cache.UserCache;
import com.talnemex.uupark.user.model.session.MobileUserSession;
import com.talnemex.uupark.user.model.vo.MobileParkOrderVo;
import com.talnemex.uupark.user.networking.LecoOkHttpUtil;
import com.talnemex.uupark.user.util.GsonUtil;
import com.talnemex.uupark.user.util.MLog;
import com.zhy.http.okhttp.callback.StringCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

/**
 * 停车记录
 */
public class ParkRecordActivity extends AppCompatActivity {
    private PullToRefreshListView mRefreshListView;
    private List<MobileParkOrderVo> mList = new ArrayList<MobileParkOrderVo>();
    private ParkRecordAdapter mAdapter;
    private UserCache mUserCache;
    private LecoOkHttpUtil mLecoOkHttpUtil;
    /**
     * Next page to request, counted from 1.
     */
    private int PAGE = 1;
    private int PAGESIZE = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.park_record_layout);
        mUserCache = UserCache.getInstance(this);
        mLecoOkHttpUtil = new LecoOkHttpUtil(this);
        ImageView mBack = (ImageView) findViewById(R.id.back);
        TextView mTitle = (TextView) findViewById(R.id.title);
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mTitle.setText("停车记录");
        mRefreshListView = (PullToRefreshListView) findViewById(R.id.list);
        // BOTH allows pulling down at the top and pulling up at the bottom; each response may
        // narrow this.
        mRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        // The user cannot scroll the list while a request runs, so rows do not move under a
        // pending update.
        mRefreshListView.setScrollingWhileRefreshingEnabled(false);
        mAdapter = new ParkRecordAdapter(getBaseContext(), mList);
        mRefreshListView.setAdapter(mAdapter);
        mRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Back to the first page, so the response clears the list before adding to it.
                PAGE = 1;
                userParkingRecords();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Raised before the request, so it asks for the page after the last one loaded.
                PAGE++;
                userParkingRecords();
            }
        });
        mRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 第0行是下拉刷新的头部
                Intent intent = new Intent(getBaseContext(), ScanParkDetailActivity.class);
                // Tapping position 3 opens mList.get(2).
                intent.putExtra("id", mList.get(position - 1).getId());
                startActivity(intent);
            }
        });
        userParkingRecords();
        APP.getInstance().addActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Forwards destroy to the http helper that was built with this activity in onCreate.
        mLecoOkHttpUtil.onDestroy();
    }

    /**
     * 停车记录列表
     */
    private void userParkingRecords() {
        MobileUserSession session = mUserCache.getmUserSession();
        // Without a session no request is made, but the refresh must still be completed, or the
        // list stays in its refreshing state.
        if (session == null) {
            mRefreshListView.onRefreshComplete();
            return;
        }
        // Copied at send time so the callback knows which page this reply belongs to.
        final int page = PAGE;
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        // Shown before setContentView, because AlertDialog installs its own content when first
        // shown and would replace a layout set earlier.
        alertDialog.show();
        alertDialog.setCanceledOnTouchOutside(false);
        // Back can dismiss the dialog; touches outside it cannot.
        alertDialog.setCancelable(true);
        alertDialog.setContentView(R.layout.progress_layout);
        mLecoOkHttpUtil.post()
                .url(UrlConstant.userParkingRecords)
                .addParams("user_id", "" + session.getUser().getId())
                .addParams("client_type", "android")
                .addParams("token", "" + session.getToken())
                .addParams("page", "" + page)
                .addParams("pageSize", "" + PAGESIZE)
                .build()
                .execute(mLecoOkHttpUtil, new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e) {
                        // Both paths hide the dialog and end the refresh before anything else.
                        alertDialog.dismiss();
                        mRefreshListView.onRefreshComplete();
                    }

                    @Override
                    public void onResponse(String response) {
                        alertDialog.dismiss();
                        mRefreshListView.onRefreshComplete();
                        MLog.e("停车记录 result = " + response);
                        if (TextUtils.isEmpty(response)) {
                            return;
                        }
                        try {
                            JSONObject object = new JSONObject(response);
                            // msg is read for every code, so a reply without it throws and reaches
                            // the catch before any branch runs; codes other than 200, -200 and
                            // -201 change nothing.
                            int code = object.getInt("code");
                            String msg = object.getString("msg");
                            if (code == 200) {
                                List<MobileParkOrderVo> result = new ArrayList<MobileParkOrderVo>();
                                // A null data leaves result empty, and on page 1 the list is still
                                // cleared.
                                if (!object.isNull("data")) {
                                    JSONArray array = object.getJSONObject("data").getJSONArray("result");
                                    result = GsonUtil.getGson().fromJson(array.toString(), new TypeToken<List<MobileParkOrderVo>>() {
                                    }.getType());
                                }
                                if (page == 1) {
                                    mList.clear();
                                }
                                mList.addAll(result);
                                mAdapter.notifyDataSetChanged();
                                // A full page keeps pull-up on and a short one ends paging: with
                                // PAGESIZE 10, a page of 7 switches to pull-down only.
                                mRefreshListView.setMode(result.size() >= PAGESIZE ? PullToRefreshBase.Mode.BOTH : PullToRefreshBase.Mode.PULL_FROM_START);
                            } else if (code == -200) {
                                Toast.makeText(getBaseContext(), "" + msg, Toast.LENGTH_SHORT).show();
                            } else if (code == -201) {
                                // Drops the cached session, so later loads stop at the session
                                // check.
                                mUserCache.setmUserSession(null);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }
}
