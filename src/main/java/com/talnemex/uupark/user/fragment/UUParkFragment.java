/*
 * Shows car parks on an AMap 2D map and reacts to the user's taps on it. A one-shot location fix
 * centres the map. Each time the camera stops, the centre is reverse-geocoded, and the zoom level
 * picks between per-region count markers (getCarParkCount, then setMarkerTo with district
 * searches) and individual park markers (carParkList). Tapping a park marker highlights it, stores
 * its id and position, and loads carParkInfo into the bottom panel. The two panel buttons then
 * open route guidance or park details from that shared state.
 */
package com.talnemex.uupark.user.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.Projection;
import com.amap.api.maps2d.model.BitmapDescriptor;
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
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talnemex.uupark.user.R;
import com.talnemex.uupark.user.UrlConstant;
import com.talnemex.uupark.user.activity.ParkDetailActivity;
import com.talnemex.uupark.user.activity.RouteActivity;
import com.talnemex.uupark.user.model.TCarPark;
import com.talnemex.uupark.user.model.vo.MobileCarParkCountVo;
import com.talnemex.uupark.user.model.vo.MobileCarParkVo;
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

/**
 * Registered with the map as its location source, and with the location client as its listener.
 * Also handles clicks on the panel's two buttons.
 */
public class UUParkFragment extends Fragment implements LocationSource, AMapLocationListener, View.OnClickListener {

	/**
	 * The user's position from the last successful fix; it stays null until a fix succeeds. Used
	 * as the route start and as the origin for distance.
	 */
	private LatLng mLatLngStart;
	/**
	 * Position of the last tapped marker; used as the route end.
	 */
	private LatLng mLatLngEnd;
	private View mView;
	/**
	 * Id of the tapped park, read from the marker's period and sent to the detail screen; -1 means
	 * none has been chosen.
	 */
	private int park_id = -1;

	private AMap aMap;
	private MapView mapView;
	//定位需要的声明
	private AMapLocationClient mlocationClient;
	private AMapLocationClientOption mLocationOption;
	private LayoutInflater mInflater;


	private TextView mParkName, mDistance;
	private TextView mChewei_nor;
	private LinearLayout mBottom;
	private RoundTextView mGuide;
	private RoundRelativeLayout mPark;
	/**
	 * The currently highlighted marker, whose normal icon is put back when another marker or the
	 * map is tapped.
	 */
	private Marker mMarker;
	/**
	 * Nothing in this class assigns this field; the marker tap handler compares the tapped marker
	 * against it.
	 */
	private Marker mMarkermy;

	/**
	 * PROVINCE, CITY and AREA also serve as the level sent to the count service (1, 2, 3). Values
	 * from the fragment argument choose the marker filter in carParkList.
	 */
	final static int ALL = 0, PROVINCE = 1, CITY = 2, AREA = 3;
	/**
	 * Read from the arguments in onCreateView. Bundle.getInt gives 0 (ALL) when the key is absent.
	 */
	private int position = ALL;

	/**
	 * The bundle becomes the arguments and should be non-null, because onCreateView reads
	 * "position" from getArguments() without a null check.
	 */
	public static UUParkFragment getInstance(Bundle bundle) {
		UUParkFragment uuParkFragment = new UUParkFragment();
		uuParkFragment.setArguments(bundle);
		return uuParkFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.near_park_fm, null);
		this.mInflater = inflater;
		position = getArguments().getInt("position");
		//在onCreateView时执行mapView.onCreate(savedInstanceState)，实现地图生命周期管理
		mapView = (MapView) mView.findViewById(R.id.mapview);
		// The MapView must receive onCreate with the saved state before getMap is used in init.
		mapView.onCreate(savedInstanceState);
		// Clearing aMap makes init bind the map of this freshly inflated view, not a map kept from
		// an earlier view.
		aMap = null;
		// Must run before initUI, which registers its listeners on aMap.
		init();
		mMarker = null;
		initUI();

