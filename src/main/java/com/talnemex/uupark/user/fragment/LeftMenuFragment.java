/*
 * Side-menu panel that shows the signed-in user's phone and avatar, the current weather for a
 * cached city, and rows that open other screens. onCreateView inflates the layout and wires click
 * handling in initUI. It then starts an asynchronous AMap live-weather query, and the callback
 * fills the weather views. onClick checks UserCache for a session before opening account screens;
 * without one it sends the user to login with request code 1. onResume and onActivityResult both
 * refresh the header from that session.
 */
package com.talnemex.uupark.user.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.weather.LocalDayWeatherForecast;
import com.amap.api.services.weather.LocalWeatherForecast;
import com.amap.api.services.weather.LocalWeatherForecastResult;
import com.amap.api.services.weather.LocalWeatherLive;
import com.amap.api.services.weather.LocalWeatherLiveResult;
import com.amap.api.services.weather.WeatherSearch;
import com.amap.api.services.weather.WeatherSearchQuery;
import com.flyco.roundview.RoundRelativeLayout;
import com.talnemex.uupark.user.R;
import com.talnemex.uupark.user.UrlConstant;
import com.talnemex.uupark.user.activity.CarManageActivity;
import com.talnemex.uupark.user.activity.LoginActivity;
import com.talnemex.uupark.user.activity.MsgCenterActivity;
import com.talnemex.uupark.user.activity.MyWalletActivity;
import com.talnemex.uupark.user.activity.ParkRecordActivity;
import com.talnemex.uupark.user.activity.PersonalActivity;
import com.talnemex.uupark.user.activity.RegisterActivity;
import com.talnemex.uupark.user.activity.SettingActivity;
import com.talnemex.uupark.user.cache.UserCache;
import com.talnemex.uupark.user.util.ACache;
import com.talnemex.uupark.view.RoundImageView;
import com.squareup.picasso.Picasso;

import java.util.List;

