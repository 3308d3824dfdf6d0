/*
 * Root object handed to ConvertManager.convert and turned into JSON there.
 */
package com.alipay.zoloz.toyger.blob.model;

/**
 * What a blob manager serializes: the meta and the blob.
 */
public class Content {

    public Meta meta;
    public Blob blob;
}
