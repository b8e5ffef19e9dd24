/*
 * Small stand-in for the okhttputils library's RequestCall (com.zhy.http.okhttp), written for this
 * project from the app's calls; it is not the library's code. execute() enqueues the request on the
 * shared okhttp3 client; the body is parsed on okhttp's worker thread and the outcome is posted to
 * the main thread. A cancelled call (see OkHttpUtils.cancelTag) delivers nothing.
 */
package com.zhy.http.okhttp.request;

import android.os.Handler;
import android.os.Looper;

import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class RequestCall {
    private final Request mRequest;

    public RequestCall(Request request) {
        mRequest = request;
    }

    public void execute(Callback<?> callback) {
        execute(null, callback);
    }

    /** The tag goes on the okhttp request, so OkHttpUtils.cancelTag(tag) cancels this call. */
    public void execute(Object tag, Callback<?> callback) {
        enqueue(tag, callback);
    }

    private <T> void enqueue(Object tag, final Callback<T> callback) {
        Request request = mRequest.newBuilder().tag(tag).build();
        final Handler main = new Handler(Looper.getMainLooper());
        OkHttpUtils.getInstance().getOkHttpClient().newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliverError(main, call, e, callback);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (call.isCanceled()) {
                        return;
                    }
                    if (!response.isSuccessful()) {
                        deliverError(main, call, new IOException("HTTP " + response.code()), callback);
                        return;
                    }
                    final T result = callback.parseNetworkResponse(response);
                    deliverResult(main, call, result, callback);
                } catch (Exception e) {
                    deliverError(main, call, e, callback);
                } finally {
                    if (response.body() != null) {
                        response.body().close();
                    }
                }
            }
        });
    }

    private static void deliverError(Handler main, final Call call, final Exception e, final Callback<?> callback) {
        if (callback == null || call.isCanceled()) {
            return;
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                if (!call.isCanceled()) {
                    callback.onError(call, e);
                }
            }
        });
    }

    private static <T> void deliverResult(Handler main, final Call call, final T result, final Callback<T> callback) {
        if (callback == null) {
            return;
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                if (!call.isCanceled()) {
                    callback.onResponse(result);
                }
            }
        });
    }
}
