/*
 * A listener added with BioUploadService.addCallBack; every registered listener sees every answer.
 */
package com.alipay.mobile.security.bio.service;

/**
 * Receives the server's answer to an upload, on the main thread.
 */
public interface BioUploadCallBack {

    boolean onResponse(BioUploadResult result);
}
