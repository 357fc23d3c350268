/*
 * Sends each message at debug level through XLog, so it reaches the printers configured at
 * startup.
 */
package com.renvevex.tzapp.util;

import com.elvishew.xlog.XLog;

/**
 * 调试日志
 */
public class LogUtil {
    public static void log(String msg) {
        XLog.d(msg);
    }
}
