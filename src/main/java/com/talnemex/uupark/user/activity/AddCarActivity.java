/*
 * Lets a signed-in user register a vehicle. onCreate loads the vehicle types from the server, and
 * the form combines a province prefix from one picker, a typed plate number and a type from a
 * second picker. The types request fills mTCarTypes and mTypeName in the same order, and the type
 * picker relies on that order to map a picked index back to an id. Submitting validates the form,
 * posts the plate and type id, caches the plate on success and closes the screen. Without a
 * session, no types are loaded and submit opens LoginActivity instead.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.pickerview.OptionsPopupWindow;
import com.flyco.roundview.RoundTextView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talnemex.uupark.user.APP;
import com.talnemex.uupark.user.R;
import com.talnemex.uupark.user.UrlConstant;
import com.talnemex.uupark.user.cache.UserCache;
import com.talnemex.uupark.user.model.TCarType;
import com.talnemex.uupark.user.networking.LecoOkHttpUtil;
import com.talnemex.uupark.user.util.ACache;
import com.talnemex.uupark.user.util.AllCapTransformationMethod;
import com.talnemex.uupark.user.util.GsonUtil;
import com.talnemex.uupark.user.util.MLog;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description:添加车辆
 */

public class AddCarActivity extends AppCompatActivity {
    private ImageView mBack;
    private TextView mTitle;
    private EditText mPhone;//手机号码
    private TextView mCity;
    private EditText mCarNum;//车牌号
    private TextView mType;//车辆类型
    private RoundTextView mSubmit;//确定
    private UserCache mUserCache;
    private LecoOkHttpUtil mLecoOkHttpUtil;//网络请求
    /**
     * Replaced wholesale by the parsed server list in userCarType; it starts empty, so the type
     * picker has nothing to choose before the response arrives.
     */
    private List<TCarType> mTCarTypes = new ArrayList<>();//车辆类型数据
    /**
     * Labels shown by the type picker, appended in the same order as mTCarTypes so that one picker
     * index is valid for both lists.
     */
    private List<String> mTypeName = new ArrayList<>();//车辆类型名称
    private OptionsPopupWindow mPopupWindow;
    private OptionsPopupWindow mPopupWindow2;
    /**
     * Stays -1 until a type is picked. It is set in the same listener that fills the type label,
     * and it is sent as car_type on submit.
     */
    private int typeid = -1;//车辆类型id
    /**
     * Choices for the city picker; the selected entry is put in front of the typed plate number to
     * form car_no.
     */
    private String[] provinces = {
            "渝", "京", "津", "沪", "冀", "豫", "云", "辽", "黑", "湘", "鲁", "苏", "赣", "浙", "粤", "鄂",
            "桂", "甘", "晋", "蒙", "陕", "吉", "闽", "贵", "青", "藏", "川", "宁", "新", "琼"
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUserCache = UserCache.getInstance(this);
        mLecoOkHttpUtil = new LecoOkHttpUtil(this);
        // The layout is set before initUI, which looks up its views by id.
        setContentView(R.layout.add_car_layout);
        initUI();
        // The types request needs the user id and token, so it is only sent when a session exists;
        // otherwise both type lists stay empty.
        if (mUserCache.getmUserSession() != null) {
            userCarType(mUserCache.getmUserSession().getUser().getId(), "android", mUserCache.getmUserSession().getToken());
        }
        APP.getInstance().addActivity(this);
    }

