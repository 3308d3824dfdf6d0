/*
 * Builds one UploadClient in the constructor from the manager's BioUploadService and the
 * description's remote URL, then exposes it as a final public field.
 */
package com.drabelio.builder.upload;

import com.alipay.mobile.security.bio.api.BioAppDescription;
import com.alipay.mobile.security.bio.service.BioServiceManager;
import com.alipay.mobile.security.bio.service.BioUploadService;

/**
 * Sets up the upload of an NFC scan: the session's upload service, sending to the remote URL of the
 * started app.
 */
public class NfcUploader {

    public final UploadClient client;

    public NfcUploader(BioServiceManager serviceManager, BioAppDescription appDescription) {
        client = new UploadClient(serviceManager.getBioService(BioUploadService.class),
                appDescription.getRemoteURL());
    }
}
