/*
 * Small stand-in for the okhttputils library's StringCallback (com.zhy.http.okhttp), written for
 * this project from the app's calls; it is not the library's code. Hands the body text on.
 */
package com.zhy.http.okhttp.callback;

import okhttp3.Response;

public abstract class StringCallback extends Callback<String> {

    @Override
    public String parseNetworkResponse(Response response) throws Exception {
        return response.body().string();
    }
}
