// Stand-in for com.zhy.http.okhttp (okhttputils), see README.
package com.zhy.http.okhttp.request;

import android.os.Handler;
import android.os.Looper;

import com.zhy.http.okhttp.callback.Callback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * A built upload, sent by execute. Every callback runs on the main thread with id 0.
 */
public class RequestCall {

    private static final long PROGRESS_INTERVAL_MS = 100;
    /**
     * Fixed at 0 in this stub, while okhttputils hands callbacks the id set on the builder, which
     * is 0 unless changed.
     */
    private static final int ID = 0;

    private final Request request;
    private final RuntimeException buildError;

    /** Made by PostFormBuilder.build(): either the request, or the error that prevented it. */
    public RequestCall(Request request, RuntimeException buildError) {
        this.request = request;
        this.buildError = buildError;
    }

    /**
     * Sends the request asynchronously. Upload progress goes to inProgress as the body is written,
     * a 2xx reply to onResponse, anything else to onError (with a null call when the request could
     * not be built).
     */
    public <T> void execute(final Callback<T> callback) {
        // This stub never calls onBefore or onAfter, which okhttputils calls around every request.
        final Handler main = new Handler(Looper.getMainLooper());
        if (buildError != null) {
            error(main, callback, null, buildError);
            return;
        }
        Request counted = request.newBuilder()
                .method(request.method(), new CountingBody(request.body(), main, callback))
                .build();
        // Runs on e.g.a.a_2's shared client, while okhttputils uses its own OkHttpUtils client.
        e.g.a.a_2.CLIENT.newCall(counted).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException failure) {
                error(main, callback, call, failure);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (!response.isSuccessful()) {
                        throw new IOException("request failed , reponse's code is : " + response.code());
                    }
                    final T result = callback.parseNetworkResponse(response, ID);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponse(result, ID);
                        }
                    });
                } catch (Exception failure) {
                    error(main, callback, call, failure);
                } finally {
                    response.close();
                }
            }
        });
    }

    private static void error(Handler main, final Callback<?> callback, final Call call,
                              final Exception failure) {
        main.post(new Runnable() {
            @Override
            public void run() {
                callback.onError(call, failure, ID);
            }
        });
    }

    /** Passes the body through, reporting the bytes actually written to inProgress. */
    private static final class CountingBody extends RequestBody {

        private final RequestBody delegate;
        private final Handler main;
        private final Callback<?> callback;

        CountingBody(RequestBody delegate, Handler main, Callback<?> callback) {
            this.delegate = delegate;
            this.main = main;
            this.callback = callback;
        }

        @Override
        public MediaType contentType() {
            return delegate.contentType();
        }

        @Override
        public long contentLength() throws IOException {
            return delegate.contentLength();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            final long total = contentLength();
            BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
                private long written;
                private long lastPost;

                @Override
                public void write(Buffer source, long byteCount) throws IOException {
                    super.write(source, byteCount);
                    written += byteCount;
                    long now = System.currentTimeMillis();
                    // This stub posts progress at most every 100 ms plus once at the end, while
                    // okhttputils posts inProgress on every write.
                    if (total > 0 && (written == total || now - lastPost >= PROGRESS_INTERVAL_MS)) {
                        lastPost = now;
                        final float fraction = (float) written / total;
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.inProgress(fraction, total, ID);
                            }
                        });
                    }
                }
            });
            delegate.writeTo(counting);
            counting.flush();
        }
    }
}
