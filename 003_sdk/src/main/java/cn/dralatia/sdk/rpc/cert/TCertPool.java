package cn.dralatia.sdk.rpc.cert;

import cn.dralatia.sdk.crypto.HashUtil;
import cn.dralatia.sdk.rpc.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Set;

/**
 * TCert池，在用户持有Ecert和TCert公私钥对的情况下使用
 */
public class TCertPool {
    /**
     * Keys are the hash string of each TCert, so adding the same TCert twice keeps one entry, or
     * the node URL the TCert was issued by (one TCert per node).
     */
    private HashMap<String, String> TCerts;
    private String ECert;
    private CertKeyPair ecertKeyPair;
    private CertKeyPair uniqueKeyPair;


    /**
     * 构造方法 在用户持有Ecert和TCert公私钥对的情况下使用
     * @param ecertPath Ecert路径
     * @param ecertPrivPath Ecert私钥路径
     * @param privateKeyPath 设定的私钥路径
     * @param publicKeyPath 设定的公钥路径
     * @throws Exception 异常
     */
    public TCertPool(String ecertPath, String ecertPrivPath, String privateKeyPath, String publicKeyPath) throws Exception {
        this.TCerts = new HashMap<String, String>();
        // The ECert pair is built from its private key alone, while the unique pair needs both PEM
        // files.
        this.ecertKeyPair = new CertKeyPair(ecertPrivPath);
        this.uniqueKeyPair = new CertKeyPair(privateKeyPath, publicKeyPath);

        // Both key pairs are loaded before this check, so a missing key file is reported before a
        // missing ECert file.
        File ecertFile = new File(ecertPath);
        if (!ecertFile.exists()) {
            throw new IOException("This file not exist! " + ecertPath);
        }
        //传输编码
        this.ECert = Utils.transportEncode(Utils.readFile(ecertPath));
    }


    public String getECertTansEncoded() {
        return this.ECert;
    }

    /**
     * Signs data with the given key pair.
     * @param data data
     * @param keyPair keyPair
     * @return String
     */
    public String signData(String data, CertKeyPair keyPair) {
        return keyPair.getPriv().signData(data);
    }

    /**
     * 添加TCert到TCert池
     * @param tcert tCert公钥
     * @throws Exception 异常
     */
    public void addTCert(String tcert) throws Exception {
        // getBytes uses the platform default charset, so the key for non-ASCII input depends on
        // that setting.
        String key = Utils.hashToString(HashUtil.sha256(tcert.getBytes()));
        this.TCerts.put(key, tcert);
    }

    /**
     * 获得TCert，不从TCert池中移除
     * @return TCert
     */
    public String getTCert() {
        // Returns whichever key HashMap iteration yields first, not the oldest one added; an empty
        // pool throws ArrayIndexOutOfBoundsException at index 0.
        Set<String> keySet = this.TCerts.keySet();
        Object[] tcertsKeys = keySet.toArray();
        String hash = (String)tcertsKeys[0];
        return this.TCerts.get(hash);
    }

    public void addTCert(String url, String tcert) {
        this.TCerts.put(url, tcert);
    }

    public String getTCert(String url) {
        return this.TCerts.get(url);
    }

    public void cleanTCert() {
        this.TCerts.clear();
    }


    public CertKeyPair getEcertKeyPair() {
        return this.ecertKeyPair;
    }

    public CertKeyPair getUniqueKeyPair() {
        return this.uniqueKeyPair;
    }
}
