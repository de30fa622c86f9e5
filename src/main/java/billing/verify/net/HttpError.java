/*
 * Immutable pair of failure code and message, handed to HttpCallback.onFailure.
 */
package billing.verify.net;

public class HttpError {
    // HTTP status, or 4000 when no connection was made
    public final int code;
    public final String message;

    public HttpError(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
