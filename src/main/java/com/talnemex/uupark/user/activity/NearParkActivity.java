/*
 * Shows a map of car parks around the camera position, switching between regional count badges and
 * individual park markers as the zoom changes. Each finished camera move, and each failed location
 * fix, goes through getDataByLevel. That method either starts a query directly or first
 * reverse-geocodes the centre to get a province and city. startQueryThread keeps one
 * MapQueryThread as the current query and cancels the old one when the parameters differ; count
 * replies become district searches whose centres get text badges, while list replies become red or
 * blue park markers holding their TCarPark. Tapping a park marker fills the bottom panel, which
 * opens the park's detail page or a route from the last location fix.
 */
package com.talnemex.uupark.user.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.AMapUtils;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.Projection;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.MyLocationStyle;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.district.DistrictItem;
import com.amap.api.services.district.DistrictResult;
import com.amap.api.services.district.DistrictSearch;
import com.amap.api.services.district.DistrictSearchQuery;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.flyco.roundview.RoundRelativeLayout;
import com.flyco.roundview.RoundTextView;
import com.google.gson.reflect.TypeToken;
import com.talnemex.uupark.user.APP;
import com.talnemex.uupark.user.R;
import com.talnemex.uupark.user.UrlConstant;
import com.talnemex.uupark.user.model.TCarPark;
import com.talnemex.uupark.user.model.vo.MobileCarParkCountVo;
import com.talnemex.uupark.user.networking.LecoOkHttpUtil;
import com.talnemex.uupark.user.util.GsonUtil;
import com.talnemex.uupark.user.util.MLog;
import com.ta.utdid2.android.utils.StringUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.text.DecimalFormat;
import java.util.List;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the map's location source: the map calls activate and deactivate, and fixes arrive in
 * onLocationChanged, which stores the position and forwards each fix to the map's listener to draw
 * the location dot.
 */
public class NearParkActivity extends AppCompatActivity implements LocationSource, AMapLocationListener, View.OnClickListener {

    public final static int DATA_PROVINCE_LEVEL = 8;//级别8，省级
    public final static int DATA_CITY_LEVEL = 10;//级别10，市级
    public final static int DATA_DISTRICT_LEVEL = 13;//级别13，区县级别
    /**
     * Last zoom recorded by onCameraChangeFinish, starting at the province threshold; used with
     * mLatLonPoint to reload the map when a location fix fails.
     */
    private float mZoom = DATA_PROVINCE_LEVEL;
    //查询类型
    private final static int QUERY_TYPE_LEAGUE = 0;
    private final static int QUERY_TYPE_NO_LEAGUE = 1;
    private final static int QUERY_TYPE_ALL = 2;
    /**
     * Current tab filter, starting as all. carParkList and getCarParkCount send it as the league
     * parameter: "0" or "1", or an empty string for QUERY_TYPE_ALL.
     */
    private int mQueryType = QUERY_TYPE_ALL;
    /**
     * The query whose reply is still wanted. startQueryThread replaces it and cancels the old one
     * when new parameters differ, and each HTTP callback captures the instance that was current
     * when its request went out.
     */
    private MapQueryThread mCurrentQueryThread;
    /**
     * Non-null only between activate and deactivate; onLocationChanged ignores fixes while it is
     * null.
     */
    private LocationSource.OnLocationChangedListener mListener;
    private AMapLocationClient mlocationClient;
    private AMapLocationClientOption mLocationOption;
    private MapView mapView;
    private AMap aMap;
    private ImageView mBack;
    private TextView mTitle;
    private LinearLayout mBottom;
    private TextView mParkName;
    private TextView mDistance;
    private TextView lianmeng;
    private TextView qita;
    private TextView quanbu;
    private View line1;
    private View line2;
    private View line3;
    private View mCenterPointer;
    private TextView mChewei_nor;
    private RoundRelativeLayout mPark;
    private RoundTextView mNavBtn;
    /**
     * Currently highlighted park marker; its TCarPark drives the bottom panel and the navigate and
     * detail buttons.
     */
    private Marker mClickedMarker;
    /**
     * Latest successful fix, used for the distance text and as the route start; it stays null
     * until the first fix arrives.
     */
    private LatLng mMyLocationLatLon;
    private GeocodeSearch geocoderSearch;
    /**
     * Camera centre of the last finished move, seeded in init with the initial camera centre.
     */
    private LatLonPoint mLatLonPoint;
    private LecoOkHttpUtil mLecoOkHttpUtil;
    /**
     * Request code passed to requestPermissions for the fine-location prompt.
     */
    private static final int PERMISSION_REQ_LOACATION = 124;
    /**
     * True from the moment a marker tap moves the camera until the camera-finish callback for that
     * move, so that move neither hides the panel nor reloads the markers.
     */
    private boolean mMoveCameraByClickMark;

