/*
 * Filled by a screen and passed to BioFragmentContainer.sendResponse, which copies its three
 * fields into a BioResponse.
 */
package com.alipay.mobile.security.bio.workspace;

/**
 * A response a screen of the container hands to sendResponse. errorCode stays the system error
 * code unless the screen sets another.
 */
public class BioFragmentResponse {

    public static final int SYSTEM_ERROR = 205;

    public int errorCode = SYSTEM_ERROR;
    public String subCode;
    public String subMsg;
}
