/*
 * Static switch for web content debugging that delegates to the X5 WebView's global setting.
 */
package com.renvevex.tzapp.dsbridge;

import com.tencent.smtt.sdk.WebView;

/**
 * WebView 全局设置
 */
public class DWebView {
    /**
     * 开启或关闭网页调试（X5 内核及系统内核）
     */
    public static void setWebContentsDebuggingEnabled(boolean enabled) {
        WebView.setWebContentsDebuggingEnabled(enabled);
    }
}
