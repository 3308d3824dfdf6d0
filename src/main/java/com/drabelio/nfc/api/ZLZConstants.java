/*
 * Shared constants for the NFC API: integer result codes and string keys for personal, security
 * and face-image fields.
 */
package com.drabelio.nfc.api;

public class ZLZConstants {

    //***********result code************//
    public static final int SUCCESS = 1000;
    /**
     * CANCEL uses 3000, apart from SUCCESS at 1000 and from the failure codes below.
     */
    public static final int CANCEL = 3000;

    /**
     * Failure codes are numbered upward from 2001, so all of them fall between SUCCESS and CANCEL.
     */
    public static final int FAIL_PARAM = 2001;
    public static final int FAIL_INVALIDKEY = 2002;
    public static final int FAIL_READ_ERROR = 2003;
    public static final int FAIL_NFC_PERMISSION = 2004;
    public static final int FAIL_NFC_DEVICE_NOT_SUPPORT = 2005;

    //************result personal info**********//
    public static final String NAME = "NAME";
    /**
     * Each key's string value is the same as its constant name, so a key reads the same wherever
     * it is printed.
     */
    public static final String GENDER = "GENDER";
    public static final String DATE_OF_BIRTH = "DATE_OF_BIRTH";
    public static final String DATE_OF_EXPIRY = "DATE_OF_EXPIRY";
    public static final String FULL_NAME = "FULL_NAME";
    public static final String FIRST_NAME = "FIRST_NAME";
    public static final String LAST_NAME = "LAST_NAME";
    public static final String DOCUMENT_NUMBER = "DOCUMENT_NUMBER";
    public static final String ISSUING_STATE = "ISSUING_STATE";

    //************result security info**********//
    public static final String SECURITY_SOD = "SECURITY_SOD";
    public static final String SECURITY_DG1 = "SECURITY_DG1";
    public static final String SECURITY_DG2 = "SECURITY_DG2";

    //************result picture info**********//
    public static final String FACE_IMAGE = "FACE_IMAGE";
    public static final String FACE_IMAGE_MIME = "FACE_IMAGE_MIME";

}
