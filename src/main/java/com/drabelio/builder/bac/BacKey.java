/*
 * Passes the three MRZ fields to the jmrtd BACKey unchanged; NfcReadTask hands an instance to
 * doBAC.
 */
package com.drabelio.builder.bac;

import org.jmrtd.BACKey;

/**
 * The BAC access key of a document: document number, date of birth and date of expiry (YYMMDD).
 */
public class BacKey extends BACKey {

    public BacKey(String documentNumber, String dateOfBirth, String dateOfExpiry) {
        super(documentNumber, dateOfBirth, dateOfExpiry);
    }
}
