package cn.dralatia.sdk.rpc.returns;

/**
 * Reply of block_queryTPS; getResult gives the figures as JSON.
 */
public class TPSReturn extends StdReturn {
    public TPSReturn(String jsonString) {
        super(jsonString);
    }
}
