/*
 * Native methods the page reaches through X5DWebView's reflective dispatch. Methods taking
 * (Object, CompletionHandler) answer later through the handler; the others return nothing to the
 * page. All but setStatusBarColor post their work to the main looper, where the JsBridge
 * implementation performs it and reports back through the callback interfaces declared here. Photo
 * and video calls register a one-off result callback on JsBridge before starting the activity, so
 * the later activity result is routed to this call's handler.
 */
package com.renvevex.tzapp;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.renvevex.tzapp.camera2.Camera2RecordActivity;
import com.renvevex.tzapp.dsbridge.CompletionHandler;
import com.renvevex.tzapp.eventbus.EB_StatusBarColor;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import picker.PhotoPickerActivity;

/**
 * 注册到网页的原生方法，网页通过 dsBridge.call 调用，结果由 CompletionHandler 交回网页。
 * 网页的调用来自 JS 线程，原生处理统一放到主线程。
 */
public class JsBridgeObject {
    /**
     * Used with setClassName to address this app's own camera and picker activities by class name.
     */
    private static final String PACKAGE_NAME = "com.renvevex.tzapp";
    private final JsBridge jsBridge;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public JsBridgeObject(JsBridge jsBridge) {
        this.jsBridge = jsBridge;
    }

    /**
     * 是否由网页接管返回键
     */
    @JavascriptInterface
    public void setInterceptBack(Object flag) {
        // String.valueOf followed by parseBoolean accepts a JSON true or the string "true" in any
        // letter case; anything else, including a null argument, becomes false.
        mainHandler.post(() -> jsBridge.setInterceptBack(Boolean.parseBoolean(String.valueOf(flag))));
    }

    @JavascriptInterface
    public void setTitleBarVisible(Object show) {
        mainHandler.post(() -> jsBridge.setTitleBarVisible(Boolean.parseBoolean(String.valueOf(show))));
    }

    /**
     * @param data {color: "#RRGGBB", theme: 是否深色图标}
     */
    @JavascriptInterface
    public void setStatusBarColor(Object data) throws JSONException {
        // Parsed on the calling JS thread. A missing "color" makes getString throw, and the bridge
        // then reports the call as failed with code -1; "theme" defaults to false. The event goes
        // out through EventBus rather than the main-thread handler.
        JSONObject json = new JSONObject(String.valueOf(data));
        EventBus.getDefault().post(new EB_StatusBarColor(json.getString("color"), json.optBoolean("theme")));
    }

    @JavascriptInterface
    public void reload(Object data) {
        // The page's argument is ignored.
        mainHandler.post(jsBridge::reload);
    }

    /**
     * @param data {url, token, pathName}，返回保存路径或错误信息
     */
    @JavascriptInterface
    public void download(Object data, CompletionHandler<Object> handler) throws JSONException {
        // Parsed before posting, so malformed JSON fails the bridge call at once and the handler
        // is never completed; absent keys become empty strings through optString.
        JSONObject json = new JSONObject(String.valueOf(data));
        mainHandler.post(() -> jsBridge.download(json.optString("url"), json.optString("token"),
            json.optString("pathName"), new ResponseCallback() {
                @Override
                public void onPath(String path) {
                    handler.complete(path);
                }

                @Override
                public void onError(String msg) {
                    handler.complete(msg);
                }
            }));
    }

    /**
     * 返回 {code, msg, data}
     */
    @JavascriptInterface
    public void downloadFile(Object data, CompletionHandler<Object> handler) {
        // The raw argument goes to the activity unparsed; success and failure both reach the page
        // as {code, msg, data} built by result.
        mainHandler.post(() -> jsBridge.downloadFile(data, new DownloadResultCallback() {
            @Override
            public void onResult(int code, String msg, String path) {
                handler.complete(result(code, msg, path));
            }

            @Override
            public void fail(int code, String msg, String path) {
                handler.complete(result(code, msg, path));
            }
        }));
    }

    /**
     * 返回 {code, msg, data}，上传中以进度百分比作为中间结果
     */
    @JavascriptInterface
    public void upload(Object data, CompletionHandler<Object> handler) {
        // PageResultCallback turns progress into intermediate results and finishes the call on
        // success or on failure.
        mainHandler.post(() -> jsBridge.upload(data, new PageResultCallback(handler)));
    }

    @JavascriptInterface
    public void uploadJson(Object data, CompletionHandler<Object> handler) {
        mainHandler.post(() -> jsBridge.uploadJson(data, new PageResultCallback(handler)));
    }

    @JavascriptInterface
    public void startLocation(Object data) {
        // Location start and stop ignore the page's argument and return no result.
        mainHandler.post(jsBridge::startLocation);
    }

    @JavascriptInterface
    public void stopLocation(Object data) {
        mainHandler.post(jsBridge::stopLocation);
    }

