/*
 * Holds result-callback interfaces for network tasks; JsBridgeObject extends each of them with its
 * own failure or error method.
 */
package com.renvevex.tzapp;

/**
 * 网络任务的结果回调
 */
public class Callbacks {

    /**
     * 文件下载结果：code 为结果码，path 为保存后的文件路径
     */
    public interface DownloadCallback {
        void onResult(int code, String msg, String path);
    }

    /**
     * 只关心保存路径的回调
     */
    public interface PathCallback {
        void onPath(String path);
    }

    /**
     * 文件上传结果及上传进度（百分比）
     */
    public interface UploadCallback {
        void onResult(int code, String msg, String data);

        void onProgress(int progress);
    }
}
