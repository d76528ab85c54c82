package com.norvelin.skysafari;

import android.app.Activity;
import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.view.Surface;

/**
 * Camera helpers for the sky box.
 */
public class CameraUtils {

    /**
     * Turns the camera preview to match the display: the sensor's mounting angle less the
     * display rotation (plus it, for a front camera, which is mirrored).
     */
    public static void setCameraDisplayOrientation(Activity activity, CameraController cameraController, boolean camera2) {
        int degrees;
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
            default: degrees = 0; break;
        }
        int sensorOrientation = 0;
        boolean frontFacing = false;
        try {
            CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(Integer.toString(cameraController.getCameraId()));
            Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
            sensorOrientation = orientation != null ? orientation : 0;
            frontFacing = facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT;
        } catch (CameraAccessException | IllegalArgumentException e) {
            // unknown camera: leave the sensor angle at 0
        }
        int result = frontFacing ? (360 - (sensorOrientation + degrees) % 360) % 360
                : (sensorOrientation - degrees + 360) % 360;
        cameraController.setDisplayOrientation(result);
    }
}
