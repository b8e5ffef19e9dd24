/*
 * Writes error-level log lines under one tag. Prefixing "" turns a null message into "null", so
 * the call does not fail on it.
 */
package com.talnemex.uupark.user.util;

import android.util.Log;

/**
 * 日志。
 */
public class MLog {

    private static final String TAG = "UUPark";

    public static void e(String msg) {
        Log.e(TAG, "" + msg);
    }
}
