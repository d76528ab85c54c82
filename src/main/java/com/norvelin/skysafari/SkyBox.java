/*
 * SkyBox steers the chart's telescope marker from the phone's orientation sensors, corrected by a
 * plate-solved camera image, and drives the camera exposures that produce that image. The
 * constructor loads the camera settings and alignment offset from shared preferences.
 * setTrackingActive opens the camera on activation and closes it on deactivation. Each
 * processMotion call turns the sensor-fusion rotation matrix into chart angles stored in
 * skyBoxCameraUtility and estimates how fast the view is moving. It then sets the crosshair color
 * and status against the solved image, decides whether to stack a new exposure, and writes the
 * telescope RA/Dec back to the chart. processMotion uses skyBoxCameraUtility without a null check,
 * so initializeCamera must already have created it.
 */
package com.norvelin.skysafari;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
SkyBox refines the position of the telescope using a camera, gyroscope and accelerometer
 SkyBox coordinates the camera, gyroscope and accelerometer sensor events and
 synchronizes with the display orientation and refresh events.
 */
public class SkyBox implements CameraController.CameraCallback {
    public static final String TAG = "SkyBox";
    private static final double MAX_PLATE_SOLVE_AGE = 0.00011574074074074075; // 10s in Julian Days
    /**
     * Angular threshold. When scopeSep is below it, the scope counts as near the center of the
     * plate-solved image: crosshairs are drawn and the on-target logic runs.
     */
    private static final double PLATE_SOLVE_RADIUS = 0.0872665;
    /**
     * Limit on gyroRate, the smoothed separation per second between successive chart centers.
     * Above it, any plate solve in progress is flagged for abort.
     */
    private static final double MAX_MOTION_RATE = 0.0174533;

    private SkySafariActivity skySafariActivity;

    // Camera settings
    public long exposureTime;
    /**
     * ISO value passed to setManualISO in updateCameraSettings, defaulting to 1600.
     */
    public int gain;
    /**
     * Distance passed to setFocusDistance each time the camera settings are applied.
     */
    public float focus;

    private TextureView textureView;
    /**
     * Kept in a field so the same listener instance stays attached to textureView.
     */
    private TextureView.SurfaceTextureListener surfaceTextureListener;


    private boolean trackingActive;	// True when SkyBox is tracking
    private SkyBoxCameraUtility skyBoxCameraUtility;

    /**
     * Smoothed drift rate of the view center, updated in processMotion and compared with
     * MAX_MOTION_RATE.
     */
    private double gyroRate;
    /**
     * Wall-clock milliseconds of the previous processMotion sample. A value of 0 means no sample
     * yet, which makes the first rate 0.
     */
    private long lastGyroTime;
    /**
     * Unit vector of the previous chart center, used with the current one to measure the drift
     * angle.
     */
    private XYZ gyroXYZ;

    /**
     * Alignment offsets restored from preferences in the constructor and replaced through
     * setAlignOffset.
     */
    int xOffset;
    int yOffset;

