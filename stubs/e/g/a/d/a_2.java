// Stand-in for the scrambled HTTP client library the app calls as e.g.a.*, see README.
package e.g.a.d;

import okhttp3.Response;

/**
 * Callback of a request. convert runs on the okhttp thread; b, c, d run on the main thread, and e
 * on the thread that started the request.
 */
public abstract class a_2<T> {

    /** Turns a 2xx response into the body handed to c. Anything thrown goes to b instead. */
    public abstract T convert(Response response) throws Throwable;

    /** Failure: d() holds the exception, b() the HTTP code or -1, g() the HTTP or error message. */
    public void b(e.g.a.j.d_2<T> response) {
    }

    /** Success: a() holds the converted body, b() the HTTP code. */
    public abstract void c(e.g.a.j.d_2<T> response);

    /** Download progress, from e.g.a.d.c_2 only. */
    public void d(e.g.a.j.c_2 progress) {
    }

    /** The request is about to be sent. */
    public void e(e.g.a.k.c.d_2<T, ? extends e.g.a.k.c.d_2> request) {
    }
}
