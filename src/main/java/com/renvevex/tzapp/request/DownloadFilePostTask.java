/*
 * Sends params and a JSON string to a URL together with the token, and saves the reply as a file
 * through e.g.a.d.c_2, which is built from fileName and then fileDir. The DownloadCallback gets
 * exactly one result. A failure passes response.b() and response.g() with an empty path, and a
 * success passes 200, an empty message and the saved file's absolute path. Start and progress
 * events are only logged.
 */
package com.renvevex.tzapp.request;

import com.renvevex.tzapp.Callbacks;
import com.renvevex.tzapp.util.LogUtil;

import java.io.File;

public class DownloadFilePostTask {
    private Object body;
    private String url;
    private String token;
    /**
     * Kept apart from body: body is handed to t, and this string is handed to v as the request
     * content.
     */
    private String jsonBody;
    private String fileDir;
    private String fileName;
    private Callbacks.DownloadCallback callback;

    public DownloadFilePostTask(Object params, String url, String token, String jsonBody, String fileDir, String fileName, Callbacks.DownloadCallback callback) {
        this.body = params;
        this.url = url;
        this.token = token;
        this.jsonBody = jsonBody;
        this.fileDir = fileDir;
        this.fileName = fileName;
        this.callback = callback;
    }

    public void execute() {
        e.g.a.k.b_2<File> postRequest = e.g.a.a_2.m(url);
        postRequest.t(body);
        postRequest.q("Authorization", "Bearer " + token)
                .q("X-Access-Token", token)
                .v(jsonBody)
                .d(new e.g.a.d.c_2(fileName, fileDir) {

                    @Override
                    public void b(e.g.a.j.d_2<File> response) {
                        // The caller is notified before super.b runs, and the path argument is
                        // empty on this branch.
                        callback.onResult(response.b(), response.g(), "");
                        super.b(response);
                    }

                    @Override
                    public void c(e.g.a.j.d_2<File> response) {
                        LogUtil.log("下载完成");
                        LogUtil.log("文件位置：" + response.a().getAbsolutePath());
                        // The 200 is a fixed value and is not read from the response. An empty
                        // message together with a path marks success.
                        callback.onResult(200, "", response.a().getAbsolutePath());
                    }

                    @Override
                    public void d(e.g.a.j.c_2 progress) {
                        super.d(progress);
                        // progress.h and progress.g go only to the log; none of the progress
                        // values reach the callback.
                        LogUtil.log("下载进度：" + progress.h
                                + "----总：" + progress.g);
                    }

                    @Override
                    public void e(e.g.a.k.c.d_2<File, ? extends e.g.a.k.c.d_2> request) {
                        super.e(request);
                        LogUtil.log("开始下载");
                    }
                });


    }

}
