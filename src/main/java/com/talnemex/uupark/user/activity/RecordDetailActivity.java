/*
 * Shows the details of one parking record and offers a route to that car park. onCreate reads the
 * order id from the intent, builds the views and, when a user session exists, posts a detail
 * request. The response callback stores the order in mobileParkOrderVo and fills the views. The
 * image click and the location callback both read that field, so they act only once the response
 * has arrived. The guide button starts a single location fix, and onLocationChanged turns that fix
 * plus the order's coordinates into a RouteActivity launch.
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
import com.talnemex.uupark.user.cache.UserCache;
import com.talnemex.uupark.user.model.vo.MobileParkOrderVo;
import com.talnemex.uupark.user.networking.LecoOkHttpUtil;
import com.talnemex.uupark.user.util.GsonUtil;
import com.talnemex.uupark.user.util.MLog;
import com.squareup.picasso.Picasso;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 停车记录详情
 */
public class RecordDetailActivity extends AppCompatActivity implements AMapLocationListener, View.OnClickListener {

    private UserCache mUserCache;

    private ImageView mBack;

    private TextView mTitle;

    private ImageView mImg;

    private TextView mName;

    private TextView mParkName;

    private TextView mParkPostion;

    private TextView mInTime;

    private TextView mOutTime;

    private TextView mYouhui;

    private TextView mChargeNorm;

    private TextView mKeepTime;

    private TextView mCost;

    private TextView mPay;

    private TextView mPayway;

    private RoundTextView mGuide;

    private AMapLocationClient mlocationClient;

    private AMapLocationClientOption mLocationOption = null;

    private LatLng mLatLngStart;

    private LatLng mLatLngEnd;

    private int id;

    /**
     * Null until a code-200 response with data arrives; set only inside the response callback,
     * then read by the image click and by onLocationChanged.
     */
    private MobileParkOrderVo mobileParkOrderVo;

