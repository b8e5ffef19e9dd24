/*
 * Scans QR codes with the camera and turns a car park code into a server request that starts
 * parking. onCreate builds the scanner view, limits it to QR codes and wires the header. onResume
 * registers this activity as the result handler and starts the camera, and onPause stops it again.
 * handleResult removes the "uupark:" prefix and splits the rest into fields. It then either shows
 * a prepaid confirmation that leads to userChargeBeforeParking, or calls userScanParking directly.
 * Both requests send the cached session's user id and token, and on success open the next screen
 * and finish, while getDetectRect gives the scanner its detection area and starts the scan-line
 * animation.
 */
package com.talnemex.uupark.user.activity;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.talnemex.uupark.user.R;
import com.talnemex.uupark.user.UrlConstant;
import com.talnemex.uupark.user.cache.UserCache;
import com.talnemex.uupark.user.model.vo.MobileParkOrderVo;
import com.talnemex.uupark.user.networking.LecoOkHttpUtil;
import com.talnemex.uupark.user.util.GsonUtil;
import com.talnemex.uupark.user.util.MLog;
import com.talnemex.uupark.view.zxing.ScanView.ZXingScannerViewNew;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the scanner's result handler, which receives decoded codes, and as its QrSize source,
 * which supplies the detection rectangle.
 */
public class ScanActivity extends AppCompatActivity implements ZXingScannerViewNew.ResultHandler, ZXingScannerViewNew.QrSize {

    private ImageView  mBack;
    private TextView   mTitle;
    private LecoOkHttpUtil mLecoOkHttpUtil;
    private ZXingScannerViewNew scanView;
    private TextView             result;
    private UserCache            mUserCache;
    /**
     * Holds the last AlertView shown, either the prepaid confirmation or the prepaid error box;
     * onKeyDown reads it to decide how the back key behaves.
     */
    private AlertView            mAlertView;
    private String               mResult;


    @Override
    protected void onCreate
            (Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        mUserCache = UserCache.getInstance(this);
        mLecoOkHttpUtil = new LecoOkHttpUtil(this);
        scanView = new ZXingScannerViewNew(this);
        scanView.setContentView(R.layout.scan_layout);
        scanView.setQrSize(this);
        // The scanner view becomes the activity's whole content, so every findViewById in this
        // class searches inside it.
        setContentView(scanView);
        // setupFormats runs only after scanView is assigned, because its null check would
        // otherwise skip setting the QR-only format list.
        setupFormats();
        // initUI must follow setContentView, since its lookups would find nothing before the
        // content view is set.
        initUI();

    }

    private void initUI() {
        result = (TextView) findViewById(R.id.jieguo);
        mBack = (ImageView) findViewById(R.id.back);
        mTitle = (TextView) findViewById(R.id.title);
        mTitle.setText("扫描停车");
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }


    @Override
    protected void onResume
            () {

        super.onResume();
        // The handler is registered again on every resume, and the camera start here pairs with
        // the stop in onPause.
        scanView.setResultHandler(this);
        scanView.startCamera(-1);
        scanView.setFlash(false);
        scanView.setAutoFocus(true);
    }

