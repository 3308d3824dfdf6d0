/*
 * Captures the on-screen camera preview as a "screen" face blob when extInfo asks for it and the
 * presenter's surface is a CameraSurfaceView. PixelCopy copies the surface into an RGB_565 bitmap.
 * On success the bitmap is flipped with BitmapHelper.reverseBitmap, turned into a blob, added to
 * otherBlobElem, and a timestamp is stored in extInfo. Each path counts down the presenter's
 * countDownLatch: after the copy callback, when the request throws, or when capture is skipped.
 */
package com.alipay.zoloz.zface.group.task;

import android.graphics.Bitmap;
import android.view.PixelCopy;
import android.view.SurfaceView;

import com.alipay.mobile.security.bio.utils.BioLog;
import com.alipay.zoloz.hardware.camera.impl.util.FalconUtil;
import com.alipay.zoloz.hardware.camera.widget.CameraSurfaceView;
import com.alipay.zoloz.toyger.blob.BitmapHelper;
import com.alipay.zoloz.toyger.blob.model.FaceBlobElement;
import com.alipay.zoloz.zface.group.ZFaceGroupPresenter;

import java.util.HashMap;
import java.util.Map;

public class CollectScreenFrameTask implements CollectBlobInfoTask {

    private ZFaceGroupPresenter mFaceGroupPresenter;

    @Override
    public void collect(ZFaceGroupPresenter faceGroupPresenter) {
        collectScreenFrame(faceGroupPresenter);
    }

    protected void collectScreenFrame(final ZFaceGroupPresenter faceGroupPresenter) {
        final Map<String, Object> extInfo = faceGroupPresenter.mExtInfo;
        // Stored so recordScreenCollectEnd can reach the presenter.
        mFaceGroupPresenter = faceGroupPresenter;
        boolean needCollectScreen = FalconUtil.needCollectScreen(extInfo);

        if (needCollectScreen && faceGroupPresenter.mSurfaceView instanceof CameraSurfaceView) {
            final SurfaceView surfaceView = faceGroupPresenter.mSurfaceView;
            // Width and height are swapped against the preview fields. A preview of width 640 and
            // height 480 gives a 480×640 bitmap.
            final Bitmap bitmap = Bitmap.createBitmap(faceGroupPresenter.mCameraPreviewHeight,
                    faceGroupPresenter.mCameraPreviewWidth, Bitmap.Config.RGB_565);
            try {
                // The result callback is delivered on the surface view's handler.
                PixelCopy.request(surfaceView, bitmap, new PixelCopy.OnPixelCopyFinishedListener() {
                            @Override
                            public void onPixelCopyFinished(int copyResult) {
                                // A failed copy adds no blob and no timestamp. It still records
                                // and counts the latch down.
                                if (copyResult == PixelCopy.SUCCESS) {
                                    Bitmap reverseBitmap = BitmapHelper.reverseBitmap(bitmap, 0);
                                    FaceBlobElement screenFaceBlob = faceGroupPresenter.mToygerFaceService.getBlobManager().generateFaceElem(reverseBitmap, "screen");
                                    faceGroupPresenter.otherBlobElem.add(screenFaceBlob);
                                    extInfo.put("screen_timestamp", String.valueOf(System.currentTimeMillis()));
                                }
                                recordScreenCollectEnd("collect screen success: ");
                                faceGroupPresenter.countDownLatch.countDown();
                            }
                        },
                        surfaceView.getHandler());
            } catch (Exception e) {
                BioLog.e(e);
                recordScreenCollectEnd("collect screen failure: " +e.getMessage());
                faceGroupPresenter.countDownLatch.countDown();
            }

        } else {
            recordScreenCollectEnd("not need to collect screen");
            faceGroupPresenter.countDownLatch.countDown();
        }
    }

    /**
     * Needs mFaceGroupPresenter, which collectScreenFrame sets before any call to this method.
     */
    private void recordScreenCollectEnd(String msg) {
        HashMap<String, String> map = new HashMap<>();
        map.put("msg",msg);
        mFaceGroupPresenter.record("collectScreenTaskEnd", map);
    }
}
