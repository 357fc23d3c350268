// Stand-in for com.zhy.http.okhttp (okhttputils), see README.
package com.zhy.http.okhttp;

import com.zhy.http.okhttp.builder.PostFormBuilder;

/** Entry point of the multipart uploader. */
public class OkHttpUtils {

    private OkHttpUtils() {
    }

    /** Starts a multipart/form-data POST. */
    public static PostFormBuilder post() {
        return new PostFormBuilder();
    }
}
