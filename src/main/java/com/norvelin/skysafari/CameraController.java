/*
 * Drives one camera2 device as a live preview with manual exposure, sensitivity and focus
 * distance, and reports the lens field of view and manual-control support. Construction reads the
 * camera characteristics into a CameraFeatures object. The caller then sets the preview texture
 * and size, starts the background thread, and opens the camera. When the device opens, its state
 * callback builds a repeating preview request on the background handler. Each exposure, gain or
 * focus setter stores its value and rebuilds the whole request. stopPreview closes the session,
 * the device and the surface, and release stops the thread.
 */
package com.norvelin.skysafari;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Range;
import android.util.SizeF;
import android.view.Surface;
import android.view.TextureView;

import androidx.core.app.ActivityCompat;

import java.util.Collections;

public class CameraController {
    private static final String TAG = "CameraController";
    /**
     * Width and height the preview texture buffer is sized to. It must be set before the camera
     * opens, because onOpened calls startPreview, which reads it.
     */
    private BitmapData previewSize;
    private CaptureRequest captureRequest;
    private SurfaceTexture surfaceTexture;
    /**
     * Sensor exposure time, passed straight to SENSOR_EXPOSURE_TIME, which camera2 measures in
     * nanoseconds.
     */
    private long exposure;
    private int gain;
    /**
     * Lens focus distance passed to LENS_FOCUS_DISTANCE, which camera2 expresses in diopters,
     * where 0 means infinity.
     */
    private float focus;
    private boolean manualFocus;
    private boolean manualGain;
    private CameraCaptureSession cameraCaptureSession;
    private Surface previewSurface;
    private CameraDevice cameraDevice = null;
    private CameraManager cameraManager = null;
    private String cameraId;
    private Context context;
    private CameraDevice.StateCallback stateCallback = null;
    private CaptureRequest.Builder captureRequestBuilder = null;
    private CameraController.CameraCallback cameraCallback;
    private CameraFeatures cameraFeatures;
    /**
     * Camera callbacks and repeating requests run on this handler. openBackgroundThread must
     * create it before openCamera.
     */
    private Handler backgroundHandler = null;
    private HandlerThread backgroundThread = null;
    private BitmapData pictureSize;
    private CameraController.ErrorCallback previewErrorCallback;
    private CameraController.ErrorCallback cameraErrorCallback;
    private TextureView textureView;
    private double resolution;

    public CameraController(Context applicationContext, String cameraId) {
        this.cameraCaptureSession = null;
        this.captureRequest = null;
        this.context = applicationContext;
        this.cameraId = cameraId;
        this.cameraManager = (CameraManager)applicationContext.getSystemService(Context.CAMERA_SERVICE);
        this.initialize();
    }

    public CameraController(Context applicationContext, String cameraId, CameraController.ErrorCallback previewErrorCallback, CameraController.ErrorCallback cameraErrorCallback, CameraCallback cameraCallback) {
        this.cameraCaptureSession = null;
        this.captureRequest = null;
        this.context = applicationContext;
        this.cameraId = cameraId;
        this.cameraCallback = cameraCallback;
        this.cameraManager = (CameraManager)applicationContext.getSystemService(Context.CAMERA_SERVICE);
        this.previewErrorCallback = previewErrorCallback;
        this.cameraErrorCallback = cameraErrorCallback;
        this.initialize();
    }

