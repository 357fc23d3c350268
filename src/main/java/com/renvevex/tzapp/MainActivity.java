/*
 * Runs a single X5 web view that loads the portal page and acts as the native side of a JavaScript
 * bridge, registering a JsBridgeObject built with this activity as its JsBridge. Page requests for
 * downloads, uploads, location and callback registration land in the JsBridge methods here, and
 * results return through the passed callbacks or through webView.callJs. File inputs in the page
 * reach the chrome client, which stores a pending callback, checks permissions and starts a
 * camera, video or picker activity; onActivityResult then answers whichever pending callback is
 * set and clears it. Lifecycle methods pause and resume location, and push messages from launch or
 * new intents are handed to the page as clickToDetail.
 */
package com.renvevex.tzapp;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import cn.jpush.android.api.JPushInterface;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.blankj.utilcode.util.ImageUtils;
import com.blankj.utilcode.util.PermissionUtils;
import com.elvishew.xlog.XLog;
import com.google.gson.Gson;
import com.renvevex.tzapp.JsBridgeObject.DownloadResultCallback;
import com.renvevex.tzapp.JsBridgeObject.JsBridge;
import com.renvevex.tzapp.JsBridgeObject.PageCallback;
import com.renvevex.tzapp.JsBridgeObject.PhotoListCallback;
import com.renvevex.tzapp.JsBridgeObject.PickResultCallback;
import com.renvevex.tzapp.JsBridgeObject.ResponseCallback;
import com.renvevex.tzapp.JsBridgeObject.ResultCallback;
import com.renvevex.tzapp.camera2.CameraUtils;
import com.renvevex.tzapp.dialog.MessageDialog.ButtonListener;
import com.renvevex.tzapp.dsbridge.DWebView;
import com.renvevex.tzapp.dsbridge.X5DWebView;
import com.renvevex.tzapp.eventbus.EB_StatusBarColor;
import com.renvevex.tzapp.location.LocationService;
import com.renvevex.tzapp.request.DownloadFilePostTask;
import com.renvevex.tzapp.request.DownloadFileSimpleTask;
import com.renvevex.tzapp.request.DownloadFileTask;
import com.renvevex.tzapp.request.UploadFileFromJsonTask;
import com.renvevex.tzapp.request.UploadFileTask;
import com.renvevex.tzapp.statusbar.StatusBarUtil;
import com.renvevex.tzapp.util.LogUtil;
import com.renvevex.tzapp.util.PermissionDialog;
import com.renvevex.tzapp.util.PreferenceStore;
import com.renvevex.tzapp.fullscreen.CustomViewListener;
import com.renvevex.tzapp.fullscreen.FullScreenHelper;
import com.tencent.smtt.export.external.extension.proxy.ProxyWebChromeClientExtension;
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.CookieSyncManager;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebHistoryItem;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * 主界面
 */
public class MainActivity extends AppCompatActivity implements JsBridge {

    /**
     * Request codes keep activity results apart: 101 to 103 come from the web file chooser and are
     * answered even when cancelled, while the two package-visible codes are only handled on
     * RESULT_OK by the switch in onActivityResult.
     */
    private static final int REQUEST_CODE_CAMERA = 101;
    private static final int REQUEST_CODE_VIDEO = 102;
    private static final int REQUEST_CODE_PHOTO = 103;
    static final int REQUEST_CODE_MULTI_PHOTO = 1000;
    static final int REQUEST_CODE_MULTI_PHOTO_ALIBABA = 1;

    /**
     * Always this activity; used as the context for permission dialogs and for the location
     * service.
     */
    private Context appContext;
    private X5DWebView webView;

    /**
     * Holds the start page; reload loads this address again rather than whatever page the web view
     * is showing now.
     */
    private String currentUrl;
    private LocationService locationHelper;
    /**
     * Callback slots filled by the bridge setters; pageCallback is cleared whenever the web file
     * chooser opens, so chooser results are not delivered to it.
     */
    private PhotoListCallback photoListCallback;
    private PickResultCallback pickResultCallback;
    private PageCallback pageCallback;

    private ImageView screenImage;
    private TextView companyText;
    /**
     * True until progress first reaches 100; after that the splash image and company text stay
     * hidden for the life of the activity.
     */
    private boolean pageLoading = true;

    private View titleBar;
    private TextView titleView;
    /**
     * Kept so its click listener can route to onBackPressed.
     */
    private View backButton;//返回按钮

    /**
     * Records that the page asked for location, so onResume can restart it after onStop halted it;
     * only stopLocation clears it.
     */
    private boolean locationStarted;
    /**
     * Describe the output of the most recent camera or video launch; mediaFile is the path handed
     * to pageCallback in onActivityResult.
     */
    private Uri cameraImageUri;
    private Uri videoUri;
    private File mediaFile;
    /**
     * Pending chooser answers: the single-Uri form comes from openFileChooser, the array form from
     * onShowFileChooser; each is answered once and then set to null.
     */
    private ValueCallback<Uri> filePathCallback;
    private ValueCallback<Uri[]> filePathCallbacks;

