package com.renvevex.tzapp.logging;

import android.annotation.SuppressLint;

import e.c.a.c_2;
import e.c.a.f.b_2;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LogLineFormatter implements b_2 {
    /**
     * A new formatter per call, since SimpleDateFormat is not thread-safe. It uses the device's
     * default time zone.
     */
    @SuppressLint("SimpleDateFormat")
    @Override
    public CharSequence a(long timestampMillis, int level, String tag, String msg) {

        String pattern = "yyyy-MM-dd HH:mm:ss.SSS";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);

        String date = simpleDateFormat.format(new Date(timestampMillis));

        // Produces "date|level|tag|official|1.0.31", then a newline, then the message.
        return date + "|" + c_2.a(level) + "|" + tag + "|official|1.0.31\n" + msg;
    }
}
