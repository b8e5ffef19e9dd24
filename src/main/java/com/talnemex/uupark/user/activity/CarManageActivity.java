/*
 * Lists the signed-in user's cars, lets the user pick one, and unbinds the picked car on request.
 * onResume fetches the list every time the screen comes to the front, so a car added in
 * AddCarActivity appears on return. Picking a row stores its id in carid, which the unbind button
 * needs. A successful unbind drops the cached plate and fetches the list again. Both requests run
 * behind a modal progress dialog and branch on the reply's code: 200 means success, -200 shows the
 * message, and -201 clears the stored session.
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

import com.flyco.roundview.RoundLinearLayout;
import com.flyco.roundview.RoundTextView;
import com.google.gson.reflect.TypeToken;
import com.talnemex.uupark.user.APP;
import com.talnemex.uupark.user.R;
import com.talnemex.uupark.user.UrlConstant;
import com.talnemex.uupark.user.adapter.ChePaiAdapter;
import com.talnemex.uupark.user.cache.UserCache;
import com.talnemex.uupark.user.model.TUserCar;
import com.talnemex.uupark.user.networking.LecoOkHttpUtil;
import com.talnemex.uupark.user.util.ACache;
import com.talnemex.uupark.user.util.GsonUtil;
import com.talnemex.uupark.user.util.MLog;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarManageActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageView mBack;
    private TextView mTitle;
    private ListView mRefreshListView;
    private RoundLinearLayout mAdd;
    private RoundTextView mJiechu;

    private LecoOkHttpUtil mLecoOkHttpUtil;
    private UserCache mUserCache;
    private ChePaiAdapter mAdapter;

    /**
     * The adapter is always built on the list held here, so a position from a list event indexes
     * this list.
     */
    private List<TUserCar> mTUserCars = new ArrayList<>();
    /**
     * -1 means no car is picked; onClick refuses to unbind while it holds that value.
     */
    private int carid = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLecoOkHttpUtil = new LecoOkHttpUtil(this);
        setContentView(R.layout.car_manage_layout);
        initUI();
        APP.getInstance().addActivity(this);
    }

    private void initUI() {
        mBack = (ImageView) findViewById(R.id.back);
        mTitle = (TextView) findViewById(R.id.title);
        mRefreshListView = (ListView) findViewById(R.id.list);
        mAdd = (RoundLinearLayout) findViewById(R.id.add_car);
        mJiechu = (RoundTextView) findViewById(R.id.jiechu);

        mTitle.setText("车辆管理");

        mBack.setOnClickListener(this);
        mAdd.setOnClickListener(this);
        mJiechu.setOnClickListener(this);

        // Clicking and selecting both highlight the row and record its car id, so either way of
        // picking feeds the unbind button.
        mRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mAdapter.changeSelected(position);
                carid = mTUserCars.get(position).getId();
            }
        });

        mRefreshListView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                mAdapter.changeSelected(position);
                carid = mTUserCars.get(position).getId();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onClick also reads this cache, which works because onResume always runs before the
        // screen can receive clicks.
        mUserCache = UserCache.getInstance(this);

        // Without a session nothing is loaded, and the list keeps whatever it showed before.
        if(mUserCache.getmUserSession() != null) {
            userCars(mUserCache.getmUserSession().getUser().getId(),"android",
                    mUserCache.getmUserSession().getToken());
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.add_car:
                Intent i = new Intent(getBaseContext(), AddCarActivity.class);
                startActivity(i);
                break;
            case R.id.jiechu:
                if(carid != -1) {
                    // With no session the user is sent to LoginActivity instead of unbinding.
                    if (mUserCache.getmUserSession() != null) {
                        userUnbundCar(mUserCache.getmUserSession().getUser().getId(),
                                "android", mUserCache.getmUserSession().getToken(), carid);
                    } else {
                        Intent intent = new Intent(getBaseContext(), LoginActivity.class);
                        startActivity(intent);
                    }
                }else {
                    Toast.makeText(getBaseContext(), "请先选择一个车牌", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the work of the helper that every execute call in this class receives.
        mLecoOkHttpUtil.onDestroy();
    }

    // 我的车辆
    private void userCars(final int user_id,String client_type,String token) {
        final android.support.v7.app.AlertDialog alertDialog = new AlertDialog.Builder(
                this).create();
        alertDialog.show();
        // Back closes the dialog, but a touch outside it does not.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(true);
        // The layout is set after show because an AlertDialog builds its own content when first
        // shown, and that would replace a layout set earlier.
        alertDialog.setContentView(R.layout.progress_layout);

        mLecoOkHttpUtil.post().url(UrlConstant.userCars).addParams("user_id", "" + user_id).addParams("client_type", "" + client_type)
                .addParams("token", "" + token).build().execute(mLecoOkHttpUtil, new StringCallback() {

            @Override
            public void onError(Call call, Exception e) {
                // A failed request only closes the dialog; the list stays as it was.
                alertDialog.dismiss();
            }

            @Override
            public void onResponse(String response) {
                alertDialog.dismiss();
                MLog.e("我的车辆 result = " + response);
                if (!TextUtils.isEmpty(response)) {
                    try {
                        JSONObject obj = new JSONObject(response);
                        int code = obj.getInt("code");
                        String msg = obj.getString("msg");
                        if (code == 200) {
                            // The list is emptied before branching, so an empty or missing data
                            // array leaves an empty list and adapter.
                            mTUserCars.clear();
                            if(!obj.isNull("data")) {
                                JSONArray ja = obj.getJSONArray("data");
                                if (ja.length() > 0) {
                                    // Gson builds a new list, so mTUserCars now points to a fresh
                                    // object and the adapter is rebuilt on it.
                                    mTUserCars = GsonUtil.getGson().fromJson(ja.toString(), new TypeToken<List<TUserCar>>(){}.getType());
                                    mAdapter = new ChePaiAdapter(getBaseContext(), mTUserCars);
                                    mRefreshListView.setAdapter(mAdapter);
                                    // The first car is preselected and its plate is cached in
                                    // upper case under "car", so "ab123" is stored as "AB123".
                                    mAdapter.changeSelected(0);
                                    carid = mTUserCars.get(0).getId();
                                    mJiechu.setVisibility(View.VISIBLE);
                                    ACache.get(getBaseContext()).put("car", mTUserCars.get(0).getCar_no().toUpperCase());
                                } else {
                                    // With no cars the unbind button is hidden, so no unbind can
                                    // be requested.
                                    mJiechu.setVisibility(View.GONE);
                                    mAdapter = new ChePaiAdapter(getBaseContext(), mTUserCars);
                                    mRefreshListView.setAdapter(mAdapter);
                                }
                            }else {
                                mJiechu.setVisibility(View.GONE);
                                mAdapter = new ChePaiAdapter(getBaseContext(), mTUserCars);
                                mRefreshListView.setAdapter(mAdapter);
                            }
                        } else if(code == -200){
                            Toast.makeText(getBaseContext(), "" + msg, Toast.LENGTH_SHORT).show();
                        }else if(code == -201) {
                            // After this, onResume skips loading and the unbind button sends the
                            // user to login, since both test for a null session.
                            mUserCache.setmUserSession(null);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    // 解绑车辆
    private void userUnbundCar(final int user_id,String client_type,final String token,int car_id) {
        final android.support.v7.app.AlertDialog alertDialog = new AlertDialog.Builder(
                this).create();
        alertDialog.show();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(true);
        alertDialog.setContentView(R.layout.progress_layout);
        // hint_content exists only once the progress layout is set above, so this lookup must
        // follow setContentView.
        TextView hint_content = (TextView) alertDialog
                .findViewById(R.id.hint_content);
        hint_content.setText("正在解绑车辆...");

        // The builder comes from OkHttpUtils, while execute still receives the activity's helper.
        // The car id is sent as text.
        OkHttpUtils.post().url(UrlConstant.userUnbundCar).addParams("user_id", "" + user_id).addParams("client_type", "" + client_type)
                .addParams("token", "" + token).addParams("car_id","" + car_id).build().execute(mLecoOkHttpUtil, new StringCallback() {

            @Override
            public void onError(Call call, Exception e) {
                alertDialog.dismiss();
            }

            @Override
            public void onResponse(String response) {
                alertDialog.dismiss();
                MLog.e("解绑车辆 result = " + response);
                if (!TextUtils.isEmpty(response)) {
                    try {
                        JSONObject obj = new JSONObject(response);
                        int code = obj.getInt("code");
                        String msg = obj.getString("msg");
                        if (code == 200) {
                            // The reload below caches the plate of the new first car, if any car
                            // remains.
                            ACache.get(getBaseContext()).remove("car");
                            Toast.makeText(getBaseContext(), "解绑成功", Toast.LENGTH_SHORT).show();
                            // Reuses the user id and token captured by this call, which is why
                            // both parameters are final.
                            userCars(user_id,"android",token);
                        } else if(code == -200){
                            Toast.makeText(getBaseContext(), "" + msg, Toast.LENGTH_SHORT).show();
                        }else if(code == -201) {
                            mUserCache.setmUserSession(null);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
