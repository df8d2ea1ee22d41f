/*
 * Implemented by each parameter class here to render itself as JSON text.
 */
package cn.dralatia.sdk.rpc.params;

/**
 * 相应RPC接口入参的接口类
 */
public interface Params {
    String serlize();
    String serlizeByString();
}
