/*
 * Requests version details from a caller-given URL, sending the params and token with the request,
 * and hands a VersonBean to a VersionCallback. Every failure path reports false with a null
 * message and a null bean, so a failed request and a rejected reply reach the caller in the same
 * form.
 */
package com.renvevex.tzapp.request;

import com.renvevex.tzapp.bean.VersonBean;
import com.renvevex.tzapp.http.modle.CaiResponse;
import com.renvevex.tzapp.request.callback.ResultCallback;

public class CheckVersionTask {

    private Object params;
    private String url;
    private String token;
    private VersionCallback callback;

    public CheckVersionTask(Object params, String url, String token, VersionCallback callback) {
        this.params = params;
        this.url = url;
        this.token = token;
        this.callback = callback;
    }

    public void execute() {
        e.g.a.k.a_2<CaiResponse<VersonBean>> getRequest = e.g.a.a_2.b(url);
        getRequest.t(params);
        getRequest.q("Authorization", "Bearer " + token)
                .q("X-Access-Token", token)
                .d(new ResultCallback<CaiResponse<VersonBean>>() {

                    @Override
                    public void b(e.g.a.j.d_2<CaiResponse<VersonBean>> response) {
                        super.b(response);
                        callback.onResult(false, null, null);
                    }

                    @Override
                    public void c(e.g.a.j.d_2<CaiResponse<VersonBean>> response) {
                        // Data is passed on only when response.b(), the parsed body and its code
                        // all equal 200 or are present. A null body or any other code gives the
                        // same empty failure.
                        if (response.b() == 200 && response.a() != null && response.a().code == 200) {
                            callback.onResult(true, null, response.a().data);
                        } else {
                            callback.onResult(false, null, null);
                        }

                    }
                });
    }

    /**
     * errMsg is null on every path in this file; bean is the reply's data field, which may itself
     * be null even when success is true.
     */
    public interface VersionCallback {
        void onResult(boolean success, String errMsg, VersonBean bean);
    }
}
