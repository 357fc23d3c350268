// Stand-in for the scrambled HTTP client library the app calls as e.g.a.*, see README.
package e.g.a.k;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/** A POST request, made by e.g.a.a_2.m(url). Without v(json) it sends an empty body. */
public class b_2<T> extends e.g.a.k.c.d_2<T, b_2<T>> {

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private String json;

    public b_2(String url) {
        super("POST", url);
    }

    /** Sets the JSON text to send as the body. */
    public b_2<T> v(String json) {
        this.json = json;
        return this;
    }

    @Override
    protected RequestBody body() {
        if (json == null) {
            return RequestBody.create(null, new byte[0]);
        }
        return RequestBody.create(JSON, json);
    }
}
