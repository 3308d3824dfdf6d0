/*
 * Frames a blob for upload in one pass: the constructor writes the parts through a
 * DataOutputStream, then hashes the finished array.
 */
package com.alipay.zoloz.toyger.upload;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The upload form of a blob: content is the sealed key (length first), the UTF-8 flag and the blob;
 * contentSig is the Base64 SHA-256 of that content, so the server can tell it arrived whole.
 */
public class UploadContent {

    public final byte[] content;
    public final String contentSig;

    public UploadContent(byte[] blob, byte[] key, boolean utf8) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // A big-endian 4-byte length lets the reader split the key from the blob. An empty key
            // writes just 0; a 256-byte key gives 4 + 256 + 1 bytes before the blob.
            out.writeInt(key.length);
            out.write(key);
            out.writeBoolean(utf8);
            out.write(blob);
            out.close();
            content = bytes.toByteArray();
            // NO_WRAP keeps the 44-character Base64 form of the 32-byte digest on one line.
            contentSig = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(content), Base64.NO_WRAP);
        } catch (IOException | NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
