package cn.dralatia.sdk.rpc.function;

/**
 * A typed ABI argument, e.g. new FuncParamReal("uint256", 10), ("address", "0x.."),
 * ("bool", true), ("bytes32", "0x.."), ("string", "text"), ("bytes", byte[]).
 * Numbers may be given as Number, BigInteger or decimal / "0x" hex text.
 */
public class FuncParamReal {
    private final String type;
    private final Object value;

    public FuncParamReal(String type, Object value) {
        this.type = type;
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }
}
