/*
 * Immutable holder of a failed call's code and message; T only ties it to the callback's data type
 * and is never stored.
 */
package apicall;

/**
 * Why an {@link ApiCallback} call failed: the server's code and message, or -1 and the cause's
 * message when no answer arrived.
 */
public class ApiError<T> {

    private final int code;
    private final String message;

    public ApiError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
