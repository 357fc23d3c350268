/*
 * Fetches a file from a URL with params and the token, and stores it through e.g.a.d.c_2, which is
 * built from fileDir and then fileName. Only the finished file's absolute path is passed on, to an
 * optional PathCallback. Start and progress events are logged. The failure override calls only the
 * base class, so a caller waiting for a path receives nothing when the download fails.
 */
package com.renvevex.tzapp.request;

import com.renvevex.tzapp.Callbacks;
import com.renvevex.tzapp.util.LogUtil;

import java.io.File;

public class DownloadFileSimpleTask {
    private Object body;
    private String url;
    private String token;
    private String fileDir;
    private String fileName;
    private Callbacks.PathCallback callback;

    public DownloadFileSimpleTask(Object params, String url, String token, String fileDir, String fileName, Callbacks.PathCallback callback) {
        this.body = params;
        this.url = url;
        this.token = token;
        this.fileDir = fileDir;
        this.fileName = fileName;
        this.callback = callback;
    }

    public void execute() {
        e.g.a.k.a_2<File> getRequest = e.g.a.a_2.b(url);
        getRequest.t(body);
        getRequest.q("Authorization", "Bearer " + token)
                .q("X-Access-Token", token)
                .d(new e.g.a.d.c_2(fileDir, fileName) {

                    @Override
                    public void b(e.g.a.j.d_2<File> response) {
                        // No callback call on this branch, so failure is invisible to the
                        // PathCallback.
                        super.b(response);

                    }

                    @Override
                    public void c(e.g.a.j.d_2<File> response) {
                        LogUtil.log("下载完成");
                        LogUtil.log("文件位置：" + response.a().getAbsolutePath());
                        // A null callback is allowed here; the download still completes and is
                        // logged.
                        if(callback!=null){
                            callback.onPath( response.a().getAbsolutePath());
                        }

                    }

                    @Override
                    public void d(e.g.a.j.c_2 progress) {
                        super.d(progress);
                        // Progress is written only to the log.
                        LogUtil.log("下载进度：" + progress.h + "----总：" + progress.g);
                    }

                    @Override
                    public void e(e.g.a.k.c.d_2<File, ? extends e.g.a.k.c.d_2> request) {
                        super.e(request);
                        LogUtil.log("开始下载");
                    }
                });
    }
}
