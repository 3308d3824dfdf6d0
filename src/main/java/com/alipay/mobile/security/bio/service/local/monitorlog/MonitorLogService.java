/*
 * In-memory buffer of monitor events. addLog appends one flat record per event. trigUpload writes
 * each pending record as a JSON line to logcat, in the order added, then empties the list. Both
 * methods lock the instance.
 */
package com.alipay.mobile.security.bio.service.local.monitorlog;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alipay.mobile.security.bio.utils.BioLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the monitor log records of the process until trigUpload hands them on and clears them.
 */
public class MonitorLogService {

    private static final String TAG = "MonitorLogService";

    private final List<Map<String, String>> mRecords = new ArrayList<>();

    public MonitorLogService(Context context) {
    }

    public synchronized void addLog(String event, Map<String, String> attributes) {
        // The attributes are copied, so later changes to the caller's map do not alter the stored
        // record.
        Map<String, String> record = new HashMap<>();
        if (attributes != null) {
            record.putAll(attributes);
        }
        // Put after the attributes, so an attribute named "event" is overwritten by the event
        // name.
        record.put("event", event);
        mRecords.add(record);
    }

    public synchronized void trigUpload() {
        for (Map<String, String> record : mRecords) {
            BioLog.i(TAG, JSON.toJSONString(record));
        }
        mRecords.clear();
    }
}
