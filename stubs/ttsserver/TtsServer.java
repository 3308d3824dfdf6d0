// Stands for the text-to-speech server that TTSRESTFUL calls (HTTPS, port 443, GET /stream/v1/tts): answers with the tone speech (tonespeech) of the text as 16 kHz mono 16-bit PCM and refuses a request with no token; its certificate is self-signed.
package ttsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import tonespeech.ToneSpeech;

public final class TtsServer {
    public static final String HOST = "nls-gateway-ap-southeast-1.aliyuncs.com";
    public static final int PORT = 443;
    private static final char[] PASSWORD = "tts".toCharArray();

    private static HttpsServer server;
    private static X509Certificate certificate;

    private TtsServer() {
    }

    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        X500Name name = new X500Name("CN=" + HOST);
        long now = System.currentTimeMillis();
        // The certificate chains to no public root, unlike the real service's. Clients accept it
        // only through trustingSocketFactory, not with the default trust store.
        certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
            BigInteger.valueOf(now), new Date(now - 86400000L), new Date(now + 365 * 86400000L), name, keys.getPublic())
            .addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.dNSName, HOST)))
            .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setKeyEntry("tts", keys.getPrivate(), PASSWORD, new Certificate[]{certificate});
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/stream/v1/tts", TtsServer::serve);
        server.start();
    }

    /** A socket factory that trusts this server's certificate, and no other. */
    public static SSLSocketFactory trustingSocketFactory() throws Exception {
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("tts", certificate);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trustManagers.getTrustManagers(), null);
        return context.getSocketFactory();
    }

    private static void serve(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String token = query.get("token");
        String text = query.getOrDefault("text", "");
        byte[] body;
        try (OutputStream out = exchange.getResponseBody()) {
            // Any non-empty token is accepted. It is never checked against an issued token, as the
            // real service would check it.
            if (token == null || token.isEmpty()) {
                System.out.println("tts: refused, no token: text=\"" + text + "\"");
                body = "{\"status\":40000001,\"message\":\"token is missing\"}".getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(403, body.length);
            } else {
                System.out.println("tts: token=" + token + " text=\"" + text + "\"");
                // Only token and text are read. Any format, sample rate or voice asked for is
                // ignored, and the answer is always tone speech as 16 kHz mono 16-bit PCM rather
                // than spoken audio.
                body = ToneSpeech.speak(text);
                // The client takes this content type for any audio format it asks for.
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                exchange.sendResponseHeaders(200, body.length);
            }
            out.write(body);
        }
    }
}
