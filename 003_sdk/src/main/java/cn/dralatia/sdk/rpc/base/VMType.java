package cn.dralatia.sdk.rpc.base;

/**
 * The contract VM a transaction runs on: EVM, or HVM, the Java contract VM.
 */
public enum VMType {
    EVM,
    HVM
}
