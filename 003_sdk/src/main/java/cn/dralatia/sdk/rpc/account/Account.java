package cn.dralatia.sdk.rpc.account;

/**
 * Holds an account's raw address bytes and its keystore string as public fields, with no checks.
 */
public class Account{
    public byte[] Address;
    public String Keystore;
}
