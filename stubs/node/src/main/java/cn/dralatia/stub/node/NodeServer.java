// Stand-in for the blockchain node: a small in-memory node answering the SDK's JSON-RPC and WebSocket calls.
package cn.dralatia.stub.node;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.encoders.Hex;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;
import org.java_websocket.WebSocket;

/**
 * Stand-in blockchain node on 127.0.0.1: JSON-RPC 2.0 over HTTP(S) POST and an event WebSocket.
 * <p>
 * Command: {@code mvn -q -pl stubs/node compile exec:java} (arguments via {@code -Dexec.args="rpcPort=8082 wsPort=11002"}).
 * Settings, each an argument {@code name=value} or a system property {@code node.name} (arguments win):
 * <ul>
 * <li>{@code rpcPort} JSON-RPC port, default 8081 (0 = a free port)</li>
 * <li>{@code wsPort} WebSocket port, default 11001 (0 = a free port); always plain ws://</li>
 * <li>{@code namespaces} comma-separated namespaces answered, default "global"; others get -32602.
 * All namespaces share one chain.</li>
 * <li>{@code tlsKey}, {@code tlsCert}: PEM files of the server key ("EC PRIVATE KEY" or PKCS#8) and
 * certificate; when both are set the JSON-RPC port speaks HTTPS</li>
 * <li>{@code tlsCa}: PEM file of the CA that client certificates must chain to; when set (with HTTPS)
 * clients must present a certificate</li>
 * </ul>
 * Requests carrying any of the headers tcert/signature/msg are answered with code -32099 unless the
 * SHA256withECDSA signature (hex) made with the key of the certificate in tcert verifies over the
 * Base64-decoded msg and that text equals the body. cert_getTCert issues X.509 TCerts signed by a
 * CA key this node generates at start. In-process use: {@link #start(int, int)}, {@link #stop()}.
 */
public final class NodeServer {
    private final List<String> namespaces;
    private final Chain chain = new Chain(this);
    private final KeyPair caKey;
    private HttpServer http;
    private EventHub events;
    private String nodeHash;
    private long serial;

    private NodeServer(List<String> namespaces) throws Exception {
        this.namespaces = namespaces;
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(new ECGenParameterSpec("secp256r1"));
        caKey = g.generateKeyPair();
    }

    static final class RpcError extends Exception {
        final int code;
        final String result;

        RpcError(int code, String message) {
            this(code, message, null);
        }

        RpcError(int code, String message, String result) {
            super(message);
            this.code = code;
            this.result = result;
        }
    }

    public static void main(String[] args) throws Exception {
        Properties s = new Properties();
        System.getProperties().forEach((k, v) -> {
            if (k.toString().startsWith("node.")) {
                s.put(k.toString().substring(5), v);
            }
        });
        for (String a : args) {
            s.put(a.substring(0, a.indexOf('=')), a.substring(a.indexOf('=') + 1));
        }
        NodeServer n = start(Integer.parseInt(s.getProperty("rpcPort", "8081")),
                Integer.parseInt(s.getProperty("wsPort", "11001")), s.getProperty("namespaces", "global"),
                s.getProperty("tlsKey"), s.getProperty("tlsCert"), s.getProperty("tlsCa"));
        System.out.println("stand-in node: JSON-RPC on 127.0.0.1:" + n.getRpcPort() + ", WebSocket on 127.0.0.1:"
                + n.getWsPort() + ", namespaces " + n.namespaces);
        Thread.currentThread().join();
    }

    /** Plain HTTP, namespace "global"; a port of 0 takes a free port. */
    public static NodeServer start(int rpcPort, int wsPort) throws Exception {
        return start(rpcPort, wsPort, "global", null, null, null);
    }

