package cn.dralatia.sdk.crypto;

/**
 * Account JSON format version.
 */
public enum Version {
    V3
}
