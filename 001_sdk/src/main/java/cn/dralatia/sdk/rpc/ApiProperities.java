/*
 * Loads SDK settings in two layers. The hpc.properties on the classpath, when there is one,
 * becomes the fallback table, and the file or resource named by the caller is loaded over it, so
 * the caller's keys win. Each getter reads one key through get, which trims it. The int getters
 * throw NumberFormatException when a key is absent from both layers or is not a whole number, and
 * the boolean getters read an absent key as false. The four path setters write to the top layer,
 * so later reads see the new value over both loaded ones.
 */
package cn.dralatia.sdk.rpc;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The SDK settings (hpc.properties). Keys a file leaves out keep the values of the hpc.properties
 * shipped on the classpath.
 */
public class ApiProperities {
    /**
     * Top layer holding the caller's file; lookups that miss it fall through to the classpath
     * defaults.
     */
    private Properties properties;

    /**
     * Reads the file at path, or the classpath resource of that name when there is no such file.
     */
    public ApiProperities(String path) throws IOException {
        ClassLoader loader = ApiProperities.class.getClassLoader();
        Properties defaults = new Properties();
        // A missing default resource leaves defaults empty instead of failing, so the caller's
        // file must then carry every key that gets read.
        try (InputStream in = loader.getResourceAsStream("hpc.properties")) {
            if (in != null) {
                defaults.load(in);
            }
        }
        // The caller's keys load into this new object, and getProperty consults defaults only for
        // keys it lacks.
        properties = new Properties(defaults);
        File file = new File(path);
        // A directory or nonexistent path is tried as a classpath resource; e.g. "hpc.properties"
        // with no such file loads the bundled one again over itself.
        try (InputStream in = file.isFile() ? new FileInputStream(file) : loader.getResourceAsStream(path)) {
            // getResourceAsStream gives null for an unknown resource, so it becomes
            // FileNotFoundException when the path is found neither on disk nor on the classpath.
            if (in == null) {
                throw new FileNotFoundException(path);
            }
            properties.load(in);
        }
    }

    private String get(String key) {
        String value = properties.getProperty(key);
        // Trimming drops trailing spaces that the properties format keeps, so "true " still reads
        // as true and a padded number does not throw.
        return value == null ? null : value.trim();
    }

    private int getInt(String key) {
        return Integer.parseInt(get(key));
    }

    /**
     * JSON {"nodes":[hosts]}.
     */
    public String getNode() {
        return get("nodes");
    }

    /**
     * JSON array of ports, paired with the hosts by index.
     */
    public String getJsonRpcPort() {
        return get("jsonRpcPort");
    }

    public String getWebSocketPort() {
        return get("webSocketPort");
    }

    public String getNamespace() {
        return get("namespace");
    }

    public boolean isHttps() {
        return Boolean.parseBoolean(get("https"));
    }

    public String getTlsca() {
        return get("tlsca");
    }

    public String getTlspeerCert() {
        return get("tlspeerCert");
    }

    public String getTlspeerPriv() {
        return get("tlspeerPriv");
    }

    public boolean getSendTcert() {
        return Boolean.parseBoolean(get("sendTcert"));
    }

    public boolean useCFCA() {
        return Boolean.parseBoolean(get("useCFCA"));
    }

    public String getEcertPath() {
        return get("ecertPath");
    }

    /**
     * Properties rejects null values, so passing null throws NullPointerException.
     */
    public void setEcertPath(String ecertPath) {
        properties.setProperty("ecertPath", ecertPath);
    }

    public String getEcertPriPath() {
        return get("ecertPriPath");
    }

    public void setEcertPriPath(String ecertPriPath) {
        properties.setProperty("ecertPriPath", ecertPriPath);
    }

    public String getUniquePrivPath() {
        return get("uniquePrivPath");
    }

    public void setUniquePrivPath(String uniquePrivPath) {
        properties.setProperty("uniquePrivPath", uniquePrivPath);
    }

    public String getUniquePubPath() {
        return get("uniquePubPath");
    }

    public void setUniquePubPath(String uniquePubPath) {
        properties.setProperty("uniquePubPath", uniquePubPath);
    }

    public int getFirstPollingInterval() {
        return getInt("firstPollingInterval");
    }

    public int getFirstPollingTimes() {
        return getInt("firstPollingTimes");
    }

    public int getSecondPollingInterval() {
        return getInt("secondPollingInterval");
    }

    public int getSecondPollingTimes() {
        return getInt("secondPollingTimes");
    }

    public int getResendTimes() {
        return getInt("resendTimes");
    }

    public int getReConnectTime() {
        return getInt("reConnectTime");
    }

    public int getReadTimeoutInHttpRm() {
        return getInt("readTimeoutInHttpRm");
    }

    public int getWriteTimeoutInHttpRm() {
        return getInt("writeTimeoutInHttpRm");
    }

    public int getConnectTimeoutInHttpRm() {
        return getInt("connectTimeoutInHttpRm");
    }

    public int getReadTimeoutInWebsocket() {
        return getInt("readTimeoutInWebsocket");
    }

    public int getWriteTimeoutInWebsocket() {
        return getInt("writeTimeoutInWebsocket");
    }

    public int getConnectTimeoutInWebsocket() {
        return getInt("connectTimeoutInWebsocket");
    }

    public int getHeartbeatInterval() {
        return getInt("heartbeatInterval");
    }
}
