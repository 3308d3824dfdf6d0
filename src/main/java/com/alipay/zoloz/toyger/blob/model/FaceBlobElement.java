/*
 * Plain holder returned by generateFaceElem and generateFalconBlob, copied into a BlobElem when a
 * blob is built.
 */
package com.alipay.zoloz.toyger.blob.model;

/**
 * One part of the face blob: a type ("face"), a sub type naming the content, and the bytes.
 */
public class FaceBlobElement {
    public String type;
    public String subType;
    public byte[] content;
}
