// Stand-in for the native face liveness algorithm: finds a face by its skin-toned pixels and steps through the action list on good frames.
package com.alipay.zoloz.toyger.algorithm;

import com.alipay.zoloz.toyger.face.LivenessAction;
import com.alipay.zoloz.toyger.face.ToygerFaceAttr;
import com.alipay.zoloz.toyger.face.ToygerFaceInfo;
import com.alipay.zoloz.toyger.face.ToygerFaceState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ToygerFaceAlgorithm {

    public interface Listener {
        void onState(ToygerFaceState state, ToygerFaceAttr attr);

        void onEvent(int event, Map<String, Object> params);

        void onFinish(List<ToygerFaceInfo> faceInfos, Map<String, Object> extInfo);
    }

    private static final int PHASE_START = 0;
    private static final int PHASE_POSE = 1;
    private static final int PHASE_ACTION = 2;

    private final List<LivenessAction> actions;
    private final Listener listener;
    private final int framesPerAction;
    private final String[] photinusColors;
    private final String falcon;

    private int actionIndex;
    private int phase = PHASE_START;
    private int step;
    private int frameCount;
    private boolean finished;
    private TGFrame bestFrame;
    private ToygerFaceAttr bestAttr;

    /**
     * config: "framesPerAction" (good frames an action takes, 6), "photinusColors" ("#RRGGBB"
     * joined by "|"), "falcon" (what the collect tasks should add, e.g. "camera|screen").
     */
    public ToygerFaceAlgorithm(List<LivenessAction> actions, Map<String, Object> config, Listener listener) {
        this.actions = actions;
        this.listener = listener;
        Object frames = config.get("framesPerAction");
        this.framesPerAction = frames instanceof Number ? ((Number) frames).intValue() : 6;
        Object colors = config.get("photinusColors");
        this.photinusColors = (colors instanceof String ? (String) colors : "#FF0000|#00FF00|#0000FF").split("\\|");
        Object falconTypes = config.get("falcon");
        this.falcon = falconTypes instanceof String ? (String) falconTypes : "";
        this.finished = actions.isEmpty();
    }

    public void process(TGFrame frame) {
        frameCount++;
        ToygerFaceAttr attr = analyze(frame);
        ToygerFaceState state = new ToygerFaceState();
        state.hasFace = attr.hasFace;
        state.goodQuality = attr.hasFace && attr.brightness > 0.25f && attr.brightness < 0.95f;
        if (finished) {
            state.progress = 1f;
            listener.onState(state, attr);
            return;
        }
        LivenessAction action = actions.get(actionIndex);
        boolean photinus = LivenessAction.ACTION_PHOTINUS.equals(action.getName());
        if (!state.isGoodState()) {
            if (phase == PHASE_ACTION && photinus && step > 0) {
                listener.onEvent(-16, params(String.valueOf(action.getIndex())));
            }
            if (phase == PHASE_ACTION) {
                phase = PHASE_POSE;
            }
            step = 0;
            listener.onState(state, attr);
            return;
        }
        if (bestAttr == null || attr.quality >= bestAttr.quality) {
            bestFrame = copy(frame);
            bestAttr = attr;
        }
        int total = photinus ? photinusColors.length + 1 : framesPerAction;
        state.progress = phase == PHASE_ACTION ? (float) step / total : 0f;
        if (LivenessAction.ACTION_HEAD.equals(action.getName())) {
            state.ballProgress = state.progress;
        }
        listener.onState(state, attr);

        if (phase == PHASE_START) {
            listener.onEvent(-10, params(String.valueOf(action.getIndex())));
            phase = PHASE_POSE;
        } else if (phase == PHASE_POSE) {
            listener.onEvent(-14, params(String.valueOf(action.getIndex())));
            phase = PHASE_ACTION;
            step = 0;
        } else {
            step++;
            if (photinus && step <= photinusColors.length) {
                listener.onEvent(-15, params(photinusColors[step - 1]));
            } else if (step >= total) {
                listener.onEvent(-11, params(String.valueOf(action.getIndex())));
                actionIndex++;
                phase = PHASE_START;
                step = 0;
                if (actionIndex >= actions.size()) {
                    finished = true;
                    List<ToygerFaceInfo> infos = new ArrayList<>();
                    infos.add(new ToygerFaceInfo(bestFrame, bestAttr));
                    Map<String, Object> ext = new HashMap<>();
                    ext.put("falcon", falcon);
                    ext.put("frameCount", String.valueOf(frameCount));
                    ext.put("bestQuality", String.valueOf(bestAttr.quality));
                    listener.onFinish(infos, ext);
                }
            }
        }
    }

    /**
     * Samples every fourth pixel of the NV21 frame: skin tone is Cr in 133..173 and Cb in 77..127.
     * A face is seen when a tenth of the frame is skin.
     */
    private static ToygerFaceAttr analyze(TGFrame frame) {
        ToygerFaceAttr attr = new ToygerFaceAttr();
        int w = frame.width;
        int h = frame.height;
        byte[] data = frame.data;
        if (data == null || w <= 0 || h <= 0 || data.length < w * h * 3 / 2) {
            return attr;
        }
        long samples = 0;
        long skin = 0;
        long lumaSum = 0;
        for (int y = 0; y < h; y += 4) {
            for (int x = 0; x < w; x += 4) {
                int luma = data[y * w + x] & 0xff;
                int uv = w * h + (y / 2) * w + (x / 2) * 2;
                int cr = data[uv] & 0xff;
                int cb = data[uv + 1] & 0xff;
                samples++;
                lumaSum += luma;
                if (cr >= 133 && cr <= 173 && cb >= 77 && cb <= 127 && luma > 40) {
                    skin++;
                }
            }
        }
        attr.brightness = lumaSum / (float) samples / 255f;
        attr.faceRatio = skin / (float) samples;
        attr.hasFace = attr.faceRatio > 0.1f;
        if (attr.hasFace) {
            attr.quality = Math.min(1f, attr.faceRatio) * (1f - Math.abs(attr.brightness - 0.6f));
        }
        return attr;
    }

    private static Map<String, Object> params(String result) {
        Map<String, Object> params = new HashMap<>();
        params.put("result", result);
        return params;
    }

    private static TGFrame copy(TGFrame frame) {
        TGFrame copy = new TGFrame();
        copy.data = frame.data.clone();
        copy.width = frame.width;
        copy.height = frame.height;
        copy.rotation = frame.rotation;
        copy.frameMode = frame.frameMode;
        return copy;
    }
}
