/*
 * App-wide constants: folder paths under an app directory on external storage, and the payment-way
 * keys. The paths are non-final and built once at class load, so reassigning SDCARD_PATH later
 * leaves the subfolder paths unchanged.
 */
package com.talnemex.uupark.user;

import android.os.Environment;

public class LecoConstant {
	/**
	 * SD卡根路径
	 */
	public static String SDCARD_PATH = Environment.getExternalStorageDirectory()
			.getPath() + "/uupark";
	/**
	 * 资源目录
	 */
	public static String SDCARD_PATH_SOURCE = SDCARD_PATH + "/source/";
	/**
	 * 照片存放路径
	 */
	public static String SDCARD_PATH_PHOTO = SDCARD_PATH + "/photo/";
	/**
	 * 缓存目录
	 */
	public static String SDCARD_cache = SDCARD_PATH + "/cache/";
	/**
	 * apk目录
	 */
	public static String SDCARD_apk = SDCARD_PATH + "/apk/";
	/**
	 * APP_ID 替换为你的应用从官方网站申请到的合法appID
	 */
	public static String WX_APP_ID = "YOUR_WX_APP_ID";

	/**
	 * Fixed string keys naming the two payment ways.
	 */
	public static final String PAY_WAY_ALIPAY = "alipay";
	public static final String PAY_WAY_WEIXIN = "weixinApp";
}
