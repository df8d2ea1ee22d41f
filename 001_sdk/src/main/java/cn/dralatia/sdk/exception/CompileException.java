package cn.dralatia.sdk.exception;

/**
 * Local compiling of Java contracts failed.
 */
public class CompileException extends APIProException {
    public CompileException(int code, String message, Throwable cause) {
        super(code, message, cause);
    }
}
