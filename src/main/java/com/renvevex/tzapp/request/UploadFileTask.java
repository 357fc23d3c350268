/*
 * Uploads the file at filePath as one form field, sending the token, User-Agent and optional
 * string params, and reports the server's reply to an UploadCallback. The callback receives
 * progress as whole percents during the upload, then one result. For a JSON reply that carries a
 * code, the result holds that code and, when the code is not 200, the server's msg. It also offers
 * the static isPrivateFile check, which UploadFileFromJsonTask calls before uploading.
 */
package com.renvevex.tzapp.request;

import com.blankj.utilcode.util.Utils;
import com.renvevex.tzapp.Callbacks;
import com.renvevex.tzapp.util.LogUtil;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.builder.PostFormBuilder;
import com.zhy.http.okhttp.callback.StringCallback;
import com.zhy.http.okhttp.request.RequestCall;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadFileTask {

    private String token;
    private String url;
    private String fieldName;
    private String fileName;
    private String filePath;

    /**
     * Optional; when null only the file part is sent, otherwise every key is added as a string
     * parameter.
     */
    private JSONObject formParams;

    private Callbacks.UploadCallback callback;

    public UploadFileTask(String token, String url, String fieldName, String fileName, String filePath, JSONObject formParams, Callbacks.UploadCallback callback) {
        this.token = token;
        this.url = url;
        this.fieldName = fieldName;
        this.fileName = fileName;
        this.filePath = filePath;
        this.formParams = formParams;
        this.callback = callback;
    }

    /** 路径是否在应用私有目录里，这样的文件不上传 */
    public static boolean isPrivateFile(String path) throws IOException {
        // Canonical paths resolve "..", so "dataDir/../dataDir/x" still matches. The added
        // File.separator keeps a sibling such as "/data/app_x2" from matching "/data/app_x", and
        // it also means dataDir itself does not count as private. Throws IOException when a path
        // cannot be resolved.
        return new File(path).getCanonicalPath().startsWith(
            new File(Utils.getApp().getApplicationInfo().dataDir).getCanonicalPath() + File.separator);
    }

    public void execute(){
        try{
            File file = new File(filePath);

            PostFormBuilder postFormBuilder = OkHttpUtils
                    .post()
                    .addHeader("Authorization", "Bearer " + token)
                    .addHeader("X-Access-Token", token)
                    .addHeader("User-Agent", System.getProperty("http.agent"))
                    .addFile(fieldName, fileName, file)
                    .url(url);
            if(formParams!=null){
                Iterator<String> iterator = formParams.keys();
                while(iterator.hasNext()) {
                    String key = iterator.next();
                    // A JSONException here stops execute before the request is built, and the
                    // catch at the end receives it.
                    String value = formParams.getString(key);
                    postFormBuilder.addParams(key, value);
                }
            }
            RequestCall requestCall = postFormBuilder.build();
            requestCall.execute(new StringCallback() {
                @Override
                public void onResponse(String response, int id) {
                    LogUtil.log("文件上传返回值 ： "+response);
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // The reply must be JSON with an int code. 200 gives an empty message, and
                        // any other code passes the server's msg. A reply without them is reported
                        // as a request error below, with the raw reply as data.
                        int ret = jsonObject.getInt("code");
                        if(ret == 200){
                            callback.onResult(ret,"",response);
                        }else{
                            String errMsg = jsonObject.getString("msg");
                            callback.onResult(ret,errMsg,response);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // The code reported here is the request id, not a server code, and the raw
                        // reply is the data.
                        callback.onResult(id,"接口报错",response);
                    }
                }

                @Override
                public void inProgress(float progress, long total, int id) {
                    super.inProgress(progress, total, id);
                    // The fraction from 0 to 1 becomes a truncated percent; for example, 0.999
                    // gives 99.
                    callback.onProgress((int) (100 * progress));
                }

                @Override
                public void onError(okhttp3.Call call, Exception e, int id) {
                    LogUtil.log("文件上传错误 ： code:"+id+"--"+e.toString());
                    // A transport error reports the request id as the code and the exception
                    // message as the data.
                    callback.onResult(id,"接口报错",e.getMessage());
                }

            });
        }catch (JSONException e){
            // Only the formParams parsing above can throw this, and it is logged, not passed to
            // the callback.
            e.printStackTrace();
        }

    }


}
