/*
 * Holds plain public fields with no checks of their own; ParamCheckUtil.checkParam tests the three
 * BAC fields.
 */
package com.drabelio.nfc.api;

/**
 * The app config of an NFC scan, parsed from the BioAppDescription config JSON: the MRZ fields that
 * make the BAC key (dates as YYMMDD), the document type, and an optional Base64 photo of the card.
 */
public class BacData {

    public String documentNumber;
    public String dateOfBirth;
    public String dateOfExpiry;
    public String docType;
    public String cardImage;
}
