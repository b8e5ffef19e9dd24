/*
 * Runs one screen for three flows chosen by the "type" intent extra: sign-up, forgotten password
 * and password change, which share the phone, SMS code and two password fields. Tapping the code
 * button posts the phone to the send-code endpoint, and a 200 reply starts a 60-second countdown
 * that the Handler drives with delayed messages. While the screen is resumed, a broadcast receiver
 * scans incoming SMS for a six-digit code and hands it to the same Handler, which fills the code
 * field. Submitting runs check() first, then posts either to the registration endpoint or, for
 * types 1 and 2, to the shared forget-password endpoint.
 */
package com.talnemex.uupark.user.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flyco.roundview.RoundTextView;
import com.talnemex.uupark.user.APP;
import com.talnemex.uupark.user.R;
import com.talnemex.uupark.user.UrlConstant;
import com.talnemex.uupark.user.cache.UserCache;
import com.talnemex.uupark.user.networking.LecoOkHttpUtil;
import com.talnemex.uupark.user.util.ACache;
import com.talnemex.uupark.user.util.LecoUtils;
import com.talnemex.uupark.user.util.MLog;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends AppCompatActivity implements View.OnClickListener {
    private ImageView mBack;
    private TextView mTitle;
    private EditText mPhone, mCode, mPwd, mRepwd,mTG;
    private RoundTextView mGetCode, mRegister;
    private LecoOkHttpUtil mLecoOkHttpUtil;
    private int type = 0;//0注册，1忘记密码，2修改密码
    private UserCache mUserCache;

    private LinearLayout tg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cache must be ready before initUI(), because mode 2 reads the logged-in user's phone
        // from it there.
        mUserCache = UserCache.getInstance(this);

        Intent intent = getIntent();
        if (intent != null) {
            // An absent extra leaves the default 0, so a plain launch opens sign-up.
            type = intent.getIntExtra("type", 0);
        }

        mLecoOkHttpUtil = new LecoOkHttpUtil(this);
        // The layout must be set before initUI() runs its findViewById calls, or every view lookup
        // returns null.
        setContentView(R.layout.register_layout);

        initUI();

        APP.getInstance().addActivity(this);
    }

    private void initUI() {
        mBack = (ImageView) findViewById(R.id.back);
        mTitle = (TextView) findViewById(R.id.title);
        mBack.setOnClickListener(this);

        mPhone = (EditText) findViewById(R.id.phone);
        mCode = (EditText) findViewById(R.id.verification_code);
        mGetCode = (RoundTextView) findViewById(R.id.get_code);
        mPwd = (EditText) findViewById(R.id.pwd);
        mRepwd = (EditText) findViewById(R.id.repwd);
        mRegister = (RoundTextView) findViewById(R.id.register);

        tg = (LinearLayout) findViewById(R.id.tg);
        mTG = (EditText) findViewById(R.id.tuiguang);

        // Only sign-up keeps the referral row (tg) visible, so mTG is only sent by userRegist().
        if (type == 0) {
            mTitle.setText("注册");
        }else if (type == 1){
            mTitle.setText("忘记密码");
            tg.setVisibility(View.GONE);
        } else {
            mTitle.setText("修改密码");
            tg.setVisibility(View.GONE);
            if (mUserCache.getmUserSession() != null){
                // The field shows a masked copy of the session phone and is disabled; later
                // requests in this mode take the real number from the session, not from this text.
                mPhone.setText(""+LecoUtils.replacePhoneWithStar(mUserCache.getmUserSession().getUser().getPhone()));
            }
            mPhone.setEnabled(false);
        }

        mGetCode.setOnClickListener(this);
        mRegister.setOnClickListener(this);
    }

    /**
     * Countdown ticks done so far, shared by the Handler's case 2; it is reset to 0 when a run
     * ends.
     */
    private int TIME = 0;
    private BroadcastReceiver smsReceiver = new BroadcastReceiver() {//短信广播
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each entry of the "pdus" extra is the raw bytes of one SMS part, so a long message
            // yields several parts, each scanned on its own.
            Object[] objs = (Object[]) intent.getExtras().get("pdus");
            for (Object obj : objs) {
                byte[] pdu = (byte[]) obj;
                SmsMessage sms = SmsMessage.createFromPdu(pdu);
                String message = sms.getMessageBody();// 短信内容
                String from = sms.getOriginatingAddress();// 短信来源号码
                // Parts with an empty sender address are skipped; for the rest, only a six-digit
                // run found by patternCode() is passed on.
                if (!TextUtils.isEmpty(from)) {
                    String code = patternCode(message);
                    if (!TextUtils.isEmpty(code)) {
                        // Message what 123 with the "messagecode" key is the exact shape that
                        // handleMessage case 123 reads.
                        Message msg = new Message();
                        msg.what = 123;
                        Bundle bundle = new Bundle();
                        bundle.putString("messagecode", code);
                        msg.setData(bundle);
                        handler.sendMessage(msg);
                    }
                }
            }
        }
    };

    /**
     * Handles two message kinds: 123 fills the code field from an SMS, and 2 is one countdown tick
     * that re-posts itself every second.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 123:
                    String codeMsg = msg.getData().getString("messagecode");

                    mCode.setText(codeMsg);
                    // Moves the cursor to the end of the filled code so further typing appends to
                    // it.
                    mCode.setSelection(mCode.getText().toString().length());

                    break;

                case 2:
                    // Trace: ticks at TIME 0..59 show "60秒" down to "1秒"; the tick that finds TIME
                    // at 60 re-enables the button, so a run lasts about 60 seconds.
                    if (TIME >= 60) {
                        mGetCode.setEnabled(true);
                        mGetCode.setText("重新获取");
                        TIME = 0;
                        handler.removeMessages(2);
                    } else {
                        // The button stays disabled for every tick, so no new code can be
                        // requested mid-countdown.
                        mGetCode.setEnabled(false);
                        mGetCode.setText((60 - TIME) + "秒");
                        TIME++;

                        handler.sendEmptyMessageDelayed(2, 1000);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering here pairs with registerReceiver in onResume, so SMS are only read while
        // the screen is in front.
        if (smsReceiver != null) {
            unregisterReceiver(smsReceiver);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        /*---------------监听收信息-----------------*/
        IntentFilter fliter = new IntentFilter();
        fliter.addAction("android.provider.Telephony.SMS_RECEIVED");
        // The filter gets the highest priority value, so this receiver is ranked first among
        // ordered receivers for the SMS broadcast.
        fliter.setPriority(Integer.MAX_VALUE);

        registerReceiver(smsReceiver, fliter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending countdown ticks and SMS messages so none run against views of a destroyed
        // activity.
        handler.removeCallbacksAndMessages(null);
        // The same helper object is passed to every request's execute call in this class.
        mLecoOkHttpUtil.onDestroy();
    }

    /**
     * Matches exactly six digits not touching another digit: "code 123456." gives "123456", while
     * "1234567" gives no match.
     */
    private String patternCoder = "(?<!\\d)\\d{6}(?!\\d)";

    /**
     * 从字符串中截取连续6位数字
     * 用于从短信中获取动态密码
     *
     * @param patternContent 短信内容
     * @return 截取得到的6位动态密码
     */
    private String patternCode(String patternContent) {
        // Returns null for empty input and when nothing matches; only the first match is returned.
        if (TextUtils.isEmpty(patternContent)) {
            return null;
        }
        String content = null;
        // 匹配6位数字密码
        Pattern p = Pattern.compile(patternCoder);
        Matcher matcher = p.matcher(patternContent);
        if (matcher.find()) {//是否存在匹配的结果
            content = matcher.group();//获取匹配后的结果
        }
        return content;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.get_code:
                // Hides the keyboard before any toast or request.
                LecoUtils.hideInput(getBaseContext(), v);
                if (TextUtils.isEmpty(mPhone.getText().toString())) {
                    Toast.makeText(getBaseContext(), "请先输入手机号", Toast.LENGTH_SHORT).show();
                } else {
                    // In change mode the field holds the masked number, so the request uses the
                    // session phone and skips the format check.
                    if (type ==2){
                        sendVerifyCode(mUserCache.getmUserSession().getUser().getPhone(), 0);
                    }else{
                        if (LecoUtils.isMobileNO(mPhone.getText().toString())) {
                            sendVerifyCode(mPhone.getText().toString().trim(), 0);
                        } else {
                            Toast.makeText(getBaseContext(), "请输入正确的手机号", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                break;
            case R.id.register:
                LecoUtils.hideInput(getBaseContext(), v);
                // check() shows its own toast on failure, so nothing else runs when it returns
                // false.
                if (check()) {
                    if (type == 0) {
                        if (LecoUtils.isMobileNO(mPhone.getText().toString())) {
                            // Only sign-up sends the referral text, which may be empty because
                            // check() does not look at it.
                            userRegist(mPhone.getText().toString(), mCode.getText().toString(), mPwd.getText().toString(), mRepwd.getText().toString(),mTG.getText().toString());
                        } else {
                            Toast.makeText(getBaseContext(), "请输入正确的手机号", Toast.LENGTH_SHORT).show();
                        }
                    } else if (type ==1) {
                        if (LecoUtils.isMobileNO(mPhone.getText().toString())) {
                            userForgetPassword(mPhone.getText().toString(), mCode.getText().toString(), mPwd.getText().toString(), mRepwd.getText().toString());
                        } else {
                            Toast.makeText(getBaseContext(), "请输入正确的手机号", Toast.LENGTH_SHORT).show();
                        }
                    }else {
                        // Change mode reuses the forgot-password request with the session phone,
                        // so the server sees the same fields in both modes.
                        userForgetPassword(mUserCache.getmUserSession().getUser().getPhone(), mCode.getText().toString(), mPwd.getText().toString(), mRepwd.getText().toString());
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Checks run in order and stop at the first failure, so the user sees one message at a time;
     * the length check comes after the match check, so "12345" typed twice fails only with the
     * six-character message.
     */
    private boolean check() {
        if (TextUtils.isEmpty(mPhone.getText().toString())) {
            Toast.makeText(getBaseContext(), "请先输入手机号", Toast.LENGTH_SHORT).show();
            return false;
        } else if (TextUtils.isEmpty(mCode.getText().toString())) {
            Toast.makeText(getBaseContext(), "请输入验证码", Toast.LENGTH_SHORT).show();
            return false;
        } else if (TextUtils.isEmpty(mPwd.getText().toString())) {
            Toast.makeText(getBaseContext(), "请输入密码", Toast.LENGTH_SHORT).show();
            return false;
        } else if (TextUtils.isEmpty(mRepwd.getText().toString())) {
            Toast.makeText(getBaseContext(), "请输入确认密码", Toast.LENGTH_SHORT).show();
            return false;
        } else if (!mPwd.getText().toString().equals(mRepwd.getText().toString())) {
            Toast.makeText(getBaseContext(), "两次输入的密码不一致", Toast.LENGTH_SHORT).show();
            return false;
        }else if (mRepwd.getText().toString().trim().length()<6){
            Toast.makeText(getBaseContext(), "密码不能低于6位", Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    //发送验证码
    private void sendVerifyCode(String phone, int type) {
        mLecoOkHttpUtil.post()
                .url(UrlConstant.sendVerifyCode)
                .addParams("phone", "" + phone)
                .addParams("type", "" + type)
                .build().execute(mLecoOkHttpUtil, new StringCallback() {
            @Override
            public void onError(Call call, Exception e) {

            }

            @Override
            public void onResponse(String response) {
                MLog.e("获取验证码 result = " + response);
                // Both "code" and "msg" must be present; if either is missing, getInt or getString
                // throws and the catch only prints the stack trace.
                if (!TextUtils.isEmpty(response)) {
                    try {
                        JSONObject object = new JSONObject(response);
                        int code = object.getInt("code");
                        String msg = object.getString("msg");
                        if (code == 200) {
                            // One countdown runs, also when a second request answers.
                            handler.removeMessages(2);
                            handler.sendEmptyMessage(2);
                        } else if (code == -200) {
                            Toast.makeText(getBaseContext(), "" + msg, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    //注册
    private void userRegist(String phone, String verify_code, String password, String password2,String spread_no) {
        // The progress dialog can be closed with back but not by touching outside; it is dismissed
        // in both error and response callbacks.
        final AlertDialog alertDialog = new AlertDialog.Builder(RegisterActivity.this).create();
        alertDialog.show();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(true);
        alertDialog.setContentView(R.layout.progress_layout);
        ((TextView) (alertDialog.findViewById(R.id.hint_content))).setText("注册中...");
        mLecoOkHttpUtil.post()
                .url(UrlConstant.userRegist)
                .addParams("phone", "" + phone)
                .addParams("verify_code", "" + verify_code)
                .addParams("password", "" + password)
                .addParams("password2", "" + password2)
                .addParams("spread_no", "" + spread_no)
                .build().execute(mLecoOkHttpUtil, new StringCallback() {
            @Override
            public void onError(Call call, Exception e) {
                alertDialog.dismiss();
            }

            @Override
            public void onResponse(String response) {
                // The dialog is dismissed before parsing, so an empty or malformed reply never
                // leaves it on screen.
                alertDialog.dismiss();
                MLog.e("注册 result = " + response);
                if (!TextUtils.isEmpty(response)) {
                    try {
                        JSONObject object = new JSONObject(response);
                        int code = object.getInt("code");
                        String msg = object.getString("msg");
                        if (code == 200) {
                            Toast.makeText(getBaseContext(), "注册成功", Toast.LENGTH_SHORT).show();
                            // On success the "car" entry in ACache is removed before the screen
                            // closes.
                            ACache.get(getBaseContext()).remove("car");

                            RegisterActivity.this.finish();
                        } else if (code == -200) {
                            Toast.makeText(getBaseContext(), "" + msg, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    //忘记密码/修改密码
    private void userForgetPassword(String phone, String verify_code, final String password, String password2) {
        // Same dialog setup as userRegist(), but the progress layout's hint text is left as it is.
        final AlertDialog alertDialog = new AlertDialog.Builder(RegisterActivity.this).create();
        alertDialog.show();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(true);
        alertDialog.setContentView(R.layout.progress_layout);
        mLecoOkHttpUtil.post()
                .url(UrlConstant.userForgetPassword)
                .addParams("phone", "" + phone)
                .addParams("verify_code", "" + verify_code)
                .addParams("password", "" + password)
                .addParams("password2", "" + password2)
                .build().execute(mLecoOkHttpUtil, new StringCallback() {
            @Override
            public void onError(Call call, Exception e) {
                alertDialog.dismiss();
            }

            @Override
            public void onResponse(String response) {
                alertDialog.dismiss();
                MLog.e("忘记密码 result = " + response);
                if (!TextUtils.isEmpty(response)) {
                    try {
                        JSONObject object = new JSONObject(response);
                        int code = object.getInt("code");
                        String msg = object.getString("msg");
                        if (code == 200) {
                            Toast.makeText(getBaseContext(), "成功", Toast.LENGTH_SHORT).show();
                            // Success closes the screen for both forgot and change modes, with a
                            // generic "成功" toast.
                            RegisterActivity.this.finish();
                        } else if (code == -200) {
                            Toast.makeText(getBaseContext(), "" + msg, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
