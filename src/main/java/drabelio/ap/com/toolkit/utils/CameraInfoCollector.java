/*
 * Gathers camera facts into a map of string values, using "1" or "0" for flags and "" for missing
 * characteristics. Without the CAMERA permission it returns an empty map. Otherwise it records the
 * camera count and passes at most the first two camera ids to the back or front helper, chosen by
 * lens facing. It then adds the number of output sizes of the first camera. An exception in the
 * main path ends collection early but keeps every key already put.
 */
package drabelio.ap.com.toolkit.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.SizeF;

import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.Map;

/**
 * 摄像头信息收集器
 */
public class CameraInfoCollector {

    private Context mContext;

    public CameraInfoCollector(Context context) {
        // Keeps the application context rather than the one passed in, so the collector does not
        // hold on to a shorter-lived context such as an activity.
        this.mContext = context.getApplicationContext();
    }

    /**
     * 收集摄像头基本信息
     * @return 摄像头信息Map
     */
    public Map<String, String> collectCameraInfo() {
        Map<String, String> cameraInfo = new HashMap<>();

        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // A denied permission gives an empty map rather than null, so callers can always read
            // from the result.
            return cameraInfo;
        }

        CameraManager cameraManager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);

        // A null CameraManager also yields an empty map, the same as a denied permission.
        if (cameraManager != null) {
            try {
                String[] cameraIds = cameraManager.getCameraIdList();
                cameraInfo.put("cameraCnt", String.valueOf(cameraIds.length));
                // 初始化背摄像头是否存在
                boolean hasBackCamera = false;
                // 只处理前两个摄像头（通常是后置和前置）
                int numCamerasToProcess = Math.min(cameraIds.length, 2);
                // Only the first two ids are inspected. A device listing four ids reports
                // cameraCnt "4" but describes just two of them. If both face back, the second
                // overwrites the backCam keys.
                for (int i = 0; i < numCamerasToProcess; i++) {
                    String cameraId = cameraIds[i];
                    CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
                    // 获取摄像头朝向信息
                    Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                    // An id with no facing value, or one facing neither front nor back (for
                    // example external), adds no keys.
                    if (facing != null) {
                        if (facing == CameraCharacteristics.LENS_FACING_BACK) {
                            // 后置摄像头
                            hasBackCamera = true;
                            // 唯一识别id
                            collectBackCameraInfo(characteristics, cameraInfo, cameraId);
                        } else if (facing == CameraCharacteristics.LENS_FACING_FRONT) {
                            // 前置摄像头
                            // 唯一识别id
                            collectFrontCameraInfo(characteristics, cameraInfo, cameraId);
                        }
                    }
                }
                //是否有背摄像头
                cameraInfo.put("backCamaExist", hasBackCamera ? "1" : "0");
                // If an earlier step threw, execution skips to the catch, so backCamaExist and
                // camera_size_list are both missing from the map.
                collectCameraSizeInfo(cameraManager, cameraInfo);
            } catch (Exception e) {
                //异常忽略
            }
        }
        return cameraInfo;
    }

    /**
     * 收集后置摄像头信息
     */
    private void collectBackCameraInfo(CameraCharacteristics characteristics,
                                       Map<String, String> cameraInfo,
                                       String cameraId) {
        cameraInfo.put("backCamUniqueId",  cameraId);
        // 闪光灯
        Boolean flashAvailable = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
        // A null FLASH_INFO_AVAILABLE counts as no flash and is written as "0".
        cameraInfo.put("backCamHasFlash", (flashAvailable != null && flashAvailable) ? "1" : "0");
        // 图像传感器尺寸
        SizeF sensorSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        if (sensorSize != null) {
            // Width and height are floats joined with "x". A 5.6 by 4.2 sensor gives "5.6x4.2".
            cameraInfo.put("backCamHasSensorInfoPhysicalSize", sensorSize.getWidth() + "x" + sensorSize.getHeight());
        } else {
            cameraInfo.put("backCamHasSensorInfoPhysicalSize", "");
        }
        // 焦距信息
        float[] focalLengths = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
        if (focalLengths != null && focalLengths.length > 0) {
            StringBuilder focalLengthInfo = new StringBuilder();
            // Joins the focal lengths with commas and no trailing separator: {4.38, 6.0} becomes
            // "4.38,6.0".
            for (int j = 0; j < focalLengths.length; j++) {
                if (j > 0) focalLengthInfo.append(",");
                focalLengthInfo.append(focalLengths[j]);
            }
            cameraInfo.put("backCamAvailableFocalLengths", focalLengthInfo.toString());
        } else {
            cameraInfo.put("backCamAvailableFocalLengths", "");
        }
    }

    /**
     * 收集前置摄像头信息
     */
    private void collectFrontCameraInfo(CameraCharacteristics characteristics,
                                        Map<String, String> cameraInfo,
                                        String cameraId) {
        cameraInfo.put("frontCamUniqueId", cameraId);
        // 闪光灯和手电筒信息
        Boolean flashAvailable = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
        cameraInfo.put("frontCamHasFlash", (flashAvailable != null && flashAvailable) ? "1" : "0");
        // The torch flag copies the flash flag, so the two front keys always hold the same value.
        cameraInfo.put("frontCamHasTorch", (flashAvailable != null && flashAvailable) ? "1" : "0"); // 闪光灯可用时补光也可用
        // 图像传感器尺寸
        SizeF sensorSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        if (sensorSize != null) {
            cameraInfo.put("frontCamHasSensorInfoPhysicalSize", sensorSize.getWidth() + "x" + sensorSize.getHeight());
        } else {
            cameraInfo.put("frontCamHasSensorInfoPhysicalSize", "");
        }
        // 焦距信息
        float[] focalLengths = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
        if (focalLengths != null && focalLengths.length > 0) {
            StringBuilder focalLengthInfo = new StringBuilder();
            for (int j = 0; j < focalLengths.length; j++) {
                if (j > 0) focalLengthInfo.append(",");
                focalLengthInfo.append(focalLengths[j]);
            }
            cameraInfo.put("frontCamAvailableFocalLengths", focalLengthInfo.toString());
        } else {
            cameraInfo.put("frontCamAvailableFocalLengths", "");
        }
    }

    /**
     * Fetches the id list again and uses the first id whatever its facing. This may be a camera
     * the loop above did not treat as front or back.
     */
    private void collectCameraSizeInfo(CameraManager cameraManager,
                                       Map<String, String> baseInfoMap) {
        try {
            String[] cameraIdList = cameraManager.getCameraIdList();
            if (cameraIdList.length > 0) {
                // 仅统计第一个摄像头的输出尺寸数量
                android.hardware.camera2.params.StreamConfigurationMap map =
                        cameraManager.getCameraCharacteristics(cameraIdList[0])
                                .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                // A null configuration map or size array throws here and lands in the catch, which
                // also writes "0".
                baseInfoMap.put("camera_size_list", String.valueOf(map.getOutputSizes(SurfaceTexture.class).length));
            } else {
                baseInfoMap.put("camera_size_list", "0");
            }
        } catch (Exception e) {
            baseInfoMap.put("camera_size_list", "0");
        }
    }
}
