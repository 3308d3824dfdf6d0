/*
 * Serialized twin of FaceBlobElement with the same three fields; FaceBlobManager copies one into
 * the other.
 */
package com.alipay.zoloz.toyger.blob.model;

/**
 * One element of a blob: its type and sub type name what the content bytes hold.
 */
public class BlobElem {

    public String type;
    public String subType;
    public byte[] content;
}
