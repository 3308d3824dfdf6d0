/*
 * Collects face frames and extra elements into one gzipped JSON payload, sealed when a key exists.
 * generateFaceElem wraps a frame or bitmap as an element. generateFalconBlob gathers the elements
 * into a Blob under a Meta and passes them through the inherited ConvertManager. getKey supplies
 * the sealed AES key that must travel with that payload.
 */
package com.alipay.zoloz.toyger.face;

import android.graphics.Bitmap;

import com.alipay.zoloz.toyger.algorithm.TGFrame;
import com.alipay.zoloz.toyger.blob.BlobManager;
import com.alipay.zoloz.toyger.blob.CryptoManager;
import com.alipay.zoloz.toyger.blob.model.Blob;
import com.alipay.zoloz.toyger.blob.model.BlobElem;
import com.alipay.zoloz.toyger.blob.model.Content;
import com.alipay.zoloz.toyger.blob.model.FaceBlobElement;
import com.alipay.zoloz.toyger.blob.model.Meta;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the face blob: the kept face frames, then every element the collect tasks added, under a
 * meta that carries the algorithm's ext info. Sealed when the server's public key is set.
 */
public class FaceBlobManager extends BlobManager<ToygerFaceInfo> {

    public FaceBlobManager(String publicKey) {
        super(COMPRESS_GZIP);
        // A null key leaves crypto null, so blobs are only gzipped and getKey returns an empty
        // array.
        if (publicKey != null) {
            crypto = new CryptoManager(publicKey);
        }
    }

    /**
     * The frame's NV21 bytes under the given sub type.
     */
    public FaceBlobElement generateFaceElem(TGFrame frame, String subType) {
        FaceBlobElement element = new FaceBlobElement();
        element.type = "face";
        element.subType = subType;
        // The element holds the frame's own array rather than a copy, so later writes to that
        // buffer show up in the blob.
        element.content = frame.data;
        return element;
    }

    public FaceBlobElement generateFaceElem(Bitmap bitmap, String subType) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so Android ignores the quality argument here.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        FaceBlobElement element = new FaceBlobElement();
        element.type = "face";
        element.subType = subType;
        element.content = out.toByteArray();
        return element;
    }

    public FaceBlobElement generateFalconBlob(List<ToygerFaceInfo> faceInfos, Map<String, Object> extInfo,
                                              List<FaceBlobElement> otherElements) {
        List<BlobElem> elems = new ArrayList<>();
        if (faceInfos != null) {
            for (ToygerFaceInfo info : faceInfos) {
                // Each kept frame becomes one element with sub type "face". They keep the order of
                // the list and come before any other element.
                elems.add(toBlobElem(generateFaceElem(info.frame, "face")));
            }
        }
        if (otherElements != null) {
            // The list itself is locked while iterating. Threads adding to it must synchronize on
            // the same list to avoid ConcurrentModificationException.
            synchronized (otherElements) {
                for (FaceBlobElement element : otherElements) {
                    elems.add(toBlobElem(element));
                }
            }
        }
        Blob blob = new Blob();
        blob.blobVersion = "1.0";
        blob.blobElem = elems;
        Meta meta = new Meta();
        meta.type = "face";
        // A copy, so later changes to the caller's map don't alter the meta. Null gives an empty
        // map rather than a null field in the JSON.
        meta.extInfo = extInfo == null ? new HashMap<String, Object>() : new HashMap<>(extInfo);
        Content content = new Content();
        content.blob = blob;
        content.meta = meta;

        FaceBlobElement falcon = new FaceBlobElement();
        falcon.type = "face";
        falcon.subType = "falcon";
        // The whole Content, including every element's bytes, is serialized, compressed and sealed
        // here. The returned element wraps the result under sub type "falcon".
        falcon.content = mConvertManager.convert(content);
        return falcon;
    }

    private static BlobElem toBlobElem(FaceBlobElement element) {
        BlobElem elem = new BlobElem();
        elem.type = element.type;
        elem.subType = element.subType;
        elem.content = element.content;
        return elem;
    }

    @Override
    public byte[] generateBlob(List<ToygerFaceInfo> data, Map<String, Object> meta) {
        // No extra elements are added on this path, and the meta argument serves as the ext info
        // map.
        return generateFalconBlob(data, meta, null).content;
    }

    /**
     * Empty when there is no public key, as the blob is then not sealed.
     */
    @Override
    public byte[] getKey() {
        return crypto == null ? new byte[0] : crypto.getAESCypher();
    }

    @Override
    public boolean isUTF8() {
        return true;
    }
}