    public void initialize() {
        // These callbacks call cameraCallback without a null check, so one must be supplied before
        // the camera opens. On disconnect or error the device is closed and cleared, so later
        // updatePreview calls only log.
        this.stateCallback = new CameraDevice.StateCallback() {
            public void onOpened(CameraDevice camera) {
                CameraController.this.cameraDevice = camera;

                // A failure here is printed, and onOpened is still reported to the caller
                // afterwards.
                try {
                    CameraController.this.startPreview();
                } catch (CameraControllerException e) {
                    e.printStackTrace();
                }

                CameraController.this.cameraCallback.onOpened();
            }

            public void onDisconnected(CameraDevice camera) {
                CameraController.this.cameraCallback.onDisconnected();
                camera.close();
                CameraController.this.cameraDevice = null;
            }

            public void onError(CameraDevice camera, int error) {
                CameraController.this.cameraCallback.onError();
                camera.close();
                CameraController.this.cameraDevice = null;
            }
        };
        // A fresh CameraFeatures is created before the characteristics are read. If an exception
        // cuts the reads short, the remaining fields keep 0 or false.
        this.cameraFeatures = new CameraController.CameraFeatures();

        try {
            CameraCharacteristics characteristics = this.cameraManager.getCameraCharacteristics(this.cameraId);
            Float minFocusDistance = characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
            if(minFocusDistance != null) {
                this.cameraFeatures.minimum_focus_distance = minFocusDistance;
            }

            float[] focalLengths = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
            float focalLength = 0.0F;
            if(focalLengths != null && focalLengths.length > 0) {
                focalLength = focalLengths[0];
            }

            SizeF sensorSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
            if(sensorSize != null) {
                // Field of view is 2·atan(sensor size / (2·focal length)), using the first focal
                // length only. A 6.4 mm wide sensor with a 4 mm lens gives atan(0.8) ≈ 38.66°, so
                // about 77.3°. With no focal length reported, the float division gives infinity
                // and the angle comes out as 180°.
                this.cameraFeatures.view_angle_x = (float)Math.toDegrees(
                    2.0D * Math.atan((double)(sensorSize.getWidth() / (focalLength * 2.0F)))
                );
                this.cameraFeatures.view_angle_y = (float)Math.toDegrees(
                    2.0D * Math.atan((double)(sensorSize.getHeight() / (focalLength * 2.0F)))
                );
            }

            // Manual exposure is possible when auto-exposure can be switched off (mode 0).
            this.cameraFeatures.supports_exposure_time = false;
            int[] aeModes = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
            if(aeModes != null) {
                int aeModeCount = aeModes.length;

                for(int i = 0; i < aeModeCount; ++i) {
                    int aeMode = aeModes[i];
                    if(aeMode == 0) {
                        this.cameraFeatures.supports_exposure_time = true;
                    }
                }
            }

            this.cameraFeatures.supports_iso_range = false;
            Range<Integer> sensitivityRange = characteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
            // Range requires lower ≤ upper, so this test passes whenever the sensitivity range is
            // reported at all.
            if(sensitivityRange != null && sensitivityRange.getUpper() - sensitivityRange.getLower() >= 0) {
                this.cameraFeatures.supports_iso_range = true;
            }

            // Fixed focus distances are possible when autofocus can be switched off (mode 0).
            this.cameraFeatures.supports_infinity_focus = false;
            int[] afModes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
            if(afModes != null) {
                int[] modes = afModes;
                int afModeCount = afModes.length;

                for(int i = 0; i < afModeCount; ++i) {
                    int afMode = modes[i];
                    if(afMode == 0) {
                        this.cameraFeatures.supports_infinity_focus = true;
                    }
                }
            }
        } catch (NullPointerException e) {
            Log.d("CameraController", e.getMessage());
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }

    }

