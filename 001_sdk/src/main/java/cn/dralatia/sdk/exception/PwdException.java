package cn.dralatia.sdk.exception;

/**
 * An account password is wrong.
 */
public class PwdException extends APIProException {
    public PwdException(int code, String message, Throwable cause) {
        super(code, message, cause);
    }
}
