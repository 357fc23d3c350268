/*
 * Formats each xlog record as a pipe-separated header of local timestamp, level name, tag and
 * fixed text, then a newline and the message.
 */
package com.renvevex.tzapp.logging;

import android.annotation.SuppressLint;

import com.elvishew.xlog.LogLevel;
import com.elvishew.xlog.flattener.Flattener2;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LogLineFormatter implements Flattener2 {
    @SuppressLint("SimpleDateFormat")
    @Override
    public CharSequence flatten(long timestampMillis, int level, String tag, String msg) {

        String pattern = "yyyy-MM-dd HH:mm:ss.SSS";
        // A new formatter per call avoids sharing a SimpleDateFormat, which is not thread-safe.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);

        String date = simpleDateFormat.format(new Date(timestampMillis));

        return date + "|" + LogLevel.getLevelName(level) + "|" + tag + "|official|1.0.31\n" + msg;
    }
}
