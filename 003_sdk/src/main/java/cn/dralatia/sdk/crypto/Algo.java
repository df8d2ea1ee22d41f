package cn.dralatia.sdk.crypto;

/**
 * Account key algorithm: EC (secp256k1) or SM2, with the private key encrypted by the password
 * (AES-256/GCM, see EncryptoUtils) or stored plain (RAW, password "").
 */
public enum Algo {
    ECDES, ECRAW, SMDES, SMRAW
}