    public SkyBox(SkySafariActivity skySafariActivity)
    {
        this.skySafariActivity = skySafariActivity;
        // Initialize the sky box view
        textureView = skySafariActivity.findViewById(R.id.skyBoxTracking_textureView);
        textureView.setVisibility(View.VISIBLE);  // Visible, but fully transparent

        // Every callback here is empty except one log line; the camera reads the texture later
        // through getSurfaceTexture in initializeCamera.
        surfaceTextureListener = new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                    Log.d(TAG, "Surface texture available");

                }
                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                    // Returning false tells TextureView the listener takes charge of releasing the
                    // SurfaceTexture itself.
                    return false;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
                }
        };

        textureView.setSurfaceTextureListener(surfaceTextureListener);
        // Alpha 0 keeps the preview invisible while it still receives camera frames.
        textureView.setAlpha(0.f);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(skySafariActivity);
        // Both offsets default to 0 when the preference keys have never been saved.
        setAlignOffset(prefs.getInt("SkyBoxAlignOffsetX", 0), prefs.getInt("SkyBoxAlignOffsetY", 0));
        exposureTime = (long)(1e9f*prefs.getFloat("SkyBoxCameraExposureSec", 2.f));
        gain = prefs.getInt("SkyBoxCameraGainISO", 1600);
        focus = prefs.getFloat("SkyBoxCameraFocusM", 0.f);  // Focus at infinity
    }

    /**
     * The steps must run in order: pick the camera, create the gallery and controller, attach the
     * preview texture, apply settings, then start the background thread before opening the camera.
     * openCamera needs the thread and the configured controller.
     */
    public void initializeCamera()
    {
        Log.d(TAG, "Initializing camera");
        // Guards against a layout that lacks the tracking view; the constructor, however, already
        // calls methods on textureView.
        if (null == textureView) {
            Log.e(TAG, "No such view skyBoxTracking_textureView");
            return;
        }

        // Without camera permissions nothing is created, and skyBoxCameraUtility keeps its
        // previous value, which is null on the first call.
        if (SkyBoxCameraUtility.checkPermissions(skySafariActivity)) {   // Permissions are OK
            skyBoxCameraUtility = new SkyBoxCameraUtility(skySafariActivity, 1, this, null);
            SurfaceTexture surfaceTexture = textureView.getSurfaceTexture();
            skyBoxCameraUtility.determineCamera();
            skyBoxCameraUtility.createImageGallery(skySafariActivity);
            skyBoxCameraUtility.createCameraController();
            skyBoxCameraUtility.getCameraController().setPreviewTexture(surfaceTexture);
            // Matches the camera output to the current display rotation, using the Camera2 or
            // legacy path the utility chose.
            CameraUtils.setCameraDisplayOrientation(skySafariActivity,
                skyBoxCameraUtility.getCameraController(),
                skyBoxCameraUtility.hardwareSupportsCamera2);

            updateCameraSettings();
            skyBoxCameraUtility.getCameraController().openBackgroundThread();
            skyBoxCameraUtility.getCameraController().openCamera();
        }
    }

    /**
     * Fixes preview and picture sizes to 1280x720 and sets a per-frame exposure of 500,000,000 ns.
     * The stack spans exposureTime, and focus and ISO are set manually after clearing automatic
     * focus and metering. onConfigured calls this again once the controller is configured.
     */
    private void updateCameraSettings() {
        PreferenceManager.getDefaultSharedPreferences(
            SkySafariActivity.currentInstance).getBoolean("SkyBoxAdvancedCamera", false);
        skyBoxCameraUtility.getCameraController().setPreviewSize(1280, 720);
        skyBoxCameraUtility.getCameraController().setPictureSize(1280, 720);
        skyBoxCameraUtility.setResolution(skyBoxCameraUtility.getCameraController().getPictureSize());
        skyBoxCameraUtility.setExposure(500000000L);
        skyBoxCameraUtility.setStackDuration(exposureTime);
        skyBoxCameraUtility.getCameraController().setExposureTime(skyBoxCameraUtility.getExposure());
        skyBoxCameraUtility.getCameraController().clearFocusAndMetering();
        skyBoxCameraUtility.getCameraController().setManualFocus(true);
        skyBoxCameraUtility.getCameraController().setFocusDistance(focus);
        skyBoxCameraUtility.getCameraController().setManualISO(true, gain);
        // Status 0 is the ready state. processMotion only starts or continues exposure stacking
        // while status is 0.
        skyBoxCameraUtility.status = 0;
    }

    // Close the camera and stop the photos
    private void closeCamera() {
        if (null != skyBoxCameraUtility)
        {
            // Status 1 stops processMotion from starting new stacks before the handler and
            // controller are torn down.
            skyBoxCameraUtility.status = 1;
            skyBoxCameraUtility.stopHandler();
            skyBoxCameraUtility.destroyCameraController();
        }
    }

    /**
     * Called per motion update. The chart orientation, drift rate, marker visibility, plate-solve
     * triggering and telescope position below all depend on skyBoxCameraUtility holding current
     * calibration data.
     */
    void processMotion(SkySafariActivity skySafariActivity) {
        ((WindowManager) skySafariActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        // Identity default; every element is overwritten below.
        double[] rawMatrix = new double[] {
            1, 0, 0,
            0, 1, 0,
            0, 0, 1
        };

        double[] x = new double[] {1, 0, 0};
        double[] y = new double[] {0, 1, 0};
        double[] z = new double[] {0, 0, 1};
        // The game rotation matrix is used when a gyroscope exists, otherwise the smoothed
        // accelerometer/magnetometer matrix. Rows 0, 1 and 2 go to x, y and z, with x negated.
        if (skySafariActivity.sensorFusion.hasGyroscope) {
            for (int i = 0; i < 3; i++) {
                x[i] = -skySafariActivity.sensorFusion.gameRotationSensorMatrix[i];
                y[i] = skySafariActivity.sensorFusion.gameRotationSensorMatrix[i + 3];
                z[i] = skySafariActivity.sensorFusion.gameRotationSensorMatrix[i + 6];
            }
        } else {
            for (int i = 0; i < 3; i++) {
                x[i] = -skySafariActivity.sensorFusion.smoothedAccMagSensorMatrix[i];
                y[i] = skySafariActivity.sensorFusion.smoothedAccMagSensorMatrix[i + 3];
                z[i] = skySafariActivity.sensorFusion.smoothedAccMagSensorMatrix[i + 6];
            }
        }

        // Builds the raw matrix as row 0 negated, row 1 negated and row 2 unchanged, because x
        // already carries a negation and y is negated here.
        rawMatrix[0] = x[0];
        rawMatrix[1] = x[1];
        rawMatrix[2] = x[2];
        rawMatrix[3] = -y[0];
        rawMatrix[4] = -y[1];
        rawMatrix[5] = -y[2];
        rawMatrix[6] = z[0];
        rawMatrix[7] = z[1];
        rawMatrix[8] = z[2];

        // Rotate the sensor frame by 90 degrees around the -X axis
        float[] rotationFix = skySafariActivity.sensorFusion.calculateRotationMatrix((float) Math.PI / 2.0f, new float[]{-1, 0, 0});
        float[] temp = new float[9];
        for (int i = 0; i < 9; i++) {
            temp[i] = (float) rawMatrix[i];
        }
        // After the rotation fix the columns are read back as rows. Row 0 is minus column 2, row 1
        // is minus column 0, and row 2 is column 1.
        temp = skySafariActivity.sensorFusion.matrixMultiplication(temp, rotationFix);
        rawMatrix[0] = -temp[2];
        rawMatrix[1] = -temp[5];
        rawMatrix[2] = -temp[8];
        rawMatrix[3] = -temp[0];
        rawMatrix[4] = -temp[3];
        rawMatrix[5] = -temp[6];
        rawMatrix[6] = temp[1];
        rawMatrix[7] = temp[4];
        rawMatrix[8] = temp[7];

        double telescopeRA = Telescope.getTelescopeRA();
        double telescopeDec = Telescope.getTelescopeDec();
        // Writes the chart azimuth, altitude and rotation into the utility's gyroAzm, gyroAlt and
        // gyroRot holders, which the rest of this method reads.
        SkyChart.getChartCenterFromMatrix(rawMatrix[0], rawMatrix[1], rawMatrix[2],
            rawMatrix[3], rawMatrix[4], rawMatrix[5],
            rawMatrix[6], rawMatrix[7], rawMatrix[8],
            skyBoxCameraUtility.gyroAzm, skyBoxCameraUtility.gyroAlt, skyBoxCameraUtility.gyroRot);
        SkyChart.getCenterLatitude();
        SkyChart.getCenterLongitude();
        SkyChart.getRotationAngle();

        // Set up the gyro matrix
        skyBoxCameraUtility.gyroMatrix = skySafariActivity.sensorFusion.transposeMatrix(rawMatrix);
        // See if the field of view is drifting rapidly
        MutableDouble x0 = new MutableDouble();
        MutableDouble y0 = new MutableDouble();
        MutableDouble z0 = new MutableDouble();
        // A unit vector of the current center, so VectorSeparation gives the angle moved since the
        // previous call.
        AstroLib.AASphericalToXYZ(skyBoxCameraUtility.gyroAzm.value, skyBoxCameraUtility.gyroAlt.value, 1.0, x0, y0, z0);
        XYZ currentGyroXYZ = new XYZ(x0.value, y0.value, z0.value);
        // gyroT is elapsed seconds. Above 1 s the raw rate replaces gyroRate, between 1 ms and 1 s
        // it is blended by gyroT, and at 1 ms or less gyroRate is left unchanged. Example: moving
        // 0.001 in 0.1 s gives a rate of 0.01, so gyroRate = 0.01*0.1 + old*0.9.
        if (lastGyroTime > 0) {
            double gyroT = (System.currentTimeMillis() - lastGyroTime)/1000.0;
            double rate = AstroLib.VectorSeparation(currentGyroXYZ, gyroXYZ)/gyroT;
            if (gyroT > 1) {
                gyroRate = rate;
            } else if (gyroT > 1e-3) {
                gyroRate = rate*gyroT + gyroRate*(1.0 - gyroT);
            }
        } else {
            gyroRate = 0;
        }
        // This timestamp also serves as currentTime for the selection debounce below.
        lastGyroTime = System.currentTimeMillis();
        gyroXYZ = new XYZ(currentGyroXYZ.x, currentGyroXYZ.y, currentGyroXYZ.z);

        // Default color for the telescope marker is red
        float[] crosshairColor = new float[]{1.f, 0.f, 0.f};

        // Telescope and field marker coords
        MutableDouble x1 = new MutableDouble();
        MutableDouble y1 = new MutableDouble();
        MutableDouble z1 = new MutableDouble();
        MutableDouble x2 = new MutableDouble();
        MutableDouble y2 = new MutableDouble();
        MutableDouble z2 = new MutableDouble();
        // Coordinates of center of the sky image in Alt Az coordinates concurrent with the camera data
        double concurrentAzm = skyBoxCameraUtility.gyroAzm.value;
        double concurrentAlt = skyBoxCameraUtility.gyroAlt.value;

        // Center of the last plate-solved image, compared with the scope direction to decide
        // whether the telescope lies inside it.
        double concurrentCenterAzm = skyBoxCameraUtility.calibrationAzm.value;
        double concurrentCenterAlt = skyBoxCameraUtility.calibrationAlt.value;
        // Remove the screen rotation matrix and any rotation around the visual ray
        MutableDouble scopeAzm = new MutableDouble();
        MutableDouble scopeAlt = new MutableDouble();
        // Maps the calibration vector through the current gyro matrix and the camera-to-gyro
        // matrix, giving the scope's present azimuth and altitude.
        SkyChart.scopeVectorToAzmAlt(skyBoxCameraUtility.calibrationVector,
            skyBoxCameraUtility.gyroMatrix, skyBoxCameraUtility.cameraGyroMatrix,
            scopeAzm, scopeAlt);
        float targetRadius = Telescope.getTelescopeFieldWidth(0)/2.f;	// Radius of circle to indicate telescope position
        // 2π sentinels keep the target marker and crosshairs off when there is no solved image or
        // no selected object.
        double targetSep = 2.0 * Math.PI;    // Angular distance between telescope and target object
        double scopeSep = 2.0 * Math.PI;    // Angular distance between scope and center of SkyBox
        // A nonzero pSkyImage means a plate-solved image is available.
        if (skyBoxCameraUtility.pSkyImage != 0) {
            scopeSep = AstroLib.Separation(scopeAzm.value, scopeAlt.value, concurrentCenterAzm, concurrentCenterAlt);
            // Telescope is only handled near the center of the plate-solved image
            if (scopeSep < PLATE_SOLVE_RADIUS) {
                long currentTime = lastGyroTime;
                // Checks for a highlighted object at most once every 1000 ms of lastGyroTime.
                if (currentTime - lastSelObjTime > 1000) {
                    // Debounce the selected object callback
                    if (SkyChart.telescopeSelectHighlightedObject()) {
                        SkySafariActivity.currentInstance.updateSelectedObject();
                    }
                    lastSelObjTime = currentTime;
                }
                // Telescope is displayed and visible on screen
                crosshairColor = new float[]{1.f, 1.f, 0.f};
                // telescopeRA/Dec were read at the start, before this call sets a new position, so
                // they hold the previous call's values.
                AstroLib.AASphericalToXYZ(telescopeRA, telescopeDec, 1.0, x1, y1, z1);
                SkyObject selectedObject = SkyChart.getSelectedObject();
                if (selectedObject != null) {
                    // Get the direction of the selected object
                    selectedObject.getDirection(selectedObject.cSkyObjectPtr, x2, y2, z2);
                    XYZ telescopeXYZ = new XYZ(x1.value, y1.value, z1.value);
                    XYZ objectXYZ = new XYZ(x2.value, y2.value, z2.value);
                    // Is the target object within the telescope field
                    targetSep = AstroLib.VectorSeparation(telescopeXYZ, objectXYZ);
                    // On target when the selected object lies within half the telescope field
                    // width; the crosshair turns green.
                    if (targetSep < targetRadius) {
                        crosshairColor = new float[] {0.f, 1.f, 0.f};
                        if (skyBoxCameraUtility.status == 0) {
                            skyBoxCameraUtility.showStatus(SkySafariActivity.currentInstance.getString(
                                R.string.SkyBoxActivityTelescopeOnTargetMessage));
                        }
                    } else if (lastSelObjSep < targetRadius) {
                        skyBoxCameraUtility.showStatus(SkySafariActivity.currentInstance.getString(
                            R.string.SkyBoxActivityTelescopePositionFoundMessage));
                    }
                    lastSelObjSep = targetSep;
                }
            }
        }

        // In night vision the crosshair color is overridden with white.
        if (SkySafariActivity.isNightVision()) {
            crosshairColor[0] = 1.f;
            crosshairColor[1] = 1.f;
            crosshairColor[2] = 1.f;
        }
        SkyChart.setTelescopeColor(crosshairColor[0], crosshairColor[1], crosshairColor[2]);

        // Check visibility of field indicator
        if (targetSep < targetRadius) {
            Telescope.setDrawTargetMarker(true);
        } else {
            Telescope.setDrawTargetMarker(false);
        }

        // Check visibility of telescope
        if (scopeSep < PLATE_SOLVE_RADIUS) {
            Telescope.setDrawCrosshairs(true);
        } else {
            Telescope.setDrawCrosshairs(false);
        }

        // Fast motion flags any solve for abort. Otherwise new stacks start only while status is
        // 0.
        if (gyroRate > MAX_MOTION_RATE) {
            skyBoxCameraUtility.abortPlateSolve = true;
        } else if (skyBoxCameraUtility.status == 0) {
            skyBoxCameraUtility.abortPlateSolve = false;
            if (skyBoxCameraUtility.continualPlateSolve) {
                // In continual mode a stack is requested on every still update.
                skyBoxCameraUtility.stackExposure(textureView);
            } else if (skyBoxCameraUtility.failTime == 0 ||
                (System.currentTimeMillis() - skyBoxCameraUtility.failTime) > 3000) {
                skyBoxCameraUtility.failTime = 0;
                if (scopeSep > PLATE_SOLVE_RADIUS) {
                    // We aren't in the center of the field
                    skyBoxCameraUtility.stackExposure(textureView);
                } else if (skyBoxCameraUtility.pSkyImage != 0) {
                    // See if the current image is stale
                    double jd = AstroLib.AACurrentUTC();
                    double skyJD = getSkyImageJulianDate(skyBoxCameraUtility.pSkyImage);
                    // Re-solves once the image is older than MAX_PLATE_SOLVE_AGE. Example: an
                    // image 15 s old exceeds the 10 s limit and starts a new stack.
                    if (jd - skyJD > MAX_PLATE_SOLVE_AGE) {
                        skyBoxCameraUtility.stackExposure(textureView);
                    }
                }
            }
        }

        MutableDouble gyroscopeRA = new MutableDouble();
        MutableDouble gyroscopeDec = new MutableDouble();
        // Translate from our preferred spherical coordinates to standard
        // Ra/Dec using the current time, data and location.
        SkyChart.convertCoordinates(2, 0,
            scopeAzm.value, scopeAlt.value, gyroscopeRA, gyroscopeDec);

        // Set the telescope position
        Telescope.alignTelescope(gyroscopeRA.value, gyroscopeDec.value);
        SkyChart.setTelescopeRA(gyroscopeRA.value);
        SkyChart.setTelescopeDec(gyroscopeDec.value);
        // Center the telescope position on the screen
        SkyChart.centerTelescope();
        // Applies the rotation computed from the sensor matrix so the chart turns with the device.
        SkyChart.setRotationAngle(skyBoxCameraUtility.gyroRot.value);
        skySafariActivity.centerCoordsChanged();
        skySafariActivity.chartView.setNeedsDisplay();
    }

    boolean isTrackingActive() {
        return trackingActive;
    }


    /**
     * Acts only on a change of state. Activation opens the camera, keeps the screen on, starts a
     * timestamped astrometry log and clears the status. Deactivation closes the camera and
     * restores the ready status and button animation. Auto zoom follows the state only when its
     * preference is enabled.
     */
    void setTrackingActive(final boolean active) {
        Window window = CommonActivity.currentActivity.getWindow();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SkySafariActivity.currentInstance);
        boolean skyBoxAutoZoom = prefs.getBoolean("SkyBoxAutoZoomKey", true);
        if (active && !trackingActive) {
            initializeCamera();
            // Keep screen on
            window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // The timestamp has seconds resolution, so each activation gets its own log file name.
            String timeStamp = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.getDefault()).format(new Date());
            astrometryLogFileName = "AstrometryLog" + timeStamp + ".txt";
            astrometryLog(0, null);
            SkySafariActivity.currentInstance.showSkyBoxStatus("");
            SkySafariActivity.currentInstance.stopSkyBoxScopeButtonAnimation();
            if (skyBoxAutoZoom) {
                SkyChart.setSkyBoxAutoZoom(active);
            }
        } else if (!active && trackingActive) {
            closeCamera();
            // Turn off keep screen on
            window.setFlags(0, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            SkySafariActivity.currentInstance.showSkyBoxStatus(SkySafariActivity.currentInstance.getString(R.string.SkyBoxStatusReadyToObserve));
            SkySafariActivity.currentInstance.startSkyBoxScopeButtonAnimation();
            if (skyBoxAutoZoom) {
                SkyChart.setSkyBoxAutoZoom(active);
            }
        }
        trackingActive = active;
    }

    void setAlignOffset(int x, int y) {
        xOffset = x;
        yOffset = y;
    }

    /**
     * True only after the camera utility exists and holds a plate-solved image.
     */
    boolean alignedWithCamera() {
        if (skyBoxCameraUtility != null && skyBoxCameraUtility.pSkyImage != 0) {
            return true;
        }
        return false;
    }

    @Override
    public void onOpened() {
    }

    /**
     * Reapplies the fixed sizes, exposure, focus and ISO once the controller reports it is
     * configured.
     */
    @Override
    public void onConfigured() {
        updateCameraSettings();
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onError() {
    }

    public static native int stackImageBuffers(int[] rgbBuffers, int height, int width, int[] imageInfo);
    public static native void getSkyBoxModelInfo(String filename, SkyBoxModelInfo info);
    public static native void getSkyBoxModelInfoAtIndex(int index, SkyBoxModelInfo info);
    public static native int getNumSkyBoxModels();
    /**
     * The sky image accessors take the native handle held in pSkyImage; this class treats 0 as no
     * image.
     */
    public static native int getSkyImageWidth(long pSkyImage);
    public static native int getSkyImageHeight(long pSkyImage);
    public static native double getSkyImageCenterRA(long pSkyImage);
    public static native double getSkyImageCenterDec(long pSkyImage);
    public static native double getSkyImageCenterPA(long pSkyImage);
    public static native float getSkyImageCenterX(long pSkyImage);
    public static native float getSkyImageCenterY(long pSkyImage);
    public static native double getSkyImageLatitude(long pSkyImage);
    public static native double getSkyImageLongitude(long pSkyImage);
    public static native double getSkyImageJulianDate(long pSkyImage);
    public static native double getSkyImageScale(long pSkyImage);
    public static native void convertSkyImageXYToUVWVector(long pSkyImage, float x, float y, double[] uvw);
    public static native double convertSkyImageAngleToScale(long pSkyImage, double angle, double julianDate);
    public static native double convertSkyImageScaleToAngle(long pSkyImage, double scale, double julianDate);
    public static native int setSkyBoxTelescopeFields(String telescopeDefinition);
    public static native void astrometryLog(long pInfo, String preSolveLogString);

    String astrometryLogFileName;
    /**
     * Separation from the previous update, so processMotion can tell when the selected object
     * leaves the field.
     */
    private double lastSelObjSep = Math.PI;		// last separation between telescope and selected object
    /**
     * Milliseconds of the last highlighted-object check, used for the 1000 ms debounce.
     */
    public long lastSelObjTime = 0;
}

// class SkyBox
