/*
 * Looks up the MonitorLogService once, when the tracker is built. After that, track passes every
 * event name and its attributes straight to addLog with no filtering.
 */
package com.drabelio.builder.nfc;

import android.content.Context;

import com.alipay.mobile.security.bio.service.BioServiceManager;
import com.alipay.mobile.security.bio.service.local.monitorlog.MonitorLogService;

import java.util.Map;

/**
 * Records NFC scan events in the monitor log, which NfcEventLogger.triggerUpload sends on.
 */
public class EventTracker {

    private final MonitorLogService mMonitorLogService;

    public EventTracker(Context context) {
        mMonitorLogService = BioServiceManager.getLocalService(context, MonitorLogService.class);
    }

    public void track(String event, Map<String, String> attributes) {
        mMonitorLogService.addLog(event, attributes);
    }
}
