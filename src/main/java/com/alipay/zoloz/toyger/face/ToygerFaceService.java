/*
 * Sits between the camera and the presenter. init builds a fresh algorithm with this service as
 * its listener, processImage feeds frames to it, and the listener methods pass results on to the
 * callback. The algorithm reference is guarded by the instance lock and msgThreadBlocked is
 * volatile, so frames can arrive on one thread while init and release run on another.
 */
package com.alipay.zoloz.toyger.face;

import com.alipay.zoloz.config.ConfigCenter;
import com.alipay.zoloz.toyger.algorithm.TGFrame;
import com.alipay.zoloz.toyger.algorithm.ToygerFaceAlgorithm;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the liveness algorithm over camera frames and hands its states, events and result to the
 * presenter. After a photinus colour (-15) the algorithm's messages are held until the frame under
 * that colour has been saved (changeToygerMsgThreadStatus(false)).
 */
public class ToygerFaceService implements ToygerFaceAlgorithm.Listener {
    private final ToygerFaceCallback callback;
    private final FaceBlobManager blobManager;
    private ToygerFaceAlgorithm algorithm;
    private Map<String, Object> extInfo;
    /**
     * While true, processImage drops frames. It is set by event -15 and cleared only by
     * changeToygerMsgThreadStatus(false) or init.
     */
    private volatile boolean msgThreadBlocked;

    public ToygerFaceService(ToygerFaceCallback callback) {
        this.callback = callback;
        this.blobManager = new FaceBlobManager(ConfigCenter.getInstance().getRSAPublicKey());
    }

    /**
     * Replaces any previous algorithm and clears the ext info and the blocked flag, so each
     * session starts unblocked.
     */
    public synchronized void init(List<LivenessAction> actions, Map<String, Object> config) {
        algorithm = new ToygerFaceAlgorithm(actions, config, this);
        extInfo = null;
        msgThreadBlocked = false;
    }

    public void processImage(TGFrame frame) {
        ToygerFaceAlgorithm current;
        synchronized (this) {
            // Read under the lock but used outside it, so release() does not wait for a frame in
            // progress. A frame may still finish on an algorithm that was just released.
            current = algorithm;
        }
        if (current == null || msgThreadBlocked) {
            return;
        }
        current.process(frame);
    }

    public void changeToygerMsgThreadStatus(boolean blocked) {
        msgThreadBlocked = blocked;
    }

    public Map<String, Object> getExtInfo() {
        return extInfo;
    }

    public FaceBlobManager getBlobManager() {
        return blobManager;
    }

    public synchronized void release() {
        algorithm = null;
    }

    @Override
    public void onState(ToygerFaceState state, ToygerFaceAttr attr) {
        callback.onStateUpdate(state, attr);
    }

    @Override
    public void onEvent(int event, Map<String, Object> params) {
        if (event == -15) {
            // Set before the presenter hears the event, so frames arriving after it is told are
            // already dropped.
            msgThreadBlocked = true;
        }
        callback.onEvent(event, params);
    }

    /**
     * The presenter gets its own copy of the ext info; the service's map is the one the blob's
     * meta is built from.
     */
    @Override
    public void onFinish(List<ToygerFaceInfo> faceInfos, Map<String, Object> ext) {
        extInfo = ext;
        callback.onAlgorithmComplete(faceInfos, new HashMap<>(ext));
    }
}
