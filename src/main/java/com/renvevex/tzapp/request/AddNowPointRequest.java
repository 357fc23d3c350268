/*
 * Sends the caller's token and a prepared body for one trajectory point to a fixed endpoint, then
 * reduces the reply to one call of the given ResultIF. The constructor only stores the three
 * values. execute starts the request and returns without waiting, so the result arrives later
 * through the overrides of b and c.
 */
package com.renvevex.tzapp.request;

import com.renvevex.tzapp.http.modle.CaiResponse;
import com.renvevex.tzapp.http.modle.MyInterface;
import com.renvevex.tzapp.request.callback.ResultCallback;

public class AddNowPointRequest {

    private String token;
    private String body;
    private MyInterface.ResultIF<String> callback;

    public AddNowPointRequest(String token, String body, MyInterface.ResultIF<String> callback) {
        this.token = token;
        this.body = body;
        this.callback = callback;
    }

    public void execute() {
        String url = "https://app-server.example/grid/trajectory/nowPoint/addNowPoint";
        e.g.a.k.b_2<CaiResponse<String>> request = e.g.a.a_2.m(url);
        request.q("Authorization", "Bearer " + token)
                .v(body)
                .d(new ResultCallback<CaiResponse<String>>() {
                    @Override
                    public void b(e.g.a.j.d_2<CaiResponse<String>> response) {
                        super.b(response);
                        // Runs the base handling first, then reports failure with a fixed prefix
                        // plus the message of response.d(), with no data.
                        callback.onResult(false, "接口报错：" + response.d().getMessage(), null);
                    }

                    @Override
                    public void c(e.g.a.j.d_2<CaiResponse<String>> response) {
                        // All three checks must pass: response.b() of 200, a non-null parsed body,
                        // and that body's own code of 200. For example, b() of 200 with a body
                        // code of 500 falls to the next branch and passes the body's toString as
                        // the message.
                        if (response.b() == 200 && response.a() != null && response.a().code == 200) {
                            callback.onResult(true, null, response.a().data);
                        } else if (response.a() != null) {
                            callback.onResult(false, response.a().toString(), null);
                        } else {
                            callback.onResult(false, "接口返回数据错误", null);
                        }
                    }
                });

    }

}