    /**
     * mapView must receive onCreate before getMap is called in init, and initUI registers
     * listeners on aMap, so the order onCreate, init, initUI must be kept. The permission prompt
     * is only started here; map setup goes on without waiting for the answer.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.near_park_layout);
        mLecoOkHttpUtil = new LecoOkHttpUtil(this);
        mapView = (MapView) findViewById(R.id.mapview);
        mapView.onCreate(savedInstanceState);// 必须要写
        boolean access_fine_location = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (!access_fine_location) {
            //如果没有权限则先申请权限，再定位
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQ_LOACATION);
        }
        init();
        initUI();
        APP.getInstance().addActivity(this);
    }

    private void initUI() {
        mBack = (ImageView) findViewById(R.id.back);
        mTitle = (TextView) findViewById(R.id.title);
        mBottom = (LinearLayout) findViewById(R.id.bottom_info);
        mParkName = (TextView) findViewById(R.id.park_name);
        mDistance = (TextView) findViewById(R.id.distance);
        lianmeng = (TextView) findViewById(R.id.lianmeng);
        qita = (TextView) findViewById(R.id.qita);
        quanbu = (TextView) findViewById(R.id.quanbu);
        line1 = findViewById(R.id.line1);
        line2 = findViewById(R.id.line2);
        line3 = findViewById(R.id.line3);
        mCenterPointer = findViewById(R.id.center_pointer);
        mChewei_nor = (TextView) findViewById(R.id.chewei_nor);
        mPark = (RoundRelativeLayout) findViewById(R.id.park);
        mNavBtn = (RoundTextView) findViewById(R.id.guide_to);
        mTitle.setText("附近停车场");
        // The bottom panel stays hidden until a park marker is tapped.
        mBottom.setVisibility(View.GONE);
        mBack.setOnClickListener(this);
        lianmeng.setOnClickListener(this);
        qita.setOnClickListener(this);
        quanbu.setOnClickListener(this);
        mPark.setOnClickListener(this);
        mNavBtn.setOnClickListener(this);
        // Only park markers from carParkList hold a TCarPark object. Count badges hold none, so
        // the zoom check and the null check leave them inert.
        aMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {

            @Override
            public boolean onMarkerClick(Marker marker) {
                MLog.e(".....onMarkerClick...............");

                // Below the district zoom the map shows count badges, so taps are ignored there.
                if (aMap.getCameraPosition().zoom >= DATA_DISTRICT_LEVEL) {
                    Object object = marker.getObject();
                    if (object != null) {
                        TCarPark tCarPark = (TCarPark) object;
                        MLog.e("onMarkerClick = " + tCarPark.getName());
                        // Resets the previous selection to its plain icon by league (0 red,
                        // otherwise blue) before the new marker gets the darker variant of its
                        // colour.
                        if (mClickedMarker != null) {
                            Object object1 = mClickedMarker.getObject();
                            if (object1 != null) {
                                TCarPark item = (TCarPark) object1;
                                if (item.getLeague() == 0) {
                                    mClickedMarker.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.red));
                                } else {
                                    mClickedMarker.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.blue));
                                }
                            }
                        }
                        if (tCarPark.getLeague() == 0) {
                            marker.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.redd));
                        } else {
                            marker.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.blued));
                        }
                        mClickedMarker = marker;
                        updateBottomInfo(tCarPark);
                        // The flag must be set before moveCamera so that the onCameraChangeFinish
                        // caused by this move knows it came from the tap and keeps the panel and
                        // markers.
                        mMoveCameraByClickMark = true;
                        aMap.moveCamera(CameraUpdateFactory.changeLatLng(marker.getPosition()));
                    }
                }
                // Returning true reports every tap as handled, including taps on count badges that
                // do nothing.
                return true;
            }
        });


        aMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {

            }

            @Override
            public void onCameraChangeFinish(CameraPosition cameraPosition) {
                mZoom = cameraPosition.zoom;
                mLatLonPoint = new LatLonPoint(cameraPosition.target.latitude, cameraPosition.target.longitude);
                MLog.e("aMap地图级别 = " + cameraPosition.zoom);
                if (mMoveCameraByClickMark) {//点击标记导致的位置移动引起的视图更新置为false
                    mMoveCameraByClickMark = false;
                } else {
                    mBottom.setVisibility(View.GONE);
                    LatLonPoint center = new LatLonPoint(cameraPosition.target.latitude, cameraPosition.target.longitude);
                    getDataByLevel(center, cameraPosition.zoom);
                }
            }
        });
    }

    /**
     * Fills the bottom panel for a tapped park. The distance is a straight line from the last fix:
     * 1534.7 m shows as "1.53km", 850.9 m shows as "850m" because the int cast truncates, and
     * exactly 1000 m stays in metres. Without a fix the text stays unknown.
     */
    private void updateBottomInfo(TCarPark tCarPark) {
        mBottom.setVisibility(View.VISIBLE);
        mParkName.setText(tCarPark.getName());
        String distanceStr = "未知";
        if (mMyLocationLatLon != null) {
            double distance = AMapUtils.calculateLineDistance(mMyLocationLatLon, new LatLng(tCarPark.getLat(), tCarPark.getLng()));
            if (distance > 1000) {
                DecimalFormat df = new DecimalFormat("0.00");
                distanceStr = df.format(distance / 1000) + "km";
            } else {
                distanceStr = (int) distance + "m";
            }
        }
        mDistance.setText(distanceStr);
        String num = "未知";
        // The free-space count comes from getLast; a null value leaves it unknown.
        if (tCarPark.getLast() != null) {
            num = tCarPark.getLast() + "";
        }
        String price = "未知";
        // 价格以分为单位，转换为元
        if (tCarPark.getPrice() == null) {
            price = "未知";
        } else {
            // Converts by slicing the digit string instead of dividing: 1250 gives "12.50", 50
            // gives "0.50" and 5 gives "0.05".
            String s = tCarPark.getPrice() + "";
            if (s.length() > 2) {
                price = s.substring(0, s.length() - 2) + "." + s.substring(s.length() - 2, s.length()) + "元/小时";
            } else {
                if (s.length() == 1)
                    price = "0.0" + s + "元/小时";
                if (s.length() == 2) {
                    price = "0." + s + "元/小时";
                }
            }
        }
        mChewei_nor.setText("空余车位: " + num + "        收费标准: " + price);
    }

