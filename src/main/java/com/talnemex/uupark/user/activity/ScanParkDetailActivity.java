/*
 * Shows one parking order fetched from the server by the id in the launching intent, and offers a
 * route to its park. onCreate reads that id and the cached user; initUI then requests the order
 * only when the network is up and a user is cached. The reply fills the views and stores the
 * park's coordinates in mLatLngEnd. Tapping the guide button asks for one location fix, and
 * onLocationChanged opens the route screen with that fix as the start and mLatLngEnd as the end.
 */
package com.talnemex.uupark.user.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.model.LatLng;
import com.flyco.roundview.RoundTextView;
import com.talnemex.uupark.user.APP;
import com.talnemex.uupark.user.R;
import com.talnemex.uupark.user.UrlConstant;
import com.talnemex.uupark.user.model.TUser;
import com.talnemex.uupark.user.model.vo.MobileParkOrderVo;
import com.talnemex.uupark.user.util.ACache;
import com.talnemex.uupark.user.util.GsonUtil;
import com.talnemex.uupark.user.util.LecoUtils;
import com.talnemex.uupark.user.util.MLog;
import com.squareup.picasso.Picasso;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class ScanParkDetailActivity extends AppCompatActivity implements AMapLocationListener, View.OnClickListener {

    /**
     * Order id from the "id" extra, 0 when absent, and sent unchanged as park_order_id.
     */
    private int id;
    /**
     * User restored from ACache under "user"; while it is null, no request is made.
     */
    private TUser mTUser;

    private ImageView mBack;
    private TextView mTitle;
    private ImageView mShare;

    private ImageView mImg;
    private TextView mName;
    private TextView mParkName;
    private TextView mParkPostion;
    private TextView mInTime;
    private TextView mOutTime;
    private TextView mKeepTime;
    private TextView mChargeNorm;
    private TextView mYouhui;
    private TextView mCost;
    private TextView mPay;
    private RoundTextView mGuide;

    //地图
    private AMapLocationClient mlocationClient;
    private AMapLocationClientOption mLocationOption;
    private LatLng mLatLngStart;
    /**
     * The park's position from the last 200 reply; it is the only source of the route's end point.
     */
    private LatLng mLatLngEnd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            id = intent.getIntExtra("id", 0);
        }
        // The user must be loaded before initUI runs, because initUI decides from it whether to
        // fetch the order.
        ACache aCache = ACache.get(getBaseContext());
        mTUser = (TUser) aCache.getAsObject("user");
        setContentView(R.layout.record_detail_layout);
        initUI();
        APP.getInstance().addActivity(this);
    }

    private void initUI() {
        mBack = (ImageView) findViewById(R.id.back);
        mTitle = (TextView) findViewById(R.id.title);
        mTitle.setText("扫描停车");
        mShare = (ImageView) findViewById(R.id.share);

        mImg = (ImageView) findViewById(R.id.img);
        mName = (TextView) findViewById(R.id.name);
        mParkName = (TextView) findViewById(R.id.park_name);
        mParkPostion = (TextView) findViewById(R.id.park_position);
        mInTime = (TextView) findViewById(R.id.in_time);
        mOutTime = (TextView) findViewById(R.id.out_time);
        mYouhui = (TextView) findViewById(R.id.youhui);
        mChargeNorm = (TextView) findViewById(R.id.charge_norm);
        mKeepTime = (TextView) findViewById(R.id.keep_time);
        mCost = (TextView) findViewById(R.id.cost);
        mPay = (TextView) findViewById(R.id.pay_actual);
        mGuide = (RoundTextView) findViewById(R.id.guide_to);

        // With no network, only a toast appears. With a network but no cached user, nothing is
        // requested, so the views keep their layout values.
        if (LecoUtils.isNetworkAvailable(getBaseContext())) {
            if (mTUser != null) {
                // The token comes from the same ACache store at request time and is not kept in a
                // field.
                String token = ACache.get(getBaseContext()).getAsString("token");
                userParkingInfo(
                        mTUser.getId(),
                        "android",
                        token,
                        id
                );
            }
        } else {
            Toast.makeText(getBaseContext(), "网络不可用", Toast.LENGTH_SHORT).show();
        }

        mBack.setOnClickListener(this);
        mShare.setOnClickListener(this);
        mGuide.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Only back and guide have cases here; a click from any other view routed to this listener
        // does nothing.
        switch (view.getId()) {
            case R.id.back:
                ScanParkDetailActivity.this.finish();
                break;
            case R.id.guide_to:
                local();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The guide button's location client ends with the screen.
        if (mlocationClient != null) {
            mlocationClient.onDestroy();
        }
    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        // A failed fix only logs its code and text, so the route screen opens only after a
        // successful fix. Each successful fix starts a new route screen.
        if (aMapLocation != null) {
            if (aMapLocation != null
                    && aMapLocation.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {

                mLatLngStart = new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude());
                // The end point is the loaded order's park; until the detail arrives it is null.
                Intent intent = new Intent(getBaseContext(), RouteActivity.class);
                intent.putExtra("start", mLatLngStart);
                intent.putExtra("end", mLatLngEnd);
                startActivity(intent);

                Log.e("AmapErr","维度 = " + aMapLocation.getLatitude() + "经度 = " + aMapLocation.getLongitude());
            } else {
                String errText = "定位失败," + aMapLocation.getErrorCode() + ": " + aMapLocation.getErrorInfo();
                Log.e("AmapErr", errText);
            }
        }

    }

    private void local() {
        // The client is built on the first tap. With setOnceLocation(true) it delivers a single
        // fix per start, so every tap starts one.
        if (mlocationClient == null) {
            // The activity is both the context and the listener, so the fix arrives in
            // onLocationChanged above.
            mlocationClient = new AMapLocationClient(this);
            mLocationOption = new AMapLocationClientOption();
            //设置定位监听
            mlocationClient.setLocationListener(this);
            //设置为低功耗定位模式
            mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);
            //设置定位参数
            mLocationOption.setOnceLocation(true);
            mlocationClient.setLocationOption(mLocationOption);
        }
        mlocationClient.startLocation();
    }

    /**
     * The same request as the scan screen, but the dialog keeps its default cancel behaviour and a
     * network error only closes it. Only code 200 fills the views and only -200 shows the server
     * message. Other codes, an empty body or unparsable JSON leave the screen as laid out.
     */
    private void userParkingInfo(int user_id, String client_type, String token, int park_order_id) {
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.show();
        alertDialog.setContentView(R.layout.progress_layout);
        OkHttpUtils
                .post()
                .url(UrlConstant.userParkingInfo)
                .addParams("user_id", "" + user_id)
                .addParams("client_type", "" + client_type)
                .addParams("token", "" + token)
                .addParams("park_order_id", "" + park_order_id)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e) {
                        alertDialog.dismiss();
                    }

                    @Override
                    public void onResponse(String result) {
                        alertDialog.dismiss();
                        MLog.e("停车详情 result = " + result);
                        if (!TextUtils.isEmpty(result)) {
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                int code = jsonObject.getInt("code");
                                String msg = jsonObject.getString("msg");
                                if (code == 200) {
                                    // getJSONObject throws when "data" is missing or is not an
                                    // object. Such a reply lands in the catch below and nothing is
                                    // filled.
                                    JSONObject data = jsonObject.getJSONObject("data");
                                    if (data != null) {
                                        MobileParkOrderVo mobileParkOrderVo = GsonUtil.getGson().fromJson(data.toString(), MobileParkOrderVo.class);
                                        // The order's lat and lng become the end point that the
                                        // guide button sends to the route screen.
                                        mLatLngEnd = new LatLng(mobileParkOrderVo.getLat(), mobileParkOrderVo.getLng());
                                        // The park name fills both the header name and the park
                                        // name field.
                                        mName.setText(mobileParkOrderVo.getPark_name());
                                        mParkName.setText(mobileParkOrderVo.getPark_name());
                                        Picasso.with(getBaseContext())
                                                .load(UrlConstant.SERVER_URL+mobileParkOrderVo.getPark_image())
                                                .into(mImg);
                                        mParkPostion.setText(mobileParkOrderVo.getPark_address());
                                        mInTime.setText(mobileParkOrderVo.getPark_start());
                                        // The exit time shows the dash placeholder when park_end
                                        // is empty or is the literal text "null".
                                        if (!TextUtils.isEmpty(mobileParkOrderVo.getPark_end()) && !mobileParkOrderVo.getPark_end().equals("null")) {
                                            mOutTime.setText(mobileParkOrderVo.getPark_end());
                                        } else {
                                            mOutTime.setText("——:——:——");
                                        }
                                        // time_count is split as minutes into hours and minutes
                                        // with zero padding, so 135 gives "02:15" and 9 gives
                                        // "00:09". The string check skips this when the value
                                        // prints as "null".
                                        if (!TextUtils.isEmpty(mobileParkOrderVo.getTime_count() + "") && !(mobileParkOrderVo.getTime_count() + "").equals("null")) {
                                            int hour = mobileParkOrderVo.getTime_count() / 60;
                                            int minute = mobileParkOrderVo.getTime_count() % 60;
                                            String h = "";
                                            if (hour >= 10) {
                                                h = hour + "";
                                            } else {
                                                h = "0" + hour;
                                            }
                                            String m = "";
                                            if (minute >= 10) {
                                                m = minute + "";
                                            } else {
                                                m = "0" + minute;
                                            }
                                            mKeepTime.setText(h + ":" + m);
                                        } else {
                                            mKeepTime.setText("");
                                        }
                                        // Total cost uses the two-digit split, so 880 gives
                                        // "￥8.80" and 25 gives "￥0.25". A value printing as "null"
                                        // shows "￥0"; this check is case-sensitive.
                                        if (!TextUtils.isEmpty(mobileParkOrderVo.getTotal_price() + "") && !(mobileParkOrderVo.getTotal_price() + "").equals("null")) {
                                            String s = "";
                                            s = mobileParkOrderVo.getTotal_price() + "";

                                            String s1 = "";
                                            if (s.length() > 2) {
                                                s1 = s.substring(0, s.length() - 2) + "." + s.substring(s.length() - 2, s.length());
                                            } else {
                                                if (s.length() == 1) {
                                                    s1 = "0.0" + s;
                                                }
                                                if (s.length() == 2) {
                                                    s1 = "0." + s;
                                                }
                                            }
                                            mCost.setText("￥" + s1);
                                        } else {
                                            mCost.setText("￥0");
                                        }
                                        // The amount paid follows the same split and fallback, but
                                        // here the "null" check ignores case.
                                        if (!TextUtils.isEmpty(mobileParkOrderVo.getPay_price() + "") && !(mobileParkOrderVo.getPay_price() + "").toLowerCase().equals("null")) {
                                            String s = "";
                                            s = mobileParkOrderVo.getPay_price() + "";

                                            String s1 = "";
                                            if (s.length() > 2) {
                                                s1 = s.substring(0, s.length() - 2) + "." + s.substring(s.length() - 2, s.length());
                                            } else {
                                                if (s.length() == 1) {
                                                    s1 = "0.0" + s;
                                                }
                                                if (s.length() == 2) {
                                                    s1 = "0." + s;
                                                }
                                            }
                                            mPay.setText("￥" + s1);
                                        } else {
                                            mPay.setText("￥0");
                                        }
                                        // The hourly rate uses the same split with no yuan sign,
                                        // so 500 gives "5.00元/小时". A missing rate empties the
                                        // field.
                                        if (!TextUtils.isEmpty(mobileParkOrderVo.getUnit_price() + "") && !(mobileParkOrderVo.getUnit_price() + "").toLowerCase().equals("null")) {
                                            String s = "";
                                            s = mobileParkOrderVo.getUnit_price() + "";

                                            String s1 = "";
                                            if (s.length() > 2) {
                                                s1 = s.substring(0, s.length() - 2) + "." + s.substring(s.length() - 2, s.length());
                                            } else {
                                                if (s.length() == 1) {
                                                    s1 = "0.0" + s;
                                                }
                                                if (s.length() == 2) {
                                                    s1 = "0." + s;
                                                }
                                            }
                                            mChargeNorm.setText(s1 + "元/小时");
                                        } else {
                                            mChargeNorm.setText("");
                                        }
                                    }else{
                                        Intent intent_park = new Intent(getBaseContext(), ScanActivity.class);
                                        startActivity(intent_park);
                                    }
                                } else if (code == -200 ) {

                                    // Shows the server's message; the views keep whatever they
                                    // held before.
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
