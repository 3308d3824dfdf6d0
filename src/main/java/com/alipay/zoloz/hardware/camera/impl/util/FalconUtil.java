/*
 * Reads the falcon request in the algorithm's ext info and converts between config strings,
 * CameraType groups and blob sub types. The two need methods split the falcon value on "|" and
 * test for exact words. parsePairCameraParameters builds groups from short names, and
 * generateGroupCameraType names a group for its blob.
 */
package com.alipay.zoloz.hardware.camera.impl.util;

import com.alipay.zoloz.hardware.camera.impl.CameraType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Falcon collection: extra frames taken under other capture parameters, and a copy of the screen.
 * The algorithm says in its ext info ("falcon") which of them it wants, e.g. "camera|screen".
 */
public class FalconUtil {
    public static final String KEY_FALCON = "falcon";

    public static boolean needCollectCameraFrame(Map<String, Object> extInfo) {
        return falconTypes(extInfo).contains("camera");
    }

    public static boolean needCollectScreen(Map<String, Object> extInfo) {
        return falconTypes(extInfo).contains("screen");
    }

    private static List<String> falconTypes(Map<String, Object> extInfo) {
        List<String> types = new ArrayList<>();
        // A null map, a missing key or a non-string value all mean nothing is collected.
        if (extInfo == null || !(extInfo.get(KEY_FALCON) instanceof String)) {
            return types;
        }
        for (String type : ((String) extInfo.get(KEY_FALCON)).split("\\|")) {
            // Each part is trimmed, so "camera | screen" matches both words. Matching is otherwise
            // exact, so "Camera" does not match.
            types.add(type.trim());
        }
        return types;
    }

    /**
     * Each entry is one group of short names joined by "+", e.g. "el+wc" gives
     * [EXPOSURE_LOW, WB_COLD]. An unknown name or an empty list throws.
     */
    public static List<List<CameraType>> parsePairCameraParameters(List<String> entries) {
        List<List<CameraType>> groups = new ArrayList<>();
        for (String entry : entries) {
            // Blank entries are skipped, but the list must still yield at least one group.
            if (entry.trim().isEmpty()) {
                continue;
            }
            List<CameraType> group = new ArrayList<>();
            // split drops trailing empty parts, so "el+" gives [EXPOSURE_LOW]. A leading or
            // doubled "+" leaves an empty name, and that name throws.
            for (String name : entry.trim().split("\\+")) {
                group.add(CameraType.fromShortName(name.trim()));
            }
            groups.add(group);
        }
        if (groups.isEmpty()) {
            throw new IllegalArgumentException("no camera parameter group");
        }
        return groups;
    }

    /**
     * The blob sub type of a group: [EXPOSURE_LOW, WB_COLD] gives "falcon_el_wc".
     */
    public static String generateGroupCameraType(List<CameraType> group) {
        StringBuilder name = new StringBuilder("falcon");
        for (CameraType type : group) {
            // Names follow the group's order, so [WB_COLD, EXPOSURE_LOW] gives "falcon_wc_el".
            name.append('_').append(type.shortName);
        }
        return name.toString();
    }
}
