// Stand-in for the scrambled HTTP client library the app calls as e.g.a.*, see README.
package e.g.a.j;

/** Outcome of a request, handed to the callback's c (success) or b (failure). */
public class d_2<T> {

    private final T body;
    private final int code;
    private final String message;
    private final Throwable exception;

    /**
     * @param code      HTTP status code, or -1 when no response came
     * @param message   HTTP status message, or the exception's message when no response came
     * @param exception null on success
     */
    public d_2(T body, int code, String message, Throwable exception) {
        this.body = body;
        this.code = code;
        this.message = message;
        this.exception = exception;
    }

    /** The converted body; null on failure. */
    public T a() {
        return body;
    }

    /** The HTTP status code, or -1 when no response came. */
    public int b() {
        return code;
    }

    /** The failure, or null on success. */
    public Throwable d() {
        return exception;
    }

    /** The HTTP status message, or the exception's message when no response came. */
    public String g() {
        return message;
    }
}
