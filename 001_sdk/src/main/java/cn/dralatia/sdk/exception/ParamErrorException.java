package cn.dralatia.sdk.exception;

/**
 * A parameter or setting is invalid.
 */
public class ParamErrorException extends APIProException {
    public ParamErrorException(int code, String message, Throwable cause) {
        super(code, message, cause);
    }
}
