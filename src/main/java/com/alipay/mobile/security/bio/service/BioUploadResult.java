/*
 * Either parsed by fastjson from the server's answer, or built locally by BioUploadService when no
 * usable answer arrives.
 */
package com.alipay.mobile.security.bio.service;

/**
 * The upload server's answer. productRetCode 1001 is a pass, 3001 a network failure and 3002 an
 * answer that could not be read; the sub code and message say why.
 */
public class BioUploadResult {

    public static final int NETWORK_ERROR = 3001;
    public static final int SERVER_ERROR = 3002;

    public int productRetCode;
    /**
     * These defaults stay in locally built results unless the network path overwrites them. After
     * a non-200 status, subCode is still "SYSTEM_ERROR".
     */
    public String subCode = "SYSTEM_ERROR";
    public String subMsg = "system error";
}
