// Stand-in for the scrambled HTTP client library the app calls as e.g.a.*, see README.
package e.g.a.k.c;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Base request: collects a tag and headers, then d(callback) runs it asynchronously and delivers
 * every callback on the main thread.
 *
 * @param <T> what the callback converts the response into
 * @param <R> the concrete request type, returned by the chaining methods
 */
public abstract class d_2<T, R extends d_2> {

    private final String method;
    private final String url;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private Object tag;

    protected d_2(String method, String url) {
        this.method = method;
        this.url = url;
    }

    /** Sets the request's tag. */
    public R t(Object tag) {
        this.tag = tag;
        return self();
    }

    /** Sets a header, replacing one of the same name. A null value is skipped. */
    public R q(String name, String value) {
        if (value != null) {
            headers.put(name, value);
        }
        return self();
    }

    /** The body to send, or null for a request without one. */
    protected RequestBody body() {
        return null;
    }

    /**
     * Calls callback.e(this) at once, then sends the request. callback.convert runs on the okhttp
     * thread; c (2xx and converted) or b (anything else) follows on the main thread.
     */
    public void d(final e.g.a.d.a_2<T> callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        callback.e(this);
        Request request;
        try {
            Request.Builder builder = new Request.Builder()
                    .url(e.g.a.a_2.url(url))
                    .method(method, body())
                    .tag(tag);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                builder.header(header.getKey(), header.getValue());
            }
            request = builder.build();
        } catch (RuntimeException error) {
            deliver(main, callback, new e.g.a.j.d_2<T>(null, -1, error.getMessage(), error));
            return;
        }
        e.g.a.a_2.CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException error) {
                deliver(main, callback, new e.g.a.j.d_2<T>(null, -1, error.getMessage(), error));
            }

            @Override
            public void onResponse(Call call, Response response) {
                int code = response.code();
                String message = response.message();
                try {
                    if (!response.isSuccessful()) {
                        throw new IOException(("HTTP " + code + " " + message).trim());
                    }
                    T body = callback.convert(response);
                    deliver(main, callback, new e.g.a.j.d_2<T>(body, code, message, null));
                } catch (Throwable error) {
                    deliver(main, callback, new e.g.a.j.d_2<T>(null, code, message, error));
                } finally {
                    response.close();
                }
            }
        });
    }

    private static <T> void deliver(Handler main, final e.g.a.d.a_2<T> callback,
                                    final e.g.a.j.d_2<T> response) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (response.d() == null) {
                    callback.c(response);
                } else {
                    callback.b(response);
                }
            }
        });
    }

    @SuppressWarnings("unchecked")
    private R self() {
        return (R) this;
    }
}
