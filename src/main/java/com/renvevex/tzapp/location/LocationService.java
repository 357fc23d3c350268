/*
 * Runs continuous AMap location updates every 5 seconds and passes each result straight to the
 * listener given at construction. The constructor checks location permission and builds the client
 * at once if it is granted, or only after the user accepts the dialog and the system prompt.
 * startLocation and stopLocation keep started for isStarted, and startRequested so that a start
 * requested before the client exists is replayed when permission arrives. destroy releases the
 * client, and since initClient is private and called only from the permission path, locating again
 * needs a new instance.
 */
package com.renvevex.tzapp.location;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.view.View;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.blankj.utilcode.util.PermissionUtils;
import com.renvevex.tzapp.dialog.MessageDialog;
import com.renvevex.tzapp.util.LogUtil;
import com.renvevex.tzapp.util.PermissionDialog;

public class LocationService {
    private AMapLocationClient client = null;
    private AMapLocationClientOption option = null;
    private AMapLocationListener listener;
    private Context context;
    /**
     * Becomes true only after client.startLocation returns without throwing; stopLocation and
     * destroy reset it to false.
     */
    private boolean started;
    // startLocation was asked for before the permission was granted
    private boolean startRequested;

    /**
     * The listener goes to the SDK client unchanged, so this class never sees the results itself.
     */
    public LocationService(Context context, AMapLocationListener listener) {
        this.context = context;
        this.listener = listener;

        permissionCheck();
    }

    /**
     * If the right button is tapped or permission is denied, client stays null; later
     * startLocation calls then throw internally, the exception is caught, and started stays false.
     */
    private void permissionCheck() {
        final String[] permissions = new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
        };

        if (!PermissionUtils.isGranted(permissions)) {
            PermissionDialog permissionDialog = new PermissionDialog();
            permissionDialog.show(
                context,
                "本应用需要获取您的定位权限", // 标题
                "为保证精准位置信息，粗略位置信息功能正常使用，保证您更好的体验，请授权开启", // 内容
                new MessageDialog.ButtonListener() {
                    @Override
                    public void onLeftClick(View view) {
                        PermissionUtils permissionUtils = PermissionUtils.permission(permissions);
                        permissionUtils.callback(new PermissionUtils.SimpleCallback() {
                            @Override
                            public void onGranted() {
                                // initClient only builds and configures the client; a start asked
                                // for while the permission was pending begins now.
                                initClient();
                                if (startRequested) {
                                    startLocation();
                                }
                                // android 10以上再申请后台定位权限
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                    final PermissionUtils backgroundPermission = PermissionUtils.permission(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION});
                                    backgroundPermission.callback(new PermissionUtils.SimpleCallback() {
                                        @Override
                                        public void onGranted() {
                                        }

                                        @Override
                                        public void onDenied() {
                                        }
                                    });
                                    backgroundPermission.request();
                                }
                            }

                            @Override
                            public void onDenied() {
                            }
                        });
                        permissionUtils.request();
                    }

                    @Override
                    public void onRightClick(View view) {
                    }
                }
            );
        } else {
            initClient();
        }
    }


    /**
     * 创建定位参数实例
     *
     * @return 定位参数实例
     */
    private AMapLocationClientOption createOption() {
        // High accuracy with GPS-first off, a 30000 ms timeout and a 5000 ms interval gives about
        // 12 fixes per minute while started.
        AMapLocationClientOption option = new AMapLocationClientOption();

        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        option.setGpsFirst(false);
        option.setHttpTimeOut(30000);
        option.setInterval(5000); // 当前是每隔5s定位一次
        option.setNeedAddress(true); // 返回地址信息
        option.setOnceLocation(false); // 单次定位,默认false
        // This is a static setting, so it applies to the class rather than only to this option
        // object.
        AMapLocationClientOption.setLocationProtocol(AMapLocationClientOption.AMapLocationProtocol.HTTP); // 使用http协议定位
        option.setSensorEnable(false); // 获取手机方向回调,默认false
        option.setWifiScan(true); //是否强制刷新wifi
        option.setLocationCacheEnable(false); //关闭缓存机制
        return option;
    }

    /**
     * 初始化Client
     */
    private void initClient() {
        // Options are applied before the listener is attached. Any exception is only printed,
        // which can leave client null or built without a listener.
        LogUtil.log("初始化定位");
        try {
            client = new AMapLocationClient(context.getApplicationContext());

            //初始化AMapLocationClientOption对象,调用createOption()
            option = createOption();
            client.setLocationOption(option);
            // 设置定位监听
            client.setLocationListener(listener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 销毁定位
     */
    public void destroy() {
        // Options are cleared along with the client, so nothing from this configuration survives
        // destroy.
        if (null != client) {
            LogUtil.log("销毁定位");
            client.onDestroy();
            started = false;
            client = null;
            option = null;
        }
    }

    /**
     * Reports whether the last start call succeeded and no stop or destroy has happened since.
     */
    public boolean isStarted() {
        return started;
    }

    /**
     * 开始定位
     */
    public void startLocation() {
        try {
            LogUtil.log("开始定位");
            // The flag is set before the call, so it survives when client is still null. Example:
            // with no permission yet, startLocation throws and the exception is caught, but
            // startRequested stays true; after the grant, onGranted builds the client and starts
            // it, and started becomes true.
            startRequested = true;
            client.startLocation();
            started = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 停止定位
     */
    public void stopLocation() {
        try {
            LogUtil.log("停止定位");
            // Both flags are cleared before the stop call, so a pending start is cancelled even
            // while client is null, and a later grant only builds the client.
            started = false;
            startRequested = false;
            client.stopLocation();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
