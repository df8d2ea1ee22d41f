package cn.dralatia.sdk.rpc.returns;

/**
 * Reply of block_getBlocksByTime; getResult gives the block-number range as JSON.
 */
public class BlockNumReturn extends StdReturn {
    public BlockNumReturn(String jsonString) {
        super(jsonString);
    }
}
