/*
 * Handles phone and password sign-in. The phone number last typed is restored from ACache. Login
 * posts the phone, the password and an MD5 of the WiFi MAC as "device". A successful reply stores
 * the session in UserCache and ACache and starts the push SDK. A second request then fetches the
 * user's cars and caches the first plate as "car" before the screen closes with RESULT_OK. The
 * back, forgot-password and register buttons share one click handler; the last two open
 * RegisterActivity with type 1 or 0.
 */
package com.talnemex.uupark.user.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.flyco.roundview.RoundTextView;
import com.google.gson.reflect.TypeToken;
import com.igexin.sdk.PushManager;
import com.talnemex.uupark.user.APP;
import com.talnemex.uupark.user.R;
import com.talnemex.uupark.user.UrlConstant;
import com.talnemex.uupark.user.cache.UserCache;
import com.talnemex.uupark.user.model.TUser;
import com.talnemex.uupark.user.model.TUserCar;
import com.talnemex.uupark.user.model.session.MobileUserSession;
import com.talnemex.uupark.user.networking.LecoOkHttpUtil;
import com.talnemex.uupark.user.util.ACache;
import com.talnemex.uupark.user.util.GsonUtil;
import com.talnemex.uupark.user.util.LecoUtils;
import com.talnemex.uupark.user.util.MLog;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener, UserCache.LoginCompletedCallback {
    private ImageView mBack;
    private TextView mTitle;

    private RoundTextView mLogin;
    private RoundTextView mRegister;
    private Button mForgetPwd;

    private EditText mPhone;
    private EditText mPwd;

    /**
     * Session holder shared by the two requests: userLogin writes the parsed session into it, and
     * userCars reads the user and token back out.
     */
    private UserCache mUserCache;

    private LecoOkHttpUtil mLecoOkHttpUtil ;

    /**
     * Replaced wholesale by the parsed car list; only its first entry is ever used.
     */
    private List<TUserCar> mTUserCars = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUserCache = UserCache.getInstance(this);
        mLecoOkHttpUtil = new LecoOkHttpUtil(this);
        setContentView(R.layout.login_layout2);
        initUI();
        APP.getInstance().addActivity(this);
    }

    private void initUI() {
        mBack = (ImageView) findViewById(R.id.back);
        mTitle = (TextView) findViewById(R.id.title);
        mBack.setOnClickListener(this);
        mTitle.setText("登录");

        mPhone = (EditText) findViewById(R.id.phone);
        mPwd = (EditText) findViewById(R.id.pwd);

        mLogin = (RoundTextView) findViewById(R.id.login);
        mForgetPwd = (Button) findViewById(R.id.forget_pwd);

        mRegister = (RoundTextView) findViewById(R.id.register);

        // Pre-fills the phone field with the number saved at the last login attempt, which onClick
        // stores and a successful login stores again.
        String phone = ACache.get(getBaseContext()).getAsString("phone");

        mPhone.setText(phone);

        mLogin.setOnClickListener(this);
        mForgetPwd.setOnClickListener(this);
        mRegister.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.login:
                // The keyboard is hidden before validation, so it closes even when check() then
                // fails.
                LecoUtils.hideInput(getBaseContext(),v);
                if (check()) {
                    if (LecoUtils.isNetworkAvailable(getBaseContext())) {
                        String phone = mPhone.getText().toString().trim();
                        String pwd = mPwd.getText().toString().trim();
                        // The phone is cached before the request is sent, so it is kept even when
                        // the login later fails.
                        ACache.get(getBaseContext()).put("phone", phone);
                        userLogin(phone, pwd, LecoUtils.md5(LecoUtils.getWifiMac(getBaseContext())));
                    } else {
                        Toast.makeText(getBaseContext(), "网络不可用", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.forget_pwd:
                Intent intent_f = new Intent(getBaseContext(), RegisterActivity.class);
                // The "type" extra tells RegisterActivity which route was taken: 1 from
                // forgot-password, 0 from register.
                intent_f.putExtra("type",1);
                startActivity(intent_f);
                break;
            case R.id.register:
                Intent intent_r = new Intent(getBaseContext(), RegisterActivity.class);
                intent_r.putExtra("type",0);
                startActivity(intent_r);
                break;
        }
    }

    /**
     * Returns true only when both fields are non-empty. The phone is tested first, so at most one
     * toast appears per tap.
     */
    private boolean check() {
        boolean isTrue = false;
        if (TextUtils.isEmpty(mPhone.getText().toString())) {
            Toast.makeText(getBaseContext(), "请输入您的手机号", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(mPwd.getText().toString())) {
            Toast.makeText(getBaseContext(), "请输入密码", Toast.LENGTH_SHORT).show();
        } else {
            isTrue = true;
        }
        return isTrue;
    }

    @Override
    public void afterLogin(String msg, int status) {
        if (status == 200) {
            PushManager.getInstance().initialize(this.getApplicationContext());
            finish();
        } else {
            Toast.makeText(getBaseContext(), "" + msg, Toast.LENGTH_SHORT).show();
        }
    }

    private void userLogin(final String phone, final String password, String device) {
        // The progress dialog ignores touches outside it but can be dismissed with back.
        // setContentView comes after show() because the dialog installs its own layout when first
        // shown, which would replace content set earlier.
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.show();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(true);
        alertDialog.setContentView(R.layout.progress_layout);
        TextView message = (TextView) alertDialog.findViewById(R.id.hint_content);
        message.setText("登录中...");
        OkHttpUtils.post().url(UrlConstant.userLogin).addParams("phone", "" + phone)
                .addParams("password", "" + password)
                .addParams("device", "" + device)
                .build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e) {
                // A network failure only closes the dialog: no message is shown and the screen
                // stays open.
                alertDialog.dismiss();
            }

            @Override
            public void onResponse(String response) {
                alertDialog.dismiss();
                // The response carries the session token, so its body is not logged
                MLog.e("登录 result received");
                // An empty body is ignored without any message.
                if (!TextUtils.isEmpty(response)) {
                    try {
                        JSONObject object = new JSONObject(response);
                        // getInt and getString throw JSONException when code or msg is missing;
                        // the catch only prints the trace.
                        int code = object.getInt("code");
                        String msg = object.getString("msg");
                        if (code == 200) {
                            // A 200 without data still counts as success: push starts and
                            // RESULT_OK is set. The car request then runs only if UserCache
                            // already holds a session from earlier.
                            if (!object.isNull("data")) {
                                JSONObject data = object.getJSONObject("data");
                                // The session goes into UserCache before ACache, so the check
                                // below can read it back for the car request.
                                MobileUserSession mobileUserSession = GsonUtil.getGson().fromJson(data.toString(), MobileUserSession.class);
                                mUserCache.setmUserSession(mobileUserSession);
                                ACache.get(getBaseContext()).put("phone", phone);
                                // user_id and token are stored as strings; "" + turns a null token
                                // into the text "null".
                                ACache.get(getBaseContext()).put("user_id",""+mobileUserSession.getUser().getId());
                                ACache.get(getBaseContext()).put("user", mobileUserSession.getUser());
                                ACache.get(getBaseContext()).put("token",""+mobileUserSession.getToken());
                            }
                            PushManager.getInstance().initialize(LoginActivity.this.getApplicationContext());
                            setResult(RESULT_OK);
                            if (mUserCache.getmUserSession()!= null) {
                                MobileUserSession mobileUserSession = mUserCache.getmUserSession();
                                TUser tUser = mUserCache.getmUserSession().getUser();
                                userCars(tUser.getId(),"android",mobileUserSession.getToken());
                            }
                        } else if (code == -200) {
                            // -200 shows the server's msg; other codes do nothing.
                            Toast.makeText(getBaseContext(), "" + msg, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Sends user id, client type and token, and caches the first car's plate under "car", removing
     * the key when the list is empty or absent. A network error closes the screen, because the
     * login itself has already succeeded.
     */
    private void userCars(int user_id, String client_type, String token) {
        mLecoOkHttpUtil.post().url(UrlConstant.userCars).addParams("user_id",""+ user_id)
                .addParams("client_type",""+ client_type)
                .addParams("token",""+ token)
                .build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e) {
                // The login itself succeeded, so the screen closes; only the cached car is not renewed.
                finish();
            }

            @Override
            public void onResponse(String response) {
                MLog.e("我的车辆 result = " + response);
                if (!TextUtils.isEmpty(response)) {
                    try {
                        JSONObject object = new JSONObject(response);
                        int code = object.getInt("code");
                        String msg = object.getString("msg");
                        if (code == 200) {
                            if (!object.isNull("data")) {
                                JSONArray data = object.getJSONArray("data");
                                if (data.length() > 0) {
                                    mTUserCars = GsonUtil.getGson().fromJson(data.toString(), new TypeToken<List<TUserCar>>() {
                                    }.getType());
                                    if (mTUserCars.size() > 0) {
                                        mPhone.setText(mUserCache.getmUserSession().getUser().getPhone());
                                        // contains() is tested before toUpperCase and matches
                                        // anywhere in car_no, so the province is prepended only
                                        // when car_no lacks it. For example, car_no "a12345" with
                                        // a province not found in it is stored as province +
                                        // "A12345".
                                        if (mTUserCars.get(0).getCar_no().contains(mTUserCars.get(0).getProvince())) {
                                            ACache.get(getBaseContext()).put("car", mTUserCars.get(0).getCar_no().toUpperCase());
                                        } else {
                                            ACache.get(getBaseContext()).put("car", mTUserCars.get(0).getProvince() + mTUserCars.get(0).getCar_no().toUpperCase());
                                        }
                                    } else {
                                        ACache.get(getBaseContext()).remove("car");
                                    }

                                } else {
                                    ACache.get(getBaseContext()).remove("car");
                                }
                            } else {
                                ACache.get(getBaseContext()).remove("car");
                            }
                            // Only a 200 reply closes the screen here. On -200, -201, other codes
                            // or a parse error the login screen stays open, even though the
                            // session is already saved.
                            finish();
                        } else if (code == -200) {
                            ACache.get(getBaseContext()).remove("car");
                        } else if (code == -201) {
                            ACache.get(getBaseContext()).remove("car");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

            }
        });
    }
}
