package com.norvelin.skysafari;

import android.app.Activity;
import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

/**
 * Decides per camera whether the sky box may drive it through the Camera2 API: only cameras
 * whose Camera2 support is better than the legacy level.
 */
public class CameraControllerManager {
    private final CameraManager cameraManager;

    public CameraControllerManager(Activity activity) {
        cameraManager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
    }

    public boolean allowCamera2Support(int cameraId) {
        try {
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(Integer.toString(cameraId));
            Integer level = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
            return level != null && level != CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY;
        } catch (CameraAccessException | IllegalArgumentException e) {
            return false;
        }
    }
}