    /**
     * 连续拍照，data 为 {maxCount, watermark_onoff, watermark1, watermark2}，返回照片路径数组
     */
    @JavascriptInterface
    public void takePhotos(Object data, CompletionHandler<Object> handler) throws JSONException {
        // A null argument is treated as {}, which gives maxCount 9, watermarking off and empty
        // watermark texts.
        JSONObject json = data == null ? new JSONObject() : new JSONObject(String.valueOf(data));
        Intent intent = new Intent().setClassName(PACKAGE_NAME, Camera2RecordActivity.class.getName());
        intent.putExtra("maxCount", json.optInt("maxCount", 9));
        intent.putExtra("watermark_onoff", json.optBoolean("watermark_onoff"));
        intent.putExtra("watermark1", json.optString("watermark1"));
        intent.putExtra("watermark2", json.optString("watermark2"));
        // The callback is set before the activity starts, both on the main thread, so the photo
        // list from the later activity result completes this call's handler as a JSON array.
        mainHandler.post(() -> {
            jsBridge.setPhotoListCallback(photoList -> handler.complete(new JSONArray(photoList)));
            jsBridge.startActivityForResult(intent, MainActivity.REQUEST_CODE_MULTI_PHOTO);
        });
    }

    /**
     * 从相册选择照片，返回所选照片数组
     */
    @JavascriptInterface
    public void pickPhotos(Object data, CompletionHandler<Object> handler) {
        Intent intent = new Intent().setClassName(PACKAGE_NAME, PhotoPickerActivity.class.getName());
        mainHandler.post(() -> {
            // Items are wrapped in a JSONArray, so the page receives an array of whatever the
            // picker returned.
            jsBridge.setPickResultCallback(items -> handler.complete(new JSONArray(items)));
            jsBridge.startActivityForResult(intent, MainActivity.REQUEST_CODE_MULTI_PHOTO_ALIBABA);
        });
    }

    /**
     * 拍一张照片，返回文件路径
     */
    @JavascriptInterface
    public void takePhoto(Object data, CompletionHandler<Object> handler) {
        mainHandler.post(() -> {
            // The page callback is registered before the capture starts, so the activity can hand
            // the saved file path straight to handler.complete.
            jsBridge.setPageCallback(handler::complete);
            jsBridge.takePhoto();
        });
    }

    /**
     * 录一段视频，返回文件路径
     */
    @JavascriptInterface
    public void recordVideo(Object data, CompletionHandler<Object> handler) {
        mainHandler.post(() -> {
            jsBridge.setPageCallback(handler::complete);
            // Uses the same page-callback route as takePhoto.
            jsBridge.requestVideoPermissionAndRecord();
        });
    }

    /**
     * Builds the {code, msg, data} object the page receives. With org.json, a null msg or data
     * removes that key instead of storing null, so the page may find it missing.
     */
    private static JSONObject result(int code, String msg, String data) {
        JSONObject json = new JSONObject();
        try {
            json.put("code", code);
            json.put("msg", msg);
            json.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Adapts the upload callbacks to one page call. onResult and fail both finish it with the same
     * {code, msg, data} shape, so only the code separates success from failure; onProgress sends
     * the percentage without finishing the call.
     */
    private static class PageResultCallback implements ResultCallback {
        private final CompletionHandler<Object> handler;

        PageResultCallback(CompletionHandler<Object> handler) {
            this.handler = handler;
        }

        @Override
        public void onResult(int code, String msg, String data) {
            handler.complete(result(code, msg, data));
        }

        @Override
        public void onProgress(int progress) {
            handler.setProgressData(progress);
        }

        @Override
        public void fail(int code, String msg, String data) {
            handler.complete(result(code, msg, data));
        }
    }

    /**
     * 网页可调用的原生能力，由 MainActivity 实现
     */
    public interface JsBridge {
        /**
         * Every call this class makes on JsBridge runs inside a main-looper post.
         */
        void setInterceptBack(boolean flag);

        void setTitleBarVisible(Boolean show);

        void reload();

        void download(String url, String headerToken, String pathName, ResponseCallback callback);

        void downloadFile(Object data, DownloadResultCallback callback);

        void upload(Object data, ResultCallback callback);

        void uploadJson(Object data, ResultCallback callback);

        void startLocation();

        void stopLocation();

        void setPhotoListCallback(PhotoListCallback photoListCallback);

        void setPickResultCallback(PickResultCallback pickResultCallback);

        void setPageCallback(PageCallback pageCallback);

        void takePhoto();

        void requestVideoPermissionAndRecord();

        void startActivityForResult(Intent intent, int requestCode);
    }

    public interface PickResultCallback {
        /**
         * Raw ArrayList whose element type is whatever the picker returned; the tests expect path
         * strings.
         */
        void onPick(ArrayList items);
    }

    public interface PhotoListCallback {
        void onPhotoList(ArrayList<String> photoList);
    }

    public interface PageCallback {
        void onPath(String path);
    }

    /**
     * onPath receives the saved path; onError receives a message when the download fails.
     */
    public interface ResponseCallback extends Callbacks.PathCallback {
        void onError(String msg);
    }

    public interface DownloadResultCallback extends Callbacks.DownloadCallback {
        void fail(int code, String msg, String path);
    }

    /**
     * Upload result plus a fail method that carries the same arguments as onResult.
     */
    public interface ResultCallback extends Callbacks.UploadCallback {
        void fail(int code, String msg, String data);
    }
}
