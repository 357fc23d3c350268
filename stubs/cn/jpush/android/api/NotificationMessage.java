/*
 * Plain stand-in for the push SDK's notification message (see README); notificationExtras holds
 * the notification's extras as a JSON string.
 */
package cn.jpush.android.api;

public class NotificationMessage {
    public String notificationExtras;
}
