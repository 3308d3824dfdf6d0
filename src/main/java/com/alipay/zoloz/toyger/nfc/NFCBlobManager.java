/*
 * Wraps caller-supplied blob elements and a meta record into a version "2.0" blob, puts both into
 * a content object and hands it to the inherited converter to get the bytes. The two-argument
 * constructor also builds a CryptoManager from a public key, and getKey reads its cipher from that
 * object. The list-based generateBlob override returns an empty array, so the byte output here
 * comes from generateNFCBlob.
 */
package com.alipay.zoloz.toyger.nfc;

import com.alipay.zoloz.toyger.blob.BlobManager;
import com.alipay.zoloz.toyger.blob.CryptoManager;
import com.alipay.zoloz.toyger.blob.model.Blob;
import com.alipay.zoloz.toyger.blob.model.BlobElem;
import com.alipay.zoloz.toyger.blob.model.Content;
import com.alipay.zoloz.toyger.blob.model.Meta;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NFCBlobManager extends BlobManager<ToygerNFCInfo> {

    private static final String TAG = "NFCBlobManager";

    public NFCBlobManager(int compressVersion) {
        super(compressVersion);
    }

    public NFCBlobManager(int compressVersion, String publicKey) {
        super(compressVersion);
        crypto = new CryptoManager(publicKey);
    }

    /**
     * Null entries and a null array are dropped: {a, null, b} gives a two-element list and null
     * gives an empty one. Meta is passed through without a check.
     */
    public byte[] generateNFCBlob(BlobElem[] elemArray, Meta meta) {
        List<BlobElem> blobElemList = new ArrayList<BlobElem>();

        if (elemArray != null) {
            for (BlobElem blobElem : elemArray) {
                if (blobElem != null) {
                    blobElemList.add(blobElem);
                }
            }
        }

        Blob blob = new Blob();
        blob.blobElem = blobElemList;
        blob.blobVersion = "2.0";

        Content content = new Content();
        content.blob = blob;
        content.meta = meta;
        return mConvertManager.convert(content);
    }

    @Override
    public byte[] generateBlob(List<ToygerNFCInfo> data, Map<String, Object> meta) {
        return new byte[0];
    }

    @Override
    public byte[] getKey() {
        return crypto.getAESCypher();
    }

    @Override
    public boolean isUTF8() {
        return true;
    }
}
