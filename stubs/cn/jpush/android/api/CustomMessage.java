/*
 * Plain stand-in for the push SDK's custom (in-app) message (see README).
 */
package cn.jpush.android.api;

public class CustomMessage {
    public String message;
    public String extra;
}
