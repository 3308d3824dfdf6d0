/*
 * Blob header; FaceBlobManager sets type to "face" and extInfo to a copy of the map it is given.
 */
package com.alipay.zoloz.toyger.blob.model;

import java.util.Map;

/**
 * What a blob is for, with extra information the server reads.
 */
public class Meta {

    public String type;
    public Map<String, Object> extInfo;
}
