// Stand-in for com.zhy.http.okhttp (okhttputils), see README.
package com.zhy.http.okhttp.callback;

import okhttp3.Call;
import okhttp3.Response;

/** Callback of an upload. All but parseNetworkResponse run on the main thread. */
public abstract class Callback<T> {

    /** Upload progress: fraction of the body written (0..1) out of total bytes. */
    public void inProgress(float progress, long total, int id) {
    }

    /** Turns a 2xx response into the value handed to onResponse; runs on the okhttp thread. */
    public abstract T parseNetworkResponse(Response response, int id) throws Exception;

    /** call is null when the request could not be built. */
    public abstract void onError(Call call, Exception e, int id);

    public abstract void onResponse(T response, int id);
}