public class LeftMenuFragment extends Fragment implements View.OnClickListener, WeatherSearch.OnWeatherSearchListener {
	private View mView;
	private RoundRelativeLayout mUserInfo, mMywallet, mRecord, mSetting, mMsgCenter, mCar, mAlertPwd;
	/**
	 * These are static, so each new instance's initUI overwrites them, and code using the class
	 * reaches the views of the most recently created menu.
	 */
	public static RoundImageView mUserHead;
	public static TextView mUserPhone;
	private TextView mCity;
	private ImageView mWeatherImg;
	/**
	 * Each search method replaces mweathersearch and mquery with a fresh query, and results come
	 * back through this class's listener methods.
	 */
	private WeatherSearch mweathersearch;
	private LocalWeatherLive weatherlive;
	private TextView mweather, mweather2;
	private WeatherSearchQuery mquery;
	private LocalWeatherForecast weatherforecast;
	/**
	 * Only onWeatherForecastSearched sets this, so it stays null until a forecast succeeds.
	 */
	private List<LocalDayWeatherForecast> forecastlist = null;
	/**
	 * onCreateView overwrites this initial value with the cached one, which may be null or empty.
	 */
	private String cityname="重庆市";
	/**
	 * This is obtained in onCreateView, and onClick, onResume and onActivityResult all read it, so
	 * they depend on the view having been created first.
	 */
	private UserCache mUserCache;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With a null parent, the layout_ attributes on the root of left_menu_layout are not
		// resolved against the container.
		mView = inflater.inflate(R.layout.left_menu_layout, null);
		mUserCache = UserCache.getInstance(getActivity());
		// initUI must run before the weather query so mCity and the weather views exist when the
		// asynchronous callback fires.
		initUI();
		// The city comes from the "local" entry of ACache; when that is missing or empty, the
		// fixed default city name is queried instead.
		cityname = ACache.get(getActivity()).getAsString("local");
		if(!TextUtils.isEmpty(cityname)){
			searchliveweather(cityname);
		}else{
			searchliveweather("重庆市");
		}
		return mView;
	}

	/**
	 * Looks up every view the fragment uses and registers this fragment as click listener for the
	 * seven menu rows; onClick tells them apart by view id.
	 */
	private void initUI() {
		mUserInfo = (RoundRelativeLayout) mView.findViewById(R.id.user_info);
		mUserHead = (RoundImageView) mView.findViewById(R.id.user_head);
		mUserPhone = (TextView) mView.findViewById(R.id.user_phone);
		mMywallet = (RoundRelativeLayout) mView.findViewById(R.id.my_wallet);
		mRecord = (RoundRelativeLayout) mView.findViewById(R.id.park_record);
		mCar = (RoundRelativeLayout) mView.findViewById(R.id.car_manage);
		mMsgCenter = (RoundRelativeLayout) mView.findViewById(R.id.msg_center);
		mAlertPwd = (RoundRelativeLayout) mView.findViewById(R.id.alert_pwd);
		mSetting = (RoundRelativeLayout) mView.findViewById(R.id.setting);
		mCity = (TextView) mView.findViewById(R.id.city);
		mWeatherImg = (ImageView) mView.findViewById(R.id.weather_img);
		mweather = (TextView) mView.findViewById(R.id.weather);
		mweather2 = (TextView) mView.findViewById(R.id.weather2);

		mUserInfo.setOnClickListener(this);
		mMywallet.setOnClickListener(this);
		mRecord.setOnClickListener(this);
		mCar.setOnClickListener(this);
		mMsgCenter.setOnClickListener(this);
		mAlertPwd.setOnClickListener(this);
		mSetting.setOnClickListener(this);
	}

	/**
	 * 开始搜索天气
	 */
	private void searchforcastsweather() {
		// Reads the cityname field, not a parameter, and uses the forecast type, so AMap reports
		// the result to onWeatherForecastSearched.
		mquery = new WeatherSearchQuery(cityname,
				WeatherSearchQuery.WEATHER_TYPE_FORECAST);
		mweathersearch = new WeatherSearch(getActivity());
		mweathersearch.setOnWeatherSearchListener(this);
		mweathersearch.setQuery(mquery);
		mweathersearch.searchWeatherAsyn();
	}

	/**
	 * Same set-up as the forecast search, but with the live type and the given city; AMap delivers
	 * the result asynchronously to onWeatherLiveSearched.
	 */
	private void searchliveweather(String city) {
		mquery = new WeatherSearchQuery(city,
				WeatherSearchQuery.WEATHER_TYPE_LIVE);
		mweathersearch = new WeatherSearch(getActivity());
		mweathersearch.setOnWeatherSearchListener(this);
		mweathersearch.setQuery(mquery);
		mweathersearch.searchWeatherAsyn();
	}

	@Override
	public void onWeatherLiveSearched(
			LocalWeatherLiveResult weatherLiveResult, int rCode) {
		// Any code other than success, or a result without live data, leaves the views unchanged
		// and shows no message.
		if (rCode == AMapException.CODE_AMAP_SUCCESS) {
			if (weatherLiveResult != null
					&& weatherLiveResult.getLiveResult() != null) {
				weatherlive = weatherLiveResult.getLiveResult();
				// The city text comes from the response, so its wording can differ from the name
				// that was queried.
				mCity.setText(weatherlive.getCity());
				// For example, temperature "25" and weather "多云" display as "25°    多云".
				mweather.setText(weatherlive.getTemperature() + "°    "
						+ weatherlive.getWeather());
				// For example, direction "东", power "3" and humidity "60" display as "东风     3级
				// 湿度 60%".
				mweather2.setText(weatherlive.getWindDirection() + "风     "
						+ weatherlive.getWindPower() + "级    湿度 "
						+ weatherlive.getHumidity() + "%");
				// The first keyword found wins, checked in the order 晴, 多云, 阴, 雨, 雪, so "晴转多云"
				// gets the 晴 icon. Text containing none of them keeps whatever icon was shown
				// before.
				if (weatherlive.getWeather().contains("晴")) {
					mWeatherImg.setImageResource(R.mipmap.qing);
				} else if (weatherlive.getWeather().contains("多云")) {
					mWeatherImg.setImageResource(R.mipmap.qing_to_duoyun);
				} else if (weatherlive.getWeather().contains("阴")) {
					mWeatherImg.setImageResource(R.mipmap.yin);
				} else if (weatherlive.getWeather().contains("雨")) {
					mWeatherImg.setImageResource(R.mipmap.xiayu);
				} else if (weatherlive.getWeather().contains("雪")) {
					mWeatherImg.setImageResource(R.mipmap.snow);
				}
			} 
		}
	}

	@Override
	public void onWeatherForecastSearched(
			LocalWeatherForecastResult weatherForecastResult, int rCode) {
		// Requires the success code and a non-empty daily list before storing the list and calling
		// fillforecast; anything else is ignored silently.
		if (rCode == AMapException.CODE_AMAP_SUCCESS) {
			if (weatherForecastResult != null
					&& weatherForecastResult.getForecastResult() != null
					&& weatherForecastResult.getForecastResult()
							.getWeatherForecast() != null
					&& weatherForecastResult.getForecastResult()
							.getWeatherForecast().size() > 0) {
				weatherforecast = weatherForecastResult.getForecastResult();
				forecastlist = weatherforecast.getWeatherForecast();

				fillforecast();
			} 
		}
	}

	/**
	 * 拼接预报文本
	 */
	private void fillforecast() {
		// Builds one text entry per forecast day: the date, a weekday name, then the day and night
		// temperatures.
		String forecast = "";
		for (int i = 0; i < forecastlist.size(); i++) {
			LocalDayWeatherForecast localdayweatherforecast = forecastlist
					.get(i);
			String week = null;
			// Integer.valueOf throws NumberFormatException on non-numeric week text. A number
			// outside 1 to 7 matches no case, leaves week null, and is appended as "null".
			switch (Integer.valueOf(localdayweatherforecast.getWeek())) {
			case 1:
				week = "周一";
				break;
			case 2:
				week = "周二";
				break;
			case 3:
				week = "周三";
				break;
			case 4:
				week = "周四";
				break;
			case 5:
				week = "周五";
				break;
			case 6:
				week = "周六";
				break;
			case 7:
				week = "周日";
				break;
			}
			// The day value is left-aligned and the night value right-aligned in at least three
			// characters. "30°" and "22°" give "30°/22°", while "8°" and "2°" give "8° / 2°".
			String temp = String.format("%-3s/%3s",
					localdayweatherforecast.getDayTemp() + "°",
					localdayweatherforecast.getNightTemp() + "°");
			String date = localdayweatherforecast.getDate();
			// Each day ends with two newlines, so days are separated by a blank line.
			forecast = forecast + date + "  " + week + "                       "
					+ temp + "\n" + "\n";
		}
	}

	@Override
	public void onClick(View view) {
		// Only the setting row opens without a session check. The other six open their screen when
		// UserCache holds a session; otherwise they start LoginActivity with request code 1, which
		// onActivityResult watches for.
		switch (view.getId()) {
		case R.id.user_info:
			if(mUserCache.getmUserSession() != null){
				Intent intent = new Intent(getActivity(), PersonalActivity.class);
				startActivity(intent);
			}else{
				// The user row goes to login without the "请先登录" toast that the other gated rows
				// show.
				Intent intent = new Intent(getActivity(), LoginActivity.class);
				startActivityForResult(intent,1);
			}
			break;
		case R.id.park_record:
			if(mUserCache.getmUserSession() != null){
				Intent intent_r = new Intent(getActivity(), ParkRecordActivity.class);
				startActivity(intent_r);
			}else{
				Intent intent = new Intent(getActivity(), LoginActivity.class);
				startActivityForResult(intent,1);
				Toast.makeText(getActivity(), "请先登录", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.setting:
			Intent intent_setting = new Intent(getActivity(), SettingActivity.class);
			startActivity(intent_setting);
			break;
		case R.id.my_wallet:
			if(mUserCache.getmUserSession() != null){
				Intent intent_m = new Intent(getActivity(), MyWalletActivity.class);
				startActivity(intent_m);
			}else{
				Intent intent = new Intent(getActivity(), LoginActivity.class);
				startActivityForResult(intent,1);
				Toast.makeText(getActivity(), "请先登录", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.car_manage:
			if(mUserCache.getmUserSession() != null){
				Intent intent_c = new Intent(getActivity(), CarManageActivity.class);
				startActivity(intent_c);
			}else{
				Intent intent = new Intent(getActivity(), LoginActivity.class);
				startActivityForResult(intent,1);
				Toast.makeText(getActivity(), "请先登录", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.msg_center:
			if(mUserCache.getmUserSession() != null){
				Intent intent_msg = new Intent(getActivity(), MsgCenterActivity.class);
				startActivity(intent_msg);
			}else{
				Intent intent = new Intent(getActivity(), LoginActivity.class);
				startActivityForResult(intent,1);
				Toast.makeText(getActivity(), "请先登录", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.alert_pwd:
			if(mUserCache.getmUserSession() != null){
				// Password changes open RegisterActivity, told apart only by the "type" extra with
				// value 2.
				Intent intent_pwd = new Intent(getActivity(), RegisterActivity.class);
				intent_pwd.putExtra("type",2);
				startActivity(intent_pwd);
			}else{
				Intent intent = new Intent(getActivity(), LoginActivity.class);
				startActivityForResult(intent,1);
				Toast.makeText(getActivity(), "请先登录", Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// This runs on every resume, so the header reflects a login or logout made on another
		// screen. With a session, the phone is shown in btn_n colour and the avatar is loaded at
		// 150x150, with the default image as placeholder and on error. Without one, the prompt
		// text is shown in btn_p colour with the default avatar.
		if(mUserCache.getmUserSession() != null){
			mUserPhone.setText(mUserCache.getmUserSession().getUser().getPhone());
			mUserPhone.setTextColor(getResources().getColor(R.color.btn_n));
			// A head_img that is empty or is the literal text "null" counts as no avatar, so the
			// bundled default is loaded instead of a server URL.
			if(!TextUtils.isEmpty(mUserCache.getmUserSession().getUser().getHead_img()) && !mUserCache.getmUserSession().getUser().getHead_img().equals("null")){
				Picasso.with(getActivity())
						.load(UrlConstant.SERVER_URL + mUserCache.getmUserSession().getUser().getHead_img())
						.placeholder(R.mipmap.head_default)
						.error(R.mipmap.head_default)
						.resize(150,150)
						.into(mUserHead);
			}else{
				Picasso.with(getActivity())
						.load(R.mipmap.head_default)
						.into(mUserHead);
			}

		}else{
			mUserPhone.setText("点击登录");
			mUserPhone.setTextColor(getResources().getColor(R.color.btn_p));
			Picasso.with(getActivity())
					.load(R.mipmap.head_default)
					.into(mUserHead);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful return from request 1 refreshes the header,
		// using the same steps as onResume.
		if(resultCode == Activity.RESULT_OK && requestCode ==1){
			if(mUserCache.getmUserSession() != null){
				mUserPhone.setText(mUserCache.getmUserSession().getUser().getPhone());
				mUserPhone.setTextColor(getResources().getColor(R.color.btn_n));
				if(!TextUtils.isEmpty(mUserCache.getmUserSession().getUser().getHead_img()) && !mUserCache.getmUserSession().getUser().getHead_img().equals("null")){
					Picasso.with(getActivity())
							.load(UrlConstant.SERVER_URL + mUserCache.getmUserSession().getUser().getHead_img())
							.placeholder(R.mipmap.head_default)
							.error(R.mipmap.head_default)
							.resize(150,150)
							.into(mUserHead);
				}else{
					Picasso.with(getActivity())
							.load(R.mipmap.head_default)
							.into(mUserHead);
				}
			}else{
				// A RESULT_OK return that still has no session resets the header to the logged-out
				// prompt and default avatar.
				mUserPhone.setText("点击登录");
				mUserPhone.setTextColor(getResources().getColor(R.color.btn_p));
				Picasso.with(getActivity())
						.load(R.mipmap.head_default)
						.into(mUserHead);
			}
		}
	}
}
