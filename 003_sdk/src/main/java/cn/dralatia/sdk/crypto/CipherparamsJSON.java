/*
 * Holds a cipher's IV string in a public field that the constructor sets.
 */
package cn.dralatia.sdk.crypto;

public class CipherparamsJSON {
    public String IV;

    public CipherparamsJSON(String IV) {
        this.IV = IV;
    }
}