    /**
     * Milliseconds of the last back press, 0 before the first; used for the 800 ms double-press
     * exit.
     */
    private long lastBackPressTime;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.log("onCreate");
        // The layout must be set before the findViewById calls below or they return null.
        setContentView(R.layout.activity_main);

        appContext = this;
        // Pairs with unregister in onDestroy; without it setStatusBarColor never receives
        // EB_StatusBarColor events.
        EventBus.getDefault().register(this);

        webView = findViewById(R.id.webview);
        screenImage = findViewById(R.id.iv_screen);
        companyText = findViewById(R.id.tv_screen_company);
        findViewById(R.id.ll_webview_content);//webview的父布局

        titleBar = findViewById(R.id.rl_title_content);
        backButton = findViewById(R.id.img_back);

        // The title bar button runs the same path as the system back key, including JS
        // interception and the double-press exit.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        titleView = findViewById(R.id.tv_title);

        //调试版才开启网页调试
        DWebView.setWebContentsDebuggingEnabled(
            (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        // All settings below apply before the first loadUrl, so the start page already loads with
        // them.
        WebSettings webSettings = webView.getSettings();
        webSettings.setDefaultTextEncodingName("UTF-8");

        //设置是否支持javaScript
        webSettings.setJavaScriptEnabled(true);
        // 允许加载网络图片
        webSettings.setBlockNetworkImage(false);

        //设置字体缩放
        webSettings.setTextZoom(100);

        // Pinch zoom works through the built-in controls while the on-screen zoom buttons stay
        // hidden.
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);//设置是否使用内置缩放
        webSettings.setDisplayZoomControls(false);//设置是否显示变焦控件,当setBuiltInZoomControls(true)时有效

        // Together with webChromeClientExtension, this keeps the web view from offering to store
        // form passwords.
        webSettings.setSavePassword(false);

        // Cache and cookies are wiped on every create, so each launch starts the page without an
        // earlier session.
        webView.clearCache(true);
        clearCookies(); //清理cookie
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        // Mixed content mode only exists from Lollipop, hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // 混合内容兼容模式
            webSettings.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        // 开启DOM存储
        webSettings.setDomStorageEnabled(true);

        //设置视图类
        webView.setWebViewClient(new WebViewClient() {

            // Only logs; page completion itself is tracked through onProgressChanged.
            @Override
            public void onPageFinished(WebView webView, String url) {

                XLog.d("加载页面完成:" + url);
                super.onPageFinished(webView, url);
            }


            // Returning the default lets the web view load every link itself instead of handing it
            // to another app.
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                XLog.d("加载页面中:" + currentUrl);
                return super.shouldOverrideUrlLoading(webView, url);
            }

        });

        // The chrome client handles fullscreen video, load progress, titles and file inputs; the
        // extension handles password saving.
        webView.setWebChromeClient(webChromeClient);
        webView.setWebChromeClientExtension(webChromeClientExtension);
        //设置获取js方法对象
        webView.addJavascriptObject(new JsBridgeObject(this), null);

        // A null extension only means the X5 core did not load; it is logged and loading continues
        // either way.
        if (webView.getX5WebViewExtension() == null) {
            XLog.i("X5加载失败");
        } else {
            XLog.i("X5加载成功");
        }

        //加载需要显示的网页
        currentUrl = "https://portal.example/tzApp/?tzczSdkVersion=2#/?tzczSdkVersion=2";
        LogUtil.log("url : " + currentUrl);
        // The first load of the start page; reload repeats exactly this call.
        webView.loadUrl(currentUrl);

