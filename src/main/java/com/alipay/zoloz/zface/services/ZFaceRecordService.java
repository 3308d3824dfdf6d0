/*
 * Collects behaviour records as "event params" strings in arrival order and logs each one. Callers
 * add through write() and read back a snapshot with getRecords().
 */
package com.alipay.zoloz.zface.services;

import com.alipay.mobile.security.bio.utils.BioLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the face screen's behaviour records (event name and parameters) in order.
 */
public class ZFaceRecordService {
    private static final String TAG = "ZFaceRecordService";

    private final List<String> records = Collections.synchronizedList(new ArrayList<String>());

    public void write(String event) {
        write(event, new HashMap<String, String>());
    }

    public void write(String event, Map<String, String> params) {
        String line = event + " " + params;
        records.add(line);
        BioLog.i(TAG, "record: " + line);
    }

    public List<String> getRecords() {
        // Copying iterates the list, so the copy is taken under the list's own lock. Callers get a
        // snapshot that later writes do not change.
        synchronized (records) {
            return new ArrayList<>(records);
        }
    }
}
