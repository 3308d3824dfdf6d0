/*
 * Creates an EC key in the Android KeyStore with an attestation challenge, reads back its
 * certificate chain and returns it as Base64 strings in an AttestationResult. The result also
 * holds the challenge and the security level of the strategy that worked. performAttestationSync
 * tries up to three key-generation strategies in order: StrongBox, then the TEE-labelled spec with
 * SHA-256/512, then SHA-256 only. It deletes each temporary key after use. performAttestation runs
 * this either on the caller's thread or on a worker thread that posts the outcome to the main
 * looper. Checking the chain is handed to TeeKeyAttestationVerifier, and diagnose writes a
 * readable report of the same key-generation steps.
 */
package drabelio.ap.com.toolkit.utils;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.util.Map;

public class TeeKeyAttestationHelper {

    private static final String TAG = "TeeKeyAttestation";
    private static final String KEYSTORE_PROVIDER = "AndroidKeyStore";
    private static final String KEY_ALIAS_PREFIX = "drabelio_attestation_";
    /**
     * Used only by diagnose for its random challenge. performAttestation uses the caller's string
     * bytes, which can be any length.
     */
    private static final int CHALLENGE_SIZE_BYTES = 32;

    /**
     * The int values are the ones stored in AttestationResult.securityLevel and written to the
     * JSON and map forms.
     */
    public enum SecurityLevel {
        SOFTWARE(0, "Software"),
        TEE(1, "TEE"),
        STRONGBOX(2, "StrongBox");

        private final int value;
        private final String description;

        SecurityLevel(int value, String description) {
            this.value = value;
            this.description = description;
        }

        public int getValue() {
            return value;
        }

        public String getDescription() {
            return description;
        }

        /**
         * Unknown values fall back to SOFTWARE, so fromValue(5) returns SOFTWARE and its
         * description reads "Software".
         */
        public static SecurityLevel fromValue(int value) {
            for (SecurityLevel level : values()) {
                if (level.value == value) {
                    return level;
                }
            }
            return SOFTWARE;
        }
    }

    /**
     * A null certificateChain marks a failed attempt. In that case diagnosticError holds the
     * reason and securityLevel still names the strategy that was being tried.
     */
    public static class AttestationResult {
        public final String[] certificateChain;
        public final byte[] challenge;
        public final long timestamp;
        public final int securityLevel;
        public final String diagnosticError;

        /**
         * Defaults the level to TEE (value 1) and leaves diagnosticError null.
         */
        public AttestationResult(String[] certificateChain, byte[] challenge) {
            this(certificateChain, challenge, SecurityLevel.TEE.getValue(), null);
        }

        public AttestationResult(String[] certificateChain, byte[] challenge, int securityLevel) {
            this(certificateChain, challenge, securityLevel, null);
        }

        public AttestationResult(String[] certificateChain, byte[] challenge, int securityLevel, String diagnosticError) {
            this.certificateChain = certificateChain;
            this.challenge = challenge;
            // The timestamp records when the result object was built, which is just after the
            // certificate chain was read.
            this.timestamp = System.currentTimeMillis();
            this.securityLevel = securityLevel;
            this.diagnosticError = diagnosticError;
        }

        public SecurityLevel getSecurityLevel() {
            return SecurityLevel.fromValue(securityLevel);
        }

        /**
         * Builds the JSON by hand. Backslashes are escaped before quotes so that the backslash
         * added in front of a quote is not doubled again. The challenge and the certificates are
         * Base64 with NO_WRAP, so they contain no line breaks; a certificate that failed to encode
         * is written as null. diagnosticError appears only when it is set.
         */
        public String toJson() {
            StringBuilder json = new StringBuilder();
            json.append("{");
            json.append("\"timestamp\":").append(timestamp).append(",");
            json.append("\"securityLevel\":").append(securityLevel).append(",");
            json.append("\"securityLevelDesc\":\"").append(getSecurityLevel().getDescription()).append("\",");
            json.append("\"challenge\":\"").append(bytesToBase64(challenge)).append("\",");
            json.append("\"certificateChain\":[");
            if (certificateChain != null) {
                for (int i = 0; i < certificateChain.length; i++) {
                    if (i > 0) json.append(",");
                    if (certificateChain[i] == null) {
                        json.append("null");
                        continue;
                    }
                    json.append("\"").append(certificateChain[i].replace("\\", "\\\\").replace("\"", "\\\"")).append("\"");
                }
            }
            json.append("]");
            if (diagnosticError != null) {
                json.append(",\"diagnosticError\":\"").append(diagnosticError.replace("\\", "\\\\").replace("\"", "\\\"")).append("\"");
            }
            json.append("}");
            return json.toString();
        }

