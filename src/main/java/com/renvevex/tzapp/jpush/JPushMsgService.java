/*
 * Receives JPush SDK callbacks; every override except the notification-opened one only defers to
 * the base class. When a notification is opened, its extras string is logged, the app badge is
 * reset to zero, and JPushUriActivity is started with that string under jpushMsg. Only after that
 * does the base handler run.
 */
package com.renvevex.tzapp.jpush;

import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.service.JPushMessageService;

import com.renvevex.tzapp.util.LogUtil;

/**
 * 极光推送消息回调，点击通知后清空角标并跳转处理
 */
public class JPushMsgService extends JPushMessageService {
    @Override
    public void onMessage(Context context, CustomMessage customMessage) {
        super.onMessage(context, customMessage);
    }

    @Override
    public void onMultiActionClicked(Context context, Intent intent) {
        super.onMultiActionClicked(context, intent);
    }

    @Override
    public void onNotifyMessageArrived(Context context, NotificationMessage notificationMessage) {
        super.onNotifyMessageArrived(context, notificationMessage);
    }

    @Override
    public void onNotifyMessageOpened(Context context, NotificationMessage notificationMessage) {
        // The extras string is forwarded as it is; JPushUriActivity's jpushMsg branch passes it on
        // to MainActivity unchanged.
        String msgStr = notificationMessage.notificationExtras;
        LogUtil.log("打开消息:" + msgStr);

        // 清空角标
        JPushInterface.setBadgeNumber(context, 0);

        // 跳到JPushUriActivity,由其转给MainActivity处理
        Intent intent = new Intent(context, JPushUriActivity.class);
        // NEW_TASK is needed because the activity is started from a service context rather than
        // from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("jpushMsg", msgStr);

        context.startActivity(intent);

        super.onNotifyMessageOpened(context, notificationMessage);
    }
}
