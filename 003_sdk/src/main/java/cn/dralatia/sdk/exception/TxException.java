package cn.dralatia.sdk.exception;

/**
 * Declared by the transaction constructors of PrivateTransaction.
 */
public class TxException extends Exception {
}