    @Override
    public void handleResult
            (Result rawResult) {
        MLog.e("停车场二维码  ==  " + rawResult.toString());
        // Trimming drops surrounding whitespace, so a code with leading spaces still matches the
        // prefix check below.
        String result1 = rawResult.toString().trim();
        mResult = result1.trim();


        // The prefix check is case-sensitive, and substring(7) removes exactly the seven
        // characters of "uupark:". For example, "uupark:12-3" leaves "12-3", which splits to
        // ["12","3"] and takes the direct parking path.
        if (result1.startsWith("uupark:")) {
            String pre_result = result1.substring(7, result1.length());
            // Dash-separated fields: 0 is the car park id and 1 the shroff id. In the prepaid
            // flow, 2 is the money amount and 3, when there is one, is shown after the car park
            // label. A single field is not a park code.
            final String[] results = pre_result.split("-");
            // Three or more fields choose the prepaid flow. For example, "uupark:12-3-50" gives
            // three fields, so the label gets an empty park name. String.split drops trailing
            // empty fields, so "uupark:12-3-" gives only two fields and goes down the direct path.
            if (results.length > 2) {
                View view = View.inflate(getBaseContext(), R.layout.pre_dialog, null);
                TextView t_park = (TextView) view.findViewById(R.id.t_park);
                TextView t_pay = (TextView) view.findViewById(R.id.t_pay);
                t_park.setText("停车场：" + (results.length > 3 ? results[3] : ""));
                t_pay.setText("" + results[2]);
                mAlertView = new AlertView("预收费停车", null, "取消停车",
                        new String[]{"确定停车"},
                        null, ScanActivity.this, AlertView.Style.Alert, new OnItemClickListener() {
                    @Override
                    public void onItemClick
                            (Object o , int position) {
                        // Position 0 is the single confirm button and sends the prepaid request
                        // with fields 0 to 2 as strings. Every other position, including the
                        // cancel button, finishes the activity.
                        if (position == 0){
                            // Without a cached session, no request is sent.
                            if (mUserCache.getmUserSession() != null) {
                                userChargeBeforeParking(mUserCache.getmUserSession().getUser().getId(),
                                        "android",
                                        mUserCache.getmUserSession().getToken(),
                                        ""+results[0],
                                        ""+results[1],
                                        ""+results[2]);
                            }
                        }else {
                            finish();
                        }
                    }
                }).setCancelable(false);
                mAlertView.addExtView(view);
                mAlertView.show();
                // The camera stays stopped while the confirmation is open and only restarts on the
                // next onResume.
                scanView.stopCamera();
            } else if (results.length > 1) {
                // The direct path sends only the car park id and the shroff id; the camera is not
                // stopped here.
                if (mUserCache.getmUserSession() != null) {
                    userScanParking(mUserCache.getmUserSession().getUser().getId(),
                            "android",
                            mUserCache.getmUserSession().getToken(),
                            ""+results[0],
                            ""+results[1]);
                }
            } else {
                // A prefixed code with a single field and a code without the prefix both get the
                // same toast.
                Toast.makeText(getBaseContext(), "该二维码不是停车场二维码", Toast.LENGTH_SHORT).show();
            }

        } else {
            Toast.makeText(getBaseContext(), "该二维码不是停车场二维码", Toast.LENGTH_SHORT).show();

        }

    }

    @Override
    protected void onPause
            () {
        super.onPause();
        // Stopping here pairs with the start in onResume, so the camera is released whenever the
        // activity leaves the foreground.
        scanView.stopCamera();
    }

    @Override
    protected void onDestroy
            () {
        super.onDestroy();
        // Releases the helper that both requests in this activity were executed with.
        mLecoOkHttpUtil.onDestroy();
    }

    /**
     * Restricts decoding to QR codes only.
     */
    public void setupFormats
            () {
        List<BarcodeFormat> formats = new ArrayList<>();
        formats.add(BarcodeFormat.QR_CODE);
        if (scanView != null) {
            scanView.setFormats(formats);
        }
    }

    @Override
    public Rect getDetectRect
            () {
        // The scan window's top is relative to its parent, so the parent's top is added, while
        // left is used as it stands. For example, with parent top 100, window top 40, left 60 and
        // size 500x500, the result is Rect(60,140,560,640).
        View scanWindow = findViewById(R.id.scan_window);
        int top = ((View) scanWindow.getParent()).getTop() + scanWindow.getTop();
        int left = scanWindow.getLeft();
        int width = scanWindow.getWidth();
        int height = scanWindow.getHeight();
        // Before layout the window measures 0, so null is returned and no animation starts.
        if (width == 0 || height == 0) {
            return null;
        } else {
            Rect rect = new Rect(left,
                    top,
                    left + width ,
                    top + height);
            // Returning a rectangle also starts the scan-line animation as a side effect.
            addLineAnim(rect);
            return rect;
        }
    }