    /**
     * Precondition: the preview texture and size are set and the device is open. The request turns
     * auto-exposure off and sets only the exposure time; gain and focus reach the camera on the
     * next setter call. Session creation is asynchronous, so the repeating request starts in
     * onConfigured, not before this method returns.
     */
    public void startPreview() throws CameraControllerException {
        try {
            this.surfaceTexture.setDefaultBufferSize(this.previewSize.width, this.previewSize.height);
            this.previewSurface = new Surface(this.surfaceTexture);
            this.captureRequestBuilder = this.cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            this.captureRequestBuilder.addTarget(this.previewSurface);
            this.captureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, 0);
            this.captureRequestBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, this.exposure);
            this.cameraDevice.createCaptureSession(Collections.singletonList(this.previewSurface), new CameraCaptureSession.StateCallback() {
                public void onConfigured(CameraCaptureSession session) {
                    // The device may close between the session request and its configuration, so
                    // the request is only started if the device is still present.
                    if(CameraController.this.cameraDevice != null) {
                        try {
                            CameraController.this.captureRequest = CameraController.this.captureRequestBuilder.build();
                            CameraController.this.cameraCaptureSession = session;
                            CameraController.this.cameraCaptureSession.setRepeatingRequest(CameraController.this.captureRequest, (CameraCaptureSession.CaptureCallback)null, CameraController.this.backgroundHandler);
                            CameraController.this.cameraCallback.onConfigured();
                        } catch (CameraAccessException | IllegalStateException e) {
                            e.printStackTrace();
                        }

                    }
                }

                public void onConfigureFailed(CameraCaptureSession session) {
                    if(CameraController.this.previewErrorCallback != null) {
                        CameraController.this.previewErrorCallback.onError();
                    }
                }
            }, this.backgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
            // Building this exception calls both error callbacks, so the caller is notified even
            // before the throw is caught.
            throw new CameraControllerException("Camera access denied", this.previewErrorCallback, this.cameraErrorCallback);
        }
    }

    public void clearFocusAndMetering() {
    }

    public void openCamera() {
        try {
        	int perm = ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA);
        	// Without the camera permission the method returns silently, and no state callback
        	// fires.
        	if(perm != PackageManager.PERMISSION_GRANTED) {
        		return;
        	}
            this.cameraManager.openCamera(this.cameraId, this.stateCallback, this.backgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    public void openBackgroundThread() {
        this.backgroundThread = new HandlerThread("camera_background_thread");
        this.backgroundThread.start();
        this.backgroundHandler = new Handler(this.backgroundThread.getLooper());
    }

    /**
     * Tears down in dependency order: session, then device, then the surface they drew into. The
     * background thread stays alive for a later reopen.
     */
    public void stopPreview() {
        if(this.cameraCaptureSession != null) {
            this.cameraCaptureSession.close();
            this.cameraCaptureSession = null;
        }

        if(this.cameraDevice != null) {
            this.cameraDevice.close();
            this.cameraDevice = null;
        }

        if(this.previewSurface != null) {
            this.previewSurface.release();
            this.previewSurface = null;
        }

    }

    public void release() {
        if(this.backgroundHandler != null) {
            // quitSafely lets messages that are already due finish before the looper stops.
            // Clearing both fields makes a second release a no-op.
            this.backgroundThread.quitSafely();
            this.backgroundThread = null;
            this.backgroundHandler = null;
        }

    }

    /**
     * Rebuilds the request from scratch from the stored fields, so every setter reapplies
     * exposure, gain and focus together. While no session is open, values are only stored.
     */
    private void updatePreview() {
        try {
            if(this.cameraDevice != null && this.cameraCaptureSession != null) {
                this.captureRequestBuilder = this.cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                this.captureRequestBuilder.addTarget(this.previewSurface);
                if(this.manualGain) {
                    // Mode 0 turns auto-exposure off so the camera uses the manual sensitivity and
                    // exposure; mode 1 hands both back to auto-exposure.
                    this.captureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, 0);
                    this.captureRequestBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, this.gain);
                    this.captureRequestBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, this.exposure);
                } else {
                    this.captureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, 1);
                }

                // Autofocus mode 0 is off, which lets LENS_FOCUS_DISTANCE take effect.
                this.captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, 0);
                this.captureRequestBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, this.focus);
                this.captureRequest = this.captureRequestBuilder.build();
                this.cameraCaptureSession.setRepeatingRequest(this.captureRequest, (CameraCaptureSession.CaptureCallback)null, this.backgroundHandler);
                Log.d("CameraController", "Capture Request created");
            } else {
                Log.d("CameraController", "Capture Request failed, null values found");
            }
        } catch (CameraAccessException | IllegalStateException e) {
            e.printStackTrace();
            Log.d("CameraController", "Capture Request failed, camera access exception");
        }

    }

    public CameraController.CameraFeatures getCameraFeatures() {
        return this.cameraFeatures;
    }

    public void setPreviewTexture(SurfaceTexture surfaceTexture) {
        this.surfaceTexture = surfaceTexture;
    }

    public void setPreviewSize(int width, int height) {
        this.previewSize = new BitmapData();
        this.previewSize.height = height;
        this.previewSize.width = width;
    }

    public void setPictureSize(int width, int height) {
        this.pictureSize = new BitmapData();
        this.pictureSize.height = height;
        this.pictureSize.width = width;
    }

    public CameraController.Size getPictureSize() {
        // setPictureSize must have been called first. Size copies the two values, so later size
        // changes do not alter the returned object.
        return new CameraController.Size(this.pictureSize);
    }

    public void setDisplayOrientation(int degrees) {
    }

    public int getCameraId() {
        // Camera ids are strings in camera2, and a non-numeric id makes this throw
        // NumberFormatException.
        return Integer.parseInt(cameraId);
    }

    public void setManualFocus(boolean manual) {
        this.manualFocus = manual;
        this.updatePreview();
    }

    public void setManualISO(boolean manual, int gain) {
        this.manualGain = manual;
        this.gain = gain;
        this.updatePreview();
    }

    public void setExposureTime(long exposure) {
        this.exposure = exposure;
        this.updatePreview();
    }

    public void setFocusDistance(float focus) {
        this.focus = focus;
        this.updatePreview();
    }

    public BitmapData getPreviewSize() {
        return this.previewSize;
    }

    public long getExposureTime() {
        return this.exposure;
    }

    public int getISO() {
        return this.gain;
    }

    public float getFocusDistance() {
        return this.focus;
    }

    /**
     * onError has an empty default, so subclasses override it only when they care about that kind
     * of failure.
     */
    abstract static class ErrorCallback {
        public void onError() {
        }
    }

    interface CameraCallback {
        void onOpened();

        void onDisconnected();

        void onError();

        void onConfigured();
    }

    /**
     * Filled once by initialize. The angles are in degrees.
     */
    class CameraFeatures {
        float view_angle_x;
        float view_angle_y;
        float minimum_focus_distance;
        boolean supports_exposure_time;
        boolean supports_iso_range;
        boolean supports_infinity_focus;
    }

    class Size {
        int height;
        int width;

        public Size(BitmapData data) {
            this.height = data.height;
            this.width = data.width;
        }
    }
}