		return mView;
	}

	/**
	 * Binds the bottom panel views, hides the panel until a park is tapped, and wires the map's
	 * click, marker and camera listeners that drive all later requests.
	 */
	private void initUI() {
		mBottom = (LinearLayout) mView.findViewById(R.id.bottom_info);
		mParkName = (TextView) mView.findViewById(R.id.park_name);
		mDistance = (TextView) mView.findViewById(R.id.distance);
		mChewei_nor = (TextView) mView.findViewById(R.id.chewei_nor);
		mPark = (RoundRelativeLayout) mView.findViewById(R.id.park);
		mGuide = (RoundTextView) mView.findViewById(R.id.guide_to);
		mBottom.setVisibility(View.GONE);
		mPark.setOnClickListener(this);
		mGuide.setOnClickListener(this);
		//地图被点击的时候的方法
		aMap.setOnMapClickListener(new AMap.OnMapClickListener() {
			@Override
			public void onMapClick(LatLng latLng) {
				// Tapping empty map closes the panel and deselects the highlighted marker.
				mBottom.setVisibility(View.GONE);
				if (null != mMarker) {
					// Restores the normal icon by title: red for the 呦呦专属 title, the two-frame
					// local1/local2 animation for other titles, and blue for markers without a
					// title.
					if (!TextUtils.isEmpty(mMarker.getTitle()) && !mMarker.getTitle().equals("")) {
						if (mMarker.getTitle().equals("呦呦专属")) {
							mMarker.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.red));
						} else {
							ArrayList<BitmapDescriptor> giflist2 = new ArrayList<BitmapDescriptor>();
							giflist2.add(BitmapDescriptorFactory.fromResource(R.mipmap.local1));
							giflist2.add(BitmapDescriptorFactory.fromResource(R.mipmap.local2));
							mMarker.setIcons(giflist2);
						}
					} else {
						mMarker.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.blue));
					}
					// Clearing the selection keeps a later tap from restoring this marker a second
					// time.
					mMarker = null;
				}
			}
		});
		//marker被点击的时候的方法
		aMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				// Taps are handled only above zoom 12 and never on the own-location marker. For
				// example, at zoom 11 a tap does nothing but is still consumed.
				if (aMap.getCameraPosition().zoom > 12 && !marker.equals(mMarkermy)) {
					park_id = marker.getPeriod();
					View v = mInflater.inflate(R.layout.marker_view, null);
					View v2 = mInflater.inflate(R.layout.marker_view2, null);
					MLog.e("marker.getPeriod() = " + marker.getPeriod());
					// A real park id gets the detail request and the highlight swap; otherwise the
					// marker just gets the animated icon and the panel stays hidden.
					if (park_id != -1) {
						// Without a network the highlight still changes, but the panel is not
						// filled.
						if (LecoUtils.isNetworkAvailable(getActivity())) {
							carParkInfo(marker.getPeriod());
						}
						// Before the new marker is selected, the previous one gets its normal icon
						// back: red for 呦呦专属, blue for untitled. For other titles the panel is
						// only hidden.
						if (null != mMarker) {
							if (!TextUtils.isEmpty(mMarker.getTitle()) && !mMarker.getTitle().equals("")) {
								if (mMarker.getTitle().equals("呦呦专属")) {
									mMarker.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.red));
								} else {
									mBottom.setVisibility(View.GONE);
								}
							} else {
								mMarker.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.blue));
							}

							mMarker = null;
						}
						// The tapped marker becomes the selection and is switched to its
						// highlighted icon: redd for 呦呦专属, blued for untitled.
						mMarker = marker;
						if (!TextUtils.isEmpty(marker.getTitle()) && !marker.getTitle().equals("")) {
							if (marker.getTitle().equals("呦呦专属")) {
								marker.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.redd));
							} else {
								mBottom.setVisibility(View.GONE);
							}
						} else {
							marker.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.blued));
						}
					}
					//其他的
					else {
						ArrayList<BitmapDescriptor> giflist2 = new ArrayList<BitmapDescriptor>();
						giflist2.add(BitmapDescriptorFactory.fromResource(R.mipmap.local1));
						giflist2.add(BitmapDescriptorFactory.fromResource(R.mipmap.local2));
						marker.setIcons(giflist2);
						mBottom.setVisibility(View.GONE);
					}

					// Stored as the route end for the guide button, then used to centre the map on
					// the tapped marker.
					mLatLngEnd = new LatLng(marker.getPosition().latitude, marker.getPosition().longitude);
					//移动到中心
					aMap.moveCamera(CameraUpdateFactory.changeLatLng(mLatLngEnd));

				}
				// Returning true consumes the tap, so the map's default marker handling does not
				// run.
				return true;
			}
		});

		aMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
			@Override
			public void onCameraChange(CameraPosition cameraPosition) {
			}

			@Override
			public void onCameraChangeFinish(CameraPosition cameraPosition) {
				MLog.e("aMap地图级别 = " + cameraPosition.zoom);
				latLonPoint = new LatLonPoint(cameraPosition.target.latitude, cameraPosition.target.longitude);
				getAddress(latLonPoint);
				if (LecoUtils.isNetworkAvailable(getActivity())) {
				}
			}
		});
	}

	//	逆向地理编码
	private GeocodeSearch geocoderSearch;
	private LatLonPoint latLonPoint;

	//	逆向地理编码
	public void getAddress(LatLonPoint latLonPoint) {
//latLonPoint参数表示一个Latlng,
//200表示范围多少米内，"autonavi"表示是高德坐标系
		RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 200, "autonavi");
		// A new GeocodeSearch is built on every call, and each one carries its own callback.
		geocoderSearch = new GeocodeSearch(getActivity());
		// 设置异步逆地理编码请求
		geocoderSearch.getFromLocationAsyn(query);
		//设置逆地理编码回调
		geocoderSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
			// 逆地理编码查询回调接口
			@Override
			public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int rCode) {
				//逆地理编码回调
				if (rCode == AMapException.CODE_AMAP_SUCCESS) {
					// Results are used only when the code is success and a formatted address
					// exists. The province and city names are what the count requests send.
					if (regeocodeResult != null && regeocodeResult.getRegeocodeAddress() != null
							&& regeocodeResult.getRegeocodeAddress().getFormatAddress() != null) {

						MLog.e("省 = " + regeocodeResult.getRegeocodeAddress().getProvince());
						MLog.e("市 = " + regeocodeResult.getRegeocodeAddress().getCity());

						if (LecoUtils.isNetworkAvailable(getActivity())) {
							//级别越小范围越大
							if (aMap.getCameraPosition().zoom < 8) {
								getCarParkCount(PROVINCE, regeocodeResult.getRegeocodeAddress().getProvince(), regeocodeResult.getRegeocodeAddress().getCity());
							} else if (aMap.getCameraPosition().zoom >= 8 && aMap.getCameraPosition().zoom < 10) {
								getCarParkCount(CITY, regeocodeResult.getRegeocodeAddress().getProvince(), regeocodeResult.getRegeocodeAddress().getCity());
							} else if (aMap.getCameraPosition().zoom >= 10 && aMap.getCameraPosition().zoom < 13) {
 								getCarParkCount(AREA, regeocodeResult.getRegeocodeAddress().getProvince(), regeocodeResult.getRegeocodeAddress().getCity());
							} else {
								// zoom >= 13
								carParkList(aMap.getCameraPosition().target.latitude, aMap.getCameraPosition().target.longitude, getDistance() * 1000, position);
							}
						}
					}
				}
			}

			@Override
			public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			//引导到这里
			case R.id.guide_to:
				Intent intent = new Intent(getActivity(), RouteActivity.class);
				intent.putExtra("start", mLatLngStart);
				intent.putExtra("end", mLatLngEnd);
				startActivity(intent);
				break;

			case R.id.park:
				Intent intent_park = new Intent(getActivity(), ParkDetailActivity.class);
				// Sends the id stored by the last marker tap; it is -1 if no park marker has been
				// tapped.
				intent_park.putExtra("id", park_id);
				startActivity(intent_park);
				break;

			default:
				break;
		}
	}

	/**
	 * 初始化AMap对象
	 */
	private void init() {
		// Binds the map of a new view (onCreateView clears aMap first). The initial zoom of 15 is at
		// least 13, so the first camera move lists nearby parks rather than counts.
		if (aMap == null) {
			aMap = mapView.getMap();
			aMap.moveCamera(CameraUpdateFactory.zoomTo(15.0f));
			setUpMap();
		}
	}

	/**
	 * 设置一些amap的属性
	 */
	private void setUpMap() {
		//显示自定义定位小蓝点
		MyLocationStyle myLocationStyle = new MyLocationStyle();
		myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.mipmap.location_marker));// 设置小蓝点的图标
		myLocationStyle.strokeColor(Color.BLACK);// 设置圆形的边框颜色
		myLocationStyle.radiusFillColor(Color.argb(100, 0, 0, 180));// 设置圆形的填充颜色
		myLocationStyle.strokeWidth(1.0f);// 设置圆形的边框粗细
		aMap.setMyLocationStyle(myLocationStyle);
		aMap.setLocationSource(this);// 设置定位监听
		aMap.getUiSettings().setMyLocationButtonEnabled(true);// 设置默认定位按钮是否显示
		aMap.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false
	}

	/**
	 * 方法必须重写
	 */
	@Override
	public void onResume() {
		super.onResume();
		mapView.onResume();
	}

	/**
	 * 方法必须重写
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	/**
	 * 方法必须重写
	 */
	@Override
	public void onPause() {
		super.onPause();
		mapView.onPause();
		// Stops and releases the location client whenever the fragment pauses, and drops the map's
		// listener so later callbacks are ignored.
		deactivate();
	}

	/**
	 * 方法必须重写
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}

	/**
	 * 定位成功后回调函数
	 */
	@Override
	public void onLocationChanged(AMapLocation amapLocation) {
		if (mListener != null && amapLocation != null) {
			if (amapLocation != null
					&& amapLocation.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
				// Set only on success, so a failed fix keeps the previous start point.
				mLatLngStart = new LatLng(amapLocation.getLatitude(), amapLocation.getLongitude());
				mListener.onLocationChanged(amapLocation);// 显示系统小蓝点
				aMap.moveCamera(CameraUpdateFactory.changeLatLng(mLatLngStart));
				Log.e("AmapErr", "维度 = " + amapLocation.getLatitude() + "经度 = " + amapLocation.getLongitude());
			} else {
				String errText = "定位失败," + amapLocation.getErrorCode() + ": " + amapLocation.getErrorInfo();
				Log.e("AmapErr", errText);
			}
		}
	}

	private OnLocationChangedListener mListener;


	/**
	 * 激活定位
	 */
	@Override
	public void activate(OnLocationChangedListener listener) {
		mListener = listener;
		if (mlocationClient == null) {
			mlocationClient = new AMapLocationClient(getActivity());
			mLocationOption = new AMapLocationClientOption();
			//设置定位监听
			mlocationClient.setLocationListener(this);
			//设置为低功耗定位模式
			mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);
			//设置为单次定位
			mLocationOption.setOnceLocation(true);
			//设置定位参数
			mlocationClient.setLocationOption(mLocationOption);
			// 在单次定位情况下，定位无论成功与否，都无需调用stopLocation()方法移除请求，定位sdk内部会移除
			mlocationClient.startLocation();
		}
	}

	@Override
	public void deactivate() {
		mListener = null;
		if (mlocationClient != null) {
			mlocationClient.stopLocation();//停止定位服务
			mlocationClient.onDestroy();
		}
		// Nulling the client lets the next activate build and start a new one.
		mlocationClient = null;
	}

	/**
	 * Converts the screen centre and the middle of the top edge to coordinates. It returns the
	 * parsed result of LecoUtils.getDistance between them, that is the distance covering half the
	 * map's visible height.
	 */
	private double getDistance() {
		Projection p = aMap.getProjection();
		// Width and height are 0 before layout, so both points would then be the top-left corner.
		Point point_center = new Point(mapView.getWidth() / 2, mapView.getHeight() / 2);
		Point point_up = new Point(mapView.getWidth() / 2, 0);
		//将上述的两个点各自转换为经纬度坐标
		LatLng center = p.fromScreenLocation(point_center);
		LatLng topc = p.fromScreenLocation(point_up);
		String s = LecoUtils.getDistance(center.longitude, center.latitude, topc.longitude, topc.latitude);
		MLog.e("Double.parseDouble(distance) = " + Double.parseDouble(s));
		return Double.parseDouble(s);
	}

	/**
	 * 根据地图中心点获取周围停车场
	 */
	private void carParkList(double lat, double lng, double distance, final int type) {
		OkHttpUtils.post().url(UrlConstant.carParkList)
				.addParams("lat", lat + "")
				.addParams("lng", lng + "")
				.build()
				.execute(new StringCallback() {
					@Override
					public void onError(Call call, Exception e) {
					}

					@Override
					public void onResponse(String response) {
						MLog.e("查询周围停车场 result = " + response);
						if (!TextUtils.isEmpty(response))
							try {
								JSONObject jsonObject = new JSONObject(response);
								int code = jsonObject.getInt("code");
								String msg = jsonObject.getString("msg");
								if (code == 200) {
									// The map is cleared before the data is checked, so a 200
									// reply with no parks still removes every marker.
									aMap.clear();
									if (!jsonObject.isNull("data")) {
										JSONArray jsonArray = jsonObject.getJSONArray("data");
										if (jsonArray.length() > 0) {
											Gson gson = GsonUtil.getGson();
											List<TCarPark> tCarParks = gson.fromJson(jsonArray.toString(), new TypeToken<List<TCarPark>>() {
											}.getType());
											if (tCarParks.size() > 0) {
												switch (type) {
													case ALL:
														for (int i = 0; i < tCarParks.size(); i++) {
															View v = mInflater.inflate(R.layout.marker_view, null);
															if (tCarParks.get(i).getLeague() == 0) {
																MarkerOptions markerOption = new MarkerOptions();
																markerOption.position(new LatLng(tCarParks.get(i).getLat(), tCarParks.get(i).getLng()));
																markerOption.icon(BitmapDescriptorFactory.fromView(v));
																// The park id is stored in the marker's period,
																// which the tap handler reads back as park_id.
																markerOption.period(tCarParks.get(i).getId());
																markerOption.title("呦呦专属");
																aMap.addMarker(markerOption);
															}
														}
														break;

													case PROVINCE:
														for (int i = 0; i < tCarParks.size(); i++) {
															if (tCarParks.get(i).getLeague() == 1) {
																MarkerOptions markerOption = new MarkerOptions();
																markerOption.position(new LatLng(tCarParks.get(i).getLat(), tCarParks.get(i).getLng()));
																markerOption.icon(BitmapDescriptorFactory.fromResource(R.mipmap.blue));
																markerOption.period(tCarParks.get(i).getId());
																aMap.addMarker(markerOption);
															}
														}
														break;

													// In CITY mode, parks of any other league also
													// appear, as untitled blue markers, so a tap on them
													// highlights them blued.
													case CITY:
														for (int i = 0; i < tCarParks.size(); i++) {
															if (tCarParks.get(i).getLeague() == 0) {
																View v = mInflater.inflate(R.layout.marker_view, null);
																MarkerOptions markerOption = new MarkerOptions();
																markerOption.position(new LatLng(tCarParks.get(i).getLat(), tCarParks.get(i).getLng()));
																markerOption.icon(BitmapDescriptorFactory.fromView(v));
																markerOption.period(tCarParks.get(i).getId());
																markerOption.title("呦呦专属");
																aMap.addMarker(markerOption);
															} else {
																// This list is not passed to the marker options;
																// only the single blue icon is used.
																ArrayList<BitmapDescriptor> giflist2 = new ArrayList<BitmapDescriptor>();
																giflist2.add(BitmapDescriptorFactory.fromResource(R.mipmap.blue));
																giflist2.add(BitmapDescriptorFactory.fromResource(R.mipmap.blued));
																MarkerOptions markerOption = new MarkerOptions();
																markerOption.position(new LatLng(tCarParks.get(i).getLat(), tCarParks.get(i).getLng()));
																markerOption.icon(BitmapDescriptorFactory.fromResource(R.mipmap.blue));
																markerOption.period(tCarParks.get(i).getId());
																aMap.addMarker(markerOption);
															}
														}
														break;
													default:
														break;
												}
											}
										}
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
					}
				});
	}

	/**
	 * Loads one park and fills the bottom panel with its name, distance from the user, free spaces
	 * and price, then makes the panel visible.
	 */
	private void carParkInfo(int id) {
		OkHttpUtils.post().url(UrlConstant.carParkInfo)
				.addParams("id", id + "")
				.build()
				.execute(new StringCallback() {
					@Override
					public void onError(Call call, Exception e) {
					}

					@Override
					public void onResponse(String response) {
						MLog.e("停车场详情 result = " + response);
						if (!TextUtils.isEmpty(response))
							try {
								JSONObject jsonObject = new JSONObject(response);
								int code = jsonObject.getInt("code");
								String msg = jsonObject.getString("msg");
								if (code == 200) {
									if (!jsonObject.isNull("data")) {
										JSONObject data = jsonObject.getJSONObject("data");
										Gson gson = GsonUtil.getGson();
										MobileCarParkVo mobileCarParkVo = gson.fromJson(data.toString(), MobileCarParkVo.class);
										mBottom.setVisibility(View.VISIBLE);
										mParkName.setText(mobileCarParkVo.getName());
										// Distance is measured from the last location fix;
										// mLatLngStart is only set once a fix has succeeded, and
										// before that the distance is unknown.
										if (mLatLngStart != null) {
											String s = LecoUtils.getDistance(mLatLngStart.longitude, mLatLngStart.latitude,
													mobileCarParkVo.getLng(), mobileCarParkVo.getLat());
											mDistance.setText(s + "km");
										} else {
											mDistance.setText("未知");
										}
										// Free spaces default to 0 and keep that value when
										// getLast() renders as the text "null".
										int last = 0;
										if (!TextUtils.isEmpty(mobileCarParkVo.getLast() + "") && !(mobileCarParkVo.getLast() + "").equals("null"))
											last = mobileCarParkVo.getLast();

										// The price is an integer with two implied decimals. 1250
										// gives "12.50", 50 gives "0.50" and 5 gives "0.05".
										String price = "";
										if (!TextUtils.isEmpty(mobileCarParkVo.getPrice() + "")) {
											String s1 = mobileCarParkVo.getPrice() + "";
											if (s1.length() > 2) {
												price = s1.substring(0, s1.length() - 2) + "." + s1.substring(s1.length() - 2, s1.length()) + "元/小时";
											} else if (s1.length() == 1) {
												price = "0.0" + s1 + "元/小时";
											} else if (s1.length() == 2) {
												price = "0." + s1 + "元/小时";
											}
										}
										// The price stays empty if the integer text is neither
										// one, two, nor more than two characters long.
										mChewei_nor.setText("空余车位: " + last + "        收费标准: " + price);
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
					}
				});
	}

	/**
	 * 按级别查询停车场数量
	 * level(1省2市3区)
	 */
	private void getCarParkCount(int level, String province, String city) {
		OkHttpUtils.post().url(UrlConstant.getCarParkCount)
				.addParams("level", level + "")
				.addParams("province", province + "")
				.addParams("city", city + "")
				.build().execute(new StringCallback() {
			@Override
			public void onError(Call call, Exception e) {
			}

			@Override
			public void onResponse(String response) {
				MLog.e("按级别查询停车场数据 result = " + response);
				if (!TextUtils.isEmpty(response)) {
					try {
						JSONObject jsonObject = new JSONObject(response);
						int code = jsonObject.getInt("code");
						String msg = jsonObject.getString("msg");
						if (code == 200) {
							// As in carParkList, the map is cleared even when the reply holds no
							// entries.
							aMap.clear();
							if (!jsonObject.isNull("data")) {
								JSONArray jsonArray = jsonObject.getJSONArray("data");
								if (jsonArray.length() > 0) {
									Gson gson = GsonUtil.getGson();
									List<MobileCarParkCountVo> mobileCarParkCountVos = gson.fromJson(jsonArray.toString(), new TypeToken<List<MobileCarParkCountVo>>() {
									}.getType());
									if (mobileCarParkCountVos.size() > 0) {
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

	/**
	 * 设置覆盖物
	 */
	private void setMarkerTo(final List<MobileCarParkCountVo> mobileCarParkCountVos, int level) {
		for (int i = 0; i < mobileCarParkCountVos.size(); i++) {
			// 每次行政区搜索对应的数量条目
			final int index = i;
			DistrictSearch districtSearch = new DistrictSearch(getActivity());
			districtSearch.setOnDistrictSearchListener(new DistrictSearch.OnDistrictSearchListener() {
				@Override
				public void onDistrictSearched(DistrictResult districtResult) {
					// Failed or empty searches add nothing, so a region the search cannot resolve
					// gets no marker.
					if (districtResult != null && districtResult.getAMapException().getErrorCode() == AMapException.CODE_AMAP_SUCCESS) {
						List<DistrictItem> districtItems = districtResult.getDistrict();
						if (districtItems.size() > 0) {
							for (int j = 0; j < districtItems.size(); j++) {
								DistrictItem item = districtItems.get(j);
								LatLonPoint latLonPoint = item.getCenter();
								View v = mInflater.inflate(R.layout.marker_view, null);
								TextView tv_text = (TextView) v.findViewById(R.id.tv_text);
								// Every district returned for one query shows the same entry's
								// count. For example, a count of 12 gives "12个" on each marker.
								tv_text.setText(mobileCarParkCountVos.get(index).getCount() + "个");
								MarkerOptions markerOption = new MarkerOptions();
								markerOption.position(new LatLng(latLonPoint.getLatitude(), latLonPoint.getLongitude()));
								markerOption.icon(BitmapDescriptorFactory.fromView(v));
								aMap.addMarker(markerOption);
							}
						}
					}
				}
			});
			if (level == PROVINCE) {
				DistrictSearchQuery mQuery = new DistrictSearchQuery(mobileCarParkCountVos.get(i).getProvince() + "", "province", 0);
				districtSearch.setQuery(mQuery);
				districtSearch.searchDistrictAnsy();
			} else if (level == CITY) {
				DistrictSearchQuery mQuery = new DistrictSearchQuery(mobileCarParkCountVos.get(i).getCity() + "", "city", 0);
				districtSearch.setQuery(mQuery);
				districtSearch.searchDistrictAnsy();
			} else {
				DistrictSearchQuery mQuery = new DistrictSearchQuery(mobileCarParkCountVos.get(i).getDistrict() + "", "district", 0);
				districtSearch.setQuery(mQuery);
				districtSearch.searchDistrictAnsy();
			}

		}
	}
}
