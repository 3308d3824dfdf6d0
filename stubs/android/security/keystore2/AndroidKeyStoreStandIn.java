// Stand-in for the device's AndroidKeyStore (TEE key store with key attestation, no StrongBox): EC keys in memory, certificate chain from a stand-in attestation root.
package android.security.keystore2;

import android.os.Build;
import android.os.SystemProperties;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.security.keystore.StrongBoxUnavailableException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AndroidKeyStoreStandIn extends java.security.Provider {

    public static final String NAME = "AndroidKeyStore";
    private static final String ATTESTATION_OID = "1.3.6.1.4.1.11129.2.1.17";
    private static final java.security.Provider BC = new BouncyCastleProvider();
    private static final Map<String, KeyStore.PrivateKeyEntry> ENTRIES = new ConcurrentHashMap<>();
    private static final Map<String, Date> CREATED = new ConcurrentHashMap<>();
    private static KeyPair intermediateKey;
    private static X509Certificate rootCert;
    private static X509Certificate intermediateCert;

    public AndroidKeyStoreStandIn() {
        super(NAME, "1.0", "AndroidKeyStore stand-in");
        put("KeyStore." + NAME, Store.class.getName());
        // Only EC key pairs are registered. The platform's AndroidKeyStore provider also offers
        // RSA key pairs and symmetric key generators, so those getInstance calls fail here.
        put("KeyPairGenerator." + KeyProperties.KEY_ALGORITHM_EC, Generator.class.getName());
    }

    /** Registers the provider, replacing one registered earlier under the same name. */
    public static void install() {
        Security.removeProvider(NAME);
        Security.addProvider(new AndroidKeyStoreStandIn());
    }

    public static final class Generator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new IllegalArgumentException("Use a KeyGenParameterSpec");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("Unsupported params: " + params);
            }
            spec = (KeyGenParameterSpec) params;
        }

        @Override
        public KeyPair generateKeyPair() {
            if (spec.isStrongBoxBacked()) {
                throw new StrongBoxUnavailableException("No StrongBox on this device");
            }
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", BC);
                AlgorithmParameterSpec curve = spec.getAlgorithmParameterSpec();
                if (curve != null) {
                    generator.initialize(curve);
                }
                KeyPair keyPair = generator.generateKeyPair();
                X500Name subject = new X500Name(spec.getCertificateSubject().getName());
                byte[] challenge = spec.getAttestationChallenge();
                Certificate[] chain;
                if (challenge == null) {
                    // Without a challenge the key gets a self-signed certificate and no attestation.
                    chain = new Certificate[] {certificate(subject, subject, keyPair.getPublic(), keyPair.getPrivate(), null)};
                } else {
                    ensureRoot();
                    X500Name issuer = X500Name.getInstance(intermediateCert.getSubjectX500Principal().getEncoded());
                    chain = new Certificate[] {certificate(subject, issuer, keyPair.getPublic(), intermediateKey.getPrivate(),
                            keyDescription(challenge)), intermediateCert, rootCert};
                }
                ENTRIES.put(spec.getKeystoreAlias(), new KeyStore.PrivateKeyEntry(keyPair.getPrivate(), chain));
                CREATED.put(spec.getKeystoreAlias(), new Date());
                return keyPair;
            } catch (Exception e) {
                throw new ProviderException("Failed to generate key pair", e);
            }
        }

        private X509Certificate certificate(X500Name subject, X500Name issuer, PublicKey publicKey, PrivateKey signer,
                                            ASN1Encodable attestation) throws Exception {
            X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer, spec.getCertificateSerialNumber(),
                    spec.getCertificateNotBefore(), spec.getCertificateNotAfter(), subject, publicKey);
            if (attestation != null) {
                builder.addExtension(new ASN1ObjectIdentifier(ATTESTATION_OID), false, attestation);
            }
            return new JcaX509CertificateConverter().getCertificate(
                    builder.build(new JcaContentSignerBuilder("SHA256withECDSA").setProvider(BC).build(signer)));
        }

        /**
         * The attestation record: TEE level, the challenge, and the device state read from the
         * boot properties (ro.boot.verifiedbootstate, ro.boot.vbmeta.device_state/digest) and Build.
         */
        private ASN1Encodable keyDescription(byte[] challenge) {
            ASN1EncodableVector software = new ASN1EncodableVector();
            software.add(new DERTaggedObject(true, 701, new ASN1Integer(System.currentTimeMillis())));

            ASN1EncodableVector tee = new ASN1EncodableVector();
            tee.add(new DERTaggedObject(true, 1, new DERSet(purposes())));
            tee.add(new DERTaggedObject(true, 2, new ASN1Integer(3)));
            tee.add(new DERTaggedObject(true, 3, new ASN1Integer(256)));
            if (spec.isDigestsSpecified()) {
                ASN1EncodableVector digests = new ASN1EncodableVector();
                for (String digest : spec.getDigests()) {
                    digests.add(new ASN1Integer(KeyProperties.DIGEST_SHA512.equals(digest) ? 6 : 4));
                }
                tee.add(new DERTaggedObject(true, 5, new DERSet(digests)));
            }
            tee.add(new DERTaggedObject(true, 10, new ASN1Integer(1)));
            if (!spec.isUserAuthenticationRequired()) {
                tee.add(new DERTaggedObject(true, 503, DERNull.INSTANCE));
            }
            tee.add(new DERTaggedObject(true, 702, new ASN1Integer(0)));
            tee.add(new DERTaggedObject(true, 704, rootOfTrust()));
            tee.add(new DERTaggedObject(true, 705, new ASN1Integer(osVersion())));
            tee.add(new DERTaggedObject(true, 706, new ASN1Integer(patchLevel())));

            ASN1EncodableVector description = new ASN1EncodableVector();
            description.add(new ASN1Integer(300));
            description.add(new ASN1Enumerated(1));
            description.add(new ASN1Integer(300));
            description.add(new ASN1Enumerated(1));
            description.add(new DEROctetString(challenge));
            description.add(new DEROctetString(new byte[0]));
            description.add(new DERSequence(software));
            description.add(new DERSequence(tee));
            return new DERSequence(description);
        }

        private ASN1EncodableVector purposes() {
            ASN1EncodableVector purposes = new ASN1EncodableVector();
            if ((spec.getPurposes() & KeyProperties.PURPOSE_SIGN) != 0) {
                purposes.add(new ASN1Integer(2));
            }
            if ((spec.getPurposes() & KeyProperties.PURPOSE_VERIFY) != 0) {
                purposes.add(new ASN1Integer(3));
            }
            return purposes;
        }

        private DERSequence rootOfTrust() {
            String state = SystemProperties.get("ro.boot.verifiedbootstate", "");
            int bootState = "green".equals(state) ? 0 : "yellow".equals(state) ? 1 : "red".equals(state) ? 3 : 2;
            boolean locked = "locked".equals(SystemProperties.get("ro.boot.vbmeta.device_state", ""));
            ASN1EncodableVector root = new ASN1EncodableVector();
            root.add(new DEROctetString(new byte[32]));
            root.add(ASN1Boolean.getInstance(locked));
            root.add(new ASN1Enumerated(bootState));
            root.add(new DEROctetString(hex(SystemProperties.get("ro.boot.vbmeta.digest", ""))));
            return new DERSequence(root);
        }

        /** "15" gives 150000 and "14.1.2" gives 140102. */
        private int osVersion() {
            String[] parts = Build.VERSION.RELEASE.split("\\.");
            int version = 0;
            for (int i = 0; i < 3; i++) {
                version = version * 100 + (i < parts.length ? Integer.parseInt(parts[i].replaceAll("\\D", "0")) : 0);
            }
            return version;
        }

        /** "2024-08-05" gives 202408. */
        private int patchLevel() {
            String patch = Build.VERSION.SECURITY_PATCH;
            return patch.length() >= 7 ? Integer.parseInt(patch.substring(0, 4) + patch.substring(5, 7)) : 0;
        }
    }

    private static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /** The key of the stand-in's attestation root, which a host may trust as a device vendor's root. */
    public static PublicKey rootKey() throws Exception {
        ensureRoot();
        return rootCert.getPublicKey();
    }

    /**
     * The root and intermediate keys are generated once per JVM, so chains from separate runs
     * never share a root. A device's chains end in a fixed, provisioned root.
     */
    private static synchronized void ensureRoot() throws Exception {
        if (rootCert != null) {
            return;
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", BC);
        generator.initialize(256);
        KeyPair rootKey = generator.generateKeyPair();
        intermediateKey = generator.generateKeyPair();
        X500Name root = new X500Name("CN=Key Attestation Root (stand-in)");
        X500Name intermediate = new X500Name("CN=Key Attestation Intermediate (stand-in)");
        Date from = new Date(System.currentTimeMillis() - 86400000L);
        Date to = new Date(System.currentTimeMillis() + 3650L * 86400000L);
        JcaX509CertificateConverter converter = new JcaX509CertificateConverter();
        rootCert = converter.getCertificate(new JcaX509v3CertificateBuilder(root, BigInteger.ONE, from, to, root,
                rootKey.getPublic()).build(new JcaContentSignerBuilder("SHA256withECDSA").setProvider(BC).build(rootKey.getPrivate())));
        intermediateCert = converter.getCertificate(new JcaX509v3CertificateBuilder(root, BigInteger.TWO, from, to,
                intermediate, intermediateKey.getPublic()).build(new JcaContentSignerBuilder("SHA256withECDSA").setProvider(BC).build(rootKey.getPrivate())));
    }

    public static final class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            KeyStore.PrivateKeyEntry entry = ENTRIES.get(alias);
            return entry != null ? entry.getPrivateKey() : null;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            KeyStore.PrivateKeyEntry entry = ENTRIES.get(alias);
            return entry != null ? entry.getCertificateChain() : null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            KeyStore.PrivateKeyEntry entry = ENTRIES.get(alias);
            return entry != null ? entry.getCertificate() : null;
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam) {
            return ENTRIES.get(alias);
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return CREATED.get(alias);
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            // Importing a key throws here, whereas the platform store accepts imported private
            // keys given a KeyProtection.
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            // A trusted certificate entry throws here, whereas the platform store can hold
            // certificate-only entries.
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineDeleteEntry(String alias) {
            ENTRIES.remove(alias);
            CREATED.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(ENTRIES.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return ENTRIES.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            // This returns null for every certificate, whereas the platform store searches its
            // entries for one that matches.
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }
    }
}