    @Override
    public void onClick(View view) {
        // Each tab case runs only when the tab actually changes. It recolours the three labels,
        // shows the underline under the chosen tab, and reloads at the current camera centre and
        // zoom so the new league filter takes effect.
        switch (view.getId()) {
            case R.id.back:
                this.finish();
                break;
            case R.id.quanbu:
                if (mQueryType != QUERY_TYPE_ALL) {
                    mQueryType = QUERY_TYPE_ALL;
                    lianmeng.setTextColor(getResources().getColor(R.color.text_color_main));
                    qita.setTextColor(getResources().getColor(R.color.text_color_main));
                    quanbu.setTextColor(getResources().getColor(R.color.btn_n));
                    line1.setVisibility(View.GONE);
                    line2.setVisibility(View.GONE);
                    line3.setVisibility(View.VISIBLE);
                    CameraPosition cp = aMap.getCameraPosition();
                    LatLonPoint center = new LatLonPoint(cp.target.latitude, cp.target.longitude);
                    getDataByLevel(center, cp.zoom);
                    MLog.e("cp.zoom = " + cp.zoom);
                }
                break;
            case R.id.lianmeng:
                if (mQueryType != QUERY_TYPE_LEAGUE) {
                    mQueryType = QUERY_TYPE_LEAGUE;
                    lianmeng.setTextColor(getResources().getColor(R.color.btn_n));
                    qita.setTextColor(getResources().getColor(R.color.text_color_main));
                    quanbu.setTextColor(getResources().getColor(R.color.text_color_main));
                    line1.setVisibility(View.VISIBLE);
                    line2.setVisibility(View.GONE);
                    line3.setVisibility(View.GONE);
                    CameraPosition cp = aMap.getCameraPosition();
                    LatLonPoint center = new LatLonPoint(cp.target.latitude, cp.target.longitude);
                    getDataByLevel(center, cp.zoom);
                    MLog.e("cp.zoom = " + cp.zoom);
                }
                break;
            case R.id.qita:
                if (mQueryType != QUERY_TYPE_NO_LEAGUE) {
                    mQueryType = QUERY_TYPE_NO_LEAGUE;
                    lianmeng.setTextColor(getResources().getColor(R.color.text_color_main));
                    qita.setTextColor(getResources().getColor(R.color.btn_n));
                    quanbu.setTextColor(getResources().getColor(R.color.text_color_main));
                    line1.setVisibility(View.GONE);
                    line2.setVisibility(View.VISIBLE);
                    line3.setVisibility(View.GONE);
                    CameraPosition cp = aMap.getCameraPosition();
                    LatLonPoint center = new LatLonPoint(cp.target.latitude, cp.target.longitude);
                    getDataByLevel(center, cp.zoom);
                    MLog.e("cp.zoom = " + cp.zoom);
                }
                break;
            case R.id.guide_to:
                // The route needs both ends: the last fix as the start and the selected marker's
                // position as the end, passed as LatLng extras.
                if (mMyLocationLatLon == null) {
                    Toast.makeText(this, "无法定位您的位置", Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent(getBaseContext(), RouteActivity.class);
                LatLng end = mClickedMarker.getPosition();
                intent.putExtra("start", mMyLocationLatLon);
                intent.putExtra("end", end);
                startActivity(intent);
                break;
            case R.id.park:
                // Opens the detail page with the id of the TCarPark held by the selected marker.
                Object object = mClickedMarker.getObject();
                if (object != null) {
                    TCarPark tCarPark = (TCarPark) object;
                    Intent intent_park = new Intent(getBaseContext(), ParkDetailActivity.class);
                    intent_park.putExtra("id", tCarPark.getId());
                    startActivity(intent_park);
                }
                break;
        }
    }

    //根据地图等级显示内容
    private void getDataByLevel(LatLonPoint mapCenter, float level) {
        mCenterPointer.setVisibility(View.GONE);
        if (level < DATA_PROVINCE_LEVEL) {//小于8，全国级别
            startQueryThread(DATA_PROVINCE_LEVEL, null, null);
        } else if (level < DATA_CITY_LEVEL) {//小于10，省级
            getAddress(mapCenter, DATA_CITY_LEVEL);
        } else if (level < DATA_DISTRICT_LEVEL) {//小于13，市级
            getAddress(mapCenter, DATA_DISTRICT_LEVEL);
        } else {
            mCenterPointer.setVisibility(View.VISIBLE);
            // 显示停车场
            startQueryThread(-1, null, null);
        }
    }

    //开启查询线程
    private void startQueryThread(int level, String province, String city) {
        if (mCurrentQueryThread != null) {
            //判断本次的查询是不是和上次的查询相同，如果不同则取消上一次尚未完成查询，开启新的查询
            boolean isSame = mCurrentQueryThread.isSameQuery(level, province, city, mQueryType);
            MLog.e("isSame == " + isSame + ", level=" + level + ", province=" + province + ", city=" + city);
            if (!isSame) {
                mCurrentQueryThread.cancel();
                mCurrentQueryThread = new MapQueryThread(level, province, city, mQueryType);
                mCurrentQueryThread.start();
            }
        } else {
            mCurrentQueryThread = new MapQueryThread(level, province, city, mQueryType);
            mCurrentQueryThread.start();
        }
    }

    /**
     * 响应逆地理编码
     */
    public void getAddress(final LatLonPoint latLonPoint, final int level) {
        RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 200, GeocodeSearch.AMAP);// 第一个参数表示一个Latlng，第二参数表示范围多少米，第三个参数表示是火系坐标系还是GPS原生坐标系
        geocoderSearch = new GeocodeSearch(getBaseContext());
        geocoderSearch.getFromLocationAsyn(query);
        geocoderSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
            @Override
            public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
                if (rCode == AMapException.CODE_AMAP_SUCCESS) {
                    if (result != null && result.getRegeocodeAddress() != null
                            && result.getRegeocodeAddress().getFormatAddress() != null) {
                        MLog.e("省 = " + result.getRegeocodeAddress().getProvince());
                        MLog.e("市 = " + result.getRegeocodeAddress().getCity());
                        String province = result.getRegeocodeAddress().getProvince();
                        String city = result.getRegeocodeAddress().getCity();
                        // When the reply has no city, the province name is used as the city for
                        // the district-level query.
                        if (StringUtils.isEmpty(city)) {
                            city = province;
                        }
                        if (level == DATA_CITY_LEVEL) {
                            startQueryThread(DATA_CITY_LEVEL, province, null);
                        } else if (level == DATA_DISTRICT_LEVEL) {
                            startQueryThread(DATA_DISTRICT_LEVEL, province, city);
                        }
                    }
                }
            }

            @Override
            public void onGeocodeSearched(GeocodeResult geocodeResult, int rCode) {
            }
        });
    }

    /**
     * Returns the ground distance in km from the screen centre to the middle of the top edge,
     * which is half the visible map height; a zero or negative result falls back to 3.
     */
    private double getDistance() {
        Projection projection = aMap.getProjection();
        Point point0 = new Point(mapView.getWidth() / 2, mapView.getHeight() / 2);
        Point point1 = new Point(mapView.getWidth() / 2, 0);
        LatLng center = projection.fromScreenLocation(point0);
        LatLng topc = projection.fromScreenLocation(point1);
        double distance = AMapUtils.calculateLineDistance(center, topc) / 1000;
        if (distance <= 0) {
            distance = 3;
        }
        MLog.e("getDistance = " + distance + "km");
        return distance;
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    /**
     * Runs once. It fetches the map, places the camera at a fixed point at province zoom, seeds
     * mLatLonPoint with the same point, and sets up the location layer.
     */
    private void init() {
        if (aMap == null) {
            aMap = mapView.getMap();
            aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(29.5570947997, 106.5564486009), DATA_PROVINCE_LEVEL));
            mLatLonPoint = new LatLonPoint(29.5570947997, 106.5564486009);
            setUpMap();
        }
    }

    private void setUpMap() {
        MyLocationStyle myLocationStyle;
        myLocationStyle = new MyLocationStyle();
        myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.mipmap.local2));// 设置小蓝点的图标
        myLocationStyle.strokeColor(Color.BLACK);
        myLocationStyle.strokeWidth(1);// 设置圆形的边框粗细
        aMap.setMyLocationStyle(myLocationStyle);
        aMap.setLocationSource(this);// 设置定位监听
        aMap.getUiSettings().setMyLocationButtonEnabled(true);// 设置默认定位按钮是否显示
        aMap.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false
    }

    /**
     * Puts the user-position marker back after aMap.clear removes every marker; does nothing
     * before the first fix.
     */
    private void setUpMyLocation() {
        if (mMyLocationLatLon != null) {
            MarkerOptions mp = new MarkerOptions();
            mp.icon(BitmapDescriptorFactory.fromResource(R.mipmap.location_marker));
            mp.position(mMyLocationLatLon);
            aMap.addMarker(mp);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onPause() {
        // Pausing stops and destroys the location client through deactivate; activate builds a new
        // one when the map asks for locations again.
        super.onPause();
        mapView.onPause();
        deactivate();
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        // Passes the destroy on to the HTTP helper created in onCreate.
        mLecoOkHttpUtil.onDestroy();
    }

    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        if (mListener != null && amapLocation != null) {
            if (amapLocation != null
                    && amapLocation.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
                MLog.e("onLocationChanged ...getBearing  " + amapLocation.getBearing());
                mMyLocationLatLon = new LatLng(amapLocation.getLatitude(), amapLocation.getLongitude());
                mListener.onLocationChanged(amapLocation);// 显示系统小蓝点
                Log.e("AmapErr", "纬度 = " + amapLocation.getLatitude() + "经度 = " + amapLocation.getLongitude());
            } else {
                getDataByLevel(mLatLonPoint, mZoom);
                String errText = "定位失败," + amapLocation.getErrorCode() + ": "
                        + amapLocation.getErrorInfo();
                Log.e("AmapErr", errText);
            }
        }
    }

    @Override
    public void activate(LocationSource.OnLocationChangedListener listener) {
        MLog.e("activate ... ");
        mListener = listener;
        if (mlocationClient == null) {
            mlocationClient = new AMapLocationClient(this);
            mLocationOption = new AMapLocationClientOption();
            mlocationClient.setLocationListener(this);
            mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);// 设置定位模式为低功耗模式
            mLocationOption.setInterval(30 * 1000);
            mlocationClient.setLocationOption(mLocationOption);
            mlocationClient.startLocation();// 开始定位
        } else {
            mlocationClient.startLocation();// 开始定位
        }
    }

    @Override
    public void deactivate() {
        MLog.e("deactivate ... ");
        mListener = null;
        if (mlocationClient != null) {
            mlocationClient.stopLocation();
            mlocationClient.onDestroy();
        }
        mlocationClient = null;
    }

    //根据中心点经纬度和范围获取范围内的停车场
    private void carParkList(double lat, double lng, double distance, final int league) {
        MLog.e("carParkList lat = " + lat + ", lng =" + lng + ", distance = " + distance);
        // The league goes as text; QUERY_TYPE_ALL is sent as an empty string.
        String queryType = league + "";
        if (league == QUERY_TYPE_ALL) {//全部查询
            queryType = "";
        }
        // The query this request answers; once a newer query has cancelled it, its reply is dropped.
        final MapQueryThread query = mCurrentQueryThread;
        mLecoOkHttpUtil.post().url(UrlConstant.carParkList)
                .addParams("lat", lat + "")
                .addParams("lng", lng + "")
                .addParams("distance", distance + "")
                .addParams("league", queryType + "")
                .build().execute(mLecoOkHttpUtil, new StringCallback() {
            @Override
            public void onError(Call call, Exception e) {

            }

            @Override
            public void onResponse(String response) {
                MLog.e("查询周围停车场 result = " + response);
                // isCanceled is true once startQueryThread has replaced this query with a
                // different one; the stale list is then dropped instead of overwriting the newer
                // view.
                if (!TextUtils.isEmpty(response) && !query.isCanceled()) {
                    try {
                        JSONObject object = new JSONObject(response);
                        int code = object.getInt("code");
                        String msg = object.getString("msg");
                        // Markers are cleared and re-added under the activity's lock, the same
                        // lock the district callbacks take while adding count badges.
                        synchronized (NearParkActivity.this) {
                            if (code == 200) {
                                // The map is cleared before data is checked, so a 200 reply with
                                // null or empty data leaves only the location marker.
                                aMap.clear();
                                setUpMyLocation();
                                if (!object.isNull("data")) {
                                    JSONArray data = object.getJSONArray("data");
                                    MLog.e("停车场数量 = " + data.length());
                                    if (data.length() > 0) {
                                        // Gson maps each JSON object to a TCarPark, and the marker
                                        // reads its lat, lng and league.
                                        List<TCarPark> tCarParks =
                                                GsonUtil.getGson().fromJson(data.toString(),
                                                        new TypeToken<List<TCarPark>>() {
                                                        }.getType());
                                        if (tCarParks.size() > 0) {
                                            for (int i = 0; i < tCarParks.size(); i++) {
                                                TCarPark item = tCarParks.get(i);
                                                if (item.getLeague() == 0) {//联盟
                                                    MarkerOptions markerOption = new MarkerOptions();
                                                    markerOption.position(new LatLng(item.getLat(), item.getLng()));
                                                    markerOption.icon(BitmapDescriptorFactory.fromResource(R.mipmap.red));
                                                    Marker marker = aMap.addMarker(markerOption);
                                                    marker.setObject(item);
                                                } else {//非联盟
                                                    MarkerOptions markerOption = new MarkerOptions();
                                                    markerOption.position(new LatLng(item.getLat(), item.getLng()));
                                                    markerOption.icon(BitmapDescriptorFactory.fromResource(R.mipmap.blue));
                                                    Marker marker = aMap.addMarker(markerOption);
                                                    marker.setObject(item);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    //按级别查询停车场数量
    private void getCarParkCount(final int level, String province, String city, int league) {
        MLog.e("getCarParkCount level = " + level + ", province=" + province + "city=" + city);
        String queryType = league + "";
        if (league == QUERY_TYPE_ALL) {//全部查询
            queryType = "";
        }
        // Captured at call time, while this query is already stored as current, so a later
        // different query cancels exactly this reply.
        final MapQueryThread query = mCurrentQueryThread;
        mLecoOkHttpUtil.post().url(UrlConstant.getCarParkCount)
                .addParams("level", level + "") //1 到 3 ， 省->市->区
                .addParams("province", province + "")
                .addParams("city", city + "")
                .addParams("league", queryType + "")
                .build().execute(mLecoOkHttpUtil, new StringCallback() {
            @Override
            public void onError(Call call, Exception e) {

            }

            @Override
            public void onResponse(String response) {
                MLog.e("按级别查询停车场数据 result = " + response);
                if (!TextUtils.isEmpty(response) && !query.isCanceled()) {
                    try {
                        JSONObject object = new JSONObject(response);
                        int code = object.getInt("code");
                        String msg = object.getString("msg");
                        if (code == 200) {
                            if (!object.isNull("data")) {
                                JSONArray data = object.getJSONArray("data");
                                if (data.length() > 0) {
                                    List<MobileCarParkCountVo> mobileCarParkCountVos =
                                            GsonUtil.getGson().fromJson(data.toString(),
                                                    new TypeToken<List<MobileCarParkCountVo>>() {
                                                    }.getType());
                                    if (mobileCarParkCountVos.size() > 0) {
                                        //绘制数量到地图对应区域
                                        setMarkerTo(mobileCarParkCountVos, level);
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    //绘制数量到地图对应区域
    private void setMarkerTo(List<MobileCarParkCountVo> mobileCarParkCountVos, int level) {
        aMap.clear();
        setUpMyLocation();
        for (MobileCarParkCountVo item : mobileCarParkCountVos) {
            searchDistrict(item, level);
        }
    }

    //查询区域及中心点
    private void searchDistrict(final MobileCarParkCountVo item, final int level) {
        MLog.e("searchDistrict  " + item.getProvince() + ", " + item.getCity() + ", " + item.getDistrict() + ", level = " + level);
        DistrictSearchQuery query;
        if (level == 1) {//省
            query = new DistrictSearchQuery(item.getProvince(), DistrictSearchQuery.KEYWORDS_PROVINCE, 0);
            item.setDisplayName(item.getProvince());
        } else if (level == 2) {//市
            query = new DistrictSearchQuery(item.getCity(), DistrictSearchQuery.KEYWORDS_CITY, 0);
            item.setDisplayName(item.getCity());
        } else if (level == 3) {//区
            query = new DistrictSearchQuery(item.getDistrict(), DistrictSearchQuery.KEYWORDS_DISTRICT, 0);
            item.setDisplayName(item.getDistrict());
        } else {
            return;
        }
        DistrictSearch mDistrictSearch = new DistrictSearch(getBaseContext());
        mDistrictSearch.setQuery(query);// 设置查询行政区
        mDistrictSearch.searchDistrictAnsy();// 异步查询行政区,如果调用同步接口 searchDistrict()
        // 则为同步查询行政区

        mDistrictSearch.setOnDistrictSearchListener(new DistrictSearch.OnDistrictSearchListener() {
            @Override
            public void onDistrictSearched(DistrictResult districtResult) {
                // Only successful results with at least one district add markers. One name can
                // return several districts, and each gets its own badge with the same text.
                if (districtResult != null && districtResult.getAMapException().getErrorCode() == AMapException.CODE_AMAP_SUCCESS) {
                    final List<DistrictItem> district = districtResult.getDistrict(); // 获取查询区域
                    if (district.size() > 0) {
                        synchronized (NearParkActivity.this) {
                            for (int i = 0; i < district.size(); i++) {
                                DistrictItem districtItem = district.get(i);
                                LatLonPoint latLonPoint = districtItem.getCenter();
                                // Each badge is a view inflated from the marker layout and turned
                                // into the marker icon, so its text is fixed once the marker is
                                // added.
                                View view = View.inflate(getBaseContext(), R.layout.marker_view, null);
                                TextView textView = (TextView) view.findViewById(R.id.tv_text);
                                textView.setText(item.getDisplayName() + ":" + item.getCount() + "个");
                                MarkerOptions markerOption = new MarkerOptions();
                                markerOption.position(new LatLng(latLonPoint.getLatitude(), latLonPoint.getLongitude()));
                                markerOption.icon(BitmapDescriptorFactory.fromView(view));
                                aMap.addMarker(markerOption);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Holds one query's parameters and a cancel flag. start is overridden and never calls
     * super.start, so no thread runs: the request is sent on the calling thread, and the reply
     * arrives through the HTTP callback.
     */
    class MapQueryThread extends Thread {
        /**
         * Set by cancel; response callbacks that hold this instance drop their reply once it is
         * true.
         */
        private boolean canceled = false;
        private int level;
        private String province;
        private String city;
        /**
         * Tab filter captured at construction; only the park-list branch of start reads it, while
         * the count branches read mQueryType, which holds the same value when startQueryThread
         * calls start.
         */
        private int type;

        public MapQueryThread(int _level, String _province, String _city, int _type) {
            level = _level;
            province = _province;
            city = _city;
            type = _type;
        }

        /**
         * Compares according to the new query's level: 8 matches on level and filter, 10 also on
         * province, and 13 also on province and city. Any other level, including -1 for park
         * lists, returns false.
         */
        public boolean isSameQuery(int _level, String _province, String _city, int _type) {
            boolean is = false;
            if (_level == DATA_PROVINCE_LEVEL) {
                is = level == _level && type == _type;
            } else if (_level == DATA_CITY_LEVEL) {
                is = level == _level && _province.equals(province) && type == _type;
            } else if (_level == DATA_DISTRICT_LEVEL) {
                is = level == _level && _province.equals(province) && _city.equals(city) && type == _type;
            }
            return is;
        }

        @Override
        public synchronized void start() {
            // Maps zoom thresholds to the server's count levels: 8 to 1, 10 to 2, 13 to 3. Any
            // other level lists parks around the current camera target with distance 2.0.
            if (level == DATA_PROVINCE_LEVEL) {
                getCarParkCount(1, null, null, mQueryType);
            } else if (level == DATA_CITY_LEVEL) {
                getCarParkCount(2, province, null, mQueryType);
            } else if (level == DATA_DISTRICT_LEVEL) {
                getCarParkCount(3, province, city, mQueryType);
            } else {
                carParkList(aMap.getCameraPosition().target.latitude,
                        aMap.getCameraPosition().target.longitude, 2.0, type);
            }
        }

        public void cancel() {
            canceled = true;
        }

        public boolean isCanceled() {
            return canceled;
        }

        public int getLevel() {
            return level;
        }

        public void setLevel(int level) {
            this.level = level;
        }

        public String getProvince() {
            return province;
        }

        public void setProvince(String province) {
            this.province = province;
        }

        public String getCity() {
            return city;
        }

        public void setCity(String city) {
            this.city = city;
        }

    }
}
