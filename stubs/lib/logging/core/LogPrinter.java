/*
 * Stand-in for the logger lib.logging.core (see README): hands on to XLog.
 */
package lib.logging.core;

import com.elvishew.xlog.XLog;

public class LogPrinter {
    public static void d(String msg) {
        XLog.d(msg);
    }

    public static void info(String msg) {
        XLog.i(msg);
    }

    public static void e(String msg, Throwable throwable) {
        XLog.e(msg, throwable);
    }
}
