/*
 * Filled by the caller, then turned into the JSON body of a BioUploadService post.
 */
package com.alipay.mobile.security.bio.service;

/**
 * One packed result to upload: the content, its signature and the session token.
 */
public class BioUploadItem {

    public byte[] content;
    public String contentSig;
    public String bisToken;
    public boolean isNeedSendResponse;
}
