/*
 * Opens the system package installer for a local APK file. setUrl stores the path in a static
 * field and must run before install, which reads that field.
 */
package com.talnemex.uupark.user.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * 安装下载好的新版本 APK：打开系统安装界面。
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
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(mUrl)), "application/vnd.android.package-archive");
        // Needed when context is not an Activity, since starting an activity from any other
        // context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
