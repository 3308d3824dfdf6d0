/*
 * Starts EXIF collection from the camera when the remote config enables it, and takes part in the
 * presenter's exifCountDownLatch. When collection is off, the camera interface is missing or
 * anything throws, the latch is counted down at once. Otherwise getExif is requested and the
 * count-down happens later, in onExifDataReceived.
 */
package com.alipay.zoloz.zface.group.task;

import com.alipay.mobile.security.bio.utils.BioLog;
import com.alipay.zoloz.hardware.camera.ExifData;
import com.alipay.zoloz.zface.group.ZFaceGroupPresenter;

import java.util.HashMap;

public class CollectFaceExifTask implements CollectBlobInfoTask {
    private static final String TAG = "CollectExifTask";
    private ZFaceGroupPresenter mFaceGroupPresenter;

    @Override
    public void collect(ZFaceGroupPresenter faceGroupPresenter) {
        this.mFaceGroupPresenter = faceGroupPresenter;
        try {
            // A null config or collection object throws here and ends in the catch, which still
            // counts the latch down.
            boolean collectExifData = faceGroupPresenter.getRemoteConfig().getColl().collectExifData;
            if (collectExifData) {
                if (faceGroupPresenter.mCameraInterface == null){
                    BioLog.w(TAG, "Camera interface is null, skip EXIF collection");
                    countDownExif(faceGroupPresenter);
                    return;
                }
                // The latch is not counted here. That is left to onExifDataReceived.
                faceGroupPresenter.mCameraInterface.getExif(true);
                recordExifCollectionStart();
            } else {
                countDownExif(faceGroupPresenter);
            }
        } catch (Exception e) {
            BioLog.e(TAG, "EXIF collection failed: " + e.getMessage());
            countDownExif(faceGroupPresenter);
        }
    }

    /**
     * A presenter without an EXIF latch is skipped rather than failing.
     */
    private void countDownExif(ZFaceGroupPresenter faceGroupPresenter) {
        if (faceGroupPresenter.exifCountDownLatch != null) {
            faceGroupPresenter.exifCountDownLatch.countDown();
        }
    }

    /**
     * Counts the latch down even when exifData is null. Only the recorded success flag tells the
     * two cases apart.
     */
    public void onExifDataReceived(ExifData exifData) {
        if (mFaceGroupPresenter != null && mFaceGroupPresenter.exifCountDownLatch != null) {
            mFaceGroupPresenter.exifCountDownLatch.countDown();
        }
        recordExifCollectionEnd(exifData != null);
    }

    private void recordExifCollectionStart() {
        HashMap<String, String> map = new HashMap<>();
        if (mFaceGroupPresenter != null) {
            mFaceGroupPresenter.record("collectExifStart", map);
        }
    }

    private void recordExifCollectionEnd(boolean success) {
        HashMap<String, String> map = new HashMap<>();
        map.put("success", String.valueOf(success));
        if (mFaceGroupPresenter != null) {
            mFaceGroupPresenter.record("collectExifEnd", map);
        }
    }

    /**
     * Only logs; this task holds no state to clear.
     */
    public void reset(){
        BioLog.d(TAG,"reset photinusEmulator ");
    }
}