    private LecoOkHttpUtil mLecoOkHttpUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent!=null){
            // When the extra is absent the id falls back to 0, and if there is no intent at all it
            // keeps its default of 0; either way that id is sent as park_order_id.
            id = intent.getIntExtra("id",0);
        }

        mUserCache = UserCache.getInstance(this);
        mLecoOkHttpUtil = new LecoOkHttpUtil(this);

        setContentView(R.layout.record_detail_layout);
        initUI();

        // The request needs the user id and token from the session, so without a session nothing
        // is fetched and the views keep their layout defaults.
        if (mUserCache.getmUserSession()!=null){
            userParkingInfo(mUserCache.getmUserSession().getUser().getId(),
                    "android",mUserCache.getmUserSession().getToken(),id);
        }
        APP.getInstance().addActivity(this);
    }

    private void initUI(){
        mBack = (ImageView) findViewById(R.id.back);
        mTitle = (TextView) findViewById(R.id.title);
        mTitle.setText("停车记录详情");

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
        mPayway = (TextView) findViewById(R.id.payway);
        mGuide = (RoundTextView) findViewById(R.id.guide_to);

        mBack.setOnClickListener(this);
        mGuide.setOnClickListener(this);

        // Opens the car park's own detail page, passing car_park_id under the same "id" key this
        // screen reads for its order id.
        mImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 详情尚未加载时不跳转
                if (mobileParkOrderVo == null){
                    return;
                }
                Intent intent_park = new Intent(getBaseContext(), ParkDetailActivity.class);
                intent_park.putExtra("id",mobileParkOrderVo.getCar_park_id());
                startActivity(intent_park);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only the back arrow and the guide button are routed here; the image has its own
        // listener.
        switch (v.getId()){
            case R.id.back:
                this.finish();
                break;
            case R.id.guide_to:
                // Only asks for a location fix; the route screen is opened later from
                // onLocationChanged when the fix arrives.
                local();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The request is executed with this util as its first argument, so it is torn down
        // together with the activity, as is the guide button's location client.
        mLecoOkHttpUtil.onDestroy();
        if (mlocationClient != null) {
            mlocationClient.onDestroy();
        }
    }

    /**
     * Called by the location client after startLocation. On success the fix becomes the route
     * start, and the end comes from the order's lat and lng once details have loaded; both go to
     * RouteActivity under the "start" and "end" extras. A failed fix shows a toast and logs the
     * error code with its info instead.
     */
    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        if(aMapLocation != null){

            if (aMapLocation !=null &&
                    aMapLocation.getErrorCode() == AMapLocation.LOCATION_SUCCESS){

                // Logs the coordinates at error level under the same tag the failure branch uses.
                Log.e("AmapErr","维度 = "+aMapLocation.getLatitude()+"经度 = "+aMapLocation.getLongitude());

                mLatLngStart = new LatLng(aMapLocation.getLatitude(),aMapLocation.getLongitude());

                if (mobileParkOrderVo !=null){
                    mLatLngEnd = new LatLng(mobileParkOrderVo.getLat(),mobileParkOrderVo.getLng());
                }

                Intent intent = new Intent(getBaseContext(), RouteActivity.class);
                intent.putExtra("start",mLatLngStart);
                intent.putExtra("end",mLatLngEnd);
                startActivity(intent);
            }else {
                Toast.makeText(getBaseContext(),"无法定位您的位置",Toast.LENGTH_SHORT).show();
                String errText = "定位失败," + aMapLocation.getErrorCode()+ ": " + aMapLocation.getErrorInfo();
                Log.e("AmapErr",errText);
            }
        }
    }

    /**
     * Creates and configures the client only on the first tap and reuses it afterwards, so later
     * taps just call startLocation again. Because once-location mode is set, each start gives one
     * callback and therefore at most one route launch per tap.
     */
    private void local(){
        if (mlocationClient == null){
            //初始化定位
            mlocationClient = new AMapLocationClient(this);
            //初始化定位参数
            mLocationOption = new AMapLocationClientOption();
            //设置定位回调监听
            mlocationClient.setLocationListener(this);
            //设置定位模式为低功耗模式
            mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);
            //设置单次定位
            mLocationOption.setOnceLocation(true);
            //给定位客户端对象设置定位参数
            mlocationClient.setLocationOption(mLocationOption);
            //启动定位
            mlocationClient.startLocation();
        }else {
            //启动定位
            mlocationClient.startLocation();
        }

    }

    /**
     * 停车详情
     */
    private void userParkingInfo(int user_id,String client_type,String token,int park_order_id){
        // The progress dialog cannot be dismissed by touching outside, but the back key can still
        // cancel it; both callbacks dismiss it.
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.show();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(true);
        alertDialog.setContentView(R.layout.progress_layout);
        // All four parameters are sent as strings, so the ids are concatenated with an empty
        // string.
        mLecoOkHttpUtil.post().url(UrlConstant.userParkingInfo)
                .addParams("user_id",user_id+"")
                .addParams("client_type",client_type+"")
                .addParams("token",token+"")
                .addParams("park_order_id",park_order_id+"")
                .build().execute(mLecoOkHttpUtil,new StringCallback() {
            @Override
            public void onError(Call call, Exception e) {
                // A network error only closes the dialog; no message is shown and the views stay
                // as they were.
                alertDialog.dismiss();
            }

            @Override
            public void onResponse(String response) {
                alertDialog.dismiss();
                MLog.e("停车详情 result = "+response);
                // An empty or null response is ignored after the dialog closes.
                if (!TextUtils.isEmpty(response)){
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // getInt and getString throw when "code" or "msg" is missing; that
                        // exception is caught below, so the screen simply stays unfilled.
                        int code = jsonObject.getInt("code");
                        String msg = jsonObject.getString("msg");
                        // Code 200 with non-null data fills the screen, -200 shows the server
                        // message, and any other code is ignored.
                        if (code ==200){
                            if (!jsonObject.isNull("data")){
                                JSONObject data = jsonObject.getJSONObject("data");
                                mobileParkOrderVo = GsonUtil.getGson().fromJson(data.toString(),MobileParkOrderVo.class);

                                // The park name fills both the header name and the car park name
                                // field.
                                mName.setText(mobileParkOrderVo.getPark_name());
                                mParkName.setText(mobileParkOrderVo.getPark_name());
                                // The image path is relative and is appended to SERVER_URL; the
                                // default park picture shows while loading and when loading fails.
                                Picasso.with(getBaseContext())
                                        .load(UrlConstant.SERVER_URL+mobileParkOrderVo.getPark_image())
                                        .placeholder(R.mipmap.park_default)
                                        .error(R.mipmap.park_default)
                                        .into(mImg);
                                mParkPostion.setText(mobileParkOrderVo.getPark_address());
                                mInTime.setText(mobileParkOrderVo.getPark_start());
                                // An end time that is null or empty is shown as dashes instead of
                                // a time.
                                if (TextUtils.isEmpty(mobileParkOrderVo.getPark_end())){
                                    mOutTime.setText("——:——:——");
                                }else {
                                    mOutTime.setText(mobileParkOrderVo.getPark_end());
                                }

                                // A null time count is shown as unknown rather than being
                                // formatted.
                                if (mobileParkOrderVo.getTime_count() == null){
                                    mKeepTime.setText("未知");
                                }else {
                                    // The count is split into the quotient and remainder of 60,
                                    // for example 125 gives hour 2 and minu 5, shown as 02小时05分钟.
                                    int hour = mobileParkOrderVo.getTime_count()/60;
                                    int minu = mobileParkOrderVo.getTime_count()%60;
                                    String hourStr ;
                                    String minuStr ;
                                    // Values under 10 get a leading zero so both parts have at
                                    // least two digits; hours of 100 or more show all their
                                    // digits.
                                    if (hour>=10){
                                        hourStr = hour+"";
                                    }else {
                                        hourStr = "0"+hour;
                                    }
                                    if (minu >=10){
                                        minuStr = minu+"";
                                    }else {
                                        minuStr = "0"+minu;
                                    }
                                    mKeepTime.setText(hourStr+"小时"+minuStr+"分钟");
                                }

                                //总价
                                if (mobileParkOrderVo.getTotal_price() == null){
                                    mCost.setText("未知");
                                }else {
                                    // The value's string form is treated as hundredths: the last
                                    // two characters become the decimals, so "1234" shows as
                                    // 12.34.
                                    String priceStr =mobileParkOrderVo.getTotal_price()+"";
                                    String price = "";
                                    if (priceStr.length()>2){
                                        String f= priceStr.substring(priceStr.length()-2,priceStr.length());
                                        String s = priceStr.substring(0,priceStr.length()-2);
                                        price = s+"."+f;
                                    }else{
                                        // Short values are padded into the decimals, so "5"
                                        // becomes 0.05 and "45" becomes 0.45.
                                        if (priceStr.length()==1){
                                            price = "0.0"+priceStr;
                                        }
                                        if (priceStr.length()==2){
                                            price = "0."+priceStr;
                                        }
                                    }
                                    mCost.setText("￥"+price);
                                }

                                //实付
                                if (mobileParkOrderVo.getPay_price() == null){
                                    mPay.setText("未知");
                                }else {
                                    // The paid amount uses the same hundredths rule as the total,
                                    // for example "800" shows as 8.00.
                                    String priceStr =mobileParkOrderVo.getPay_price()+"";
                                    String price = "";
                                    if (priceStr.length()>2){
                                        String f= priceStr.substring(priceStr.length()-2,priceStr.length());
                                        String s = priceStr.substring(0,priceStr.length()-2);
                                        price = s+"."+f;
                                    }else{
                                        if (priceStr.length()==1){
                                            price = "0.0"+priceStr;
                                        }
                                        if (priceStr.length()==2){
                                            price = "0."+priceStr;
                                        }
                                    }
                                    mPay.setText("￥"+price);
                                }

                                //计费标准
                                if (mobileParkOrderVo.getUnit_price() == null){
                                    mChargeNorm.setText("未知");
                                }else {
                                    // The unit price is formatted with the same hundredths rule
                                    // and shown per hour, so "500" reads 5.00元/小时.
                                    String priceStr =mobileParkOrderVo.getUnit_price()+"";
                                    String price = "";
                                    if (priceStr.length()>2){
                                        String f= priceStr.substring(priceStr.length()-2,priceStr.length());
                                        String s = priceStr.substring(0,priceStr.length()-2);
                                        price = s+"."+f;
                                    }else{
                                        if (priceStr.length()==1){
                                            price = "0.0"+priceStr;
                                        }
                                        if (priceStr.length()==2){
                                            price = "0."+priceStr;
                                        }
                                    }
                                    mChargeNorm.setText(price+"元/小时");
                                }

                                // Only the exact value "cash" maps to cash; every other pay way,
                                // none (an order not paid yet) too, is shown as balance.
                                if ("cash".equals(mobileParkOrderVo.getPay_way())){
                                    mPayway.setText("现金");
                                }else {
                                    mPayway.setText("余额");
                                }
                            }
                        }else if (code == -200){
                            // The server's message is shown as is; prefixing an empty string turns
                            // a null msg into the text "null" rather than failing.
                            Toast.makeText(getBaseContext(),""+msg,Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException e) {
                        // Malformed JSON is only printed to the log, leaving the views and
                        // mobileParkOrderVo unchanged.
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
