/*
 * Holds the two halves of a hybrid scheme. encrypt seals data under the instance's random AES key,
 * and getAESCypher seals that same key with RSA. The outputs of one instance therefore belong
 * together and must be sent side by side.
 */
package com.alipay.zoloz.toyger.blob;

import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Seals blob content with a fresh AES-128 key (CBC, zero IV, as each key seals one blob) and the
 * key with the server's RSA public key (Base64 X.509), so only the server can open the content.
 */
public class CryptoManager {

    public static final String AES_TRANSFORMATION = "AES/CBC/PKCS5Padding";
    public static final String RSA_TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    /**
     * Drawn once in the constructor, so every encrypt call on this instance uses the same key.
     */
    private final byte[] mAesKey = new byte[16];

    private final String mPublicKey;

    public CryptoManager(String publicKey) {
        mPublicKey = publicKey;
        new SecureRandom().nextBytes(mAesKey);
    }

    public byte[] encrypt(byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(mAesKey, "AES"), new IvParameterSpec(new byte[16]));
            // PKCS5 padding always adds 1 to 16 bytes: 100 bytes of input give 112 of output, and
            // 112 give 128.
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The AES key sealed with the RSA public key.
     */
    public byte[] getAESCypher() {
        try {
            // Base64.decode throws IllegalArgumentException on malformed input, which is why that
            // exception is caught as well.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mPublicKey, Base64.DEFAULT)));
            Cipher cipher = Cipher.getInstance(RSA_TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // The result is as long as the RSA modulus, for example 256 bytes for a 2048-bit key.
            return cipher.doFinal(mAesKey);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IllegalStateException(e);
        }
    }
}
