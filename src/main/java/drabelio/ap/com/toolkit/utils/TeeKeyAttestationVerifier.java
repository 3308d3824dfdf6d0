/*
 * Checks an Android key attestation: a certificate chain passed as Base64 DER strings, leaf first
 * and root last, plus an optional expected challenge. verify decodes the chain and records names
 * and dates in ChainInfo. It then requires each certificate to be signed by the next one, and the
 * root's public key to be in TRUSTED_ROOT_KEYS. Next it decodes the leaf's attestation extension
 * with BouncyCastle into an AttestationData, compares its challenge, and has
 * evaluateSecurityStatus reduce it to a VerificationResult that passes only for a non-software
 * key, a verified boot state and a locked device. The only shared state is TRUSTED_ROOT_KEYS, a
 * package-visible CopyOnWriteArraySet that other code can change while verify reads it; problems
 * come back as failed results, not exceptions.
 */
package drabelio.ap.com.toolkit.utils;

import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DEROctetString;

/**
 * Holds only static members; callers enter through verify or verifySimple, and every other method
 * is a helper reached from verify.
 */
public class TeeKeyAttestationVerifier {

    private static final String TAG = "TeeKeyAttestationVerifier";

    // Attestation Extension OID
    private static final String ATTESTATION_OID = "1.3.6.1.4.1.11129.2.1.17";

    // Google hardware attestation root key (SubjectPublicKeyInfo)
    private static final String GOOGLE_ROOT_PUBLIC_KEY =
            "MIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIICCgKCAgEAr7bHgiuxpwHsK7Qui8xU" +
            "FmOr75gvMsd/dTEDDJdSSxtf6An7xyqpRR90PL2abxM1dEqlXnf2tqw1Ne4Xwl5j" +
            "lRfdnJLmN0pTy/4lj4/7tv0Sk3iiKkypnEUtR6WfMgH0QZfKHM1+di+y9TFRtv6y" +
            "//0rb+T+W8a9nsNL/ggjnar86461qO0rOs2cXjp3kOG1FEJ5MVmFmBGtnrKpa73X" +
            "pXyTqRxB/M0n1n/W9nGqC4FSYa04T6N5RIZGBN2z2MT5IKGbFlbC8UrW0DxW7AYI" +
            "mQQcHtGl/m00QLVWutHQoVJYnFPlXTcHYvASLu+RhhsbDmxMgJJ0mcDpvsC4PjvB" +
            "+TxywElgS70vE0XmLD+OJtvsBslHZvPBKCOdT0MS+tgSOIfga+z1Z1g7+DVagf7q" +
            "uvmag8jfPioyKvxnK/EgsTUVi2ghzq8wm27ud/mIM7AY2qEORR8Go3TVB4HzWQgp" +
            "Zrt3i5MIlCaY504LzSRiigHCzAPlHws+W0rB5N+er5/2pJKnfBSDiCiFAVtCLOZ7" +
            "gLiMm0jhO2B6tUXHI/+MRPjy02i59lINMRRev56GKtcd9qO/0kUJWdZTdA2XoS82" +
            "ixPvZtXQpUpuL12ab+9EaDK8Z4RHJYYfCT3Q5vNAXaiWQ+8PTWm2QgBR/bkwSWc+" +
            "NpUFgNPN9PvQi8WEg5UmAGMCAwEAAQ==";

    // Keys (SubjectPublicKeyInfo, Base64) of the attestation roots a chain is trusted to end at
    static final Set<String> TRUSTED_ROOT_KEYS = new CopyOnWriteArraySet<>(Collections.singleton(GOOGLE_ROOT_PUBLIC_KEY));

    // Key characteristic tags
    private static final int TAG_PURPOSE = 1;
    /**
     * These numbers are matched against the tag number of each tagged entry in an
     * AuthorizationList; tags listed in the switch without handling are named there only to keep
     * them out of the unknown-tag log line.
     */
    private static final int TAG_ALGORITHM = 2;
    private static final int TAG_KEY_SIZE = 3;
    private static final int TAG_DIGEST = 5;
    private static final int TAG_PADDING = 6;
    private static final int TAG_ECCURVE = 10;
    private static final int TAG_RSA_PUBLIC_KEY = 12;
    private static final int TAG_EC_PUBLIC_KEY = 11;
    private static final int TAG_ALL_APPLICATIONS = 600;
    private static final int TAG_APPLICATION_ID = 601;
    private static final int TAG_CREATION_DATE_TIME = 701;
    private static final int TAG_ORIGIN = 702;
    private static final int TAG_ROLLBACK_RESISTANCE = 703;
    private static final int TAG_ROOT_OF_TRUST = 704;
    private static final int TAG_OS_VERSION = 705;
    private static final int TAG_OS_PATCH_LEVEL = 706;
    private static final int TAG_VENDOR_PATCH_LEVEL = 710;
    private static final int TAG_BOOT_PATCH_LEVEL = 711;

    // AuthorizationList tags
    private static final int TAG_NO_AUTH_REQUIRED = 503;
    private static final int TAG_USER_AUTH_TYPE = 504;
    private static final int TAG_AUTH_TIMEOUT = 505;
    private static final int TAG_ALLOW_WHILE_ON_BODY = 506;
    private static final int TAG_TRUSTED_USER_PRESENCE_REQUIRED = 507;
    private static final int TAG_TRUSTED_CONFIRMATION_REQUIRED = 508;
    private static final int TAG_UNLOCKED_DEVICE_REQUIRED = 509;

