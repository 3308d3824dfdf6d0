/*
 * Receives PhotinusEmulator's reports on the thread that called it, except "close" errors, which
 * come from its worker thread.
 */
package com.alipay.zoloz.video;

import android.net.Uri;

import java.util.HashMap;

public interface PhotinusCallbackListener {
    void onEncoderMsgReport(String message);

    void onAddFrameMsg(Frame frame, boolean success);

    /**
     * type is "ready", "discard" or "timeout".
     */
    void onFilesReady(Uri uri, String type);

    void onLockCameraParameterRequest();

    void onEncodeError(String code, String message);

    void onRecordStart(HashMap<String, String> map);

    void onRecordEnd(HashMap<String, String> map);
}
