// Stand-in for the scrambled HTTP client library the app calls as e.g.a.*, see README.
package e.g.a;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

/**
 * Entry point: b(url) makes a GET request, m(url) a POST request. All requests share one
 * OkHttpClient.
 */
public class a_2 {

    /** System property whose scheme, host and port replace those of every request URL. */
    private static final String SERVER_PROPERTY = "tzapp.server";

    /** The one client every request runs on, the upload stand-in (com.zhy) included. */
    public static final OkHttpClient CLIENT = new OkHttpClient();

    private a_2() {
    }

    /** A GET request to url. */
    public static <T> e.g.a.k.a_2<T> b(String url) {
        return new e.g.a.k.a_2<>(url);
    }

    /** A POST request to url. */
    public static <T> e.g.a.k.b_2<T> m(String url) {
        return new e.g.a.k.b_2<>(url);
    }

    /**
     * Returns url with its scheme, host and port replaced by those of the tzapp.server system
     * property (read on every call), keeping path and query. Without the property, or for a url that
     * is not http(s), url is returned as given.
     *
     * @throws IllegalArgumentException when the property is set but is not an http(s) URL
     */
    public static String url(String url) {
        String server = System.getProperty(SERVER_PROPERTY);
        if (server == null || server.isEmpty() || url == null) {
            return url;
        }
        HttpUrl base = HttpUrl.parse(server);
        if (base == null) {
            throw new IllegalArgumentException(SERVER_PROPERTY + " is not an http(s) URL: " + server);
        }
        HttpUrl target = HttpUrl.parse(url);
        if (target == null) {
            return url;
        }
        return target.newBuilder()
                .scheme(base.scheme())
                .host(base.host())
                .port(base.port())
                .build()
                .toString();
    }
}
