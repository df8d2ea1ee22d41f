/*
 * Loads a private key from a PEM file, optionally paired with a public key PEM, into a UniquePriv
 * and caches that object's transport-encoded public key string. Each constructor checks that every
 * named file exists and throws IOException with the path before reading anything.
 */
package cn.dralatia.sdk.rpc.cert;

import cn.dralatia.sdk.crypto.UniquePriv;
import cn.dralatia.sdk.rpc.utils.Utils;

import java.io.File;
import java.io.IOException;

/**
 * 证书SDK的公私钥对
 */
public class CertKeyPair {
    private UniquePriv uniPriv;
    private String publicKeyString;

    /**
     * 构造方法 可导入私钥pem文件（privFilePath） 和公钥pem文件（pubFilePath）来生成公私钥对
     * @param privFilePath 私钥pem文件
     * @param pubFilePath 公钥pem文件
     * @throws Exception 异常
     */
    public CertKeyPair(String privFilePath, String pubFilePath) throws Exception {
        File privFile = new File(privFilePath);
        File pubFile = new File(pubFilePath);
        if (!privFile.exists()) {
            throw new IOException("This file not exist! " + privFilePath);
        }
        if (!pubFile.exists()) {
            throw new IOException("This file not exist! " + pubFilePath);
        }
        // The public key PEM is passed as raw file text, while the private key PEM is parsed by
        // CertUtils.
        String pubPem = Utils.readFile(pubFilePath);
        this.uniPriv = new UniquePriv(CertUtils.getPrivateKeyFromPEM(privFilePath), pubPem);
        this.publicKeyString = uniPriv.getPubliKeyTansEncoded();
    }

    /**
     * 构造方法 可导入私钥pem文件（privFilePath）来生成公私钥对
     * @param privFilePath 私钥pem文件
     * @throws Exception 异常
     */
    public CertKeyPair(String privFilePath) throws Exception {
        File privFile = new File(privFilePath);
        if (!privFile.exists()) {
            throw new IOException("This file not exist! " + privFilePath);
        }
        // An empty public PEM is passed here; the public key string still comes from UniquePriv.
        this.uniPriv = new UniquePriv(CertUtils.getPrivateKeyFromPEM(privFilePath), "");
        this.publicKeyString = uniPriv.getPubliKeyTansEncoded();
    }

    public UniquePriv getPriv() {
        return uniPriv;
    }

    public String getPublicKeyString() {
        return publicKeyString;
    }

}