    private void initUI() {
        mBack = (ImageView) findViewById(R.id.back);
        mTitle = (TextView) findViewById(R.id.title);
        mPhone = (EditText) findViewById(R.id.phone);
        mCity = (TextView) findViewById(R.id.city);
        mCarNum = (EditText) findViewById(R.id.chepai);
        mSubmit = (RoundTextView) findViewById(R.id.submit);
        mType = (TextView) findViewById(R.id.type);
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        mTitle.setText("添加车辆");
        // The phone number comes from the session, and the field is disabled just below, so it is
        // shown but cannot be edited here.
        if (mUserCache.getmUserSession() != null) {
            mPhone.setText(mUserCache.getmUserSession().getUser().getPhone());//设置手机号码
        }
        mPhone.setEnabled(false);
        mPopupWindow = new OptionsPopupWindow(this);
        mPopupWindow2 = new OptionsPopupWindow(this);
        // A fixed-size list view over provinces; options1 from the city picker indexes it
        // directly.
        final List<String> cities = Arrays.asList(provinces);
        mPopupWindow.setOnoptionsSelectListener(new OptionsPopupWindow.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3) {
                mCity.setText(cities.get(options1));
            }
        });
        mPopupWindow2.setOnoptionsSelectListener(new OptionsPopupWindow.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3) {
                // options1 indexes mTCarTypes, which works only because mTypeName was built from
                // mTCarTypes in the same order. Before the types have come (or when their request
                // failed) the list is empty and nothing is picked.
                if (options1 >= mTCarTypes.size()) {
                    return;
                }
                mType.setText(mTCarTypes.get(options1).getType_name());
                typeid = mTCarTypes.get(options1).getId();
            }
        });
        mCity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPopupWindow.setPicker(cities);
                mPopupWindow.showAtLocation(mSubmit, Gravity.BOTTOM, 0, 0);
            }
        });
        mType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Because mTypeName is passed each time the picker opens, it shows whatever names
                // the types request has added by then, and an empty list before that.
                mPopupWindow2.setPicker(mTypeName);
                mPopupWindow2.showAtLocation(mSubmit, Gravity.BOTTOM, 0, 0);
            }
        });
        //输入大写
        mCarNum.setTransformationMethod(new AllCapTransformationMethod());
        mSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in order: empty plate, then length, then type, then session. Only the
                // first failing check shows a message.
                if (TextUtils.isEmpty(mCarNum.getText().toString())) {//车牌号码为空
                    Toast.makeText(getBaseContext(), "请输入车牌号", Toast.LENGTH_SHORT).show();
                } else if (mCarNum.getText().toString().length() > 5) {//车牌号码多于 5 位
                    if (TextUtils.isEmpty(mType.getText().toString())) {//车辆类型为空
                        Toast.makeText(getBaseContext(), "请选择车俩类型", Toast.LENGTH_SHORT).show();
                    } else {
                        if (mUserCache.getmUserSession() != null) {
                            MLog.e("mC.getText().toString() = " + mCity.getText().toString());
                            MLog.e("车牌号 = " + mCity.getText().toString() + mCarNum.getText().toString());
                            // car_no is the city text plus the trimmed input, uppercased. City "京"
                            // with input "a12345 " gives "京A12345". The province is also sent on
                            // its own.
                            userAddCar(mUserCache.getmUserSession().getUser().getId(), "android"
                                    , mUserCache.getmUserSession().getToken(),
                                    mCity.getText().toString(), (mCity.getText().toString() + mCarNum.getText().toString().trim()).toUpperCase(), typeid);
                        } else {
                            // With no session there is no token to post with, so the user is sent
                            // to log in instead.
                            Intent intent = new Intent(getBaseContext(), LoginActivity.class);
                            startActivity(intent);
                        }
                    }
                } else {
                    Toast.makeText(getBaseContext(), "车牌号不完整", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * 按下返回键,并进行拦截事件
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Only the first back event is intercepted; repeats from a held key go straight to
                // the default handling.
                if (event.getRepeatCount() == 0) {
                    // While a picker is open, back closes it and skips super.onKeyDown, so the
                    // screen itself stays open. If both pickers were showing, the city picker is
                    // closed first.
                    if (mPopupWindow != null && mPopupWindow.isShowing()) {//选择城市弹框
                        mPopupWindow.dismiss();//关闭这个弹框
                        ret = false;
                    } else if (mPopupWindow2 != null && mPopupWindow2.isShowing()) {//选择车辆类型弹框
                        mPopupWindow2.dismiss();//关闭这个弹框
                        ret = false;
                    } else {
                        ret = super.onKeyDown(keyCode, event);
                    }
                } else {
                    ret = super.onKeyDown(keyCode, event);
                }
                break;
            default:
                ret = super.onKeyDown(keyCode, event);
                break;
        }
        return ret;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after the activity's own teardown, on the helper instance that both requests were
        // executed with.
        mLecoOkHttpUtil.onDestroy();
    }

    /**
     * 添加车辆
     */
    private void userAddCar(int user_id, String client_type, String token, String province, final String car_no, int car_type) {
        // The progress dialog is dismissed in both callbacks, so every finished request removes
        // it.
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.show();
        // The dialog's content is replaced after show(), once its window already exists.
        alertDialog.setContentView(R.layout.progress_layout);
        LecoOkHttpUtil
                .post()
                .url(UrlConstant.userAddCar)
                .addParams("user_id", "" + user_id)
                .addParams("client_type", "" + client_type)
                .addParams("token", "" + token)
                .addParams("province", "" + province)
                .addParams("car_no", "" + car_no)
                .addParams("car_type", "" + car_type)
                .build()
                .execute(mLecoOkHttpUtil, new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e) {
                        alertDialog.dismiss();
                    }

                    @Override
                    public void onResponse(String response) {
                        alertDialog.dismiss();
                        MLog.e("添加车辆 result = " + response);
                        if (!TextUtils.isEmpty(response)) {
                            try {
                                JSONObject result = new JSONObject(response);
                                int code = result.getInt("code");
                                String msg = result.getString("msg");
                                // Only code 200 counts as success: the full plate is stored under
                                // "car" in ACache and the screen closes. -200 shows the server's
                                // msg, -201 clears the stored session, and any other code does
                                // nothing visible.
                                if (code == 200) {
                                    ACache.get(getBaseContext()).put("car", car_no);
                                    Toast.makeText(getBaseContext(), "添加车辆成功", Toast.LENGTH_SHORT).show();
                                    finish();
                                } else if (code == -200) {
                                    Toast.makeText(getBaseContext(), "" + msg, Toast.LENGTH_SHORT).show();
                                } else if (code == -201) {
                                    mUserCache.setmUserSession(null);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
    }

    /**
     * 获取车辆类型列表
     */
    private void userCarType(int user_id, String client_type, String token) {
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.show();
        // Back can cancel the loading dialog but a touch outside cannot. No cancel listener is
        // set, so cancelling only hides the dialog.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(true);
        alertDialog.setContentView(R.layout.progress_layout);
        LecoOkHttpUtil
                .post()
                .url(UrlConstant.userCarType)
                .addParams("user_id", "" + user_id)
                .addParams("client_type", "" + client_type)
                .addParams("token", "" + token)
                .build()
                .execute(mLecoOkHttpUtil, new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e) {
                        alertDialog.dismiss();
                    }

                    @Override
                    public void onResponse(String response) {
                        alertDialog.dismiss();
                        MLog.e("获取车辆类型列表 result = " + response);
                        if (!TextUtils.isEmpty(response)) {
                            try {
                                JSONObject object = new JSONObject(response);
                                int code = object.getInt("code");
                                String msg = object.getString("msg");
                                if (code == 200) {
                                    JSONArray data = object.getJSONArray("data");
                                    if (data.length() > 0) {
                                        Gson gson = GsonUtil.getGson();
                                        // Gson builds a new list that replaces the initial empty
                                        // one. mTypeName is appended to rather than rebuilt, which
                                        // keeps the two lists aligned as long as this request runs
                                        // once, as it does from onCreate.
                                        mTCarTypes = gson.fromJson(data.toString(), new TypeToken<List<TCarType>>() {
                                        }.getType());
                                        if (mTCarTypes.size() > 0) {
                                            for (int i = 0; i < mTCarTypes.size(); i++) {
                                                mTypeName.add(mTCarTypes.get(i).getType_name());
                                            }
                                        }
                                    }
                                } else if (code == -200) {
                                    Toast.makeText(getBaseContext(), "" + msg, Toast.LENGTH_SHORT).show();
                                } else if (code == -201) {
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
