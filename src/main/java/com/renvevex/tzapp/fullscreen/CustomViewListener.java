/*
 * Callback pair for entering fullscreen with an X5 web view's custom view and its callback, and
 * for leaving fullscreen again.
 */
package com.renvevex.tzapp.fullscreen;

import android.view.View;

import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient;

public interface CustomViewListener {
    /**
     * 全屏
     */
    public void onShowCustomView(View view, IX5WebChromeClient.CustomViewCallback callback);

    /**
     * 退出全屏
     */
    public void onHideCustomView();

}
