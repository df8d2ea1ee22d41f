package cn.dralatia.sdk.rpc.utils;

import cn.dralatia.sdk.rpc.cert.CertUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Mutual TLS to the nodes.
 */
public class HttpsUtils {

    public static class SSLParams {
        private SSLSocketFactory sSLSocketFactory;

        public SSLSocketFactory getsSLSocketFactory() {
            return sSLSocketFactory;
        }
    }

    /**
     * Trusts only the CA certificate in tlsca and shows the client certificate tlspeerCert with
     * its key tlspeerPriv (PEM files); password guards the key in memory only.
     */
    public static SSLParams getSslSocketFactory(String tlsca, String tlspeerCert, String tlspeerPriv, String password) {
        try {
            KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
            trusted.load(null, null);
            trusted.setCertificateEntry("ca", readCert(tlsca));
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trusted);

            KeyStore own = KeyStore.getInstance(KeyStore.getDefaultType());
            own.load(null, null);
            own.setKeyEntry("client", CertUtils.getPrivateKeyFromPEM(tlspeerPriv), password.toCharArray(),
                    new Certificate[]{readCert(tlspeerCert)});
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(own, password.toCharArray());

            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            SSLParams params = new SSLParams();
            params.sSLSocketFactory = context.getSocketFactory();
            return params;
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException("cannot set up TLS from " + tlsca + ", " + tlspeerCert + ", " + tlspeerPriv, e);
        }
    }

    private static Certificate readCert(String path) throws IOException, GeneralSecurityException {
        try (InputStream in = new FileInputStream(path)) {
            return CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    /**
     * Accepts any host name: trust rests on the node CA alone, as node certificates name the
     * node, not the host it runs on.
     */
    public static HostnameVerifier dralatiaVerifier() {
        return (hostname, session) -> true;
    }
}
