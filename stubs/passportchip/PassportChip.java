// Stands for the NFC chip of an ICAO 9303 passport: BAC, secure messaging and file reads over a document the run supplies.
package passportchip;

import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import net.sf.scuba.data.Gender;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.jmrtd.PassportService;
import org.jmrtd.Util;
import org.jmrtd.lds.LDSFile;
import org.jmrtd.lds.SODFile;
import org.jmrtd.lds.icao.COMFile;
import org.jmrtd.lds.icao.DG1File;
import org.jmrtd.lds.icao.DG2File;
import org.jmrtd.lds.icao.MRZInfo;
import org.jmrtd.lds.iso19794.FaceImageInfo;
import org.jmrtd.lds.iso19794.FaceInfo;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.imageio.ImageIO;

/**
 * The chip holds EF.COM, DG1 (the MRZ), DG2 (the face image as JPEG) and EF.SOD (SHA-256 hashes of
 * DG1 and DG2, signed by a document signer key made for the chip), built with jmrtd's LDS classes.
 * After SELECT of the eMRTD applet it answers GET CHALLENGE and EXTERNAL AUTHENTICATE with the
 * keys of its own MRZ; a terminal with other keys gets 6300. Then it takes only secure messaging
 * (3DES, retail MAC, send sequence counter): SELECT of a file and READ BINARY (B0, and B1 for
 * offsets past 32767). A present chip is reached through the Tag that present() gives.
 */
public class PassportChip {

    private static final byte[] APPLET_AID = {(byte) 0xA0, 0x00, 0x00, 0x02, 0x47, 0x10, 0x01};

    private static final Map<String, PassportChip> PRESENT = new HashMap<>();

    private final Map<Short, byte[]> files = new HashMap<>();
    private final SecretKey kEnc;
    private final SecretKey kMac;
    private final SecureRandom random = new SecureRandom();

    private boolean appletSelected;
    private byte[] rndIcc;
    private SecretKey ksEnc;
    private SecretKey ksMac;
    private long ssc;
    private byte[] selected;

