/*
 * Tests FalconUtil's parsing of camera groups. A plus sign joins names within one group,
 * surrounding spaces are ignored, and each short name becomes a CameraType. A group's frame name
 * is falcon_ followed by its names joined with underscores, and an unknown name throws
 * IllegalArgumentException.
 */
package com.alipay.zoloz.hardware.camera.impl.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alipay.zoloz.hardware.camera.impl.CameraType;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FalconUtilTest {

    @Test
    public void groupsParseToCameraTypesAndNameTheirFrames() {
        List<List<CameraType>> groups = FalconUtil.parsePairCameraParameters(Arrays.asList("el+wc", " eh "));
        assertEquals(Arrays.asList(Arrays.asList(CameraType.EXPOSURE_LOW, CameraType.WB_COLD),
            Collections.singletonList(CameraType.EXPOSURE_HIGH)), groups);
        assertEquals("falcon_el_wc", FalconUtil.generateGroupCameraType(groups.get(0)));
        Map<String, Object> ext = new HashMap<>();
        ext.put("falcon", "screen");
        // With falcon set only to screen, screen collection is on and camera frame collection is
        // off.
        assertTrue(FalconUtil.needCollectScreen(ext) && !FalconUtil.needCollectCameraFrame(ext));
    }

    @Test(expected = IllegalArgumentException.class)
    public void anUnknownNameIsRejected() {
        FalconUtil.parsePairCameraParameters(Arrays.asList("el+zz"));
    }
}
