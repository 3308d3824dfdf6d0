/*
 * Holds the Z code that reports an Android version that is too low.
 */
package com.alipay.mobile.security.bio.constants;

public class ZcodeConstants {
    public static final String ZCODE_OS_VERSION_LOW = "Z1018";
}
