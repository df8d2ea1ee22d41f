package cn.dralatia.sdk.rpc.params;

import java.math.BigInteger;

/**
 * A JSON object whose values are numbers, e.g. {"startTime":1,"endTime":2}.
 */
public class KeyIntegerParams extends KeyValueParams {

    public KeyIntegerParams(String key, BigInteger value) {
        super(key, value);
    }
}
