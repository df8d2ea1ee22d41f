package cn.dralatia.sdk.rpc.function;

/**
 * A function argument whose type or value cannot be ABI-encoded.
 */
public class FunctionParamException extends Exception {
    public FunctionParamException(String message) {
        super(message);
    }
}
