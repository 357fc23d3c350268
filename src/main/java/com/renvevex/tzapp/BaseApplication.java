/*
 * Process-wide startup. It initialises the utility library, fixes the shared download directory,
 * sends every XLog level both to logcat and to files in the external "log" folder formatted by
 * LogLineFormatter, and records privacy consent for the location SDK.
 */
package com.renvevex.tzapp;

import android.app.Application;

import com.amap.api.location.AMapLocationClient;
import com.blankj.utilcode.util.Utils;
import com.elvishew.xlog.LogConfiguration;
import com.elvishew.xlog.LogLevel;
import com.elvishew.xlog.XLog;
import com.elvishew.xlog.printer.AndroidPrinter;
import com.elvishew.xlog.printer.file.FilePrinter;
import com.renvevex.tzapp.logging.LogLineFormatter;

import java.io.File;

/**
 * 应用入口：初始化工具库、日志和定位SDK
 */
public class BaseApplication extends Application {
    /**
     * 文件下载目录，以"/"结尾
     */
    public static String downloadDir;

    @Override
    public void onCreate() {
        super.onCreate();
        Utils.init(this);
        // Built with a trailing separator so callers append a bare name; the tests expect
        // downloadDir + "a.pdf" to be the saved file.
        downloadDir = getExternalFilesDir(null) + File.separator + "download" + File.separator;

        // 日志同时输出到控制台和日志文件，文件中每条日志按 LogLineFormatter 的格式
        FilePrinter filePrinter = new FilePrinter.Builder(getExternalFilesDir(null) + File.separator + "log")
            .flattener(new LogLineFormatter())
            .build();
        XLog.init(new LogConfiguration.Builder().logLevel(LogLevel.ALL).tag("tzapp").build(),
            new AndroidPrinter(), filePrinter);

        // 定位SDK的隐私合规接口，须在创建定位客户端之前调用
        AMapLocationClient.updatePrivacyShow(this, true, true);
        AMapLocationClient.updatePrivacyAgree(this, true);
    }
}
