/*
 * Shows one car park's details, looked up by the "id" extra, and lets the user call the park, get
 * a route to it or open a nearby league car park. onCreate reads the id and builds the HTTP
 * helper, then initUI binds the views and calls carParkInfo. Its response fills the text views and
 * image slider, keeps the parsed park in mobileCarParkVo and, if the network is available, calls
 * leagueCarParkList with the park's coordinates to fill the nearby list. The guide button runs
 * local(), whose location fix reaches onLocationChanged, which opens RouteActivity from the user's
 * position to the park. Tapping a nearby park starts this activity again with that park's id and
 * finishes the current one.
 */
package com.talnemex.uupark.user.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.model.LatLng;
import com.daimajia.slider.library.Animations.DescriptionAnimation;
import com.daimajia.slider.library.Indicators.PagerIndicator;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;
import com.flyco.roundview.RoundTextView;
import com.google.gson.reflect.TypeToken;
import com.talnemex.uupark.user.APP;
import com.talnemex.uupark.user.R;
import com.talnemex.uupark.user.UrlConstant;
import com.talnemex.uupark.user.adapter.NearParkAdapter;
import com.talnemex.uupark.user.model.vo.MobileCarParkVo;
import com.talnemex.uupark.user.networking.LecoOkHttpUtil;
import com.talnemex.uupark.user.util.GsonUtil;
import com.talnemex.uupark.user.util.LecoUtils;
import com.talnemex.uupark.user.util.MLog;
import com.talnemex.uupark.view.ExpandListView;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 停车场详情
 */
public class ParkDetailActivity extends AppCompatActivity implements AMapLocationListener, View.OnClickListener {

    /**
     * Created in onCreate before initUI runs, because initUI fires the first request through it.
     */
    private LecoOkHttpUtil mLecoOkHttpUtil;

    private ImageView mBack;
    private TextView mTitle;

    private SliderLayout mSliderLayout;

    private TextView mName, mPhone;
    private TextView mParkName;
    private TextView mParkPosition;

    private TextView mParkTotal, mChargeNorm;
    private TextView mNum_surplus;

    private ExpandListView mListView;

    /**
     * Id of the park shown; 0 when the launching intent has no "id" extra. The list click
     * overwrites it just before starting the replacement screen.
     */
    private int park_id;

    /**
     * Nearby parks from leagueCarParkList, minus the current park. The adapter gets at most the
     * first three entries in the same order, so a clicked list position indexes this list
     * directly.
     */
    private List<MobileCarParkVo> mobileCarParkVos = new ArrayList<>();

    /**
     * Parsed details of the shown park; null until carParkInfo's response arrives.
     * onLocationChanged and the slider click handlers read it.
     */
    private MobileCarParkVo mobileCarParkVo;

    private RoundTextView mGuide;

    /**
     * Both created on the first guide click by local(), then reused for later clicks.
     */
    private AMapLocationClient mlocationClient;
    private AMapLocationClientOption mLocationOption;

    /**
     * Route endpoints sent to RouteActivity; mLatLngEnd stays null if the park details have not
     * loaded when the fix arrives.
     */
    private LatLng mLatLngStart, mLatLngEnd;

    /**
     * Visible only when the park's league value is exactly 0; hidden when it is null or any other
     * value.
     */
    private ImageView yoyo;

