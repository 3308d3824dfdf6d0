/*
 * Holds the data of one read in public mutable fields: a request id, face and card image bytes,
 * string-keyed person details, a document type and free-form extra info.
 */
package com.alipay.zoloz.toyger.nfc;

import java.util.Map;

public class ToygerNFCInfo {
    public String                reqId;
    public byte[]                faceImage;
    public Map<String, String>   personInfo;
    public byte[]                cardImage;
    public String                docType;
    public Map<String, Object>   extInfo;

    public ToygerNFCInfo() {

    }

    public ToygerNFCInfo(String reqId) {
        this.reqId = reqId;
    }

    /**
     * Leaves docType and extInfo null until they are set directly.
     */
    public ToygerNFCInfo(String reqId, byte[] faceImage, Map<String, String> personInfo, byte[] cardImage) {
        this.reqId = reqId;
        this.faceImage = faceImage;
        this.personInfo = personInfo;
        this.cardImage = cardImage;
    }

    /**
     * Prints image arrays by length only, so a 2048-byte face image shows as "faceImage=2048
     * bytes". extInfo is left out of the text.
     */
    @Override
    public String toString() {
        return "ToygerNFCInfo{" + "reqId='"
                + reqId + '\'' + ", faceImage=" + (faceImage != null ? faceImage.length + " bytes" : "null")
                + ", personInfo=" + personInfo + ", cardImage="
                + (cardImage != null ? cardImage.length + " bytes" : "null") + ", docType='" + docType + '\'' + '}';
    }
}
