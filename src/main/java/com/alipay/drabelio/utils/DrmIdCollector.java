/*
 * Derives a device identifier without exposing the raw DRM id. getDrmUid opens a MediaDrm session,
 * reads the id property and hashes it. The finally block frees the session on every path.
 */
package com.alipay.drabelio.utils;

import android.media.MediaDrm;
import android.os.Build;

import java.security.MessageDigest;
import java.util.UUID;

/**
 * Reads the Widevine MediaDrm "deviceUniqueId" and returns its SHA-256 as lowercase hex.
 */
public class DrmIdCollector {

    private static final UUID WIDEVINE_UUID = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);

    /**
     * @return the hex digest, or "" when the device has no Widevine or the id cannot be read
     */
    public static String getDrmUid() {
        MediaDrm mediaDrm = null;
        try {
            mediaDrm = new MediaDrm(WIDEVINE_UUID);
            byte[] deviceId = mediaDrm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID);
            if (deviceId == null || deviceId.length == 0) {
                return "";
            }
            // SHA-256 gives 32 bytes, so a successful result is always 64 hex characters.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(deviceId);
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Throwable e) {
            return "";
        } finally {
            if (mediaDrm != null) {
                // close() exists only from API 28; older releases have release() instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    mediaDrm.close();
                } else {
                    mediaDrm.release();
                }
            }
        }
    }
}
