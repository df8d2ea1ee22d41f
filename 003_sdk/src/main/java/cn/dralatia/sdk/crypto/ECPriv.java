/*
 * Holds one ECKey as an unencrypted account and returns its raw private key bytes and an address
 * recomputed from the public key on each call.
 */
package cn.dralatia.sdk.crypto;

/**
 * Unencrypted account: an ECKey and its address.
 */
public class ECPriv {
    private final ECKey ecKey;

    public ECPriv(ECKey ecKey) {
        this.ecKey = ecKey;
    }

    public ECKey getEcKey() {
        return ecKey;
    }

    public byte[] getPrivateKeyByte() {
        return ecKey.getPrivKeyBytes();
    }

    public byte[] getAddressByte() {
        return ECKey.computeAddress(ecKey.getPubKey());
    }
}
