// Stand-in for the scrambled HTTP client library the app calls as e.g.a.*, see README.
package e.g.a.k;

/** A GET request, made by e.g.a.a_2.b(url). */
public class a_2<T> extends e.g.a.k.c.d_2<T, a_2<T>> {

    public a_2(String url) {
        super("GET", url);
    }
}
