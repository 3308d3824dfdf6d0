/*
 * String checks that accept null.
 */
package com.alipay.mobile.security.bio.utils;

public class StringUtil {

    public static boolean isNullorEmpty(String str) {
        // A string of spaces counts as not empty here.
        return str == null || str.length() == 0;
    }

    /**
     * Two nulls are equal; a null and a non-null are not.
     */
    public static boolean equals(String a, String b) {
        if (a == null) {
            return b == null;
        }
        return a.equals(b);
    }
}
