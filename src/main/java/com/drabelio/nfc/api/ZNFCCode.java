/*
 * Maps an integer scan result to a fixed entry that carries a sub code and a message. getCode
 * compares the result against every entry, and any value that matches none becomes
 * FAIL_READ_ERROR.
 */
package com.drabelio.nfc.api;

/**
 * The results an NFC scan ends with: the product code (ZLZConstants, and 3001 for a network error
 * the user gave up on), its sub code and message.
 */
public enum ZNFCCode {

    SUCCESS(ZLZConstants.SUCCESS, "Z1000", "success"),
    CANCEL(ZLZConstants.CANCEL, "Z3000", "user cancel"),
    FAIL_PARAM(ZLZConstants.FAIL_PARAM, "Z2001", "invalid BAC data"),
    FAIL_INVALIDKEY(ZLZConstants.FAIL_INVALIDKEY, "Z2002", "access to the chip denied"),
    FAIL_READ_ERROR(ZLZConstants.FAIL_READ_ERROR, "Z2003", "chip read error"),
    FAIL_NFC_PERMISSION(ZLZConstants.FAIL_NFC_PERMISSION, "Z2004", "NFC is switched off"),
    FAIL_NFC_DEVICE_NOT_SUPPORT(ZLZConstants.FAIL_NFC_DEVICE_NOT_SUPPORT, "Z2005", "device has no NFC"),
    NETWORK_ERROR(3001, "Z3001", "network error");

    public final int code;
    public final String subCode;
    public final String message;

    ZNFCCode(int code, String subCode, String message) {
        this.code = code;
        this.subCode = subCode;
        this.message = message;
    }

    /**
     * An unknown product code is a read error.
     */
    public static ZNFCCode getCode(int productResultCode) {
        // Entries are checked in declaration order, so if two entries held the same code value,
        // the first one declared would win. For example, 3001 returns NETWORK_ERROR, and 42
        // matches nothing and falls through to the return below.
        for (ZNFCCode value : values()) {
            if (value.code == productResultCode) {
                return value;
            }
        }
        return FAIL_READ_ERROR;
    }
}
