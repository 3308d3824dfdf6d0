/*
 * A plain holder that is filled before a bio app starts. BioAppManager files it by tag, and
 * screens read it back to learn the config, the upload address and the token for their session.
 */
package com.alipay.mobile.security.bio.api;

/**
 * Describes one started bio app: the tag that names it in BioAppManager, its config (for the NFC
 * scan the BacData JSON), the address its results are uploaded to and the session token their upload
 * carries.
 */
public class BioAppDescription {

    /**
     * Must be set before addBioAppDescription, because it becomes the map key there.
     */
    private String tag;
    private String cfg;
    private String remoteURL;
    private String bisToken;

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getCfg() {
        return cfg;
    }

    public void setCfg(String cfg) {
        this.cfg = cfg;
    }

    public String getRemoteURL() {
        return remoteURL;
    }

    public void setRemoteURL(String remoteURL) {
        this.remoteURL = remoteURL;
    }

    public String getBisToken() {
        return bisToken;
    }

    public void setBisToken(String bisToken) {
        this.bisToken = bisToken;
    }
}
