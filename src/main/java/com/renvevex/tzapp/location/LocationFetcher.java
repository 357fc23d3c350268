/*
 * Fetches a location fix through the AMap SDK and hands it to a LocationCallback. The constructor
 * builds the client and applies options, then checks location permission. It starts locating at
 * once if permission is granted, or only after the user taps the dialog's left button and grants
 * the system prompt. setCallback has to be in place before any result arrives, because
 * onLocationChanged calls the callback without a null check. The first non-null result is
 * delivered and the client is destroyed, so each instance yields one fix; a null result is
 * reported as an empty placeholder and the client keeps running.
 */
package com.renvevex.tzapp.location;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.view.View;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.blankj.utilcode.util.PermissionUtils;
import com.renvevex.tzapp.dialog.MessageDialog;
import com.renvevex.tzapp.util.PermissionDialog;

public class LocationFetcher implements AMapLocationListener {
    private LocationCallback callback;

    public AMapLocationClient client = null;

    /**
     * Privacy display and consent are declared before the client is created. If creation throws,
     * the exception is only printed and client stays null, but the permission check still runs.
     */
    public LocationFetcher(Context context, boolean highAccuracy, long duration) {
        try {
            if (null == client) {
                //初始化定位
                AMapLocationClient.updatePrivacyShow(context,true,true);
                AMapLocationClient.updatePrivacyAgree(context,true);
                client = new AMapLocationClient(context);
                //设置定位回调监听
                client.setLocationListener(this);
            }

            //初始化AMapLocationClientOption对象
            client.setLocationOption(createOption(highAccuracy, duration));
        } catch (Exception e) {
            e.printStackTrace();
        }

        permissionCheck(context);
    }

    /**
     *
     * @param highAccuracy 使用高精度定位
     * @param duration 定位超时时间,为0时使用30秒
     */
    private AMapLocationClientOption createOption(boolean highAccuracy, long duration) {
        AMapLocationClientOption option = new AMapLocationClientOption();

        if (highAccuracy) {
            option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            option.setGpsFirst(true);
        } else {
            option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);
        }

        //设置超时时间
        if (duration == 0) {
            option.setHttpTimeOut(30000);
        } else {
            option.setHttpTimeOut(duration);
        }

        option.setNeedAddress(true); // 返回地址信息
        // Continuous mode is left on; the single fix comes from onLocationChanged destroying the
        // client after the first result.
        option.setOnceLocation(false); // 单次定位,默认false
        option.setOnceLocationLatest(true); // 单次定位时返回最新结果

        // 使用http协议定位
        AMapLocationClientOption.setLocationProtocol(AMapLocationClientOption.AMapLocationProtocol.HTTP);
        option.setSensorEnable(false); // 获取手机方向回调,默认false
        option.setWifiScan(true); //是否强制刷新wifi

        option.setLocationCacheEnable(false); //关闭缓存机制

        return option;
    }

    /**
     * If the user taps the right button, nothing happens: no location starts and the callback is
     * never called.
     */
    private void permissionCheck(Context context) {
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
                                startLocation();//授权成功启动定位
                                // android 10以上再申请后台定位权限
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                    // From Android 10 (API 29), background location is a separate
                                    // permission; it is requested after foreground access is
                                    // granted, and its result is ignored.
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

                            // A denial sends null, unlike the empty placeholder used for a null
                            // fix, so callers can tell the two apart.
                            @Override
                            public void onDenied() {
                                //拒绝则传null
                                if (callback != null) {
                                    callback.onLocation(null);
                                }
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
            startLocation();//有权限直接启动定位
        }
    }

    /**
     * 销毁定位
     */
    public void destroy() {
        // Clearing client makes a second destroy call do nothing.
        if (null != client) {
            client.onDestroy();
            client = null;
        }
    }

    /**
     * A null argument is ignored, so a callback that has been set cannot be cleared through this
     * method.
     */
    public void setCallback(LocationCallback callback) {
        if (callback != null) {
            this.callback = callback;
        }
    }


    /**
     * 开始定位
     */
    public void startLocation() {
        // Relies on the client built in the constructor, and a later destroy sets that client to
        // null.
        client.startLocation();
    }


    /**
     * A non-null fix is delivered and then the client is destroyed, which ends the continuous
     * updates after one result.
     */
    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        if (null != amapLocation) {
            callback.onLocation(amapLocation);
            destroy();
        } else {
            // The placeholder has an empty provider and empty province, ad code and city, so
            // callers reading those fields get empty strings.
            amapLocation = new AMapLocation("");
            amapLocation.setProvince("");
            amapLocation.setAdCode("");
            amapLocation.setCity("");

            //定位结果为空时也回调
            callback.onLocation(amapLocation);
        }
    }

    /**
     * onLocation receives a real fix, an empty placeholder for a null result, or null when
     * permission is denied.
     */
    public interface LocationCallback {
        void onLocation(AMapLocation amapLocation);
    }
}
