/*
 * Builds MessageDialog prompts for permission flows in the app's dialog style. One is a
 * pre-request explanation whose buttons the caller handles, one is a re-ask prompt that answers
 * utilcode's rationale callback, and one is a denial notice that can open the app's settings page.
 */
package com.renvevex.tzapp.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.blankj.utilcode.util.PermissionUtils;
import com.renvevex.tzapp.R;
import com.renvevex.tzapp.dialog.MessageDialog;

/**
 * 权限申请相关的提示弹框
 */
public class PermissionDialog {

    /**
     * 申请权限前的说明：左边按钮去授权，右边按钮取消
     */
    public void show(Context context, String title, String message, MessageDialog.ButtonListener listener) {
        MessageDialog dialog = new MessageDialog(context, R.style.cai_dialog_style, title, message, "去授权", "取消");
        dialog.setListener(listener);
        dialog.show();
    }

    /**
     * 用户曾拒绝过权限时，说明原因并由用户决定是否再次申请
     */
    public static void showSettings(Activity activity, String what,
                                    PermissionUtils.OnRationaleListener.ShouldRequest shouldRequest) {
        MessageDialog dialog = new MessageDialog(activity, R.style.cai_dialog_style, "权限申请",
            "您拒绝过" + what + "所需的权限，没有这些权限" + what + "功能无法使用，是否再次申请？", "再次申请", "取消");
        dialog.setListener(new MessageDialog.ButtonListener() {
            @Override
            public void onLeftClick(View rootView) {
                // again(true) lets utilcode request the permissions again; the right button passes
                // false and ends the request.
                shouldRequest.again(true);
            }

            @Override
            public void onRightClick(View rootView) {
                shouldRequest.again(false);
            }
        });
        dialog.show();
    }

    /**
     * 权限被拒绝后，说明缺少的权限并可前往应用设置页开启
     */
    public static void showDenied(Activity activity, String what, String permissions) {
        // what names the feature and permissions names the refused permissions; both are inserted
        // into the message text.
        MessageDialog dialog = new MessageDialog(activity, R.style.cai_dialog_style, "权限被拒绝",
            "您拒绝了" + permissions + "，" + what + "功能无法使用，请在设置中开启", "去设置", "取消");
        dialog.setListener(new MessageDialog.ButtonListener() {
            @Override
            public void onLeftClick(View rootView) {
                PermissionUtils.launchAppDetailsSettings();
            }

            // Cancel takes no further action.
            @Override
            public void onRightClick(View rootView) {
            }
        });
        dialog.show();
    }
}
