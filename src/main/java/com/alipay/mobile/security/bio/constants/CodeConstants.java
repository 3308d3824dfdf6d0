/*
 * Z5000 to Z5004 travel as the subCode of a BioResponse, next to its numeric result.
 */
package com.alipay.mobile.security.bio.constants;

/**
 * Sub codes sent with a face result.
 */
public class CodeConstants {
    public static final String SUCCESS = "Z5000";
    public static final String USER_QUITE = "Z5001";
    public static final String OVER_TIME = "Z5002";
    public static final String SYSTEM_EXC = "Z5003";
    public static final String WILLING_VERIFY_FAIL = "Z5004";
}