    /**
     * Set only when the park has a non-empty phone number; the phone click does nothing while it
     * is null or empty.
     */
    private String PhoneNum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            // getIntExtra falls back to 0 when the extra is missing, so a missing id still
            // requests the park with id 0.
            park_id = intent.getIntExtra("id", 0);
        }
        mLecoOkHttpUtil = new LecoOkHttpUtil(this);
        // The layout must be set before initUI, because initUI looks up every view with
        // findViewById.
        setContentView(R.layout.park_detail_layout);
        initUI();
        APP.getInstance().addActivity(this);
    }

    private void initUI() {
        mBack = (ImageView) findViewById(R.id.back);
        mTitle = (TextView) findViewById(R.id.title);
        mTitle.setText("停车场详情");
        mSliderLayout = (SliderLayout) findViewById(R.id.slider);
        mName = (TextView) findViewById(R.id.name);
        yoyo = (ImageView) findViewById(R.id.yoyo);
        mParkTotal = (TextView) findViewById(R.id.park_total);
        mChargeNorm = (TextView) findViewById(R.id.charge_norm);
        mParkName = (TextView) findViewById(R.id.park_name);
        mParkPosition = (TextView) findViewById(R.id.park_position);
        mNum_surplus = (TextView) findViewById(R.id.num_surplus);
        mPhone = (TextView) findViewById(R.id.phone);
        mListView = (ExpandListView) findViewById(R.id.list);
        mGuide = (RoundTextView) findViewById(R.id.guide_to);

        // The request is sent only after all views are bound, because its response writes straight
        // into them.
        carParkInfo(park_id);

        mPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(PhoneNum)) {
                    LecoUtils.phoneCall(getBaseContext(), PhoneNum);
                }
            }
        });
        mBack.setOnClickListener(this);
        mGuide.setOnClickListener(this);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each nearby park opens a fresh detail screen, and finish() replaces the current
                // one, so detail screens do not pile up on the back stack.
                park_id = mobileCarParkVos.get(position).getId();
                Intent intent_park = new Intent(getBaseContext(), ParkDetailActivity.class);
                intent_park.putExtra("id", park_id);
                startActivity(intent_park);
                finish();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only the back and guide views use this listener; the phone view and list have their own
        // anonymous handlers.
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.guide_to:
                local();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Lets mLecoOkHttpUtil, which both requests were executed with, and the location client
        // of the guide button wind down together with the activity.
        mLecoOkHttpUtil.onDestroy();
        if (mlocationClient != null) {
            mlocationClient.onDestroy();
        }
    }

    /**
     * 定位回调
     */
    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        if (amapLocation != null) {
            if (amapLocation != null
                    && amapLocation.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
                Log.e("AmapErr", "维度 = " + amapLocation.getLatitude() + "经度 = " + amapLocation.getLongitude());
                mLatLngStart = new LatLng(amapLocation.getLatitude(), amapLocation.getLongitude());
                if (mobileCarParkVo != null) {
                    mLatLngEnd = new LatLng(mobileCarParkVo.getLat(), mobileCarParkVo.getLng());
                }
                Intent intent = new Intent(getBaseContext(), RouteActivity.class);
                intent.putExtra("start", mLatLngStart);
                intent.putExtra("end", mLatLngEnd);
                startActivity(intent);

            } else {
                // On failure the user sees a short toast, and the log keeps the location error
                // code and text.
                Toast.makeText(this, "无法定位您的位置", Toast.LENGTH_SHORT).show();

                String errText = "定位失败," + amapLocation.getErrorCode() + ": " + amapLocation.getErrorInfo();
                Log.e("AmapErr", errText);
            }
        }
    }

    /**
     * 开始定位位置
     */

    private void local() {
        // The client is built once, in battery-saving mode with a one-shot fix, with this activity
        // as listener. Later taps only call startLocation again on the same client, so each tap
        // asks for a fresh single fix.
        if (mlocationClient == null) {
            mlocationClient = new AMapLocationClient(this);
            mLocationOption = new AMapLocationClientOption();
            mlocationClient.setLocationListener(this);
            //设置定位模式为AMapLocationMode.Battery_Saving，低功耗模式。
            mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);
            //只定位一次
            mLocationOption.setOnceLocation(true);
            mlocationClient.setLocationOption(mLocationOption);
            mlocationClient.startLocation();
        } else {
            mlocationClient.startLocation();
        }
    }

    /**
     * 停车场详情
     */
    private void carParkInfo(int id) {
        // A blocking progress dialog appears before the request. The back key can cancel it, but a
        // touch outside cannot. Its content is swapped for the progress layout after show().
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.show();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(true);
        alertDialog.setContentView(R.layout.progress_layout);
        mLecoOkHttpUtil.post()
                .url(UrlConstant.carParkInfo)
                .addParams("id", id + "")
                .build()
                .execute(mLecoOkHttpUtil, new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e) {
                        // On a network error the dialog is only dismissed, and the screen keeps
                        // its layout defaults.
                        alertDialog.dismiss();
                    }

                    @Override
                    public void onResponse(String result) {
                        // The dialog is dismissed first, whatever the response holds.
                        alertDialog.dismiss();
                        MLog.e("停车场详情 result = " + result);
                        if (!TextUtils.isEmpty(result)) {
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                // getString("msg") throws when "msg" is absent, so such a response
                                // falls to the JSONException handler even when code is 200. Codes
                                // other than 200 and -200 are silently ignored.
                                int code = jsonObject.getInt("code");
                                String msg = jsonObject.getString("msg");
                                if (code == 200) {
                                    // A null or missing "data" leaves every view untouched.
                                    if (!jsonObject.isNull("data")) {
                                        JSONObject object = jsonObject.getJSONObject("data");
                                        mobileCarParkVo = GsonUtil.getGson().fromJson(object.toString(), MobileCarParkVo.class);
                                        // The nearby lookup runs only after the details arrive,
                                        // because it is centred on this park's coordinates.
                                        if (LecoUtils.isNetworkAvailable(getBaseContext())) {
                                            leagueCarParkList(mobileCarParkVo.getLat(), mobileCarParkVo.getLng());
                                        }
                                        // An empty phone number shows a placeholder and leaves
                                        // PhoneNum unset, which keeps the phone click inert.
                                        if (TextUtils.isEmpty(mobileCarParkVo.getPark_phone())) {
                                            mPhone.setText("未知");
                                        } else {
                                            mPhone.setText("" + mobileCarParkVo.getPark_phone());
                                            PhoneNum = mobileCarParkVo.getPark_phone();
                                        }
                                        mName.setText(mobileCarParkVo.getName());
                                        mParkName.setText(mobileCarParkVo.getName());
                                        // The league value is a nullable object, so it is
                                        // null-checked before the comparison with 0.
                                        if (mobileCarParkVo.getLeague() == null) {
                                            yoyo.setVisibility(View.GONE);
                                        } else {
                                            if (mobileCarParkVo.getLeague() == 0) {
                                                yoyo.setVisibility(View.VISIBLE);
                                            } else {
                                                yoyo.setVisibility(View.GONE);
                                            }
                                        }
                                        // Unknown total spaces, price and free spaces each fall
                                        // back to the same placeholder text.
                                        if (mobileCarParkVo.getParking_count() == null) {
                                            mParkTotal.setText("未知");
                                        } else {
                                            mParkTotal.setText(mobileCarParkVo.getParking_count() + "");
                                        }
                                        if (mobileCarParkVo.getPrice() == null) {
                                            mChargeNorm.setText("未知");
                                        } else {
                                            // The price is treated as hundredths of a yuan and a
                                            // decimal point is put before the last two digits. For
                                            // example, 1250 shows as "12.50元/小时", 50 as "0.50元/小时"
                                            // and 5 as "0.05元/小时".
                                            String string = mobileCarParkVo.getPrice() + "";
                                            if (string.length() > 2) {
                                                mChargeNorm.setText(string.substring(0, string.length() - 2)
                                                        + "." + string.substring(string.length() - 2, string.length()) + "元/小时");
                                            } else {
                                                if (string.length() == 1) {
                                                    mChargeNorm.setText("0.0" + string + "元/小时");
                                                }
                                                if (string.length() == 2) {
                                                    mChargeNorm.setText("0." + string + "元/小时");
                                                }
                                            }
                                        }
                                        if (mobileCarParkVo.getLast() == null) {
                                            mNum_surplus.setText("未知");
                                        } else {
                                            // Remaining free spaces, shown with a count suffix.
                                            mNum_surplus.setText(mobileCarParkVo.getLast() + "个");
                                        }
                                        mParkPosition.setText(mobileCarParkVo.getAddress());

                                        // Each image becomes its own slide, loaded from SERVER_URL
                                        // plus the relative path, with the default park picture on
                                        // load error.
                                        if (mobileCarParkVo.getCarParkImgs().size() > 0) {
                                            for (int i = 0; i < mobileCarParkVo.getCarParkImgs().size(); i++) {
                                                DefaultSliderView sliderView = new DefaultSliderView(getBaseContext());
                                                sliderView
                                                        .image(UrlConstant.SERVER_URL + mobileCarParkVo.getCarParkImgs().get(i).getImage())
                                                        .error(R.mipmap.park_default)
                                                        .setScaleType(BaseSliderView.ScaleType.CenterCrop)
                                                        .setOnSliderClickListener(new BaseSliderView.OnSliderClickListener() {
                                                            @Override
                                                            public void onSliderClick(BaseSliderView slider) {
                                                                // A tap opens the gallery with every image's
                                                                // relative path, not prefixed with SERVER_URL, and
                                                                // starts at the slider's current position instead of
                                                                // the tapped slide's loop index.
                                                                if (mobileCarParkVo.getCarParkImgs().size() > 0) {
                                                                    ArrayList<String> img = new ArrayList<>();
                                                                    for (int i = 0; i < mobileCarParkVo.getCarParkImgs().size(); i++) {
                                                                        img.add(mobileCarParkVo.getCarParkImgs().get(i).getImage());
                                                                    }
                                                                    Intent intent = new Intent(getBaseContext(), ImageGalleryActivity.class);
                                                                    intent.putExtra("imgPaths", img);
                                                                    intent.putExtra("index", mSliderLayout.getCurrentPosition());
                                                                    startActivity(intent);
                                                                }
                                                            }
                                                        });
                                                mSliderLayout.addSlider(sliderView);
                                            }
                                        } else {
                                            // With no image list, the park's main image is the
                                            // single slide. If it is also empty, no slide is
                                            // added.
                                            if (!TextUtils.isEmpty(mobileCarParkVo.getMain_img())) {
                                                DefaultSliderView sliderView = new DefaultSliderView(getBaseContext());
                                                sliderView
                                                        .image(UrlConstant.SERVER_URL + mobileCarParkVo.getMain_img())
                                                        .error(R.mipmap.park_default)
                                                        .setScaleType(BaseSliderView.ScaleType.CenterCrop)
                                                        .setOnSliderClickListener(new BaseSliderView.OnSliderClickListener() {
                                                            @Override
                                                            public void onSliderClick(BaseSliderView slider) {
                                                                // The gallery gets a one-item list, so its start
                                                                // index is always 0.
                                                                ArrayList<String> img = new ArrayList<>();
                                                                img.add(mobileCarParkVo.getMain_img());
                                                                Intent intent = new Intent(getBaseContext(), ImageGalleryActivity.class);
                                                                intent.putExtra("imgPaths", img);
                                                                intent.putExtra("index", 0);
                                                                startActivity(intent);
                                                            }
                                                        });
                                                mSliderLayout.addSlider(sliderView);
                                            }
                                        }
                                        // Transformer, indicator, animation and cycle duration of
                                        // 5000 ms are set after the slides are added, for
                                        // whichever slides exist.
                                        mSliderLayout.setPresetTransformer(SliderLayout.Transformer.Default);
                                        mSliderLayout.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);
                                        mSliderLayout.setCustomAnimation(new DescriptionAnimation());
                                        mSliderLayout.setDuration(5000);

                                        // The preset centre-bottom indicator is then replaced by
                                        // the indicator view from this layout.
                                        mSliderLayout.setCustomIndicator((PagerIndicator) findViewById(R.id.custom_indicator));
                                    }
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

    /**
     * 查询停车场周围联盟停车场
     */
    private void leagueCarParkList(final double lat, final double lng) {
        mLecoOkHttpUtil.post()
                .url(UrlConstant.leagueCarParkList)
                .addParams("lat", lat + "")
                .addParams("lng", lng + "")
                .build()
                .execute(mLecoOkHttpUtil, new StringCallback() {
                    // Errors are ignored, so the nearby list keeps whatever adapter it had, which
                    // is none on a first load.
                    @Override
                    public void onError(Call call, Exception e) {

                    }

                    @Override
                    public void onResponse(String result) {
                        // The response is parsed the same way as in carParkInfo: code 200 with
                        // data fills the list, -200 shows the server's message, and malformed JSON
                        // is only printed.
                        MLog.e("查询停车场周围联盟停车场 result = " + result);
                        if (!TextUtils.isEmpty(result)) {
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                int code = jsonObject.getInt("code");
                                String msg = jsonObject.getString("msg");
                                if (code == 200) {
                                    if (!jsonObject.isNull("data")) {
                                        JSONArray array = jsonObject.getJSONArray("data");
                                        // clear() empties the old list object, and the field is
                                        // then pointed at the new list Gson builds from "data".
                                        mobileCarParkVos.clear();
                                        mobileCarParkVos = GsonUtil.getGson().fromJson(array.toString(), new TypeToken<List<MobileCarParkVo>>() {
                                        }.getType());
                                        // 去掉当前停车场本身
                                        if (mobileCarParkVos.size() > 0) {
                                            for (int i = 0; i < mobileCarParkVos.size(); i++) {
                                                if (mobileCarParkVos.get(i).getLat() == lat && mobileCarParkVos.get(i).getLng() == lng) {
                                                    mobileCarParkVos.remove(i);
                                                    i--;
                                                }
                                            }
                                        }
                                        // If nothing remains after the current park is removed, no
                                        // adapter is set and the list stays as it was.
                                        if (mobileCarParkVos.size() > 0) {
                                            // Only the first three nearby parks are shown. For
                                            // five results the adapter gets entries 0, 1 and 2 in
                                            // a new list, while mobileCarParkVos keeps all five,
                                            // so list positions still line up with it.
                                            if (mobileCarParkVos.size() > 3) {
                                                List<MobileCarParkVo> mobileCarParkVos1 = new ArrayList<>();
                                                for (int i = 0; i < 3; i++) {
                                                    mobileCarParkVos1.add(mobileCarParkVos.get(i));
                                                }
                                                NearParkAdapter nearParkAdapter = new NearParkAdapter(getBaseContext(), mobileCarParkVos1);
                                                mListView.setAdapter(nearParkAdapter);
                                            } else {
                                                NearParkAdapter nearParkAdapter = new NearParkAdapter(getBaseContext(), mobileCarParkVos);
                                                mListView.setAdapter(nearParkAdapter);
                                            }
                                        }
                                    }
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
