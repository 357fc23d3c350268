/*
 * Stand-in for the debug logger logging.core.output (see README): hands on to XLog.
 */
package logging.core.output;

import com.elvishew.xlog.XLog;

public class DebugLogger {
    public static void d(String msg) {
        XLog.d(msg);
    }
}
