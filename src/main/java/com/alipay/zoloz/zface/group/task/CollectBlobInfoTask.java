/*
 * Collects one piece of the final result and counts the presenter's latch down when done.
 */
package com.alipay.zoloz.zface.group.task;

import com.alipay.zoloz.zface.group.ZFaceGroupPresenter;

/**
 * One piece the group presenter collects once the actions are done. A task in the presenter's
 * list counts its countDownLatch down exactly once.
 */
public interface CollectBlobInfoTask {
    void collect(ZFaceGroupPresenter faceGroupPresenter);
}
