package cn.dralatia.sdk.exception;

/**
 * A certificate path in the properties is missing.
 */
public class CertPathException extends APIProException {
    public CertPathException(int code, String message, Throwable cause) {
        super(code, message, cause);
    }
}
