package cn.dralatia.sdk.rpc.returns;

/**
 * A reply read for its code, message and result.
 */
public class SingleValueReturn extends StdReturn {
    public SingleValueReturn(String jsonString) {
        super(jsonString);
    }

    public int getRawcode() {
        return code;
    }

    public String getError() {
        return message;
    }
}