    // Security Level
    private static final int TAG_SECURITY_LEVEL = 718;
    private static final int TAG_ATTESTATION_SECURITY_LEVEL = 719;

    // Time tags
    private static final int TAG_ACTIVE_DATE_TIME = 401;
    private static final int TAG_ORIGINATION_EXPIRE_DATE_TIME = 402;
    private static final int TAG_USAGE_EXPIRE_DATE_TIME = 403;

    // Attestation tags
    private static final int TAG_ATTESTATION_CHALLENGE = 708;
    private static final int TAG_ATTESTATION_APPLICATION_ID = 709;

    // Security level enum
    public enum SecurityLevel {
        /**
         * UNKNOWN carries -1, the same value AttestationData uses for a level that was never
         * parsed, so an absent level and an unrecognised one both map to UNKNOWN.
         */
        UNKNOWN(-1, "Unknown"),
        SOFTWARE(0, "Software"),
        TRUSTED_ENVIRONMENT(1, "TEE"),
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

        public static SecurityLevel fromValue(int value) {
            // Linear scan over the constants; a value with no match, for example 5, yields UNKNOWN
            // rather than throwing.
            for (SecurityLevel level : values()) {
                if (level.value == value) {
                    return level;
                }
            }
            return UNKNOWN;
        }
    }

    // Verified boot state enum
    public enum BootState {
        /**
         * Constants are keyed by a lowercase string, not by the attestation's integer;
         * evaluateSecurityStatus maps the integers 0 to 3 onto them itself, and this string is
         * what appears in warnings and attestationInfo.
         */
        UNKNOWN("unknown"),
        VERIFIED("verified"),
        SELF_SIGNED("self_signed"),
        UNVERIFIED("unverified"),
        FAILED("failed");

        private final String value;

