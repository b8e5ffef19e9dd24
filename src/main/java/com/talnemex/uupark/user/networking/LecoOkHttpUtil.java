/*
 * Per-page handle for OkHttpUtils requests. post() is static and starts a form request without a
 * tag, so onDestroy cancels only the requests that the caller tagged with this instance.
 */
package com.talnemex.uupark.user.networking;

import android.content.Context;

import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.builder.PostFormBuilder;

/**
 * 页面的网络请求：请求以本对象为tag，页面销毁时取消
 */
public class LecoOkHttpUtil {
    private Context mContext;

    public LecoOkHttpUtil(Context context) {
        this.mContext = context;
    }

    public static PostFormBuilder post() {
        return OkHttpUtils.post();
    }

    public void onDestroy() {
        // cancelTag matches by the tag object itself, so each page needs its own instance.
        OkHttpUtils.getInstance().cancelTag(this);
    }
}
