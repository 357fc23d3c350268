/*
 * Helpers for camera storage and capture-size selection: they create the picture folder under
 * external Downloads, and they pick a Size from the offered choices, where chooseSize looks for an
 * exact aspect match and otherwise falls back to findClosestSize.
 */
package com.renvevex.tzapp.camera2;

import android.os.Environment;
import android.util.Size;

import com.elvishew.xlog.XLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CameraUtils {
    public static void ensureDirectory(String path) {
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    public static String getPictureDir() {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + Environment.DIRECTORY_DOWNLOADS + "/com.renvevex.tzapp/picture/";
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        return path;
    }

    /**
     * Compares each option with width and height swapped against w and h, so a portrait 1080x1920
     * request matches a 1920x1080 option at once. Otherwise the option with the nearest ratio
     * wins, counting only widths strictly between videoWidth and picSize. It returns null if no
     * option fits.
     */
    protected static Size findClosestSize(Size[] choices, int w, int h, int picSize, int videoWidth) {
        // 从所有的分辨率中找到指定的宽高
        for (Size option : choices) {
            if (option.getWidth() == h && option.getHeight() == w) {
                return option;
            }
        }

        // 如果没有符合条件的则在宽度范围内找出比例与指定比例最接近的
        float ratio = (float) h / (float) w;
        float lastDeviation = Float.MAX_VALUE;
        Size bestChoice = null;
        for (Size option : choices) {
            float bestRatio = (float) option.getWidth() / (float) option.getHeight();
            float deviation = Math.abs(ratio - bestRatio);
            if (deviation < lastDeviation && option.getWidth() < picSize && option.getWidth() > videoWidth ) {
                bestChoice = option;
                lastDeviation = deviation;
            }

        }
        return bestChoice;
    }

    /**
     * Keeps options whose height/width equals w/h exactly as floats; for example, w=1080, h=1920
     * gives 0.5625, which matches 1920x1080. It then scans them from the end for the last one at
     * least picSize wide, else takes the last accepted one, so the result depends on the order of
     * choices.
     */
    public static Size chooseSize(Size[] choices, int w, int h, int picSize, int videoWidth) {
        float ratio = (float) w / (float) h;
        List<Size> acceptSizes = new ArrayList<>();
        for (Size option : choices) {
            float surfaceRatio = (float) option.getHeight() / (float) option.getWidth();
            if (ratio == surfaceRatio && option.getWidth() > videoWidth) {
                XLog.d("备选尺寸：w = " + option.getWidth() + " h = " + option.getHeight());
                acceptSizes.add(option);
            }
        }
        if (acceptSizes.size() == 0) {
            return findClosestSize(choices, w, h, picSize, videoWidth);
        }
        Size size = null;
        for (int i = acceptSizes.size()-1; i >= 0; i--) {
            if (acceptSizes.get(i).getWidth() >= picSize) {
                size = acceptSizes.get(i);
                break;
            }
        }
        if (size == null) {
            size = acceptSizes.get(acceptSizes.size()-1);
        }
        return size;
    }
}
