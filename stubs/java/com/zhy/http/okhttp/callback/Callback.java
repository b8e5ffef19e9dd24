/*
 * Small stand-in for the okhttputils library's Callback (com.zhy.http.okhttp), written for this
 * project from the app's calls; it is not the library's code. parseNetworkResponse runs on the
 * worker thread; onError, onResponse and inProgress run on the main thread. A non-2xx HTTP code is
 * an error.
 */
package com.zhy.http.okhttp.callback;

import okhttp3.Call;
import okhttp3.Response;

public abstract class Callback<T> {

    /** Download progress, 0..1 of total bytes; empty unless a subclass reports it. */
    public void inProgress(float progress, long total) {
    }

    public abstract T parseNetworkResponse(Response response) throws Exception;

    public abstract void onError(Call call, Exception e);

    public abstract void onResponse(T response);
}
