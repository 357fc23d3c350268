/*
 * Plain stand-in for the push SDK's JPushInterface (see README): the push server and SDK are not
 * rebuilt; the badge number is only kept here.
 */
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {
    public static int badgeNumber;

    public static void setBadgeNumber(Context context, int number) {
        badgeNumber = number;
    }
}