        /**
         * Unlike toJson, the certificateChain value here is the same array reference and may be
         * null. toJson instead writes an empty array for a null chain.
         */
        public Map<String, Object> toMap() {
            Map<String, Object> map = new java.util.HashMap<>();
            map.put("timestamp", timestamp);
            map.put("securityLevel", securityLevel);
            map.put("securityLevelDesc", getSecurityLevel().getDescription());
            map.put("challenge", bytesToBase64(challenge));
            map.put("certificateChain", certificateChain);
            if (diagnosticError != null) {
                map.put("diagnosticError", diagnosticError);
            }
            return map;
        }
    }

    /**
     * When passed to performAttestation, both methods are called on the main thread, and exactly
     * one of them is called per request.
     */
    public interface AttestationCallback {
        void onSuccess(AttestationResult result);
        void onError(String error);
    }

    public static boolean isSupported() {
        return true;
    }

    /**
     * Below API 28 this is false. On API 28 and above it only reports whether an EC
     * KeyPairGenerator for AndroidKeyStore can be created, without generating a key.
     */
    public static boolean isStrongBoxSupported() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return false;
        }
        try {
            KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, KEYSTORE_PROVIDER);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Each section catches its own exceptions and appends an error line, so one failure does not
     * stop the later sections. The outer catch also takes Errors, so a report string is always
     * returned.
     */
    public static String diagnose() {
        StringBuilder sb = new StringBuilder();
        
        try {
            sb.append("=== Key Attestation Diagnosis ===\n");
            sb.append("API Level: ").append(Build.VERSION.SDK_INT).append("\n");
            sb.append("Android Version: ").append(Build.VERSION.RELEASE).append("\n");
            sb.append("Device: ").append(Build.MANUFACTURER).append(" ").append(Build.MODEL).append("\n");
            sb.append("isSupported (API 24+): ").append(isSupported()).append("\n");
            sb.append("isStrongBoxSupported (API 28+): ").append(isStrongBoxSupported()).append("\n");
            
            try {
                KeyStore ks = KeyStore.getInstance(KEYSTORE_PROVIDER);
                ks.load(null);
                sb.append("KeyStore Provider: ").append(ks.getProvider().getName()).append("\n");
                sb.append("KeyStore Type: ").append(ks.getType()).append("\n");
            } catch (Exception e) {
                sb.append("KeyStore Error: ").append(e.getMessage()).append("\n");
            }
            
            sb.append("\n=== Simple Key Generation Test ===\n");
            // The StrongBox and TEE tests share this timestamped alias. The StrongBox key is
            // deleted right after it succeeds, and the TEE spec then creates a new key under the
            // same name.
            String testAlias = "drabelio_diag_test_" + System.currentTimeMillis();
            try {
                KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(
                        KeyProperties.KEY_ALGORITHM_EC, KEYSTORE_PROVIDER);
                
                android.security.keystore.KeyGenParameterSpec.Builder builder = 
                        new android.security.keystore.KeyGenParameterSpec.Builder(
                                testAlias,
                                KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                        .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                        .setDigests(KeyProperties.DIGEST_SHA256);
                
                // Skipped below API 28, so the report then has no StrongBox line.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    try {
                        builder.setIsStrongBoxBacked(true);
                        keyPairGenerator.initialize(builder.build());
                        keyPairGenerator.generateKeyPair();
                        sb.append("StrongBox: SUCCESS\n");
                        KeyStore ks = KeyStore.getInstance(KEYSTORE_PROVIDER);
                        ks.load(null);
                        ks.deleteEntry(testAlias);
                    } catch (Exception e) {
                        sb.append("StrongBox: FAILED - ").append(e.getMessage()).append("\n");
                    }
                }
                
                try {
                    // A fresh random 32-byte challenge, because this test only checks that
                    // attestation works and never returns the chain.
                    byte[] challenge = new byte[CHALLENGE_SIZE_BYTES];
                    new SecureRandom().nextBytes(challenge);
                    
                    android.security.keystore.KeyGenParameterSpec teeSpec =
                            new android.security.keystore.KeyGenParameterSpec.Builder(
                                    testAlias,
                                    KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                            .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                            .setDigests(KeyProperties.DIGEST_SHA256)
                            .setAttestationChallenge(challenge)
                            .build();
                    keyPairGenerator.initialize(teeSpec);
                    keyPairGenerator.generateKeyPair();
                    sb.append("TEE: SUCCESS\n");
                    
                    try {
                        KeyStore ks = KeyStore.getInstance(KEYSTORE_PROVIDER);
                        ks.load(null);
                        KeyStore.Entry entry = ks.getEntry(testAlias, null);
                        if (entry instanceof KeyStore.PrivateKeyEntry) {
                            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) entry;
                            java.security.cert.Certificate[] certs = privateKeyEntry.getCertificateChain();
                            // A null chain is reported as a count of 0 rather than failing.
                            int certCount = (certs != null) ? certs.length : 0;
                            sb.append("TEE Certificate Chain: ").append(certCount).append("\n");
                            if (certs != null && certCount > 0) {
                                for (int i = 0; i < certs.length; i++) {
                                    try {
                                        byte[] encoded = certs[i].getEncoded();
                                        int encodedLen = (encoded != null) ? encoded.length : 0;
                                        sb.append("TEE Cert[").append(i).append("]: OK, length=").append(encodedLen).append("\n");
                                    } catch (Exception e) {
                                        sb.append("TEE Cert[").append(i).append("]: FAILED - ").append(e.getMessage()).append("\n");
                                    }
                                }
                            }
                        } else {
                            sb.append("TEE Entry is not PrivateKeyEntry\n");
                        }
                    } catch (Exception e) {
                        sb.append("TEE Certificate Chain Error: ").append(e.getMessage()).append("\n");
                    }
                    
                    // A failing cleanup is reported as a TEE failure
                    KeyStore ks = KeyStore.getInstance(KEYSTORE_PROVIDER);
                    ks.load(null);
                    ks.deleteEntry(testAlias);
                } catch (Exception e) {
                    sb.append("TEE: FAILED - ").append(e.getMessage()).append("\n");
                }
            } catch (Exception e) {
                sb.append("Key Generation Error: ").append(e.getMessage()).append("\n");
            }
            
        } catch (Throwable e) {
            sb.append("Diagnosis error: ").append(e.getMessage()).append("\n");
        }
        
        return sb.toString();
    }

    public static AttestationResult performAttestation(String challengeString) {
        return performAttestation(challengeString, null);
    }

    /**
     * With a callback, the work runs on a new thread, null is returned at once, and the outcome is
     * posted to the main looper. A result counts as success only if its certificateChain is
     * non-null; otherwise onError gets diagnosticError, or "Attestation failed" if that is null.
     * Without a callback, the keystore work runs on the calling thread and the result is returned
     * directly.
     */
    public static AttestationResult performAttestation(String challengeString, AttestationCallback callback) {
        if (!isSupported()) {
            String error = "Key Attestation not supported: API < 24";
            Log.w(TAG, error);
            if (callback != null) {
                callback.onError(error);
            }
            return null;
        }

        if (callback != null) {
            new Thread(() -> {
                try {
                    AttestationResult result = performAttestationSync(challengeString);
                    new Handler(Looper.getMainLooper()).post(() -> {
                        if (result != null && result.certificateChain != null) {
                            callback.onSuccess(result);
                        } else {
                            String errMsg = (result != null && result.diagnosticError != null) 
                                    ? result.diagnosticError : "Attestation failed";
                            callback.onError(errMsg);
                        }
                    });
                } catch (Exception e) {
                    // The message is read before posting and may be null, for example when a null
                    // challengeString causes a NullPointerException.
                    String errorMsg = e.getMessage();
                    new Handler(Looper.getMainLooper()).post(() -> callback.onError(errorMsg));
                }
            }).start();
            return null;
        } else {
            return performAttestationSync(challengeString);
        }
    }

    /**
     * Outcomes per attempt: the first chain with at least one encoded certificate is returned with
     * that attempt's level. A key-generation exception or a null key pair moves on to the next
     * strategy. An empty chain or any other exception moves on only from attempt 0; at attempts 1
     * and 2 a failure result is returned at once. So the SHA-256-only spec runs only when key
     * generation itself fails for the SHA-256/512 spec. Example: StrongBox generation throws, then
     * attempt 1 yields a 3-certificate chain, and the result has level 1.
     */
    private static AttestationResult performAttestationSync(String challengeString) {
        Log.d(TAG, "=== Key Attestation Start ===");
        Log.d(TAG, "API Level: " + Build.VERSION.SDK_INT);
        Log.d(TAG, "isSupported: " + isSupported());
        Log.d(TAG, "isStrongBoxSupported: " + isStrongBoxSupported());
        
        // The challenge is the UTF-8 bytes of the string, so "abc" becomes 3 bytes. A null string
        // throws here, before any key is made.
        byte[] challenge = generateChallenge(challengeString);
        Log.d(TAG, "Generated challenge: " + bytesToHex(challenge));

        // Both arrays are indexed by attempt, and the last two strategies both report TEE (1).
        final String[] strategyNames = {"StrongBox", "TEE", "TEE-SHA256-only"};
        final SecurityLevel[] securityLevels = {SecurityLevel.STRONGBOX, SecurityLevel.TEE, SecurityLevel.TEE};

        for (int attempt = 0; attempt < 3; attempt++) {
            String strategyName = strategyNames[attempt];
            // The timestamp and the attempt number make the alias unique for each attempt. The
            // containsAlias check below still removes a leftover key with the same name before
            // generating.
            String keyAlias = KEY_ALIAS_PREFIX + System.currentTimeMillis() + "_" + attempt;

            Log.d(TAG, "Attempt " + (attempt + 1) + "/3: " + strategyName);

            KeyStore keyStore = null;
            try {
                keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER);
                keyStore.load(null);
                if (keyStore.containsAlias(keyAlias)) {
                    keyStore.deleteEntry(keyAlias);
                }

                KeyPair keyPair = null;
                try {
                    // Key-generation errors are caught here so that every attempt, including the
                    // later ones, can fall through to the next strategy.
                    keyPair = generateKeyPairWithStrategy(keyAlias, challenge, attempt);
                } catch (Exception e) {
                    Log.d(TAG, strategyName + " keyGen failed: " + e.getClass().getSimpleName() + ": " + e.getMessage());
                    safeDeleteKey(keyStore, keyAlias);
                    continue;
                }

                if (keyPair == null) {
                    Log.d(TAG, strategyName + " keyGen returned null, skipping");
                    safeDeleteKey(keyStore, keyAlias);
                    continue;
                }

                Log.d(TAG, strategyName + " key pair generated, getting cert chain...");
                java.security.cert.Certificate[] chain = null;
                try {
                    // getEntry is tried first. If it fails or does not return a PrivateKeyEntry,
                    // the direct getCertificateChain lookup below is used.
                    KeyStore.Entry entry = keyStore.getEntry(keyAlias, null);
                    if (entry instanceof KeyStore.PrivateKeyEntry) {
                        chain = ((KeyStore.PrivateKeyEntry) entry).getCertificateChain();
                    }
                } catch (Exception e) {
                    Log.d(TAG, "getEntry failed: " + e.getClass().getSimpleName() + ": " + e.getMessage());
                }

                if (chain == null) {
                    try {
                        chain = keyStore.getCertificateChain(keyAlias);
                    } catch (Exception e) {
                        Log.d(TAG, "getCertificateChain failed: " + e.getClass().getSimpleName() + ": " + e.getMessage());
                    }
                }

                if (chain != null && chain.length > 0) {
                    Log.d(TAG, strategyName + " cert chain length: " + chain.length);
                    String[] certChain = new String[chain.length];
                    
                    for (int i = 0; i < chain.length; i++) {
                        try {
                            byte[] encoded = chain[i].getEncoded();
                            // NO_WRAP keeps each certificate on one line, which toJson depends on.
                            certChain[i] = (encoded != null)
                                    ? Base64.encodeToString(encoded, Base64.NO_WRAP) : null;
                        } catch (Exception e) {
                            Log.e(TAG, "Cert[" + i + "] encode failed: " + e.getMessage());
                            certChain[i] = null;
                        }
                    }
                    
                    // Succeed as soon as at least one certificate could be encoded
                    for (String s : certChain) {
                        if (s != null) {
                            safeDeleteKey(keyStore, keyAlias);
                            Log.d(TAG, "Attestation completed with " + strategyName);
                            return new AttestationResult(certChain, challenge, securityLevels[attempt].getValue());
                        }
                    }
                    
                    // Reached only when every certificate failed to encode. The attempt stops here
                    // without trying the remaining strategies.
                    safeDeleteKey(keyStore, keyAlias);
                    return new AttestationResult(null, challenge, securityLevels[attempt].getValue(),
                            "All certs encode failed");
                }

                Log.d(TAG, strategyName + " cert chain is null/empty");
                safeDeleteKey(keyStore, keyAlias);
                
                // Only StrongBox gets another strategy after an empty chain.
                if (attempt == 0) {
                    Log.d(TAG, "StrongBox cert chain failed, will retry with TEE...");
                    continue;
                }
                return new AttestationResult(null, challenge, securityLevels[attempt].getValue(),
                        "CertChain null after " + strategyName);

            } catch (Exception e) {
                Log.e(TAG, strategyName + " attempt failed", e);
                safeDeleteKey(keyStore, keyAlias);
                // As with an empty chain, only a StrongBox exception leads to another attempt.
                if (attempt == 0) continue;
                return new AttestationResult(null, challenge, securityLevels[attempt].getValue(),
                        e.getClass().getSimpleName() + ": " + e.getMessage());
            }
        }

        // Reached only when every attempt ended by continuing, which for attempts 1 and 2 means
        // key generation threw or returned null.
        return new AttestationResult(null, challenge, SecurityLevel.TEE.getValue(),
                "All strategies failed (StrongBox/TEE/TEE-SHA256)");
    }

    /**
     * Every strategy shares a P-256 key, the attestation challenge and no user-authentication
     * requirement; the strategy number only changes the digests and the StrongBox flag. Below API
     * 28, strategy 0 builds the same spec as strategy 1. A number outside 0 to 2 leaves no digests
     * set.
     */
    private static KeyPair generateKeyPairWithStrategy(String keyAlias, byte[] challenge, int strategy) throws Exception {
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_EC, KEYSTORE_PROVIDER);

        android.security.keystore.KeyGenParameterSpec.Builder builder = new android.security.keystore.KeyGenParameterSpec.Builder(
                keyAlias,
                KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                .setAttestationChallenge(challenge)
                .setUserAuthenticationRequired(false);

        switch (strategy) {
            case 0: // StrongBox
                builder.setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    builder.setIsStrongBoxBacked(true);
                }
                break;
            case 1: // TEE with SHA-256/512
                builder.setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512);
                break;
            case 2: // TEE with SHA-256 only
                builder.setDigests(KeyProperties.DIGEST_SHA256);
                break;
        }

        keyPairGenerator.initialize(builder.build());
        return keyPairGenerator.generateKeyPair();
    }

    /**
     * All errors are swallowed so that cleanup never replaces the result or the error already
     * being reported.
     */
    private static void safeDeleteKey(KeyStore keyStore, String keyAlias) {
        try {
            if (keyStore != null && keyAlias != null && keyStore.containsAlias(keyAlias)) {
                keyStore.deleteEntry(keyAlias);
            }
        } catch (Exception e) {
        }
    }

    private static byte[] generateChallenge(String challengeString) {
        return challengeString.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * For a Byte argument, %02x prints the unsigned value, so the bytes {0x0a, -1} become "0aff".
     */
    private static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    public static String bytesToBase64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    public static byte[] base64ToBytes(String base64) {
        return Base64.decode(base64, Base64.NO_WRAP);
    }

    public interface AttestationWithVerificationCallback {
        void onComplete(AttestationResult attestationResult, TeeKeyAttestationVerifier.VerificationResult verificationResult);
    }

    /**
     * With a null callback, attestation still runs synchronously on the calling thread and its
     * result is discarded.
     */
    public static void performAttestationWithVerification(String challengeString,
                                                          AttestationWithVerificationCallback callback) {
        if (callback == null) {
            Log.w(TAG, "Callback is null, skipping verification");
            performAttestation(challengeString, null);
            return;
        }

        performAttestation(challengeString, new AttestationCallback() {
            @Override
            public void onSuccess(AttestationResult result) {
                // Runs on the main thread, because performAttestation posts onSuccess there.
                TeeKeyAttestationVerifier.VerificationResult verificationResult =
                        TeeKeyAttestationVerifier.verify(result.certificateChain, result.challenge);
                callback.onComplete(result, verificationResult);
            }

            @Override
            public void onError(String error) {
                // On error no AttestationResult exists, so callback.onComplete gets null for it
                // together with a failure VerificationResult that carries the message.
                callback.onComplete(null, TeeKeyAttestationVerifier.VerificationResult.failure(
                        error != null ? error : "Attestation failed"));
            }
        });
    }

    public static TeeKeyAttestationVerifier.VerificationResult verifyCertificateChain(
            String[] certificateChain, byte[] expectedChallenge) {
        return TeeKeyAttestationVerifier.verify(certificateChain, expectedChallenge);
    }

    public static TeeKeyAttestationVerifier.VerificationResult verifyCertificateChainSimple(
            String[] certificateChain) {
        return TeeKeyAttestationVerifier.verify(certificateChain, null);
    }
}
