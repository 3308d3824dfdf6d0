/*
 * The constructor sets the remote URL on the service at once, so the exposed uploadService already
 * points at its server.
 */
package com.drabelio.builder.upload;

import com.alipay.mobile.security.bio.service.BioUploadService;

/**
 * The upload service of the session, pointed at the server the scan's results go to.
 */
public class UploadClient {

    public final BioUploadService uploadService;

    public UploadClient(BioUploadService uploadService, String remoteUrl) {
        this.uploadService = uploadService;
        uploadService.setRemoteUrl(remoteUrl);
    }
}
