/*
 * Static status-bar helpers: one toggles dark icons by flipping a single system UI flag, the other
 * sets the bar's colour.
 */
package com.renvevex.tzapp.statusbar;

import android.app.Activity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * 状态栏颜色及图标深浅
 */
public class StatusBarUtil {

    /**
     * @param dark true 为深色图标（适合浅色状态栏），false 为浅色图标
     */
    public static void setStatusBarTheme(Activity activity, boolean dark) {
        View decorView = activity.getWindow().getDecorView();
        // Read-modify-write keeps the other system UI flags as they were.
        int flags = decorView.getSystemUiVisibility();
        if (dark) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decorView.setSystemUiVisibility(flags);
    }

    public static void setStatusBarColor(Activity activity, int color) {
        Window window = activity.getWindow();
        // Window.setStatusBarColor only shows when the window draws system bar backgrounds and the
        // bar is not translucent.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
    }
}
