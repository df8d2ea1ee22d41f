package cn.dralatia.sdk.exception;

/**
 * Base of the SDK's checked exceptions; code is the error code given by the thrower.
 * Only (int, String) is public, so a call with a null message stays unambiguous.
 */
public class APIProException extends Exception {
    private final int code;

    public APIProException(int code, String message) {
        this(code, message, null);
    }

    protected APIProException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
