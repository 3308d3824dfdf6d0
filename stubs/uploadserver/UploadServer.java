// Stands for the SDK's upload server: takes a packed NFC blob over HTTP on loopback, opens and checks it, answers with a product result code.
package uploadserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.jmrtd.lds.SODFile;
import org.jmrtd.lds.icao.DG1File;
import org.jmrtd.lds.icao.DG2File;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * POST /upload with {bisToken, contentSig, content (Base64)}. The content is the sealed AES key
 * (length first), the UTF-8 flag and the blob. The server checks that the token is one it issued
 * for a session (issueToken) and the signature, opens the key with its RSA private key, decrypts
 * and unzips the blob, and checks the NFC elements: a face image, the person info of a document not
 * yet expired, and when the security element is there, that the SOD hashes match DG1 and DG2, that
 * DG1 names the same document and DG2 holds the same face. It answers 1001 when all hold, else 1002
 * with the reason in subCode.
 */
public class UploadServer {

    public static final int PASS = 1001;
    public static final int REFUSED = 1002;

    private final KeyPair keyPair;
    private final Set<String> tokens = new HashSet<>();
    private HttpServer server;
    private int port;
    private int received;
    private String lastDocumentNumber;

    public UploadServer() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keyPair = generator.generateKeyPair();
    }

    /**
     * Listens on loopback; a restart keeps the port of the first start.
     */
    public synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/upload", this::handle);
        server.start();
        port = server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public synchronized boolean isRunning() {
        return server != null;
    }

    public String getUrl() {
        return "http://localhost:" + port + "/upload";
    }

    /**
     * The public key in the form ConfigCenter takes (Base64 X.509).
     */
    public String getPublicKey() {
        return Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded());
    }

    /**
     * A new session token, the one the session's upload must carry.
     */
    public synchronized String issueToken() {
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        return token;
    }

    public synchronized int getReceived() {
        return received;
    }

    public synchronized String getLastDocumentNumber() {
        return lastDocumentNumber;
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject answer = new JSONObject();
        try {
            JSONObject request = JSON.parseObject(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            synchronized (this) {
                received++;
            }
            String reason = check(request);
            answer.put("productRetCode", reason == null ? PASS : REFUSED);
            answer.put("subCode", reason == null ? "OK" : reason);
            answer.put("subMsg", reason == null ? "passed" : "refused: " + reason);
        } catch (RuntimeException e) {
            answer.put("productRetCode", REFUSED);
            answer.put("subCode", "BAD_REQUEST");
            answer.put("subMsg", String.valueOf(e.getMessage()));
        }
        byte[] body = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Null when the upload passes, else the reason.
     */
    private String check(JSONObject request) {
        synchronized (this) {
            if (!tokens.contains(request.getString("bisToken"))) {
                return "BAD_TOKEN";
            }
        }
        byte[] content = Base64.getDecoder().decode(request.getString("content"));
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(content);
            if (!Base64.getEncoder().encodeToString(digest).equals(request.getString("contentSig"))) {
                return "SIGNATURE_MISMATCH";
            }
        } catch (GeneralSecurityException e) {
            return "SIGNATURE_MISMATCH";
        }
        JSONObject blob;
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(content));
            byte[] sealedKey = new byte[in.readInt()];
            in.readFully(sealedKey);
            boolean utf8 = in.readBoolean();
            byte[] sealed = readAll(in);
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
            byte[] aesKey = rsa.doFinal(sealedKey);
            Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
            aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(new byte[16]));
            byte[] data = aes.doFinal(sealed);
            if (data.length > 2 && data[0] == (byte) 0x1F && data[1] == (byte) 0x8B) {
                data = readAll(new GZIPInputStream(new ByteArrayInputStream(data)));
            }
            if (!utf8) {
                return "NOT_UTF8";
            }
            blob = JSON.parseObject(new String(data, StandardCharsets.UTF_8));
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            return "CANNOT_OPEN";
        }
        JSONObject meta = blob.getJSONObject("meta");
        JSONObject body = blob.getJSONObject("blob");
        if (meta == null || !"znfc".equals(meta.getString("type")) || body == null
                || !"2.0".equals(body.getString("blobVersion"))) {
            return "NOT_NFC_BLOB";
        }
        Map<String, byte[]> elements = new HashMap<>();
        JSONArray list = body.getJSONArray("blobElem");
        for (int i = 0; list != null && i < list.size(); i++) {
            JSONObject elem = list.getJSONObject(i);
            elements.put(elem.getString("subType"), elem.getBytes("content"));
        }
        byte[] face = elements.get("faceImage");
        byte[] personBytes = elements.get("personInfo");
        if (face == null || face.length == 0) {
            return "NO_FACE_IMAGE";
        }
        if (personBytes == null) {
            return "NO_PERSON_INFO";
        }
        JSONObject person = JSON.parseObject(new String(personBytes, StandardCharsets.UTF_8));
        String documentNumber = person.getString("DOCUMENT_NUMBER");
        if (documentNumber == null) {
            return "NO_DOCUMENT_NUMBER";
        }
        String expiry = person.getString("DATE_OF_EXPIRY");
        if (expiry == null || !expiry.matches("[0-9]{6}")
                || LocalDate.parse("20" + expiry, DateTimeFormatter.BASIC_ISO_DATE).isBefore(LocalDate.now())) {
            return "DOCUMENT_EXPIRED";
        }
        byte[] securityBytes = elements.get("security");
        if (securityBytes != null) {
            String reason = checkSecurity(JSON.parseObject(new String(securityBytes, StandardCharsets.UTF_8)),
                    documentNumber, face);
            if (reason != null) {
                return reason;
            }
        }
        synchronized (this) {
            lastDocumentNumber = documentNumber;
        }
        return null;
    }

    private static String checkSecurity(JSONObject security, String documentNumber, byte[] face) {
        try {
            byte[] dg1 = Base64.getDecoder().decode(security.getString("dg1"));
            byte[] dg2 = Base64.getDecoder().decode(security.getString("dg2"));
            SODFile sod = new SODFile(new ByteArrayInputStream(Base64.getDecoder().decode(security.getString("sod"))));
            MessageDigest digest = MessageDigest.getInstance(sod.getDigestAlgorithm());
            Map<Integer, byte[]> hashes = sod.getDataGroupHashes();
            if (!Arrays.equals(hashes.get(1), digest.digest(dg1)) || !Arrays.equals(hashes.get(2), digest.digest(dg2))) {
                return "SOD_HASH_MISMATCH";
            }
            if (!documentNumber.equals(new DG1File(new ByteArrayInputStream(dg1)).getMRZInfo().getDocumentNumber())) {
                return "DOCUMENT_MISMATCH";
            }
            byte[] chipFace = readAll(new DG2File(new ByteArrayInputStream(dg2)).getFaceInfos().get(0)
                    .getFaceImageInfos().get(0).getImageInputStream());
            if (!Arrays.equals(chipFace, face)) {
                return "FACE_MISMATCH";
            }
            return null;
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            return "BAD_SECURITY";
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
