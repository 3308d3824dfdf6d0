/*
 * Plain holder: finalResult starts as "fail" and the list starts empty, so an untouched record
 * reports a failure with no attempts.
 */
package com.alipay.zoloz.videoverify.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * The answers given during willing verification, uploaded with the video.
 */
public class WillingVerifycationRetryRecords {
    public String finalResult = "fail";
    public List<RetryRecord> retryRecords = new ArrayList<>();

    public static class RetryRecord {
        public int attemptNumber;
        public String userInput;
        public String status;
    }
}
