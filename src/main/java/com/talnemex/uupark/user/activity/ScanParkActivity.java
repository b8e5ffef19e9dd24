/*
 * Shows a running scan-to-park order: the park's image, name and entry time, the order number, the
 * hourly rate, the amount due, a QR code of the order id, and a live counter of time parked. The
 * order arrives as a serialized intent extra. On each resume, if a user session exists, the
 * activity posts to the parking-info endpoint and draws the server's copy; otherwise it draws the
 * extra directly. initData fills the views from mobileParkOrderVo and restarts the counter, so it
 * can safely run more than once. A broadcast carrying this order's id closes the screen.
 */
package com.talnemex.uupark.user.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talnemex.uupark.user.APP;
import com.talnemex.uupark.user.LecoConstant;
import com.talnemex.uupark.user.R;
import com.talnemex.uupark.user.UrlConstant;
import com.talnemex.uupark.user.cache.UserCache;
import com.talnemex.uupark.user.model.vo.MobileParkOrderVo;
import com.talnemex.uupark.user.util.GsonUtil;
import com.talnemex.uupark.user.util.MLog;
import com.talnemex.uupark.user.util.QRCodeUtil;
import com.squareup.picasso.Picasso;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class ScanParkActivity extends AppCompatActivity {

    //停车结果广播
    public static final String ACTION_PARK_RESULT = "com.talnemex.uupark.park_result";

    /**
     * Registered in onCreate and unregistered in onDestroy. The "id" extra is compared as a string
     * with the order id, so an order with id 57 matches only "57". The extra must be present,
     * because it is dereferenced directly.
     */
    BroadcastReceiver mResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String id = intent.getStringExtra("id");
            if (id.equals("" + mobileParkOrderVo.getId())) {
                finish();
            }
        }
    };

    private UserCache mUserCache;
    /**
     * The order currently shown. onResume takes it from the intent, and a 200 reply replaces it
     * with the server's copy. The receiver, the image click and initData all read it.
     */
    private MobileParkOrderVo mobileParkOrderVo;

    private ImageView mBack;
    private TextView mTitle;

    private ImageView mImg;
    private TextView mParkPosition;
    private TextView mParkIntime;
    private TextView mKeeptime;
    private TextView mChargeNorm;
    private Chronometer mKeeptime2;
    private ImageView yoyo;


    private TextView mPayActual;
    private ImageView mParkCode;
    private TextView mParkNum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mUserCache = UserCache.getInstance(this);
        setContentView(R.layout.scan_park_layout);

        initUI();
        IntentFilter filter = new IntentFilter(ACTION_PARK_RESULT);
        registerReceiver(mResultReceiver, filter);
        APP.getInstance().addActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mResultReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, so returning from the park detail screen reloads the order
        // and redraws it. The launching intent must carry the order under "order", because its id
        // is read without a null check.
        Intent intent = getIntent();
        if (intent != null) {
            mobileParkOrderVo = (MobileParkOrderVo) intent.getSerializableExtra("order");
        }
        if (mUserCache.getmUserSession() != null) {
            userParkingInfo(
                    mUserCache.getmUserSession().getUser().getId(),
                    "android",
                    mUserCache.getmUserSession().getToken(),
                    mobileParkOrderVo.getId()
            );
        } else {
            initData();
        }
    }

    private void initUI() {
        mBack = (ImageView) findViewById(R.id.back);
        mTitle = (TextView) findViewById(R.id.title);

        mImg = (ImageView) findViewById(R.id.img);
        mParkPosition = (TextView) findViewById(R.id.park_position);
        mParkIntime = (TextView) findViewById(R.id.in_time);
        mKeeptime = (TextView) findViewById(R.id.keep_time);
        yoyo = (ImageView) findViewById(R.id.yoyo);
        mChargeNorm = (TextView) findViewById(R.id.charge_norm);
        mKeeptime2 = (Chronometer) findViewById(R.id.keep_time2);
        mPayActual = (TextView) findViewById(R.id.pay_actual);
        mParkCode = (ImageView) findViewById(R.id.park_code);

        mParkNum = (TextView) findViewById(R.id.park_num);


        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScanParkActivity.this.finish();
            }
        });

        mTitle.setText("扫码停车");

        // The chronometer's own text is replaced on every tick. timecout holds the elapsed
        // milliseconds and grows by 1000 per tick, so 59000 becomes 60000 and shows "00 小时 01 分钟
        // 00 秒".
        mKeeptime2.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer chronometer) {
                timecout += 1000;
                mKeeptime2.setText(formatLong(timecout));
            }
        });

        mImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the park's detail screen, passing the order's car_park_id as "id".
                Intent intent_park = new Intent(getBaseContext(), ParkDetailActivity.class);
                intent_park.putExtra("id", mobileParkOrderVo.getCar_park_id());
                startActivity(intent_park);
            }
        });

    }

    /**
     * Redraws from the current mobileParkOrderVo and recomputes the counter from the entry time,
     * so calling it again after a reload does not add time twice.
     */
    private void initData() {
        // The QR image is built off the main thread and appears later; the text fields below are
        // filled right away.
        creaEW(mobileParkOrderVo.getId());

        Picasso.with(getBaseContext())
                .load(UrlConstant.SERVER_URL+mobileParkOrderVo.getPark_image())
                .placeholder(R.mipmap.park_default)
                .error(R.mipmap.park_default)
                .into(mImg);
        mParkPosition.setText(mobileParkOrderVo.getPark_name());
        mParkIntime.setText(mobileParkOrderVo.getPark_start());
        mParkNum.setText("停车编号: "+mobileParkOrderVo.getOrder_no());
        // The rate's digits are split two from the right into a decimal: 1250 gives "12.50元/小时",
        // 35 gives "0.35元/小时" and 5 gives "0.05元/小时". A null rate shows "未知".
        if (mobileParkOrderVo.getPrice() == null){
            mChargeNorm.setText("未知");
        }else {
            String s = mobileParkOrderVo.getPrice()+"";
            if (s.length() > 2){
                mChargeNorm.setText(s.substring(0, s.length() - 2)+"."+s.substring(s.length() - 2, s.length())+"元/小时");
            }else{
                if (s.length() == 1){
                    mChargeNorm.setText("0.0"+s+"元/小时");
                }
                if (s.length() == 2){
                    mChargeNorm.setText("0."+s+"元/小时");
                }
            }
        }
        // The yoyo icon shows only when league is exactly 0; null or any other value hides it.
        if (mobileParkOrderVo.getLeague() == null){
            yoyo.setVisibility(View.GONE);
        }else if (mobileParkOrderVo.getLeague() == 0){
            yoyo.setVisibility(View.VISIBLE);
        }else{
            yoyo.setVisibility(View.GONE);
        }
        // The amount due uses the same two-digit split after the yuan sign, so 880 gives "￥8.80"
        // and 7 gives "￥0.07".
        if (mobileParkOrderVo.getTotal_price() == null){
            mPayActual.setText("未知");
        }else{
            String s = mobileParkOrderVo.getTotal_price()+"";
            if (s.length() > 2){
                mPayActual.setText("￥"+s.substring(0, s.length()-2)+"."+s.substring(s.length()-2, s.length()));
            }else{
                if (s.length() == 1){
                    mPayActual.setText("￥0.0"+s);
                }
                if (s.length() == 2){
                    mPayActual.setText("￥0."+s);
                }
            }
        }

        // park_start must match this pattern. If it fails to parse, the exception is only printed
        // and the counter is not started from it.
        SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        Date date = null;
        try {
            date = sdf.parse(mobileParkOrderVo.getPark_start());
            Date parkDate = new Date();
            long total = parkDate.getTime() - date.getTime();
            // The base holds only the elapsed milliseconds as a number, and timecout copies it for
            // the tick listener to count on from. Entry at 10:00:00 with the clock at 10:01:30
            // gives 90000.
            mKeeptime2.setBase(total);
            timecout = mKeeptime2.getBase();
            mKeeptime2.start();
        } catch (ParseException e) {
            e.printStackTrace();
        }

    }

    /**
     * Renders the order id as a 300×300 QR image into a file named by the id, then decodes that
     * file on the UI thread into mParkCode. Later calls for the same order write to the same path.
     * If creation reports failure, the view is left unchanged.
     */
    private void creaEW(final int id){
        final String filePath = LecoConstant.SDCARD_PATH_PHOTO + "qr_"+id+".jpg";
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success = QRCodeUtil.createQRImage("" + id, 300, 300, null, filePath);
                if (success) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mParkCode.setImageBitmap(BitmapFactory.decodeFile(filePath));
                        }
                    });

                }
            }
        }).start();
    }

    /**
     * On message 0, recomputes the time since park_start, writes it to mKeeptime, and posts
     * message 0 again one second later. Once started, it repeats each second until a parse fails.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss", Locale.CHINA);
                    Date date = null;
                    try {
                        date = sdf.parse(mobileParkOrderVo.getPark_start());
                        Date parkDate = new Date();
                        long total = parkDate.getTime() - date.getTime();
                        // Each unit takes what the larger units leave: 5400000 ms is 1 hour, then
                        // 30 minutes, then 0 seconds.
                        long hours = total / (1000 * 60 * 60);
                        long minutes = (total - hours * (1000 * 60 * 60)) / (1000 * 60);
                        long s = (total - hours * (1000 * 60 * 60) - minutes * 1000 * 60) / 1000;
                        String h = "";
                        if (hours >= 10){
                            h = hours+"";
                        }else{
                            h = "0"+hours;
                        }
                        String m = "";
                        if (minutes >= 10){
                            m = minutes+"";
                        }else{
                            m = "0"+minutes;
                        }
                        String ss = "";
                        if (s >= 10){
                            ss = s+"";
                        }else{
                            ss = "0"+s;
                        }
                        mKeeptime.setText(h+" 小时 "+m+" 分钟 "+ss+" 秒");
                        handler.sendEmptyMessageDelayed(0, 1000);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    /**
     * Elapsed milliseconds for mKeeptime2, shared by initData, which sets it from the entry time,
     * and the tick listener, which adds 1000.
     */
    private long timecout = 0;

    /**
     * 将毫秒数换算成 时 分 秒
     */
    private String formatLong(long ms) {
        // Each unit below 10 gets a leading zero, and hours have no cap, so 100 hours prints as
        // "100". For example, 3723000 ms gives "01 小时 02 分钟 03 秒".
        long hours = ms / (1000 * 60 * 60);
        long minutes = (ms - hours * (1000 * 60 * 60)) / (1000 * 60);
        long s = (ms - hours * (1000 * 60 * 60) - minutes * 1000 * 60) / 1000;

        String strHours = "";
        if (hours >= 10) {
            strHours = hours + "";
        } else {
            strHours = "0" + hours;
        }

        String strMinutes = "";
        if (minutes >= 10) {
            strMinutes = minutes + "";
        } else {
            strMinutes = "0" + minutes;
        }
        String strS = "";
        if (s >= 10) {
            strS = s + "";
        } else {
            strS = "0" + s;
        }

        return strHours+" 小时 "+strMinutes+" 分钟 "+strS+" 秒";
    }

    /**
     * Shows a progress dialog that the back key can close but an outside touch cannot, then posts
     * the user id, client type, token and order id. A 200 reply replaces the order and redraws,
     * -200 redraws the intent's order and shows the server message, and -201 redraws silently.
     * Other codes, an empty body or unparsable JSON leave the views as they were.
     */
    private void userParkingInfo(int user_id, String client_type, String token, int park_order_id){
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.show();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(true);
        alertDialog.setContentView(R.layout.progress_layout);
        OkHttpUtils
                .post()
                .url(UrlConstant.userParkingInfo)
                .addParams("user_id", ""+user_id)
                .addParams("client_type", ""+client_type)
                .addParams("token", ""+token)
                .addParams("park_order_id", ""+park_order_id)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e) {
                        // Without a reply the order from the intent is shown, as on -200 and -201.
                        alertDialog.dismiss();
                        initData();
                    }

                    @Override
                    public void onResponse(String result) {
                        alertDialog.dismiss();
                        MLog.e("停车详情 result = "+result);
                        if (!TextUtils.isEmpty(result)){
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                int code = jsonObject.getInt("code");
                                String msg = jsonObject.getString("msg");
                                if (code == 200){
                                    // A 200 reply whose data is null triggers no redraw.
                                    if (!jsonObject.isNull("data")){
                                        JSONObject data = jsonObject.getJSONObject("data");
                                        mobileParkOrderVo = GsonUtil.getGson().fromJson(data.toString(), MobileParkOrderVo.class);
                                        initData();

                                    }
                                }else if(code == -200){
                                    initData();
                                    Toast.makeText(getBaseContext(), ""+msg, Toast.LENGTH_SHORT).show();
                                }else if (code == -201){
                                    initData();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
    }
}