    /**
     * Dates as YYMMDD, gender "M", "F" or other, names as written (spaces become MRZ fillers).
     */
    public PassportChip(String documentNumber, String dateOfBirth, String dateOfExpiry, String surname,
                        String givenNames, String gender, String issuingState, byte[] faceJpeg)
            throws IOException, GeneralSecurityException {
        Gender sex = "M".equals(gender) ? Gender.MALE : "F".equals(gender) ? Gender.FEMALE : Gender.UNSPECIFIED;
        MRZInfo mrz = new MRZInfo("P", issuingState, mrzName(surname), mrzName(givenNames), documentNumber,
                issuingState, dateOfBirth, sex, dateOfExpiry, "");
        byte[] dg1 = new DG1File(mrz).getEncoded();
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(faceJpeg));
        if (image == null) {
            throw new IOException("face image is not a readable image");
        }
        FaceImageInfo faceImage = new FaceImageInfo(sex, FaceImageInfo.EyeColor.UNSPECIFIED, 0,
                FaceImageInfo.HAIR_COLOR_UNSPECIFIED, 0, new int[3], new int[3],
                FaceImageInfo.FACE_IMAGE_TYPE_FULL_FRONTAL, FaceImageInfo.IMAGE_COLOR_SPACE_RGB24,
                FaceImageInfo.SOURCE_TYPE_STATIC_PHOTO_DIGITAL_CAM, 0, 0, new FaceImageInfo.FeaturePoint[0],
                image.getWidth(), image.getHeight(), new ByteArrayInputStream(faceJpeg), faceJpeg.length,
                FaceImageInfo.IMAGE_DATA_TYPE_JPEG);
        byte[] dg2 = new DG2File(Collections.singletonList(new FaceInfo(Collections.singletonList(faceImage))))
                .getEncoded();
        files.put(PassportService.EF_COM, new COMFile("1.7", "4.0.0",
                new int[]{LDSFile.EF_DG1_TAG, LDSFile.EF_DG2_TAG}).getEncoded());
        files.put(PassportService.EF_DG1, dg1);
        files.put(PassportService.EF_DG2, dg2);
        files.put(PassportService.EF_SOD, signedSod(dg1, dg2, issuingState));
        byte[] keySeed = Util.computeKeySeed(documentNumber, dateOfBirth, dateOfExpiry, "SHA-1", true);
        kEnc = Util.deriveKey(keySeed, Util.ENC_MODE);
        kMac = Util.deriveKey(keySeed, Util.MAC_MODE);
    }

    /**
     * Brings the chip into the field: a tag with IsoDep and NfcA whose id finds this chip.
     */
    public Tag present() {
        byte[] id = new byte[7];
        random.nextBytes(id);
        synchronized (PRESENT) {
            PRESENT.put(Arrays.toString(id), this);
        }
        return Tag.createMockTag(id, new int[]{TagTechnology.ISO_DEP, TagTechnology.NFC_A},
                new Bundle[]{new Bundle(), new Bundle()}, 0L);
    }

    /**
     * The chip a tag reaches, or null for a tag of no present chip.
     */
    public static PassportChip of(Tag tag) {
        synchronized (PRESENT) {
            return tag == null ? null : PRESENT.get(Arrays.toString(tag.getId()));
        }
    }

    public synchronized byte[] transceive(byte[] apdu) {
        try {
            if (ksEnc == null) {
                return plain(apdu);
            }
            return secure(apdu);
        } catch (GeneralSecurityException | RuntimeException e) {
            return sw(0x6F00);
        }
    }

    private byte[] plain(byte[] apdu) throws GeneralSecurityException {
        int ins = apdu[1] & 0xFF;
        if (ins == 0xA4 && apdu[2] == 0x04) {
            appletSelected = Arrays.equals(Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF)), APPLET_AID);
            return sw(appletSelected ? 0x9000 : 0x6A82);
        }
        if (!appletSelected) {
            return sw(0x6982);
        }
        if (ins == 0x84) {
            rndIcc = new byte[8];
            random.nextBytes(rndIcc);
            return concat(rndIcc, sw(0x9000));
        }
        if (ins == 0x82 && rndIcc != null && (apdu[4] & 0xFF) == 40) {
            byte[] eIfd = Arrays.copyOfRange(apdu, 5, 37);
            byte[] mIfd = Arrays.copyOfRange(apdu, 37, 45);
            if (!MessageDigest.isEqual(mac(kMac, Util.pad(eIfd, 8)), mIfd)) {
                return sw(0x6300);
            }
            byte[] s = cipher(Cipher.DECRYPT_MODE, kEnc, eIfd);
            byte[] rndIfd = Arrays.copyOfRange(s, 0, 8);
            if (!Arrays.equals(Arrays.copyOfRange(s, 8, 16), rndIcc)) {
                return sw(0x6300);
            }
            byte[] kIfd = Arrays.copyOfRange(s, 16, 32);
            byte[] kIcc = new byte[16];
            random.nextBytes(kIcc);
            byte[] eIcc = cipher(Cipher.ENCRYPT_MODE, kEnc, concat(concat(rndIcc, rndIfd), kIcc));
            byte[] seed = new byte[16];
            for (int i = 0; i < 16; i++) {
                seed[i] = (byte) (kIfd[i] ^ kIcc[i]);
            }
            ksEnc = Util.deriveKey(seed, Util.ENC_MODE);
            ksMac = Util.deriveKey(seed, Util.MAC_MODE);
            ssc = new BigInteger(1, concat(Arrays.copyOfRange(rndIcc, 4, 8), Arrays.copyOfRange(rndIfd, 4, 8))).longValue();
            return concat(concat(eIcc, mac(kMac, Util.pad(eIcc, 8))), sw(0x9000));
        }
        return sw(0x6982);
    }

    /**
     * Unwraps a protected command, runs it, and wraps the answer. A command without a right MAC
     * ends the session, as a chip does.
     */
    private byte[] secure(byte[] apdu) throws GeneralSecurityException {
        ssc++;
        int lc = apdu.length > 5 ? apdu[4] & 0xFF : 0;
        Map<Integer, byte[]> objects = new TreeMap<>();
        Map<Integer, byte[]> encodedObjects = new HashMap<>();
        int pos = 5;
        while (pos < 5 + lc) {
            int tag = apdu[pos] & 0xFF;
            int start = pos;
            int[] length = berLength(apdu, pos + 1);
            pos = length[1];
            objects.put(tag, Arrays.copyOfRange(apdu, pos, pos + length[0]));
            pos += length[0];
            encodedObjects.put(tag, Arrays.copyOfRange(apdu, start, pos));
        }
        byte[] header = {(byte) 0x0C, apdu[1], apdu[2], apdu[3]};
        byte[] macInput = concat(ssc(), Util.pad(header, 8));
        byte[] dataObjects = new byte[0];
        for (int tag : new int[]{0x85, 0x87, 0x97}) {
            if (encodedObjects.containsKey(tag)) {
                dataObjects = concat(dataObjects, encodedObjects.get(tag));
            }
        }
        if (dataObjects.length > 0) {
            macInput = concat(macInput, dataObjects);
        }
        byte[] givenMac = objects.get(0x8E);
        if (givenMac == null || !MessageDigest.isEqual(mac(ksMac, Util.pad(macInput, 8)), givenMac)) {
            ksEnc = null;
            ksMac = null;
            appletSelected = false;
            return sw(0x6988);
        }
        byte[] data = new byte[0];
        if (objects.containsKey(0x87)) {
            byte[] encrypted = objects.get(0x87);
            data = unpad(cipher(Cipher.DECRYPT_MODE, ksEnc, Arrays.copyOfRange(encrypted, 1, encrypted.length)));
        } else if (objects.containsKey(0x85)) {
            data = cipher(Cipher.DECRYPT_MODE, ksEnc, objects.get(0x85));
            data = unpad(data);
        }
        int le = 0;
        if (objects.containsKey(0x97)) {
            for (byte b : objects.get(0x97)) {
                le = (le << 8) | (b & 0xFF);
            }
            if (le == 0) {
                le = objects.get(0x97).length == 1 ? 256 : 65536;
            }
        }
        byte[] answer = command(apdu[1] & 0xFF, apdu[2] & 0xFF, apdu[3] & 0xFF, data, le);
        return wrap(Arrays.copyOfRange(answer, 0, answer.length - 2),
                Arrays.copyOfRange(answer, answer.length - 2, answer.length));
    }

    private byte[] command(int ins, int p1, int p2, byte[] data, int le) {
        if (ins == 0xA4) {
            if (p1 == 0x02 && data.length == 2) {
                selected = files.get((short) (((data[0] & 0xFF) << 8) | (data[1] & 0xFF)));
                return sw(selected == null ? 0x6A82 : 0x9000);
            }
            // Any AID selected under secure messaging gets 9000 here; a chip answers 6A82 for an
            // application it lacks.
            return sw(p1 == 0x04 ? 0x9000 : 0x6A86);
        }
        int offset;
        if (ins == 0xB0) {
            if ((p1 & 0x80) != 0) {
                selected = files.get((short) (0x0100 | (p1 & 0x1F)));
                offset = p2;
            } else {
                offset = ((p1 & 0x7F) << 8) | p2;
            }
        } else if (ins == 0xB1 && data.length >= 2 && data[0] == 0x54) {
            offset = 0;
            for (int i = 2; i < 2 + (data[1] & 0xFF); i++) {
                offset = (offset << 8) | (data[i] & 0xFF);
            }
        } else {
            return sw(0x6D00);
        }
        if (selected == null) {
            return sw(0x6986);
        }
        if (offset > selected.length) {
            return sw(0x6B00);
        }
        byte[] chunk = Arrays.copyOfRange(selected, offset, Math.min(selected.length, offset + le));
        if (ins == 0xB1) {
            chunk = concat(concat(new byte[]{0x53}, berLengthBytes(chunk.length)), chunk);
        }
        return concat(chunk, sw(0x9000));
    }

    private byte[] wrap(byte[] data, byte[] status) throws GeneralSecurityException {
        ssc++;
        byte[] objects = new byte[0];
        if (data.length > 0) {
            byte[] encrypted = concat(new byte[]{0x01}, cipher(Cipher.ENCRYPT_MODE, ksEnc, Util.pad(data, 8)));
            objects = concat(concat(new byte[]{(byte) 0x87}, berLengthBytes(encrypted.length)), encrypted);
        }
        objects = concat(objects, concat(new byte[]{(byte) 0x99, 0x02}, status));
        byte[] mac = mac(ksMac, Util.pad(concat(ssc(), objects), 8));
        // The trailing status is 9000 even when DO99 holds an error; under ICAO 9303 secure
        // messaging a chip's plain status word matches the protected one.
        return concat(concat(objects, concat(new byte[]{(byte) 0x8E, 0x08}, mac)), sw(0x9000));
    }

    private byte[] ssc() {
        byte[] out = new byte[8];
        for (int i = 0; i < 8; i++) {
            out[i] = (byte) (ssc >>> (56 - 8 * i));
        }
        return out;
    }

    private static byte[] signedSod(byte[] dg1, byte[] dg2, String country) throws GeneralSecurityException {
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        Map<Integer, byte[]> hashes = new TreeMap<>();
        hashes.put(1, sha256.digest(dg1));
        hashes.put(2, sha256.digest(dg2));
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair signer = generator.generateKeyPair();
        X500Name name = new X500Name("CN=Document Signer " + country);
        Date now = new Date();
        try {
            // Issuer and subject are one name and key, so the document signer certificate is
            // self-signed; a passport's is issued by its country signing CA, which passive
            // authentication checks.
            X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(
                    new JcaX509v3CertificateBuilder(name, BigInteger.ONE, now,
                            new Date(now.getTime() + 365L * 24 * 3600 * 1000), name, signer.getPublic())
                            .build(new JcaContentSignerBuilder("SHA256withRSA").build(signer.getPrivate())));
            return new SODFile("SHA-256", "SHA256withRSA", hashes, signer.getPrivate(), certificate).getEncoded();
        } catch (org.bouncycastle.operator.OperatorCreationException e) {
            throw new GeneralSecurityException(e);
        }
    }

    private static String mrzName(String name) {
        return name == null ? "" : name.trim().toUpperCase().replaceAll("[^A-Z]+", "<");
    }

    private static byte[] mac(SecretKey key, byte[] paddedData) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("ISO9797Alg3Mac", Util.getBouncyCastleProvider());
        mac.init(key);
        return mac.doFinal(paddedData);
    }

    private static byte[] cipher(int mode, SecretKey key, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
        cipher.init(mode, key, new IvParameterSpec(new byte[8]));
        return cipher.doFinal(data);
    }

    private static byte[] unpad(byte[] data) throws GeneralSecurityException {
        int i = data.length - 1;
        while (i >= 0 && data[i] == 0x00) {
            i--;
        }
        if (i < 0 || data[i] != (byte) 0x80) {
            throw new GeneralSecurityException("bad padding");
        }
        return Arrays.copyOf(data, i);
    }

    /**
     * The length at pos and the position after it.
     */
    private static int[] berLength(byte[] data, int pos) {
        int first = data[pos] & 0xFF;
        if (first < 0x80) {
            return new int[]{first, pos + 1};
        }
        int count = first & 0x7F;
        int length = 0;
        for (int i = 1; i <= count; i++) {
            length = (length << 8) | (data[pos + i] & 0xFF);
        }
        return new int[]{length, pos + 1 + count};
    }

    private static byte[] berLengthBytes(int length) {
        if (length < 0x80) {
            return new byte[]{(byte) length};
        }
        if (length < 0x100) {
            return new byte[]{(byte) 0x81, (byte) length};
        }
        return new byte[]{(byte) 0x82, (byte) (length >> 8), (byte) length};
    }

    private static byte[] sw(int sw) {
        return new byte[]{(byte) (sw >> 8), (byte) sw};
    }

    private static byte[] concat(byte[] a, byte[] b) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(a.length + b.length);
        out.write(a, 0, a.length);
        out.write(b, 0, b.length);
        return out.toByteArray();
    }
}
