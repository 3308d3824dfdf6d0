/*
 * Plain result holder: a numeric result code plus two string-to-string maps for security data and
 * card details.
 */
package com.drabelio.nfc.api;

import java.util.Map;

public class ZLZNfcResponse {

    public int retCode;
    public Map<String, String> security;
    public Map<String, String> cardInfo;

}
