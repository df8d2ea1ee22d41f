/*
 * Maps each API group to the lowercase prefix that APIRequest joins to method names with an
 * underscore.
 */
package cn.dralatia.sdk.rpc.base;

public enum APIType {
    TRANSACTION("tx"),
    CONTRACT("contract"),
    BLOCK("block"),
    ACCOUNT("account"),
    NODE("node"),
    CERT("cert"),
    SUB("sub"),
    ARCHIVE("archive"),
    MQ("mq"),
    RADAR("radar");
    private String type;
    APIType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

}
