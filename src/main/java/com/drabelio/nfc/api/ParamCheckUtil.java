/*
 * Matches each field against a regular expression, then reads the month and day out of each date
 * by position.
 */
package com.drabelio.nfc.api;

import java.util.regex.Pattern;

/**
 * Checks the BAC fields before a scan starts: a document number of MRZ characters (A-Z, 0-9, '<')
 * and two dates as YYMMDD that name real days.
 */
public final class ParamCheckUtil {

    /**
     * Length 1 to 14, uppercase only, so "ab123" fails.
     */
    private static final Pattern DOCUMENT_NUMBER = Pattern.compile("[A-Z0-9<]{1,14}");

    private static final Pattern DATE = Pattern.compile("[0-9]{6}");

    /**
     * Indexed by month minus one, so month 1 reads 31.
     */
    private static final int[] DAYS_IN_MONTH = {31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

    private ParamCheckUtil() {
    }

    public static boolean checkParam(String documentNumber, String dateOfBirth, String dateOfExpiry) {
        return documentNumber != null && DOCUMENT_NUMBER.matcher(documentNumber).matches()
                && isDate(dateOfBirth) && isDate(dateOfExpiry);
    }

    /**
     * February 29 passes for any year, as YY alone does not tell the century.
     */
    private static boolean isDate(String value) {
        if (value == null || !DATE.matcher(value).matches()) {
            return false;
        }
        // In YYMMDD, "990231" gives month 2 and day 31, which is above 29, so it fails; "000229"
        // passes.
        int month = Integer.parseInt(value.substring(2, 4));
        int day = Integer.parseInt(value.substring(4, 6));
        // The month is checked before indexing, so "991301" fails without reaching the array.
        return month >= 1 && month <= 12 && day >= 1 && day <= DAYS_IN_MONTH[month - 1];
    }
}
