/*
 * Moves an X5 WebView's fullscreen custom view into a black container on the activity's decor
 * view, and back again. onShowCustomView forces landscape, turns on keep-screen-on and hardware
 * acceleration if they were off while recording each in savedWindowFlags, hides the WebView and
 * shows the custom view. onHideCustomView forces portrait, turns the recorded flags back off,
 * removes and hides the view, notifies the stored callback and shows the WebView again. A non-null
 * customView marks the fullscreen state that both methods check.
 */
package com.renvevex.tzapp.fullscreen;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient;
import com.tencent.smtt.sdk.WebView;

import java.util.HashSet;
import java.util.Set;

public class FullScreenHelper implements CustomViewListener {
    // 保存全屏时改动的窗口标志 (first: 标志, second: 恢复时的值)
    private Set<Pair<Integer, Integer>> savedWindowFlags = null;
    private Activity activity = null;
    private WebView webView = null;
    private View customView = null;
    private ViewGroup customViewContainer = null;
    /**
     * Kept so onHideCustomView can tell the web engine that its view is gone.
     */
    private IX5WebChromeClient.CustomViewCallback customViewCallback;

    public FullScreenHelper(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
        this.savedWindowFlags = new HashSet<>();
    }

    // 退出全屏
    @Override
    public void onHideCustomView() {
        // 不是全屏播放 状态
        if (this.customView == null) {
            return;
        }
        //设置为竖屏
        if (this.activity != null && this.activity.getRequestedOrientation()
                != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        if (!this.savedWindowFlags.isEmpty()) {
            for (Pair<Integer, Integer> flagData : this.savedWindowFlags) {
                // setFlags takes the value first and the mask second, so a pair (KEEP_SCREEN_ON,
                // 0) writes 0 under only that bit, switching off just what onShowCustomView
                // switched on.
                activity.getWindow().setFlags(flagData.second, flagData.first);
            }
            // Emptied so the next fullscreen session records its own changes from scratch.
            this.savedWindowFlags.clear();
        }

        this.customView.setVisibility(View.GONE);
        if (this.customViewContainer != null && this.customView != null) {
            this.customViewContainer.removeView(this.customView);
        }
        if (this.customViewContainer != null) {
            this.customViewContainer.setVisibility(View.GONE);
        }
        if (this.customViewCallback != null) {
            this.customViewCallback.onCustomViewHidden();
        }
        // Clearing this ends the fullscreen state: a repeated hide returns early, and the next
        // show is accepted.
        this.customView = null;
        if (this.webView != null) {
            this.webView.setVisibility(View.VISIBLE);
        }

    }

    // 全屏
    @Override
    public void onShowCustomView(View customView, IX5WebChromeClient.CustomViewCallback customViewCallback) {
        // Activity 不可用时不处理
        if (this.activity == null || activity.isFinishing()) {
            return;
        }
        // 设置为横屏
        this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        Window windowActivity = activity.getWindow();
        WindowManager.LayoutParams windowLayoutParams = windowActivity.getAttributes();
        // 保持屏幕常亮
        if ((windowLayoutParams.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0) {
            // The second value, 0, is what onHideCustomView writes back; flags already on are not
            // recorded, so they stay on after exit.
            Pair<Integer, Integer> pair = new Pair<>(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                    0);
            windowActivity.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            this.savedWindowFlags.add(pair);
        }

        // 开启硬件加速
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if ((windowLayoutParams.flags & WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED) == 0) {
                Pair<Integer, Integer> pair = new Pair<>(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                        0);
                windowActivity.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
                this.savedWindowFlags.add(pair);
            }
        }

        // A second view while one is shown is refused by telling its own callback it is hidden;
        // the orientation and flag steps above have already run.
        if (this.customView != null) {
            customViewCallback.onCustomViewHidden();
            return;
        }

        // 隐藏掉原页面
        if (this.webView != null) {
            this.webView.setVisibility(View.GONE);
        }

        // The container is built once and kept on the decor view; hiding only removes the child
        // and sets it GONE.
        if (this.customViewContainer == null) {
            // 获取当前activity的decorView
            FrameLayout decorView = (FrameLayout) this.activity.getWindow().getDecorView();
            // 构建container
            this.customViewContainer = new FrameLayout(this.activity);
            this.customViewContainer.setBackgroundColor(Color.BLACK);
            // 添加到decorView
            decorView.addView(this.customViewContainer);
        }

        this.customViewCallback = customViewCallback;
        this.customView = customView;
        this.customViewContainer.addView(customView);
        this.customViewContainer.setVisibility(View.VISIBLE);
    }
}
