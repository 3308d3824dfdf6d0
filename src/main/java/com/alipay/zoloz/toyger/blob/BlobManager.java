/*
 * Turns blob content into upload bytes. A subclass passes its compress version to the constructor
 * and may set crypto afterwards. ConvertManager is an inner class that reads the outer crypto
 * field on each call, and it applies JSON, then gzip, then encryption, in that order.
 */
package com.alipay.zoloz.toyger.blob;

import com.alibaba.fastjson.JSON;
import com.alipay.zoloz.toyger.blob.model.Content;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * Base of the blob builders. A blob is its Content as UTF-8 JSON, gzipped when the compress version
 * says so, then sealed by crypto when the subclass has one.
 */
public abstract class BlobManager<T> {

    public static final int COMPRESS_GZIP = 1;

    /**
     * Null means no encryption. Subclasses set it after super() returns, which works because
     * convert reads it on every call.
     */
    protected CryptoManager crypto;

    protected final ConvertManager mConvertManager;

    public BlobManager(int compressVersion) {
        mConvertManager = new ConvertManager(compressVersion);
    }

    public abstract byte[] generateBlob(List<T> data, Map<String, Object> meta);

    public abstract byte[] getKey();

    public abstract boolean isUTF8();

    protected class ConvertManager {

        private final int mCompressVersion;

        ConvertManager(int compressVersion) {
            mCompressVersion = compressVersion;
        }

        public byte[] convert(Content content) {
            byte[] data = JSON.toJSONBytes(content);
            // Any version other than COMPRESS_GZIP leaves the JSON bytes uncompressed.
            if (mCompressVersion == COMPRESS_GZIP) {
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    GZIPOutputStream gzip = new GZIPOutputStream(out);
                    gzip.write(data);
                    // Closing before toByteArray finishes the deflate stream and writes the gzip
                    // trailer; reading the bytes earlier would give a truncated stream.
                    gzip.close();
                    data = out.toByteArray();
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
            return crypto == null ? data : crypto.encrypt(data);
        }
    }
}
