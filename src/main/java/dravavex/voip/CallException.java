/*
 * A checked exception with an int code beside the message, so callers of CallApi.call must handle
 * it and can branch on the code.
 */
package dravavex.voip;

/**
 * A call could not start; the code says why (2: the audio permissions are missing).
 */
public class CallException extends Exception {

    private static final long serialVersionUID = 5106327460148237452L;

    private final int code;

    public CallException(int code, String msg) {
        super(msg);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