        BootState(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public static BootState fromValue(String value) {
            // A null or unmatched string gives UNKNOWN; matching ignores case, so "Verified" finds
            // VERIFIED.
            if (value == null) return UNKNOWN;
            for (BootState state : values()) {
                if (state.value.equalsIgnoreCase(value)) {
                    return state;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * Verification result
     */
    public static class VerificationResult {
        /**
         * Immutable outcome of verify. When verified is false, errorMessage says why; on the
         * attestation path it holds the collected warnings instead, and is null exactly when
         * verified is true.
         */
        public final boolean verified;
        public final SecurityLevel securityLevel;
        public final BootState bootState;
        /**
         * True if either the TEE-enforced flag or the RootOfTrust flag said locked.
         */
        public final boolean deviceLocked;
        /**
         * The OS patch level string built by the parsers, for example "999-12"; vendor and boot
         * patch levels are not carried in the result.
         */
        public final String patchLevel;
        public final String errorMessage;
        public final ChainInfo chainInfo;

        public VerificationResult(
                boolean verified,
                SecurityLevel securityLevel,
                BootState bootState,
                boolean deviceLocked,
                String patchLevel,
                String errorMessage,
                ChainInfo chainInfo) {
            this.verified = verified;
            this.securityLevel = securityLevel;
            this.bootState = bootState;
            this.deviceLocked = deviceLocked;
            this.patchLevel = patchLevel;
            this.errorMessage = errorMessage;
            this.chainInfo = chainInfo;
        }

        public static VerificationResult success(
                SecurityLevel securityLevel,
                BootState bootState,
                boolean deviceLocked,
                String patchLevel,
                ChainInfo chainInfo) {
            // Leaves errorMessage null, matching the rule that a passing result carries no
            // message.
            return new VerificationResult(true, securityLevel, bootState,
                    deviceLocked, patchLevel, null, chainInfo);
        }

        public static VerificationResult failure(String error) {
            // Failures carry no chain info and no patch level, so callers must null-check
            // chainInfo and patchLevel before use.
            return new VerificationResult(false, SecurityLevel.UNKNOWN, BootState.UNKNOWN,
                    false, null, error, null);
        }

        @Override
        public String toString() {
            if (!verified) {
                return "Verification FAILED: " + errorMessage;
            }
            // A passing result prints its four status fields; chain details stay in
            // chainInfo.toSummary.
            return String.format("Verification PASSED: SecurityLevel=%s, BootState=%s, DeviceLocked=%s, PatchLevel=%s",
                    securityLevel, bootState, deviceLocked, patchLevel);
        }
    }

    /**
     * Certificate chain info
     */
    public static class ChainInfo {
        /**
         * Parallel arrays indexed by chain position, 0 being the leaf and chainLength - 1 the
         * root; each must hold at least chainLength entries, since toSummary indexes them up to
         * that bound.
         */
        public final int chainLength;
        public final String[] subjectDNs;
        public final String[] issuerDNs;
        public final BigInteger[] serialNumbers;
        public final Date[] notBeforeDates;
        public final Date[] notAfterDates;
        public final boolean[] isSelfSigned;
        public final String attestationInfo;

        public ChainInfo(
                int chainLength,
                String[] subjectDNs,
                String[] issuerDNs,
                BigInteger[] serialNumbers,
                Date[] notBeforeDates,
                Date[] notAfterDates,
                boolean[] isSelfSigned,
                String attestationInfo) {
            this.chainLength = chainLength;
            this.subjectDNs = subjectDNs;
            this.issuerDNs = issuerDNs;
            this.serialNumbers = serialNumbers;
            this.notBeforeDates = notBeforeDates;
            this.notAfterDates = notAfterDates;
            this.isSelfSigned = isSelfSigned;
            this.attestationInfo = attestationInfo;
        }

        /**
         * Prints subject, issuer and the self-signed flag per certificate; serial numbers and
         * validity dates are stored but not printed. The attestation line appears only once
         * evaluateSecurityStatus has set attestationInfo.
         */
        public String toSummary() {
            StringBuilder sb = new StringBuilder();
            sb.append("Certificate Chain (").append(chainLength).append(" certificates):\n");
            for (int i = 0; i < chainLength; i++) {
                sb.append(String.format("  [%d] %s\n", i, subjectDNs[i]));
                sb.append(String.format("      Issuer: %s\n", issuerDNs[i]));
                sb.append(String.format("      Self-signed: %s\n", isSelfSigned[i]));
            }
            if (attestationInfo != null) {
                sb.append("  Attestation Extension: ").append(attestationInfo).append("\n");
            }
            return sb.toString();
        }
    }

    /**
     * Attestation data
     */
    private static class AttestationData {
        /**
         * A value of -1 marks an integer field never found in the extension, and the string and
         * byte fields stay null the same way. deviceLocked and verifiedBootState come from
         * top-level positions or a TEE-enforced RootOfTrust. The rootOfTrust pair takes whatever
         * RootOfTrust was parsed last, and evaluateSecurityStatus falls back from the main fields
         * to that pair.
         */
        int version = -1;
        int securityLevel = -1;
        int attestationSecurityLevel = -1;
        boolean rootOfTrustDeviceLocked = false;
        int rootOfTrustBootState = -1;
        int verifiedBootState = -1;
        byte[] challenge;
        String osVersionStr;
        String osPatchLevel;
        String vendorPatchLevel;
        String bootPatchLevel;
        String verifiedBootKey;
        String verifiedBootHash;
        String applicationId;
        boolean deviceLocked = false;
        long creationDateTime = -1;
        boolean individualAttestation = false;

        /**
         * Filled by splitting the packed OS version integer into decimal groups; stays -1 if no
         * version was seen.
         */
        int osVersion = -1;
        int osVersionMinor = -1;
        int osVersionPatch = -1;

        @Override
        public String toString() {
            // The rootOfTrust fields, challenge, boot key and application id are left out of this
            // log text.
            return String.format(
                    "AttestationData{version=%d, securityLevel=%d (%s), attestationSecurityLevel=%d, " +
                            "bootState=%d, deviceLocked=%s, osVersion=%s, patchLevel=%s, " +
                            "vendorPatchLevel=%s, bootPatchLevel=%s}",
                    version, securityLevel, SecurityLevel.fromValue(securityLevel).getDescription(),
                    attestationSecurityLevel,
                    verifiedBootState, deviceLocked, osVersionStr, osPatchLevel,
                    vendorPatchLevel, bootPatchLevel);
        }
    }

    /**
     * Verify certificate chain
     */
    public static VerificationResult verify(String[] certChainBase64, byte[] expectedChallenge) {
        // A null or empty array is a failure before any parsing; every exception thrown below is
        // caught at the end and also becomes a failure, so this method does not throw for bad
        // input.
        if (certChainBase64 == null || certChainBase64.length == 0) {
            return VerificationResult.failure("Certificate chain is empty");
        }

        Log.d(TAG, "Starting verification with " + certChainBase64.length + " certificates");

        try {
            // 1. Parse certificates
            List<X509Certificate> certificates = new ArrayList<>();
            for (int i = 0; i < certChainBase64.length; i++) {
                // A string that is not valid Base64 throws IllegalArgumentException, and bytes
                // that are not a certificate make generateCertificate throw; both end in the catch
                // below. The array must be ordered leaf to root, because later steps read index 0
                // as the leaf and the last entry as the root.
                byte[] certBytes = Base64.decode(certChainBase64[i], Base64.NO_WRAP);
                CertificateFactory factory = CertificateFactory.getInstance("X.509");
                ByteArrayInputStream inputStream = new ByteArrayInputStream(certBytes);
                X509Certificate cert = (X509Certificate) factory.generateCertificate(inputStream);
                certificates.add(cert);
                Log.d(TAG, "Parsed certificate[" + i + "]: " + cert.getSubjectX500Principal().getName());
            }

            // 2. Build chain info
            ChainInfo chainInfo = buildChainInfo(certificates);

            // 3. Verify certificate chain validity, and that its root holds a trusted attestation root key
            if (!verifyCertificateChain(certificates)) {
                return VerificationResult.failure("Certificate chain signature verification failed");
            }
            // The root key is compared as NO_WRAP Base64 of its encoded SubjectPublicKeyInfo, so
            // entries in TRUSTED_ROOT_KEYS must be stored in exactly that form, with no line
            // breaks. This lookup, not the self-signature test in verifyCertificateChain, decides
            // whether the chain is trusted.
            X509Certificate rootCert = certificates.get(certificates.size() - 1);
            if (!TRUSTED_ROOT_KEYS.contains(Base64.encodeToString(rootCert.getPublicKey().getEncoded(), Base64.NO_WRAP))) {
                return VerificationResult.failure("Root certificate is not a trusted attestation root");
            }

            // 4. Parse Attestation Extension
            X509Certificate leafCert = certificates.get(0);
            // Only the leaf is searched for the extension. A null result covers both an absent
            // extension and one that failed to parse, and both lead to verifyBasic, which never
            // reports success.
            AttestationData attestationData = parseAttestationExtension(leafCert);

            if (attestationData == null) {
                Log.w(TAG, "No Attestation Extension found, using basic verification");
                // No Attestation Extension, perform basic verification
                return verifyBasic(leafCert, expectedChallenge, chainInfo);
            }

            // 5. Verify challenge; a mismatch fails when a challenge is expected
            if (!verifyChallenge(expectedChallenge, attestationData.challenge)) {
                // Reached when the challenges differ. With an expected challenge this fails; with
                // none expected, it means the attestation carried a challenge, since two nulls
                // would have matched, and it only logs.
                if (expectedChallenge != null) {
                    return VerificationResult.failure("Attestation challenge mismatch");
                }
                Log.w(TAG, "Challenge verification failed (may be expected if challenge not set)");
            }

            // 6. Evaluate security status
            return evaluateSecurityStatus(attestationData, chainInfo);

        } catch (Exception e) {
            // The exception message is copied into errorMessage and may be null, giving the text
            // "Verification error: null".
            Log.e(TAG, "Verification error", e);
            return VerificationResult.failure("Verification error: " + e.getMessage());
        }
    }

    /**
     * Verification without an expected challenge
     */
    public static VerificationResult verifySimple(String[] certChainBase64) {
        // Passes a null challenge, so a challenge present in the attestation is tolerated with
        // only a log warning.
        return verify(certChainBase64, null);
    }

    /**
     * Basic verification (no Attestation Extension)
     */
    private static VerificationResult verifyBasic(
            X509Certificate leafCert,
            byte[] expectedChallenge,
            ChainInfo chainInfo) throws Exception {

        // Verify certificate validity
        Date now = new Date();
        // Only the leaf's validity period is tested here, against the device clock at call time.
        if (now.before(leafCert.getNotBefore()) || now.after(leafCert.getNotAfter())) {
            return VerificationResult.failure("Certificate is expired or not yet valid");
        }

        // Verify certificate chain length
        if (chainInfo.chainLength < 3) {
            // A chain shorter than three only produces a log line; verifyCertificateChain has
            // already required at least two.
            Log.w(TAG, "Short certificate chain: " + chainInfo.chainLength);
        }

        // Nothing is attested without the extension, nor the expected challenge checked: not verified
        return new VerificationResult(
                false,
                SecurityLevel.UNKNOWN,
                BootState.UNKNOWN,
                false,
                null,
                "No valid Attestation Extension",
                chainInfo
        );
    }

    /**
     * Verify certificate chain signature
     */
    private static boolean verifyCertificateChain(List<X509Certificate> certificates) {
        // Requires at least two certificates, so a lone certificate is rejected before any
        // signature is checked. Each certificate at index i must verify under the public key of
        // the one at i + 1; a chain passed root first therefore fails at index 0.
        if (certificates.size() < 2) {
            Log.w(TAG, "Certificate chain too short: " + certificates.size());
            return false;
        }

        // The outer catch is a second net; a signature error for a single certificate is caught
        // inside the loop and returns false there.
        try {
            for (int i = 0; i < certificates.size() - 1; i++) {
                X509Certificate cert = certificates.get(i);
                X509Certificate issuer = certificates.get(i + 1);

                // Verify current certificate signature
                try {
                    cert.verify(issuer.getPublicKey());
                    Log.d(TAG, "Certificate[" + i + "] verified by [" + (i + 1) + "]");
                } catch (Exception e) {
                    Log.e(TAG, "Certificate[" + i + "] verification failed: " + e.getMessage());
                    return false;
                }
            }

            // Verify root certificate (self-signed)
            X509Certificate root = certificates.get(certificates.size() - 1);
            try {
                // A failed self-signature check on the root is only logged and leaves the result
                // true; trust comes from the root key lookup in verify.
                root.verify(root.getPublicKey());
                Log.d(TAG, "Root certificate is self-signed");
            } catch (Exception e) {
                Log.w(TAG, "Root certificate may not be self-signed");
            }

            return true;
        } catch (Exception e) {
            Log.e(TAG, "Certificate chain verification error", e);
            return false;
        }
    }

    /**
     * Verify challenge value
     */
    private static boolean verifyChallenge(byte[] expectedChallenge, byte[] actualChallenge) {
        // Two nulls count as a match, exactly one null does not: expected null with actual {1}
        // gives false.
        if (expectedChallenge == null || actualChallenge == null) {
            // Passes only if both are null
            return expectedChallenge == actualChallenge;
        }
        // Arrays of different length compare unequal; otherwise every byte must match.
        return MessageDigest.isEqual(expectedChallenge, actualChallenge);
    }

    /**
     * Build certificate chain info
     */
    private static ChainInfo buildChainInfo(List<X509Certificate> certificates) {
        // Copies each certificate's names, serial and validity dates into parallel arrays in chain
        // order. attestationInfo starts null and is filled only on the attestation path.
        int size = certificates.size();
        String[] subjectDNs = new String[size];
        String[] issuerDNs = new String[size];
        BigInteger[] serialNumbers = new BigInteger[size];
        Date[] notBeforeDates = new Date[size];
        Date[] notAfterDates = new Date[size];
        boolean[] isSelfSigned = new boolean[size];

        for (int i = 0; i < size; i++) {
            X509Certificate cert = certificates.get(i);
            subjectDNs[i] = cert.getSubjectX500Principal().getName();
            issuerDNs[i] = cert.getIssuerX500Principal().getName();
            serialNumbers[i] = cert.getSerialNumber();
            notBeforeDates[i] = cert.getNotBefore();
            notAfterDates[i] = cert.getNotAfter();
            // Self-signed here means the subject and issuer names are equal; no signature is
            // checked, so this flag can disagree with the signature test in
            // verifyCertificateChain.
            isSelfSigned[i] = cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal());
        }

        return new ChainInfo(
                size, subjectDNs, issuerDNs, serialNumbers,
                notBeforeDates, notAfterDates, isSelfSigned, null
        );
    }

    /**
     * Parse Attestation Extension
     */
    private static AttestationData parseAttestationExtension(X509Certificate cert) {
        try {
            // getExtensionValue returns the DER of the extension's OCTET STRING wrapper, which is
            // why two decode steps follow.
            byte[] extensionValue = cert.getExtensionValue(ATTESTATION_OID);
            if (extensionValue == null) {
                Log.w(TAG, "No Attestation Extension found in certificate");
                return null;
            }

            Log.d(TAG, "Attestation Extension found, length: " + extensionValue.length);

            // Parse DER-encoded Attestation Extension value
            // Extension value is wrapped in an OCTET STRING - unwrap it first
            ASN1Primitive primitive = decodeASN1(extensionValue);
            if (!(primitive instanceof ASN1OctetString)) {
                Log.e(TAG, "Expected OCTET STRING for extension value");
                return null;
            }

            ASN1OctetString octetString = (ASN1OctetString) primitive;
            byte[] derBytes = octetString.getOctets();

            // Now decode the KeyDescription SEQUENCE
            ASN1Sequence keyDescription = (ASN1Sequence) decodeASN1(derBytes);
            // The cast throws ClassCastException if the inner value is not a SEQUENCE; the catch
            // at the end turns that into a null result.
            AttestationData data = new AttestationData();

            // Iterate through all elements to find the actual structure
            for (int i = 0; i < keyDescription.size(); i++) {
                // Fields are recognised by ASN.1 type together with position in the KeyDescription
                // sequence: an ENUMERATED at index 1 is the security level, and an OCTET STRING at
                // 4 or 6 is the challenge. An element of a known type at an unlisted position
                // changes nothing.
                ASN1Encodable element = keyDescription.getObjectAt(i);

                if (element instanceof ASN1Integer) {
                    BigInteger value = ((ASN1Integer) element).getValue();
                    // Try to identify the field based on context and value
                    if (i == 0 && value.intValue() <= 1) {
                        // Index 0 is read as the version only when it is at most 1; a larger
                        // integer at index 0 matches no later branch and is dropped.
                        data.version = value.intValue();
                        Log.d(TAG, "Parsed version: " + data.version);
                    } else if (i == 7 || hasTag(keyDescription, i, TAG_OS_VERSION)) {
                        int v = value.intValue();
                        // The integer packs major, minor and patch as decimal groups: 110203 gives
                        // 110203 / 10000 = 11, (110203 / 100) % 100 = 2 and 110203 % 100 = 3, so
                        // "11.2.3".
                        data.osVersion = v / 10000;
                        data.osVersionMinor = (v / 100) % 100;
                        data.osVersionPatch = v % 100;
                        data.osVersionStr = data.osVersion + "." + data.osVersionMinor + "." + data.osVersionPatch;
                        Log.d(TAG, "Parsed osVersion: " + data.osVersionStr);
                    } else if (i == 8 || hasTag(keyDescription, i, TAG_OS_PATCH_LEVEL)) {
                        // two-digit month format
                        int v = value.intValue();
                        // The last two decimal digits become the second field: 99912 gives
                        // "999-12", and 1505 gives "15-05" because %02d pads with a zero.
                        data.osPatchLevel = String.format("%d-%02d", v / 100, v % 100);
                        Log.d(TAG, "Parsed osPatchLevel: " + data.osPatchLevel);
                    } else if (hasTag(keyDescription, i, TAG_VENDOR_PATCH_LEVEL)) {
                        // two-digit month format
                        int v = value.intValue();
                        data.vendorPatchLevel = String.format("%d-%02d", v / 100, v % 100);
                        Log.d(TAG, "Parsed vendorPatchLevel: " + data.vendorPatchLevel);
                    } else if (hasTag(keyDescription, i, TAG_BOOT_PATCH_LEVEL)) {
                        // two-digit month format
                        int v = value.intValue();
                        data.bootPatchLevel = String.format("%d-%02d", v / 100, v % 100);
                        Log.d(TAG, "Parsed bootPatchLevel: " + data.bootPatchLevel);
                    }
                } else if (element instanceof ASN1Enumerated) {
                    int value = ((ASN1Enumerated) element).getValue().intValue();
                    // An ENUMERATED at index 1 is the security level and one at index 10 the boot
                    // state; both may later be overwritten by tagged values in an
                    // AuthorizationList.
                    if (i == 1) {
                        data.securityLevel = value;
                        Log.d(TAG, "Parsed securityLevel: " + data.securityLevel + " -> " + SecurityLevel.fromValue(value).getDescription());
                    } else if (i == 10 || hasTag(keyDescription, i, -1)) {
                        data.verifiedBootState = value;
                        Log.d(TAG, "Parsed verifiedBootState: " + data.verifiedBootState);
                    } else if (hasTag(keyDescription, i, -2)) {
                        data.attestationSecurityLevel = value;
                        Log.d(TAG, "Parsed attestationSecurityLevel: " + data.attestationSecurityLevel);
                    }
                } else if (element instanceof ASN1Sequence) {
                    // This is either RootOfTrust or AuthorizationList
                    ASN1Sequence seqElement = (ASN1Sequence) element;
                    // A nested SEQUENCE of 2 to 4 elements starting with an OCTET STRING is taken
                    // as RootOfTrust; any other SEQUENCE goes to parseAuthorizationList with its
                    // position, which decides whether its RootOfTrust counts as TEE-enforced. A
                    // top-level RootOfTrust is parsed with isTee false, so it fills only the
                    // rootOfTrust fields.
                    if (isRootOfTrust(seqElement)) {
                        parseRootOfTrust(seqElement, data, false);
                        Log.d(TAG, "Parsed RootOfTrust (top-level)");
                    } else {
                        parseAuthorizationList(seqElement, data, i);
                        Log.d(TAG, "Parsed AuthorizationList at index " + i);
                    }
                } else if (element instanceof ASN1Boolean) {
                    boolean value = ((ASN1Boolean) element).isTrue();
                    // A BOOLEAN at index 9 writes the same lock field as a TEE-enforced
                    // RootOfTrust; whichever is processed later wins.
                    if (i == 9) {
                        data.deviceLocked = value;
                        Log.d(TAG, "Parsed deviceLocked: " + data.deviceLocked);
                    } else if (hasTag(keyDescription, i, -3)) {
                        data.individualAttestation = value;
                        Log.d(TAG, "Parsed individualAttestation: " + data.individualAttestation);
                    }
                } else if (element instanceof DEROctetString) {
                    byte[] value = ((DEROctetString) element).getOctets();
                    // OCTET STRINGs at index 4 and 6 both write the challenge, so when both exist
                    // the one at 6 remains; a challenge tag found in a later AuthorizationList
                    // overwrites it again.
                    if (i == 4 || i == 6) {
                        data.challenge = value;
                        Log.d(TAG, "Parsed attestationChallenge: " + bytesToHex(value));
                    } else if (hasTag(keyDescription, i, TAG_APPLICATION_ID)) {
                        data.applicationId = bytesToHex(value);
                        Log.d(TAG, "Parsed applicationId: " + data.applicationId);
                    }
                }
            }

            Log.d(TAG, "Parsed Attestation Data: " + data);
            return data;

        } catch (Exception e) {
            // Any exception here discards everything parsed so far and returns null, which verify
            // treats like a missing extension.
            Log.e(TAG, "Failed to parse Attestation Extension", e);
            return null;
        }
    }

    /**
     * Decode ASN.1 data
     */
    private static ASN1Primitive decodeASN1(byte[] data) throws IOException {
        // Reads only the first object in the bytes; anything after it is not examined.
        // try-with-resources closes the stream.
        try (ASN1InputStream asn1InputStream = new ASN1InputStream(data)) {
            return asn1InputStream.readObject();
        }
    }

    /**
     * Check if sequence is RootOfTrust
     * RootOfTrust typically has: verifiedBootKey (Hash), deviceLocked (Boolean), verifiedBootState (Enumerated)
     */
    private static boolean isRootOfTrust(ASN1Sequence seq) {
        // A shape test only: size 2 to 4 and a first element that is an OCTET STRING. The types of
        // later elements are not checked, so any sequence of that shape is accepted.
        if (seq.size() < 2 || seq.size() > 4) {
            return false;
        }
        // First element should be OCTET STRING for verifiedBootKey/Hash
        if (!(seq.getObjectAt(0) instanceof ASN1OctetString)) {
            return false;
        }
        return true;
    }

    /**
     * Parse RootOfTrust
     *
     * @param seq The RootOfTrust sequence
     * @param data The AttestationData to populate
     * @param isTee If true, deviceLocked and verifiedBootState are also stored as the main values
     */
    private static void parseRootOfTrust(ASN1Sequence seq, AttestationData data, boolean isTee) {
        // Walks elements by type, not position. OCTET STRINGs fill verifiedBootKey first and
        // verifiedBootHash after; verifiedBootKey is shared across calls, so the key of a second
        // RootOfTrust lands in verifiedBootHash. The lock flag and boot state always go to the
        // rootOfTrust fields and, when isTee is set, to the main ones too. An exception is logged
        // and keeps whatever was filled so far.
        try {
            Log.d(TAG, "  Parsing RootOfTrust (tee=" + isTee + ", size=" + seq.size() + ")");
            for (int i = 0; i < seq.size(); i++) {
                ASN1Encodable element = seq.getObjectAt(i);
                Log.d(TAG, "    RootOfTrust element[" + i + "]: " + element.getClass().getSimpleName());

                if (element instanceof ASN1OctetString) {
                    byte[] value = ((ASN1OctetString) element).getOctets();
                    Log.d(TAG, "    verifiedBootKey/Hash: " + bytesToHex(value));
                    if (data.verifiedBootKey == null) {
                        data.verifiedBootKey = bytesToHex(value);
                    } else {
                        data.verifiedBootHash = bytesToHex(value);
                    }
                } else if (element instanceof ASN1Boolean) {
                    boolean value = ((ASN1Boolean) element).isTrue();
                    Log.d(TAG, "    deviceLocked: " + value);
                    data.rootOfTrustDeviceLocked = value;
                    if (isTee) {
                        data.deviceLocked = value;
                    }
                } else if (element instanceof ASN1Enumerated) {
                    int value = ((ASN1Enumerated) element).getValue().intValue();
                    Log.d(TAG, "    verifiedBootState: " + value);
                    data.rootOfTrustBootState = value;
                    if (isTee) {
                        data.verifiedBootState = value;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to parse RootOfTrust", e);
        }
    }

    /**
     * Parse AuthorizationList (a sequence of tagged objects)
     * @param seq The AuthorizationList sequence
     * @param data The AttestationData to populate
     * @param index The index of this AuthorizationList in the parent sequence
     */
    private static void parseAuthorizationList(ASN1Sequence seq, AttestationData data, int index) {
        // Copies the tags it knows from a list of tagged entries into data, skipping untagged
        // elements. Lists are handled in the order they appear, so when a tag is present in
        // several lists, or was also set positionally, the value processed last wins.
        try {
            // Check if this is teeEnforced (index == 7)
            boolean isTeeEnforced = (index == 7);
            // Only a list at position 7 of the KeyDescription passes isTee to parseRootOfTrust;
            // the RootOfTrust of any other list fills just the rootOfTrust fields.
            Log.d(TAG, "Parsing AuthorizationList (index=" + index + ", isTee=" + isTeeEnforced + ")");

            for (int i = 0; i < seq.size(); i++) {
                ASN1Encodable element = seq.getObjectAt(i);

                // AuthorizationList uses tagged objects
                if (element instanceof ASN1TaggedObject) {
                    ASN1TaggedObject taggedObj = (ASN1TaggedObject) element;
                    int tagNo = taggedObj.getTagNo();
                    // getBaseObject gives the object inside the tag; each case checks its type and
                    // skips a value of another type without error.
                    ASN1Object objValue = taggedObj.getBaseObject();

                    Log.d(TAG, "  Tag " + tagNo + " in list " + index);

                    switch (tagNo) {
                        case TAG_PURPOSE:
                        case TAG_ALGORITHM:
                        case TAG_KEY_SIZE:
                        case TAG_DIGEST:
                        case TAG_PADDING:
                        case TAG_ECCURVE:
                        case TAG_ALL_APPLICATIONS:
                            break;
                        case TAG_APPLICATION_ID:
                            if (objValue instanceof ASN1OctetString) {
                                data.applicationId = bytesToHex(((ASN1OctetString) objValue).getOctets());
                            }
                            break;
                        case TAG_ATTESTATION_CHALLENGE:
                            if (objValue instanceof ASN1OctetString) {
                                data.challenge = ((ASN1OctetString) objValue).getOctets();
                                Log.d(TAG, "  Found challenge in AuthorizationList");
                            }
                            break;
                        case TAG_ATTESTATION_APPLICATION_ID:
                            break;
                        case TAG_CREATION_DATE_TIME:
                            if (objValue instanceof ASN1Integer) {
                                // Stored as the raw integer with no unit conversion; longValue
                                // keeps values beyond the int range that intValue would cut off.
                                data.creationDateTime = ((ASN1Integer) objValue).getValue().longValue();
                            }
                            break;
                        case TAG_ORIGIN:
                        case TAG_ROLLBACK_RESISTANCE:
                            break;
                        case TAG_ROOT_OF_TRUST:
                            if (objValue instanceof ASN1Sequence) {
                                // Pass isTeeEnforced to indicate if this is the inner (TEE) or outer (software) version
                                parseRootOfTrust((ASN1Sequence) objValue, data, isTeeEnforced);
                            }
                            break;
                        case TAG_OS_VERSION:
                            if (objValue instanceof ASN1Integer) {
                                int v = ((ASN1Integer) objValue).getValue().intValue();
                                // Same decimal split as the positional parse: 90000 gives "9.0.0".
                                data.osVersion = v / 10000;
                                data.osVersionMinor = (v / 100) % 100;
                                data.osVersionPatch = v % 100;
                                data.osVersionStr = data.osVersion + "." + data.osVersionMinor + "." + data.osVersionPatch;
                            }
                            break;
                        case TAG_OS_PATCH_LEVEL:
                            if (objValue instanceof ASN1Integer) {
                                int v = ((ASN1Integer) objValue).getValue().intValue();
                                data.osPatchLevel = String.format("%d-%02d", v / 100, v % 100);
                            }
                            break;
                        case TAG_VENDOR_PATCH_LEVEL:
                            if (objValue instanceof ASN1Integer) {
                                int v = ((ASN1Integer) objValue).getValue().intValue();
                                data.vendorPatchLevel = String.format("%d-%02d", v / 100, v % 100);
                            }
                            break;
                        case TAG_BOOT_PATCH_LEVEL:
                            if (objValue instanceof ASN1Integer) {
                                int v = ((ASN1Integer) objValue).getValue().intValue();
                                data.bootPatchLevel = String.format("%d-%02d", v / 100, v % 100);
                            }
                            break;
                        // Overwrites the security level read from index 1 of the KeyDescription,
                        // because lists are reached after that index.
                        case TAG_SECURITY_LEVEL:
                            if (objValue instanceof ASN1Enumerated) {
                                data.securityLevel = ((ASN1Enumerated) objValue).getValue().intValue();
                                Log.d(TAG, "  Found securityLevel in AuthorizationList: " + data.securityLevel);
                            }
                            break;
                        case TAG_ATTESTATION_SECURITY_LEVEL:
                            if (objValue instanceof ASN1Enumerated) {
                                data.attestationSecurityLevel = ((ASN1Enumerated) objValue).getValue().intValue();
                                Log.d(TAG, "  Found attestationSecurityLevel in AuthorizationList: " + data.attestationSecurityLevel);
                            }
                            break;
                        case TAG_NO_AUTH_REQUIRED:
                        case TAG_USER_AUTH_TYPE:
                        case TAG_AUTH_TIMEOUT:
                        case TAG_ALLOW_WHILE_ON_BODY:
                        case TAG_TRUSTED_USER_PRESENCE_REQUIRED:
                        case TAG_TRUSTED_CONFIRMATION_REQUIRED:
                        case TAG_UNLOCKED_DEVICE_REQUIRED:
                            break;
                        default:
                            Log.d(TAG, "Unknown AuthorizationList tag: " + tagNo);
                            break;
                    }
                }
            }
        } catch (Exception e) {
            // An exception stops this list part-way, keeping the tags already copied, while the
            // outer loop in parseAttestationExtension continues.
            Log.e(TAG, "Failed to parse AuthorizationList", e);
        }
    }

    /**
     * Check if sequence has specified tag (simplified: always returns false)
     */
    private static boolean hasTag(ASN1Sequence sequence, int index, int tag) {
        if (index >= 0) {
            sequence.size();
        }
        return false;
    }

    /**
     * Evaluate security status
     */
    private static VerificationResult evaluateSecurityStatus(AttestationData data, ChainInfo chainInfo) {
        // The boot state uses the main value and falls back to the RootOfTrust value only when the
        // main one was never set. Example: verifiedBootState -1 with rootOfTrustBootState 0 gives
        // VERIFIED.
        SecurityLevel secLevel = SecurityLevel.fromValue(data.securityLevel);
        // Get verified boot state - prefer teeEnforced, fallback to rootOfTrust
        int bootStateValue = data.verifiedBootState;
        if (bootStateValue < 0 && data.rootOfTrustBootState >= 0) {
            bootStateValue = data.rootOfTrustBootState;
        }
        BootState bootState = BootState.UNKNOWN;
        // Integers outside 0 to 3, including -1 when neither source was found, stay UNKNOWN and so
        // fail the VERIFIED requirement.
        switch (bootStateValue) {
            case 0: bootState = BootState.VERIFIED; break;
            case 1: bootState = BootState.SELF_SIGNED; break;
            case 2: bootState = BootState.UNVERIFIED; break;
            case 3: bootState = BootState.FAILED; break;
        }

        // The initial true is replaced by the combined condition below. The warnings follow the
        // same three conditions, so the warning text is empty exactly when verified ends true.
        boolean verified = true;
        StringBuilder warnings = new StringBuilder();

        // Check 1: Security level must be TEE or StrongBox
        if (secLevel == SecurityLevel.SOFTWARE) {
            warnings.append("Software-only key. ");
        }

        // Check 2: Boot state must be VERIFIED
        if (bootState != BootState.VERIFIED) {
            warnings.append("Boot state not verified: " + bootState.getValue() + ". ");
        }

        // Check 3: Device should be locked
        // Check both teeEnforced deviceLocked and RootOfTrust deviceLocked
        boolean locked = data.deviceLocked;
        // Locked if either source says locked; the fallback only ever turns false into true.
        if (!locked && data.rootOfTrustDeviceLocked) {
            locked = data.rootOfTrustDeviceLocked;
        }
        if (!locked) {
            warnings.append("Device is unlocked. ");
        }

        // Overall verification status
        verified = secLevel != SecurityLevel.SOFTWARE
                && bootState == BootState.VERIFIED
                && locked;

        // Build detailed info
        String attestationInfo = String.format(
                "SecurityLevel=%s, BootState=%s, DeviceLocked=%s, PatchLevel=%s",
                secLevel.getDescription(),
                bootState.getValue(),
                locked,
                data.osPatchLevel
        );

        // Create new ChainInfo with attestation info
        chainInfo = new ChainInfo(
                chainInfo.chainLength,
                chainInfo.subjectDNs,
                chainInfo.issuerDNs,
                chainInfo.serialNumbers,
                chainInfo.notBeforeDates,
                chainInfo.notAfterDates,
                chainInfo.isSelfSigned,
                attestationInfo
        );

        // The warnings become errorMessage, so a null message here means the result passed.
        String warningStr = warnings.length() > 0 ? warnings.toString() : null;
        Log.d(TAG, "Evaluating security status: securityLevel=" + data.securityLevel 
                + ", bootState=" + bootStateValue 
                + ", deviceLocked=" + locked);
        if (warningStr != null) {
            Log.w(TAG, "Verification warnings: " + warningStr);
        }

        // The ChainInfo passed in here is a rebuilt copy because ChainInfo's fields are final. It
        // shares the arrays from buildChainInfo and only adds attestationInfo.
        return new VerificationResult(
                verified,
                secLevel,
                bootState,
                locked,
                data.osPatchLevel,
                warningStr,
                chainInfo
        );
    }

    /**
     * Convert bytes to hex string
     */
    private static String bytesToHex(byte[] bytes) {
        // Writes two lowercase hex digits per byte; %02x formats a negative byte as its unsigned
        // value, so {0x0A, (byte) 0xFF} gives "0aff". Null gives null, and an empty array gives an
        // empty string.
        if (bytes == null) return null;
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
