// Stand-in for com.zhy.http.okhttp (okhttputils), see README.
package com.zhy.http.okhttp.callback;

import okhttp3.Response;

/** Hands the reply body to onResponse as a string. */
public abstract class StringCallback extends Callback<String> {

    @Override
    public String parseNetworkResponse(Response response, int id) throws Exception {
        return response.body().string();
    }
}
