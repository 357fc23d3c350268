/*
 * Reads one JSON description of an upload, builds a form post with OkHttpUtils and reports to an
 * UploadCallback. The JSON holds a url, a filePath and optional headers, formData and field name.
 * Paths inside the app's data folder are refused through UploadFileTask.isPrivateFile before any
 * request is built. Any server reply is reported as 10086 with the raw text, and progress arrives
 * as whole percents. The JSON must be parsed before any other step, so a malformed string ends in
 * the catch at the bottom without touching the network.
 */
package com.renvevex.tzapp.request;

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

public class UploadFileFromJsonTask {
    private String json;
    private Callbacks.UploadCallback callback;

    public UploadFileFromJsonTask(String json, Callbacks.UploadCallback callback) {
        this.json = json;
        this.callback = callback;
    }

    public void execute(){
        try{
            JSONObject object = new JSONObject(json);

            // getString throws JSONException when url or filePath is absent, and the outer catch
            // reports that as 10087.
            String url = object.getString("url");
            String filePath = object.getString("filePath");
            // 不上传应用私有目录里的文件
            if (UploadFileTask.isPrivateFile(filePath)) {
                throw new IOException("不上传应用私有文件：" + filePath);
            }

            JSONObject headers = null;
            if (object.has("headers")) {
                headers= object.getJSONObject("headers");
            }
            JSONObject formData = null;
            if(object.has("formData")) {
                formData = object.getJSONObject("formData");
            }
            // The form field name defaults to "files" when the JSON has no "name".
            String name = "files";
            if(object.has("name")){
                name =  object.getString("name");
            }
            // the uploaded file name is the last segment of the path
            String[] split = filePath.split("/");
            // For example, "/sdcard/pics/b.jpg" gives "b.jpg", and "/sdcard/pics/" gives "pics"
            // because split drops trailing empty strings. A path with no slash is used whole.
            String fileName = split[split.length-1];
            File file = new File(filePath);
            PostFormBuilder postFormBuilder = OkHttpUtils.post();
            if(headers!=null){
                // Each key in headers is added with its value read as a string, in the object's
                // key order.
                Iterator<String> it = headers.keys();
                while(it.hasNext()) {
                    String key = it.next();
                    String value = headers.getString(key);
                    postFormBuilder.addHeader(key,value);
                }
            }
            postFormBuilder.addFile(name, fileName, file)
                    .url(url);

            if(formData!=null){
                Iterator<String> it = formData.keys();
                while(it.hasNext()){
                    String key = it.next();
                    String value = formData.getString(key);
                    // Every formData entry becomes a plain form parameter next to the file part.
                    postFormBuilder.addParams(key,value);
                }
            }
            RequestCall requestCall = postFormBuilder.build();
            requestCall.execute(new StringCallback() {
                @Override
                public void onResponse(String response, int id) {
                    // Any reply body counts as done: 10086 with the raw text, and the content is
                    // not checked, unlike UploadFileTask.
                    callback.onResult(10086,"",response);
                }

                @Override
                public void inProgress(float progress, long total, int id) {
                    super.inProgress(progress, total, id);
                    // progress is a fraction from 0 to 1, scaled and truncated; for example, 0.456
                    // gives 45.
                    callback.onProgress((int) (100 * progress));
                }

                @Override
                public void onError(okhttp3.Call call, Exception e, int id) {
                    LogUtil.log("文件上传错误 ： code:"+id+"--"+e.toString());
                    // 10087 marks failure both for a request error and, below, for unreadable
                    // input JSON or a file in the app's private folder.
                    callback.onResult(10087,"接口报错",e.getMessage());
                }

            });
        }catch (JSONException | IOException e){
            // Reached for a missing or mistyped key, for the canonical-path IOException from
            // isPrivateFile, and for the private-file refusal above. The exception message becomes
            // the data.
            e.printStackTrace();
            callback.onResult(10087,"异常",e.getMessage());
        }


    }

}
