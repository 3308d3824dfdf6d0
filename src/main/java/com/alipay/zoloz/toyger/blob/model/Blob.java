/*
 * Ordered element list that FaceBlobManager fills and places inside Content.
 */
package com.alipay.zoloz.toyger.blob.model;

import java.util.List;

/**
 * The elements of a blob in order, with the version of the blob layout.
 */
public class Blob {

    public String blobVersion;
    public List<BlobElem> blobElem;
}
