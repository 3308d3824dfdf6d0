/*
 * Receives what ToygerFaceService forwards from the algorithm: states, numbered events such as
 * -15, and finally the kept frames with a copy of the ext info.
 */
package com.alipay.zoloz.toyger.face;

import java.util.List;
import java.util.Map;

public interface ToygerFaceCallback {
    void onStateUpdate(ToygerFaceState state, ToygerFaceAttr attr);

    void onEvent(int event, Map<String, Object> params);

    void onAlgorithmComplete(List<ToygerFaceInfo> faceInfos, Map<String, Object> extInfo);
}
