/*
 * Fetches the trajectory recording settings using only the caller's token, and returns a
 * RecordTrackConfig through a ResultIF. Reply handling has three outcomes: data on a full 200
 * match, the body's toString when a body exists but a check fails, and a fixed text when the body
 * is null. A request error adds the message of response.d() to a fixed prefix.
 */
package com.renvevex.tzapp.request;

import com.renvevex.tzapp.bean.RecordTrackConfig;
import com.renvevex.tzapp.http.modle.CaiResponse;
import com.renvevex.tzapp.http.modle.MyInterface;
import com.renvevex.tzapp.request.callback.ResultCallback;

public class GetTrackConfigRequest {

    private String token;
    private MyInterface.ResultIF<RecordTrackConfig> callback;

    public GetTrackConfigRequest(String token, MyInterface.ResultIF<RecordTrackConfig> callback) {
        this.token = token;
        this.callback = callback;
    }

    public void execute() {
        String url = "https://app-server.example/grid/trajectory/config/getCofing";
        e.g.a.k.a_2<CaiResponse<RecordTrackConfig>> request = e.g.a.a_2.b(url);
        request.q("Authorization", "Bearer " + token)
                .d(new ResultCallback<CaiResponse<RecordTrackConfig>>() {
                    @Override
                    public void b(e.g.a.j.d_2<CaiResponse<RecordTrackConfig>> response) {
                        super.b(response);
                        // super.b runs first; the message comes from response.d() and the data is
                        // null.
                        callback.onResult(false, "接口报错："+response.d().getMessage(), null);
                    }

                    @Override
                    public void c(e.g.a.j.d_2<CaiResponse<RecordTrackConfig>> response) {
                        // For example, b() of 200 with a body code of 401 takes the middle branch
                        // and reports the body's toString.
                        if(response.b() == 200&&response.a() != null && response.a().code == 200){
                            callback.onResult(true, null, response.a().data);
                        }else if(response.a() != null){
                            callback.onResult(false, response.a().toString(), null);
                        }else {
                            callback.onResult(false, "接口返回数据错误", null);
                        }
                    }
                });

    }
}