    /** tlsKey/tlsCert/tlsCa are PEM file paths or null (see the class comment). */
    public static NodeServer start(int rpcPort, int wsPort, String namespaces, String tlsKey, String tlsCert,
                                   String tlsCa) throws Exception {
        NodeServer n = new NodeServer(Arrays.asList(namespaces.split("\\s*,\\s*")));
        InetSocketAddress addr = new InetSocketAddress("127.0.0.1", rpcPort);
        if (tlsKey != null && tlsCert != null) {
            HttpsServer https = HttpsServer.create(addr, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls(tlsKey, tlsCert, tlsCa)) {
                @Override
                public void configure(HttpsParameters p) {
                    SSLParameters sp = getSSLContext().getDefaultSSLParameters();
                    sp.setNeedClientAuth(tlsCa != null);
                    p.setSSLParameters(sp);
                }
            });
            n.http = https;
        } else {
            n.http = HttpServer.create(addr, 0);
        }
        n.http.createContext("/", n::handle);
        n.http.start();
        n.nodeHash = NodeCrypto.hash("127.0.0.1:" + n.getRpcPort()).substring(2);
        n.events = new EventHub(n, wsPort);
        n.events.begin();
        return n;
    }

    public void stop() {
        http.stop(0);
        try {
            events.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public int getRpcPort() {
        return http.getAddress().getPort();
    }

    public int getWsPort() {
        return events.getPort();
    }

    String getNodeHash() {
        return nodeHash;
    }

    EventHub events() {
        return events;
    }

    private void handle(HttpExchange ex) throws java.io.IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Headers h = ex.getRequestHeaders();
        String authErr = authError(h.getFirst("tcert"), h.getFirst("signature"), h.getFirst("msg"), body);
        JsonElement out;
        try {
            JsonElement req = JsonParser.parseString(body);
            // A one-element batch array is answered with a single object, and an empty array with
            // an empty array. JSON-RPC 2.0 instead answers every non-empty batch with an array,
            // and answers an empty one with a single Invalid Request error.
            if (req.isJsonArray() && req.getAsJsonArray().size() != 1) {
                JsonArray a = new JsonArray();
                req.getAsJsonArray().forEach(r -> a.add(answer(r, authErr, null)));
                out = a;
            } else {
                out = answer(req.isJsonArray() ? req.getAsJsonArray().get(0) : req, authErr, null);
            }
        } catch (RuntimeException e) {
            out = Chain.json("jsonrpc", "2.0", "namespace", namespaces.get(0), "id", null, "code", -32700,
                    "message", "parse error: " + e.getMessage());
        }
        byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    /** One JSON-RPC reply; conn is the WebSocket for sub_subscribe/sub_unsubscribe, else null. */
    JsonObject answer(JsonElement reqEl, String authErr, WebSocket conn) {
        JsonObject req = reqEl.isJsonObject() ? reqEl.getAsJsonObject() : new JsonObject();
        String ns = NodeCrypto.text(req, "namespace", namespaces.get(0));
        // A request without an "id" still gets a full reply here, with no "id" member. JSON-RPC
        // 2.0 treats such a request as a notification and sends nothing back.
        JsonObject r = Chain.json("jsonrpc", "2.0", "namespace", ns, "id", req.get("id"));
        try {
            if (authErr != null) {
                throw new RpcError(-32099, authErr);
            }
            if (!namespaces.contains(ns)) {
                throw new RpcError(-32602, "namespace " + ns + " not found");
            }
            String method = NodeCrypto.text(req, "method", "");
            JsonArray p = req.has("params") && req.get("params").isJsonArray() ? req.getAsJsonArray("params") : new JsonArray();
            JsonElement result;
            if (method.equals("cert_getTCert")) {
                result = issueTCert(p.get(0).getAsJsonObject().get("pubkey").getAsString());
            } else if (method.equals("sub_subscribe") || method.equals("sub_unsubscribe")) {
                if (conn == null) {
                    throw new RpcError(-32601, method + " is served on the WebSocket port");
                }
                result = method.equals("sub_subscribe") ? events.subscribe(conn, p, ns) : events.unsubscribe(conn, p);
            } else {
                result = chain.call(method, p, ns);
            }
            r.addProperty("code", 0);
            r.addProperty("message", "SUCCESS");
            r.add("result", result);
        } catch (RpcError e) {
            r.addProperty("code", e.code);
            r.addProperty("message", e.getMessage());
            if (e.result != null) {
                r.addProperty("result", e.result);
            }
        } catch (RuntimeException e) {
            r.addProperty("code", -32602);
            r.addProperty("message", "invalid params: " + e);
        }
        return r;
    }

    /** Null when no auth headers are present or they verify, else the refusal text. */
    String authError(String tcert, String sig, String msg, String body) {
        if (tcert == null && sig == null && msg == null) {
            return null;
        }
        try {
            String text = new String(Base64.getDecoder().decode(msg), StandardCharsets.UTF_8);
            Certificate c = CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(tcert)));
            Signature s = Signature.getInstance("SHA256withECDSA");
            s.initVerify(c.getPublicKey());
            s.update(text.getBytes(StandardCharsets.UTF_8));
            if (text.equals(body) && s.verify(Hex.decode(sig))) {
                return null;
            }
        } catch (Exception e) {
            // unreadable header: refused below
        }
        return "signature verification failed";
    }

    /** {"tcert": Base64 of the PEM of a certificate for the given Base64 public key PEM}. */
    private synchronized JsonElement issueTCert(String pubkey) throws RpcError {
        try {
            Object o = new PEMParser(new StringReader(new String(Base64.getDecoder().decode(pubkey),
                    StandardCharsets.UTF_8))).readObject();
            SubjectPublicKeyInfo spki = o instanceof X509CertificateHolder ? ((X509CertificateHolder) o).getSubjectPublicKeyInfo()
                    : o instanceof PEMKeyPair ? ((PEMKeyPair) o).getPublicKeyInfo() : (SubjectPublicKeyInfo) o;
            long now = System.currentTimeMillis();
            X509CertificateHolder cert = new X509v3CertificateBuilder(new X500Name("CN=stand-in node CA"),
                    BigInteger.valueOf(++serial), new Date(now - 3_600_000L), new Date(now + 365L * 86_400_000L),
                    new X500Name("CN=tcert " + serial), spki)
                    .build(new JcaContentSignerBuilder("SHA256withECDSA").build(caKey.getPrivate()));
            StringWriter w = new StringWriter();
            try (PemWriter pw = new PemWriter(w)) {
                pw.writeObject(new PemObject("CERTIFICATE", cert.getEncoded()));
            }
            return Chain.json("tcert", Base64.getEncoder().encodeToString(w.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new RpcError(-32602, "bad pubkey: " + e);
        }
    }

    private static SSLContext tls(String keyPem, String certPem, String caPem) throws Exception {
        PrivateKey key;
        try (PEMParser p = new PEMParser(new FileReader(keyPem))) {
            Object o = p.readObject();
            JcaPEMKeyConverter c = new JcaPEMKeyConverter();
            key = c.getPrivateKey(o instanceof PEMKeyPair ? ((PEMKeyPair) o).getPrivateKeyInfo() : (PrivateKeyInfo) o);
        }
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        char[] pw = "node".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        try (InputStream in = new FileInputStream(certPem)) {
            ks.setKeyEntry("node", key, pw, cf.generateCertificates(in).toArray(new Certificate[0]));
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        TrustManagerFactory tmf = null;
        if (caPem != null) {
            KeyStore ts = KeyStore.getInstance("PKCS12");
            ts.load(null, null);
            try (InputStream in = new FileInputStream(caPem)) {
                int i = 0;
                for (Certificate c : cf.generateCertificates(in)) {
                    ts.setCertificateEntry("ca" + i++, c);
                }
            }
            tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ts);
        }
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), tmf == null ? null : tmf.getTrustManagers(), null);
        return ctx;
    }
}
