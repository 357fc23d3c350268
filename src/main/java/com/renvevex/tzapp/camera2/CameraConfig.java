/*
 * Mutable static camera settings; loading the class creates the picture directory, whose path
 * savePath then stores.
 */
package com.renvevex.tzapp.camera2;

public class CameraConfig {
    public static boolean autoSave = false;

    static {
        // 预先创建图片目录
        CameraUtils.getPictureDir();
    }

    public static String savePath = CameraUtils.getPictureDir();

    // 是否能拍摄
    public static boolean enabled = true;

    public static int picSize = 2000;

    public static int videoWidth = 500;
}
