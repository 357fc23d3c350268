/*
 * Stores a parameter map; on execute it sends the map once and reports the outcome to a ResultIF.
 */
package com.renvevex.tzapp.request;

import com.google.gson.Gson;
import com.renvevex.tzapp.http.modle.CaiResponse;
import com.renvevex.tzapp.http.modle.MyInterface;
import com.renvevex.tzapp.request.callback.ResultCallback;

import java.util.Map;

/**
 * Serialises the map with Gson and posts it to the fixed delete-flag endpoint. No token
 * header is set on this request.
 */
public class UpdateJpushDelFlagRequest {

    private Map<String, Object> params;
    private MyInterface.ResultIF<String> callback;

    public UpdateJpushDelFlagRequest(Map<String, Object> map, MyInterface.ResultIF<String> callback) {
        this.params = map;
        this.callback = callback;
    }

    public void execute() {
        String url = "https://app-server.example/system/jpush/updateJpushDelFlag";
        e.g.a.k.b_2<CaiResponse<String>> request = e.g.a.a_2.m(url);
        // Serialisation happens at execute time, so the map's contents at that moment are what is
        // sent.
        request.v(new Gson().toJson(params));
        request.d(new ResultCallback<CaiResponse<String>>() {
            @Override
            public void b(e.g.a.j.d_2<CaiResponse<String>> response) {
                super.b(response);
                // Only a fixed message is returned, without the response's own error text.
                callback.onResult(false, "接口报错", null);
            }

            @Override
            public void c(e.g.a.j.d_2<CaiResponse<String>> response) {
                if (response.b() == 200 && response.a() != null && response.a().code == 200) {
                    // On success the server's data goes in the message argument and the third
                    // argument is null; every failure uses the same fixed text.
                    callback.onResult(true, response.a().data, null);
                } else {
                    callback.onResult(false, "接口返回数据错误", null);
                }
            }
        });
    }

}
