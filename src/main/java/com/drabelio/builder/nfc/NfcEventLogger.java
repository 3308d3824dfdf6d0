/*
 * Sends NFC reading events to an EventTracker service looked up from BioServiceManager at
 * construction. Each log method puts attributes into a map, most including ekycId, and passes it
 * to track under an event name. If no tracker was found, the log methods send nothing.
 * triggerUpload asks the local MonitorLogService, when one exists, to upload what it has
 * collected.
 */
package com.drabelio.builder.nfc;

import android.content.Context;

import com.alipay.mobile.security.bio.service.BioServiceManager;
import com.alipay.mobile.security.bio.service.local.monitorlog.MonitorLogService;
import com.drabelio.nfc.api.BacData;

import java.util.HashMap;

public final class NfcEventLogger {
    public EventTracker tracker = null;
    public String ekycId = "";
    public long startTime = 0L;

    public NfcEventLogger(String ekycId) {
        // A null tracker is tolerated, since every log method checks it before tracking.
        tracker = BioServiceManager.getCurrentInstance().getBioService(EventTracker.class);
        this.ekycId = ekycId;
    }

    /**
     * Static, so it needs no logger instance, and it does nothing when the service is unavailable.
     */
    public static void triggerUpload(Context context) {
        MonitorLogService monitorLogService = BioServiceManager.getLocalService(context, MonitorLogService.class);
        if (monitorLogService != null) {
            monitorLogService.trigUpload();
        }
    }

    /**
     * bacData must be non-null. Its birth date, expiry date and document number are sent together
     * with the step and ekycId.
     */
    public final void logBacData(BacData bacData, String step) {
        if (tracker != null) {
            HashMap<String, String> attributes = new HashMap<>();
            attributes.put("dateOfBirth", bacData.dateOfBirth);
            attributes.put("dateOfExpirty", bacData.dateOfExpiry);
            attributes.put("documentNumber", bacData.documentNumber);
            attributes.put("ekycId", ekycId);
            attributes.put("step", step);
            tracker.track("readingNFC", attributes);
        }
    }

    public final void logReadingStep(String step) {
        if (tracker != null) {
            HashMap<String, String> attributes = new HashMap<>();
            attributes.put("step", step);
            attributes.put("ekycId", ekycId);
            tracker.track("readingNFC", attributes);
        }
    }

    public final void logEndResult(String result, long timeCost) {
        if (tracker != null) {
            HashMap<String, String> attributes = new HashMap<>();
            attributes.put("result", result);
            // Milliseconds as given: a timeCost of 2500 is logged as "2500ms".
            attributes.put("timeCost", timeCost + "ms");
            attributes.put("ekycId", ekycId);
            tracker.track("endNFC", attributes);
        }
    }

    public final void logSecurityRecord(String dgid, long dataSize, long timeCost) {
        if (tracker != null) {
            HashMap<String, String> attributes = new HashMap<>();
            // The step is prefixed: dgid "14" becomes "recordSecurity14", and a dataSize of 2048
            // is logged as "2048bytes".
            attributes.put("step", "recordSecurity" + dgid);
            attributes.put("dataSize", dataSize + "bytes");
            // As in logEndResult, a timeCost of 2500 becomes "2500ms".
            attributes.put("timeCost", timeCost + "ms");
            attributes.put("ekycId", ekycId);
            tracker.track("readingNFC", attributes);
        }
    }

    /**
     * Unlike most methods, this one attaches no ekycId, and it builds the map even when tracker is
     * null.
     */
    public final void logAlertChoice(String pageContent, String clickAlert) {
        HashMap<String, String> attributes = new HashMap<>(3);
        attributes.put("pageContent", pageContent);
        attributes.put("clickAlert", clickAlert);
        if (tracker != null) {
            tracker.track("alertChoose", attributes);
        }
    }

    public final void logReadingError(String step, String errorMsg, long timeCost) {
        if (tracker != null) {
            HashMap<String, String> attributes = new HashMap<>();
            attributes.put("step", step);
            attributes.put("errorMsg", errorMsg);
            // Milliseconds as in logEndResult: 1999 becomes "1999ms".
            attributes.put("timeCost", timeCost + "ms");
            attributes.put("ekycId", ekycId);
            tracker.track("readingNFC", attributes);
        }
    }

    /**
     * As in logAlertChoice, no ekycId is attached.
     */
    public final void logAlertAppear(String reason) {
        HashMap<String, String> attributes = new HashMap<>(2);
        attributes.put("reason", reason);
        if (tracker != null) {
            tracker.track("alertAppear", attributes);
        }
    }
}
