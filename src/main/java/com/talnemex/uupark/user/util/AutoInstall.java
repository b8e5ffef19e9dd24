package com.talnemex.uupark.user.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;
import java.util.Arrays;

/**
 * 安装下载好的新版本 APK。只有包名和签名都与当前应用一致时才打开系统安装界面。
 */
public class AutoInstall {

    private static String mUrl;

    /**
     * 设置 APK 文件的本地路径。
     */
    public static void setUrl(String apkPath) {
        mUrl = apkPath;
    }

    public static void install(Context context) {
        if (mUrl == null) {
            MLog.e("AutoInstall: 未设置安装包路径");
            return;
        }
        File apk = new File(mUrl);
        if (!apk.isFile()) {
            MLog.e("AutoInstall: 安装包不存在 " + mUrl);
            return;
        }
        PackageManager pm = context.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archive == null) {
            MLog.e("AutoInstall: 无法解析安装包 " + mUrl);
            return;
        }
        if (!context.getPackageName().equals(archive.packageName)) {
            MLog.e("AutoInstall: 包名不一致 " + archive.packageName);
            return;
        }
        PackageInfo installed;
        try {
            installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            MLog.e("AutoInstall: " + e);
            return;
        }
        if (archive.signatures == null || archive.signatures.length == 0
                || !Arrays.equals(archive.signatures, installed.signatures)) {
            MLog.e("AutoInstall: 签名不一致，不安装");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
