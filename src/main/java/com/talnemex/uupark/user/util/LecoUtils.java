/*
 * Static helpers with no shared state: network and Wi-Fi queries, great-circle distance, thumbnail
 * decoding, MD5 hex, keyboard hiding, phone number checking and masking, and placing a call.
 * Failures in system calls are logged through MLog and turned into a neutral result such as false,
 * "" or null instead of being thrown. The exception is md5, which throws when MD5 is unavailable.
 */
package com.talnemex.uupark.user.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * 常用工具方法。
 */
public class LecoUtils {

    /**
     * Equatorial radius of the WGS-84 ellipsoid, used here as the radius of a sphere.
     */
    private static final double EARTH_RADIUS_KM = 6378.137;

    /**
     * 当前是否有可用的网络连接。
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network gives null. A network that exists but is not connected also counts as
        // unavailable.
        return info != null && info.isConnected();
    }

    /**
     * 两点间的球面距离（公里），保留两位小数，例如 "1.23"。参数经度在前。
     */
    public static String getDistance(double lng1, double lat1, double lng2, double lat2) {
        double radLat1 = Math.toRadians(lat1);
        double radLat2 = Math.toRadians(lat2);
        double a = radLat1 - radLat2;
        double b = Math.toRadians(lng1) - Math.toRadians(lng2);
        // Haversine formula: s is the central angle in radians. Example: two points 0.01° of
        // latitude apart on one meridian give a = s = 0.0001745, which times the radius is 1.113
        // km, returned as "1.11".
        double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
                + Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));
        // Locale.US keeps a dot as the decimal separator on every device locale.
        return String.format(Locale.US, "%.2f", s * EARTH_RADIUS_KM);
    }

    /**
     * 读取图片文件并生成指定大小的缩略图；读取失败返回 null。
     */
    public static Bitmap getImageThumbnail(String imagePath, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass decodes only the size into outWidth and outHeight, without allocating
        // pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        int beWidth = width > 0 ? options.outWidth / width : 1;
        int beHeight = height > 0 ? options.outHeight / height : 1;
        // The smaller ratio keeps the decoded image at least as large as the target on one side.
        // Example: 4000x3000 to 400x200 gives 10 and 15, so 10. The decoder rounds that down to a
        // power of two, 8, and decodes 500x375.
        int be = Math.min(beWidth, beHeight);
        // Covers an image smaller than the target and an unreadable size, where the ratio comes
        // out 0 or below. Sample size 1 means full resolution.
        if (be <= 0) {
            be = 1;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = be;
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
        if (bitmap == null) {
            return null;
        }
        // Scales and center-crops to exactly width x height. OPTIONS_RECYCLE_INPUT frees the
        // intermediate bitmap.
        return ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
    }

    /**
     * WIFI 网卡的 MAC 地址；取不到时返回 ""。
     */
    public static String getWifiMac(Context context) {
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                WifiInfo info = wifiManager.getConnectionInfo();
                if (info != null && info.getMacAddress() != null) {
                    return info.getMacAddress();
                }
            }
        } catch (Exception e) {
            MLog.e("getWifiMac: " + e);
        }
        return "";
    }

    /**
     * 字符串的 MD5，32 位小写十六进制；null 按 "" 处理。
     */
    public static String md5(String string) {
        if (string == null) {
            string = "";
        }
        try {
            // UTF-8 fixes which bytes are hashed, so the same text gives the same digest on every
            // device.
            byte[] hash = MessageDigest.getInstance("MD5").digest(string.getBytes(Charset.forName("UTF-8")));
            StringBuilder hex = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // & 0xff removes sign extension, so byte -1 prints as "ff", not "ffffffff".
                hex.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 隐藏软键盘。
     */
    public static void hideInput(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // A missing input service or a null view makes this a no-op.
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * 是否为大陆手机号：1 开头，第二位 3-9，共 11 位数字。
     */
    public static boolean isMobileNO(String mobiles) {
        // Example: 13812345678 matches, 12812345678 fails on the second digit, and a 12-digit
        // number fails the length check.
        return mobiles != null && mobiles.matches("^1[3-9]\\d{9}$");
    }

    /**
     * 手机号中间四位替换为星号，例如 13800000000 → 138****0000。不足 7 位原样返回。
     */
    public static String replacePhoneWithStar(String phone) {
        if (phone == null) {
            return "";
        }
        if (phone.length() < 7) {
            return phone;
        }
        // Keeps the first 3 and the last 4 characters, so the result is always 11 characters long.
        // Example: 1234567 gives 123****4567.
        return phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4);
    }

    /**
     * 直接拨打电话。
     */
    public static void phoneCall(Context context, String number) {
        // ACTION_CALL dials at once, without showing the dialer. Without the CALL_PHONE
        // permission, startActivity throws a SecurityException, which is caught and logged.
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            MLog.e("phoneCall: " + e);
        }
    }
}
