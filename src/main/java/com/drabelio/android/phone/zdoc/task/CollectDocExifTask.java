/*
 * Asks the camera for EXIF data when the current page's config enables it, and makes sure the
 * fragment's EXIF latch is counted down for each collection. When EXIF is disabled, the camera
 * interface is absent or the lookup throws, collect counts the latch down itself; otherwise
 * onExifDataReceived must be called for the latch to be released.
 */
package com.drabelio.android.phone.zdoc.task;

import com.alipay.mobile.security.bio.utils.BioLog;
import com.alipay.zoloz.hardware.camera.ExifData;
import com.alipay.zoloz.hardware.camera.ICameraInterface;
import com.drabelio.android.phone.zdoc.fragment.ZdocAlgorithmFragment;
import com.drabelio.android.phone.zdoc.module.DocModule;

public class CollectDocExifTask implements CollectBlobInfoTask {
    private static final String TAG = "CollectCameraExifTask";

    /**
     * Kept so onExifDataReceived, which gets no fragment argument, can reach its latch.
     */
    private ZdocAlgorithmFragment mZdocAlgorithmFragment;

    @Override
    public void collect(ZdocAlgorithmFragment zdocAlgorithmFragment) {
        mZdocAlgorithmFragment = zdocAlgorithmFragment;
        try {
            DocModule docModule = (DocModule) zdocAlgorithmFragment.getRemoteConfig().getModules().get(zdocAlgorithmFragment.getCurrentPageNumberIndex());
            // A missing module or coll config throws here and lands in the catch, which still
            // releases the latch.
            if (docModule.getColl().isCollectExifData()) {
                ICameraInterface cameraInterface = zdocAlgorithmFragment.getCameraInterface();
                if (cameraInterface == null) {
                    BioLog.w(TAG, "Camera interface is null, skip EXIF collection");
                    countDownExif(zdocAlgorithmFragment);
                } else {
                    // The EXIF latch is counted down in onExifDataReceived
                    cameraInterface.getExif(true);
                    recordExifCollectionStart();
                }
            } else {
                countDownExif(zdocAlgorithmFragment);
            }
        } catch (Exception e) {
            BioLog.e(TAG, "EXIF collection failed: " + e.getMessage());
            countDownExif(zdocAlgorithmFragment);
        }
    }

    /**
     * With no EXIF latch on the fragment, nothing is counted down.
     */
    private void countDownExif(ZdocAlgorithmFragment zdocAlgorithmFragment) {
        if (zdocAlgorithmFragment.getExifCountDownLatch() != null) {
            zdocAlgorithmFragment.getExifCountDownLatch().countDown();
        }
    }

    /**
     * Callback for EXIF data collection
     * @param exifData EXIF data object, may be null
     */
    public void onExifDataReceived(ExifData exifData) {
        // Countdown the EXIF latch
        if (mZdocAlgorithmFragment != null && mZdocAlgorithmFragment.getExifCountDownLatch() != null) {
            mZdocAlgorithmFragment.getExifCountDownLatch().countDown();
        }

        // A null result has still released the latch above and is recorded as a failure.
        if (exifData != null) {
            recordExifCollectionEnd(true);
        } else {
            recordExifCollectionEnd(false);
        }
    }

    private void recordExifCollectionStart() {
    }

    private void recordExifCollectionEnd(boolean success) {
    }
}
