// Stand-in for the scrambled HTTP client library the app calls as e.g.a.*, see README.
package e.g.a.j;

/** Download progress. */
public class c_2 {

    /** Total bytes, from the content length; -1 when unknown. */
    public long g;

    /** Bytes read so far. */
    public long h;
}