    private void addLineAnim(Rect rect) {
        ImageView line = (ImageView) findViewById(R.id.scanner_line);
        line.setVisibility(View.VISIBLE);
        // The animation is created only once, so repeated calls to getDetectRect do not restart
        // it.
        if (line.getAnimation() == null) {
            // The line moves from its place down by the rectangle's height. For a height of 500,
            // it travels 500 px in 1500 ms and then repeats without end.
            TranslateAnimation animation = new TranslateAnimation(0 ,
                    0 ,
                    0,
                    rect.height());
            animation.setDuration(1500);
            animation.setRepeatCount(Animation.INFINITE);
            line.startAnimation(animation);
        }
    }


    private void userScanParking(int user_id,
                                String client_type,
                                String token,
                                String car_park_id ,
                                String shroff_id) {

        // Shows a progress dialog, posts the parking request, and acts on the server's numeric
        // code.
        final android.support.v7.app.AlertDialog alertDialog = new android.support.v7.app.AlertDialog.Builder(this).create();
        // setContentView comes after show, so the progress layout replaces the dialog's content
        // once its window exists; the hint lookup below relies on this.
        alertDialog.show();
        alertDialog.setCanceledOnTouchOutside(false);
        // The dialog can be closed with the back key but not by touching outside it.
        alertDialog.setCancelable(true);
        alertDialog.setContentView(R.layout.progress_layout);
        TextView textView = (TextView) alertDialog.findViewById(R.id.hint_content);
        textView.setText("正在获取数据...");
        mLecoOkHttpUtil.post()
                .url(UrlConstant.userScanParking)
                .addParams("user_id", "" + user_id)
                .addParams("client_type", "" + client_type)
                .addParams("token", "" + token)
                .addParams("car_park_id", "" + car_park_id)
                .addParams("shroff_id", "" + shroff_id)
                .build()
                .execute(mLecoOkHttpUtil, new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e) {
                        // On a network error the dialog closes and nothing else happens; the
                        // activity stays open.
                        alertDialog.dismiss();
                    }

                    @Override
                    public void onResponse(String result) {
                        alertDialog.dismiss();
                        MLog.e("扫描停车 result = " + result);
                        // An empty body is ignored after the dialog closes.
                        if (!TextUtils.isEmpty(result)) {
                            try {
                                JSONObject responseObject = new JSONObject(result);
                                // If "code" or "msg" is missing, getInt or getString throws
                                // JSONException; the catch only prints it, so the user sees
                                // nothing.
                                int code = responseObject.getInt("code");
                                String msg = responseObject.getString("msg");
                                // Code 200 with a non-null data object starts parking. The data is
                                // parsed into a MobileParkOrderVo and passed whole as the "order"
                                // extra, and finish removes the scanner from the back stack. Code
                                // 200 with null data does nothing more.
                                if (code == 200) {
                                    if (!responseObject.isNull("data")) {
                                        JSONObject dataObject = responseObject.getJSONObject("data");
                                        MobileParkOrderVo mobileParkOrdervo = GsonUtil.getGson().fromJson(dataObject.toString(), MobileParkOrderVo.class);
                                        Intent intent = new Intent(getBaseContext(), ScanParkActivity.class);
                                        intent.putExtra("order", mobileParkOrdervo);
                                        startActivity(intent);
                                        finish();


                                    }
                                } else if (code == -200) {
                                    // Code -200 shows the server's message and closes the scanner.
                                    // Code -201 and any code not listed do nothing.
                                    Toast.makeText(getBaseContext(), "" + msg, Toast.LENGTH_SHORT).show();

                                    finish();

                                } else if (code == -201) {



                                } else if (code == -100) {



                                    // Code -100 sends the user to RechargeActivity and closes the
                                    // scanner.
                                    Toast.makeText(ScanActivity.this.getBaseContext(), "账户余额不足请充值", Toast.LENGTH_SHORT).show();
                                    Intent intent = new Intent(getBaseContext(), RechargeActivity.class);
                                    startActivity(intent);
                                    finish();


                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });

    }




    /**
     * Works like userScanParking but also sends the money field from the prepaid code. On success
     * it opens RecordDetailActivity and passes only the order id.
     */
    private void userChargeBeforeParking(int user_id,
                                         String client_type,
                                         String token,
                                         String car_park_id ,
                                         String shroff_id ,
                                         String money) {

        final android.support.v7.app.AlertDialog alertDialog = new android.support.v7.app.AlertDialog.Builder(this).create();
        alertDialog.show();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(true);
        alertDialog.setContentView(R.layout.progress_layout);
        TextView textView = (TextView) alertDialog.findViewById(R.id.hint_content);
        textView.setText("正在获取数据...");
        mLecoOkHttpUtil.post()
                .url(UrlConstant.userChargeBeforeParking)
                .addParams("user_id", "" + user_id)
                .addParams("client_type", "" + client_type)
                .addParams("token", "" + token)
                .addParams("car_park_id", "" + car_park_id)
                .addParams("shroff_id", "" + shroff_id)
                .addParams("money", "" + money)
                .build()
                .execute(mLecoOkHttpUtil, new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e) {
                        // As in the direct flow, an error only closes the progress dialog.
                        alertDialog.dismiss();
                    }

                    @Override
                    public void onResponse(String result) {
                        alertDialog.dismiss();
                        MLog.e("预收费扫描停车 result = " + result);
                        if (!TextUtils.isEmpty(result)) {
                            try {
                                JSONObject responseObject = new JSONObject(result);
                                int code = responseObject.getInt("code");
                                String msg = responseObject.getString("msg");
                                if (code == 200) {
                                    if (!responseObject.isNull("data")) {
                                        JSONObject dataObject = responseObject.getJSONObject("data");
                                        MobileParkOrderVo mobileParkOrdervo = GsonUtil.getGson().fromJson(dataObject.toString(), MobileParkOrderVo.class);

                                        Intent intent = new Intent(getBaseContext(), RecordDetailActivity.class);
                                        intent.putExtra("id", mobileParkOrdervo.getId());
                                        startActivity(intent);
                                        finish();


                                    }
                                } else if (code == -200) {
                                    // The -200 message appears in a blocking AlertView stored in
                                    // mAlertView, so the back key also closes it and finishes the
                                    // activity. This replaces the earlier confirmation reference.
                                    mAlertView = new AlertView("预收费停车", msg, null,
                                            new String[]{"关闭"},
                                            null, ScanActivity.this, AlertView.Style.Alert, new OnItemClickListener() {
                                        @Override
                                        public void onItemClick
                                                (Object o , int position) {
                                            // Its only button is position 0, and pressing it
                                            // closes the scanner.
                                            if (position == 0){
                                                finish();
                                            }
                                        }
                                    }).setCancelable(false);
                                    mAlertView.show();

                                } else if (code == -201) {



                                } else if (code == -100) {



                                    Toast.makeText(ScanActivity.this.getBaseContext(), "账户余额不足请充值", Toast.LENGTH_SHORT).show();
                                    Intent intent = new Intent(getBaseContext(), RechargeActivity.class);
                                    startActivity(intent);
                                    finish();


                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });

    }


    @Override
    public boolean onKeyDown
            (int keyCode , KeyEvent event) {
        // Only the first back event counts here; held-key repeats go straight to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {

            // When an AlertView is showing, back closes it and also finishes the activity.
            // Returning false skips the default handling for this press.
            if (mAlertView != null && mAlertView.isShowing()){
                mAlertView.dismiss();
                finish();
                return false;
            }


            return super.onKeyDown(keyCode , event);
        }
        return super.onKeyDown(keyCode , event);
    }
}