        // Handles a push message that launched the activity; later ones arrive through
        // onNewIntent.
        handleJpushIntent(this.getIntent());

    }

    /**
     * 处理推送消息，通知网页打开详情
     */
    private void handleJpushIntent(Intent intent) {
        // A missing or empty jpushMsg extra does nothing; otherwise the raw string is passed to
        // the page function clickToDetail.
        String msg = intent.getStringExtra("jpushMsg");
        XLog.d("首页接收到：" + msg);
        if (!TextUtils.isEmpty(msg) ){
            webView.callJs("clickToDetail", msg);
        }
    }

    /**
     * Created as a field initializer, before onCreate assigns webView, which is why the fullscreen
     * helper below is made lazily.
     */
    WebChromeClient webChromeClient = new WebChromeClient() {
        // 首次全屏时创建，此时webView已赋值
        private CustomViewListener customViewListener;

        // A hide that arrives before any show is ignored because the listener does not exist yet.
        @Override
        public void onHideCustomView() {
            if (customViewListener != null) {
                customViewListener.onHideCustomView();
            }
        }


        @Override
        public void onShowCustomView(View view, IX5WebChromeClient.CustomViewCallback callback) {
            // The helper is created on the first fullscreen request, when webView is set, and
            // reused for later ones.
            if (customViewListener == null) {
                customViewListener = new FullScreenHelper(MainActivity.this, webView);
            }
            customViewListener.onShowCustomView(view, callback);
        }

        @Override
        public View getVideoLoadingProgressView() {
            // Returns an empty full-size frame, so no loading indicator is drawn while video
            // buffers.
            FrameLayout frameLayout = new FrameLayout(MainActivity.this);
            frameLayout.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return frameLayout;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            //首次加载完成后隐藏启动图
            if (newProgress == 100 && pageLoading) {
                pageLoading = false;
                screenImage.setVisibility(View.GONE);
                companyText.setVisibility(View.GONE);
            }
        }

        @Override
        public void onReceivedTitle(WebView webView, String title) {
            // Ignores the passed title and reads the current history item instead, so the same
            // path serves back navigation.
            updateTitleFromHistory();
        }

        // Returning true means this activity takes charge of answering filePathCallback; it is
        // answered later by onActivityResult or, when permission is refused, by cancelFileChooser.
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                         FileChooserParams fileChooserParams) {
            LogUtil.log("调用到了这里1111");
            MainActivity.this.filePathCallbacks = filePathCallback;
            // onActivityResult checks pageCallback first, so it must be cleared here or the
            // chooser result would go to the page callback.
            pageCallback = null;
            String[] acceptTypes = fileChooserParams.getAcceptTypes();

            String type = "";
            for (int i = 0; i < acceptTypes.length; i++) {
                if (acceptTypes[i].contains("video")) {
                    type = "video";
                    break;
                } else if (acceptTypes[i].contains("image") && fileChooserParams.isCaptureEnabled()) {
                    type = "camer";
                    break;
                } else if (acceptTypes[i].contains("image") && !fileChooserParams.isCaptureEnabled()) {
                    type = "photo";
                    break;
                }
            }


            // An empty type (no video or image accept type) falls to default and opens the general
            // picker, the same as photo.
            switch (type) {
                case "video":
                    //录像
                    requestVideoPermissionAndRecord();
                    break;
                case "camer":
                    //照相
                    takePhoto();
                    break;
                case "photo":
                    //选取文件
                    pickFile();
                    break;
                default:
                    //选取文件
                    pickFile();
                    break;
            }

            return true;
        }


        // Single-Uri chooser entry; stores its callback in a separate field from
        // onShowFileChooser.
        @Override
        public void openFileChooser(ValueCallback<Uri> filePathCallback, String acceptType, String capture) {
            LogUtil.log("调用到了这里4444");
            MainActivity.this.filePathCallback = filePathCallback;
            pageCallback = null;

            String type = "";
            if (acceptType.contains("video")) {
                type = "video";
            } else {
                if (!TextUtils.isEmpty(capture)) {
                    type = "camer";
                } else {
                    type = "photo";
                }
            }

            switch (type) {
                case "video":
                    //录像
                    requestVideoPermissionAndRecord();
                    break;
                case "camer":
                    //照相
                    takePhoto();
                    break;
                case "photo":
                    pickFile();
                    break;
                default:
                    //选取文件
                    pickFile();
                    break;
            }

        }

    };

    /**
     * Returns true from onSavePassword without calling back, so only the log line runs when the
     * page would save a password.
     */
    ProxyWebChromeClientExtension webChromeClientExtension = new ProxyWebChromeClientExtension() {
        @Override
        public boolean onSavePassword(android.webkit.ValueCallback<String> callback, String s, String s1, String s2, String s3, String s4, boolean savePassword) {// 禁用系统记住密码功能
            XLog.i("禁用系统记住此密码功能");
            return true;
        }
    };


    @Override
    protected void onResume() {
        LogUtil.log("onResume");
        super.onResume();
        // Restarts location only when the page had asked for it and onStop had stopped the
        // service.
        if (locationHelper != null && locationStarted && !locationHelper.isStarted()) {
            locationHelper.startLocation();
        }
        // When the stored appIsFirst value is exactly "1", the app icon badge count is reset to 0
        // on each resume.
        String isFirst = PreferenceStore.get(MainActivity.this).getString("appIsFirst");
        if (!TextUtils.isEmpty(isFirst) && TextUtils.equals("1", isFirst)) {
            JPushInterface.setBadgeNumber(getApplicationContext(), 0);
        }

    }

    @Override
    protected void onPause() {
        LogUtil.log("onPause");
        super.onPause();
    }

    @Override
    protected void onStop() {
        LogUtil.log("onStop");
        // Stops updates while the activity is hidden but leaves locationStarted set, so onResume
        // can pick them up again.
        if (locationHelper!=null&&locationHelper.isStarted()){
            locationHelper.stopLocation();
        }
        super.onStop();
    }

    @Override
    protected void onStart() {
        LogUtil.log("onStart");
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        LogUtil.log("onDestroy");

        // Unregistered first so no status bar event reaches the activity while it is torn down.
        EventBus.getDefault().unregister(this);
        if (locationHelper != null) {
            locationHelper.destroy();
        }
        if (webView != null) {
            // Loads a blank page and clears history before the view is detached and destroyed;
            // webView is then nulled so later checks see it is gone.
            webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            webView.clearHistory();

            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    /**
     * Delivered on the main thread; color.color must be a string Color.parseColor accepts, or it
     * throws IllegalArgumentException.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void setStatusBarColor(EB_StatusBarColor color) {
        StatusBarUtil.setStatusBarTheme(MainActivity.this, color.theme);
        StatusBarUtil.setStatusBarColor(MainActivity.this, Color.parseColor(color.color));
    }

    //用于隐藏或显示头部导航栏
    public void setTitleBarVisible(Boolean show) {
        // Posted to the UI thread so this can be called from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                titleBar.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void setInterceptBack(boolean flag) {
        // While true, back presses go to the page's onBack function instead of web history.
        interceptBack = flag;
    }

    private boolean interceptBack = false;

    @Override
    public void onBackPressed() {
        // 双击退出处理
        long time = System.currentTimeMillis();
        // Example: a press at 1000 ms is handled normally and stored; a press at 1500 ms is 500 ms
        // later, under 800, so the activity closes even if interception or web history would
        // apply; a press at 2000 ms is treated as a first press again.
        if (lastBackPressTime != 0 && time - lastBackPressTime < 800) {
            super.onBackPressed();
            return;
        }
        lastBackPressTime = time;
        // Interception comes before web history, so the page decides what back means while it is
        // on.
        if (interceptBack) {
            LogUtil.log("启用了拦截系统back,调用了 JS 方法 ");
            //启用了拦截返回按钮
            webView.callJs("onBack");
        } else if (webView.canGoBack()) {
            goBackInWeb();
        } else {
            super.onBackPressed();
        }
    }

    private void goBackInWeb() {
        // The title is refreshed after going back; onReceivedTitle refreshes it again once the
        // page reports its title.
        webView.goBack();
        updateTitleFromHistory();

    }

    /**
     * 根据浏览历史更新标题
     */
    private void updateTitleFromHistory() {
        // The current history item can be null when nothing has loaded yet, in which case the
        // title stays unchanged.
        WebHistoryItem webItem = webView.copyBackForwardList().getCurrentItem();
        if (webItem != null) {
            updateTitle(webItem.getTitle());
        }
    }

    /**
     * 判断是否为网址
     *
     * @param str
     * @return
     */
    public boolean isUrl(String str) {
        // The whole string must match dotted word segments with optional slash paths. Example:
        // "example.com/a/b" matches, while "Home Page" fails on the space; since \w covers only
        // ASCII letters, digits and underscore, Chinese titles never match.
        String regex = "([\\w\\-]+\\.)+[\\w-]+(/[\\w\\.-]*)*";
        return str.matches(regex);
    }

    /**
     * 根据页面的标题，更新当前页面的标题
     */
    public void updateTitle(String str) {
        LogUtil.log("title:" + str);
        // Titles that look like an address or contain index.html show a loading placeholder
        // instead of the raw text.
        if (isUrl(str) || str.indexOf("index.html") != -1) {
            titleView.setText("系统加载中");
        } else {
            titleView.setText(str);
        }
    }



    @Override
    public void setPickResultCallback(PickResultCallback pickResultCallback) {
        this.pickResultCallback = pickResultCallback;
    }


    @Override
    public void setPhotoListCallback(PhotoListCallback photoListCallback) {
        this.photoListCallback = photoListCallback;
    }


    @Override
    public void setPageCallback(PageCallback pageCallback) {
        this.pageCallback = pageCallback;
    }

    @Override
    public void download(String url, String headerToken, String pathName, ResponseCallback callback) {
        PermissionUtils permissionRequest = PermissionUtils.permission(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);

        permissionRequest.callback(new PermissionUtils.SimpleCallback() {
            @Override
            public void onGranted() {
                //开始下载
                new DownloadFileSimpleTask(this, url, headerToken, BaseApplication.downloadDir, pathName,
                    callback).execute();
            }

            @Override
            public void onDenied() {
                // On refusal the callback gets an error before the settings dialog is shown.
                callback.onError("用户禁用了读写SD卡权限");
                PermissionDialog
                    .showDenied(MainActivity.this, "下载文档", "存储权限");
            }
        });
        permissionRequest.request();
    }

    @Override
    public void downloadFile(Object data, DownloadResultCallback callback) {
        PermissionUtils permissionRequest = PermissionUtils.permission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE);

        permissionRequest.callback(new PermissionUtils.SimpleCallback() {
            @Override
            public void onGranted() {
                try {
                    JSONObject dataJson = new JSONObject(String.valueOf(data));

                    String url = dataJson.getString("url");
                    String headerToken = dataJson.getString("token");
                    // Optional keys fall back to an empty argument string, a null file name and
                    // the post method; the switch is case-sensitive, so "POST" reports -103.
                    String arguments = "";
                    if (dataJson.has("arguments")) {
                        arguments = dataJson.getString("arguments");
                    }
                    String fileName = null;
                    if (dataJson.has("fileName")) {
                        fileName = dataJson.getString("fileName");
                    }
                    String requestType = "post";
                    if (dataJson.has("requestType")) {
                        requestType = dataJson.getString("requestType");
                    }
                    switch (requestType) {
                        case "post":
                            new DownloadFilePostTask(this, url, headerToken, arguments, fileName,
                                BaseApplication.downloadDir, callback).execute();
                            break;
                        case "get":
                            new DownloadFileTask(this, url, headerToken, fileName,
                                BaseApplication.downloadDir, callback).execute();
                            break;
                        default:
                            callback.fail(-103, "暂不支持post、get以外的请求方式", "");
                            break;
                    }


                } catch (Exception e) {
                    XLog.e("下载文档", e);
                    callback.fail(-101, "参数异常", null);
                }

            }

            @Override
            public void onDenied() {
                callback.fail(-102, "用户禁用了读写SD卡权限", null);
                PermissionDialog
                    .showDenied(MainActivity.this, "下载文档", "存储权限");
            }
        });
        permissionRequest.request();
    }


    //上传文件
    @Override
    public void upload(Object data, final ResultCallback callback) {
        try {

            JSONObject dataJson = new JSONObject(String.valueOf(data));

            String headerToken = dataJson.getString("token");
            String url = dataJson.getString("url");
            String filePath = dataJson.getString("filePath");//照片路径
            if (UploadFileTask.isPrivateFile(filePath)) {
                throw new IOException("不上传应用私有文件：" + filePath);
            }
            // The form field name defaults to files when the page gives none.
            String name = "files";
            if (dataJson.has("name")) {
                name = dataJson.getString("name");
            }
            JSONObject formData = null;
            if (dataJson.has("formData")) {
                formData = dataJson.getJSONObject("formData");
            }

            //压缩照片
            if (ImageUtils.isImage(filePath)) {
                //图片存在
                Bitmap bitmap = ImageUtils.getBitmap(filePath, 1200, 1200);
                int orientation = ImageUtils.getRotateDegree(filePath);
                boolean needWatermark = false;
                String watermark1 = "";
                String watermark2 = "";
                // watermark1 and watermark2 are only read when watermark_onoff is true; if it is
                // true and one is missing, the upload fails with -101.
                if (dataJson.has("watermark_onoff")) {
                    needWatermark = dataJson.getBoolean("watermark_onoff");
                    if (needWatermark) {
                        watermark1 = dataJson.getString("watermark1");
                        watermark2 = dataJson.getString("watermark2");
                    }
                }
                filePath = saveProcessedImage(bitmap, orientation, needWatermark, watermark1, watermark2);
                // The decoded bitmap is released once the processed copy is on disk.
                bitmap.recycle();
            }

            // The file name is the last path segment; for example
            // "/x/image/Scale_20240101_120000_001.jpg" gives "Scale_20240101_120000_001.jpg".
            String[] split = filePath.split("/");
            String fileName = split[split.length - 1];
            LogUtil.log("fileName = " + fileName);
            LogUtil.log("filePath = " + filePath);
            new UploadFileTask(headerToken, url, name, fileName, filePath, formData, callback)
                .execute();

        } catch (Exception e) {
            XLog.e("上传文件", e);
            callback.fail(-101, "参数异常", null);
        }

    }

    @Override
    public void uploadJson(Object data, final ResultCallback callback) {
        // The raw page data is passed through as a string, with no parsing here.
        new UploadFileFromJsonTask(String.valueOf(data), callback).execute();

    }

    /**
     * 开始持续定位
     */
    @Override
    public void startLocation() {
        // The service is created once and reused, so repeated calls restart the same instance.
        if (locationHelper == null) {
            locationHelper = new LocationService(appContext, locationListener);
        }
        locationHelper.startLocation();
        locationStarted = true;
    }

    @Override
    public void stopLocation() {
        // Cleared before stopping so onResume no longer restarts location.
        locationStarted = false;
        if (locationHelper != null) {
            locationHelper.stopLocation();
        }
    }

    @Override
    public void reload() {
        LogUtil.log("-----------刷新webview----------");
        // Loads the stored start address, so the page returns to its entry point rather than
        // refreshing the current one.
        webView.loadUrl(currentUrl);
    }

    /**
     * 定位监听器，用于接收连续定位的返回结果
     */
    AMapLocationListener locationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation location) {
            // Only successful fixes reach the page, as JSON with address, accuracy, altitude,
            // latitude and longitude passed to getLocationInfo; errors are only logged.
            if (location != null) {

                if (location.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
                    Map<String, Object> locationMap = new HashMap<>();
                    locationMap.put("address", location.getAddress());
                    locationMap.put("accuracy", location.getAccuracy());
                    locationMap.put("altitude", location.getAltitude());
                    locationMap.put("latitude", location.getLatitude());
                    locationMap.put("longitude", location.getLongitude());
                    XLog.d("返回定位：" + new Gson().toJson(locationMap));
                    webView.callJs("getLocationInfo", new Gson().toJson(locationMap));
                } else {
                    XLog.d(
                        "location Error, ErrCode:"
                            + location.getErrorCode() + ", errInfo:"
                            + location.getErrorInfo());
                }

            }
        }
    };


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Push messages that arrive while the activity already exists are handed to the page the
        // same way as at launch.
        handleJpushIntent(intent);
    }


    /**
     * 处理相册、拍照、录像及选文件的返回结果
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Works in two stages: multi-photo results are handled only on RESULT_OK, while the
        // chooser codes are handled for every result code so the page always gets an answer.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_MULTI_PHOTO_ALIBABA:
                    if (data != null && data.hasExtra("extra_result_items")) {
                        try {
                            ArrayList imageList = (ArrayList) data
                                .getSerializableExtra("extra_result_items");
                            // Passes the selected items from extra_result_items on as an untyped
                            // list; any exception is logged and the result dropped.
                            pickResultCallback.onPick(imageList);
                        } catch (Exception e) {
                            XLog.e("相册选择", e);
                        }
                    }
                    break;
                case REQUEST_CODE_MULTI_PHOTO:
                    if (data != null && data.hasExtra("photoList")) {
                        try {
                            // The photo list is passed on only when a photo list callback has been
                            // registered.
                            ArrayList<String> photoList = data.getStringArrayListExtra("photoList");
                            LogUtil.log("photoList = " + photoList.toString());
                            if (photoListCallback != null) {
                                photoListCallback.onPhotoList(photoList);
                            }
                        } catch (Exception e) {
                            XLog.e("连续拍照", e);
                        }

                    }
                    break;

            }
        }
        if (requestCode == REQUEST_CODE_CAMERA || requestCode == REQUEST_CODE_VIDEO
            || requestCode == REQUEST_CODE_PHOTO) {
            // Nothing is pending, so there is no one to answer and the result is ignored.
            if (filePathCallback == null && this.filePathCallbacks == null
                && pageCallback == null) {
                return;
            }

            // Null when the launch was cancelled or returned no intent; only the single-Uri
            // callback uses this value.
            Uri result = (data == null || resultCode != RESULT_OK) ? null : data.getData();
            // Priority order: pageCallback, then the Uri array callback, then the single Uri
            // callback; each is nulled once answered.
            if (pageCallback != null) {
                pageCallback.onPath(mediaFile.getAbsolutePath());
                pageCallback = null;

            } else if (this.filePathCallbacks != null) {
                handleFileChooserResult(requestCode, resultCode, data, this.filePathCallbacks);
                this.filePathCallbacks = null;
            } else if (filePathCallback != null) {
                filePathCallback.onReceiveValue(result);
                filePathCallback = null;
            }
        }
    }

    /**
     * 将选择结果以Uri数组回传给网页
     *
     * @param intent
     * @param filePathCallback
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void handleFileChooserResult(int requestCode, int resultCode, Intent intent,
                                         ValueCallback<Uri[]> filePathCallback) {
        Uri[] results = null;
        if (resultCode == RESULT_OK) {
            if (intent == null) {
                //拍摄照片时候设置的uri存放路经返回
                results = new Uri[]{cameraImageUri};
            } else {
                String dataString = intent.getDataString();
                ClipData clipData = intent.getClipData();
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }

                if (dataString != null) {
                    results = new Uri[]{Uri.parse(dataString)};
                }
            }
        }

        if (results != null) {
            filePathCallback.onReceiveValue(results);
        } else {
            filePathCallback.onReceiveValue(new Uri[0]);
        }
    }

    /**
     * 用户拒绝授权时给网页的文件选择回空结果，网页才能再次选择文件
     */
    private void cancelFileChooser() {
        // Sends null to whichever callbacks are pending and clears them, so the page's file input
        // can be used again after a refusal.
        if (filePathCallbacks != null) {
            filePathCallbacks.onReceiveValue(null);
            filePathCallbacks = null;
        }
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(null);
            filePathCallback = null;
        }
    }

    /**
     * 保存图片（可选旋转、打水印）
     */
    private String saveProcessedImage(Bitmap bitmap, int angle, boolean isMark, String markText1,
                                      String markText2) {
        // Watermark size and position come from the original size: shorter side / 20. Example:
        // 1200 by 900 gives 45, so both lines use 45 px text at x 45, the first at y 45 and the
        // second at y 90.
        int originWidth = bitmap.getWidth();
        int originHeight = bitmap.getHeight();
        String name;
        // Millisecond timestamps keep names distinct for images saved within the same second.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS");
        String date = simpleDateFormat.format(new Date());

        Bitmap processedBitmap = bitmap;
        // Rotates around the original center; angle 0 keeps the decoded bitmap as is.
        if (angle != 0) {
            // 以图片中心为旋转点旋转图片
            processedBitmap = ImageUtils.rotate(processedBitmap, angle, originWidth / 2, originHeight / 2);

        }

        if (isMark) {
            //照片水印处理
            int margin = originWidth > originHeight ? originHeight / 20 : originWidth / 20;

            int color = getColor(R.color.red_traffic);

            processedBitmap = ImageUtils.addTextWatermark(processedBitmap, markText1, margin, color, margin,
                margin);
            processedBitmap = ImageUtils.addTextWatermark(processedBitmap, markText2, margin, color, margin,
                margin + margin);
            name = "Water_" + date + ".jpg";
        } else {
            name = "Scale_" + date + ".jpg";
        }

        String path;
        //有水印时保存到相册目录，否则保存到缓存目录
        if (isMark) {
            //拼接水印图路径
            path = CameraUtils.getPictureDir() + name;
        } else {
            //拼接压缩图路径
            path = getCacheDir() + File.separator + "image" + File.separator + name;
        }
        LogUtil.log("上传图片保存小图：" + path);
        ImageUtils.save(processedBitmap, path,
            Bitmap.CompressFormat.JPEG);
        if (isMark) {
            LogUtil.log("通知系统相册更新");
            Uri uri = Uri.fromFile(new File(path));
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
            sendBroadcast(intent);

        }
        return path;
    }

    /**
     * 检查相机和存储权限后拍照
     */
    public void takePhoto() {
        String[] permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Without permission, an explanation dialog comes first: the left button starts the system
        // request and the right button cancels the pending chooser.
        if (!PermissionUtils.isGranted(permissions)) {
            //如果没有权限
            new PermissionDialog().show(appContext, "示例应用需要获取您的拍摄、文件存储权限",
                "为保证拍照功能正常使用，保证更好的体验，请授权开启", new ButtonListener() {
                    @Override
                    public void onLeftClick(View v) {
                        PermissionUtils permissionRequest = PermissionUtils.permission(permissions);
                        permissionRequest.rationale((activity, shouldRequest) ->
                            PermissionDialog.showSettings(activity, "拍照", shouldRequest));
                        permissionRequest.callback((allGranted, granted, deny, forever) -> {
                            if (allGranted) {
                                openCamera();
                            }
                            // Any refused permission cancels the chooser and shows the refusal
                            // dialog, even if the camera was not opened.
                            if (deny != null && deny.size() > 0) {
                                cancelFileChooser();
                                PermissionDialog
                                    .showDenied(MainActivity.this, "拍照", "相机权限，读写手机存储权限");
                            }
                        });
                        permissionRequest.request();
                    }

                    @Override
                    public void onRightClick(View v) {
                        cancelFileChooser();
                    }
                });
        } else {
            openCamera();
        }
    }

    /**
     * 打开相机 拍照获取照片
     */
    private void openCamera() {
        // The photo goes to app-specific external storage as <current millis>.jpg, with the folder
        // created if missing.
        String photoPath = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
            + File.separator + "images"
            + File.separator;
        File file = new File(photoPath, System.currentTimeMillis() + ".jpg");
        if (!file.getParentFile().exists()) {
            //如果路径不存在新建路径
            file.getParentFile().mkdirs();
        }
        // Remembered so a pageCallback gets this path when the camera returns.
        mediaFile = file;
        cameraImageUri = Uri.fromFile(file);
        //android 7.0 系统解决拍照的问题
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            cameraImageUri = FileProvider
                .getUriForFile(this, getPackageName() + ".fileProvider",
                    file);
        }

        Intent takePictureIntent = new Intent();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        takePictureIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);

        startActivityForResult(takePictureIntent, REQUEST_CODE_CAMERA);
    }


    /**
     * 检查存储权限后打开文件选择
     */
    private void pickFile() {
        // Only storage permission is checked; granted or not, the same picker intent is sent,
        // either now or after the request succeeds.
        String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};


        if (!PermissionUtils.isGranted(permissions)) {
            //如果没有权限
            new PermissionDialog().show(appContext, "示例应用需要获取您的文件存储权限",
                "为保证相册功能正常使用，保证更好的体验，请授权开启", new ButtonListener() {
                    @Override
                    public void onLeftClick(View v) {
                        PermissionUtils permissionRequest = PermissionUtils.permission(permissions);
                        permissionRequest.rationale((activity, shouldRequest) ->
                            PermissionDialog.showSettings(activity, "相册", shouldRequest));
                        permissionRequest.callback((allGranted, granted, deny, forever) -> {
                            if (allGranted) {
                                Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
                                // Any openable file type can be chosen; the result comes back
                                // under REQUEST_CODE_PHOTO.
                                photoPickerIntent.setType("*/*");
                                photoPickerIntent.addCategory(Intent.CATEGORY_OPENABLE);
                                startActivityForResult(photoPickerIntent, REQUEST_CODE_PHOTO);
                            }
                            if (deny != null && deny.size() > 0) {
                                cancelFileChooser();
                                PermissionDialog
                                    .showDenied(MainActivity.this, "相册", "读写手机存储权限");
                            }
                        });
                        permissionRequest.request();
                    }

                    @Override
                    public void onRightClick(View v) {
                        cancelFileChooser();
                    }
                });
        } else {
            Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
            photoPickerIntent.setType("*/*");
            photoPickerIntent.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(photoPickerIntent, REQUEST_CODE_PHOTO);
        }
    }


    /**
     * 创建录像文件
     *
     * @return
     * @throws IOException
     */
    private File createVideoFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String videoFileName = "VIDEO_" + timeStamp + "_";
        // createTempFile adds a unique part between the prefix and .mp4, so names stay distinct
        // within the same second.
        return File.createTempFile(videoFileName, ".mp4", getExternalFilesDir(
                Environment.DIRECTORY_MOVIES));
    }

    /**
     * 录像，录制视频
     */
    public void recordVideo() {
        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

        // Runs only when some app can handle video capture; otherwise nothing is launched.
        if (takeVideoIntent.resolveActivity(getPackageManager()) != null) {
            try {
                mediaFile = createVideoFile();
                if (mediaFile == null) {
                    return;
                }
            } catch (IOException ex) {
                //Error occurred while creating the File
                ex.printStackTrace();
                return;
            }

            // A FileProvider Uri is always used here, without the version check openCamera has.
            videoUri = FileProvider
                    .getUriForFile(MainActivity.this, getPackageName() + ".fileProvider", mediaFile);
            takeVideoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0.5);
            // Recording is capped at 10 seconds and written to videoUri.
            takeVideoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 10);
            takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, videoUri);
            startActivityForResult(takeVideoIntent, REQUEST_CODE_VIDEO);
        }
    }

    /**
     * 录像前，检查录像权限，需要相机和储存权限
     */
    public void requestVideoPermissionAndRecord() {
        String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
        // Same pattern as takePhoto: explanation dialog, system request on the left button,
        // chooser cancelled on the right button or on any refusal.
        if (!PermissionUtils.isGranted(permissions)) {
            new PermissionDialog()
                    .show(appContext, "示例应用需要获取您的录像权限",
                            "为保证录像功能正常使用，保证更好的体验，请授权开启", new ButtonListener() {
                        @Override
                        public void onLeftClick(View v) {
                            PermissionUtils permissionRequest = PermissionUtils.permission(permissions);
                            permissionRequest.rationale((activity, shouldRequest) ->
                                    PermissionDialog.showSettings(activity, "录像", shouldRequest));
                            permissionRequest.callback((allGranted, granted, deny, forever) -> {
                                if (allGranted) {
                                    recordVideo();
                                }
                                if (deny != null && deny.size() > 0) {
                                    cancelFileChooser();
                                    PermissionDialog
                                            .showDenied(MainActivity.this, "录像", "录像权限和读写手机存储权限");
                                }
                            });
                            permissionRequest.request();
                        }

                        @Override
                        public void onRightClick(View v) {
                            cancelFileChooser();
                        }
                    });
        } else {
            recordVideo();
        }
    }


    public void clearCookies() {
        // The sync manager instance is created before CookieManager is used to remove every
        // cookie.
        CookieSyncManager.createInstance(this);
        CookieManager.getInstance().removeAllCookie();
    }
}
